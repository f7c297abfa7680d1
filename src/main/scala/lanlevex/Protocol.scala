/*
 * Describes a protocol with mutable name fields, an options object and Config.tr, fetched on first
 * use.
 */
package lanlevex

import ul.IObj
import ul.Config

trait Protocol {
  var tag = ""
  var name = ""
  var descr = ""
  var interfacesSupported = Set[String]("")

  val options = new IObj

  lazy val tr = Config.tr
}
