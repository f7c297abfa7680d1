/*
 * Declares GetOpt in package ul as a class with no fields or methods.
 */
package ul

class GetOpt {
}
