/*
 * Abstract interface base whose only effect is switching the inherited bitbang flag on.
 */
package lanlevex.interfaces

import lanlevex._

abstract class InterfaceBitbang extends Interface {
  
  bitbangSupported = true
}
