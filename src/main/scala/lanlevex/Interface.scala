package lanlevex

/** A hardware interface (serial or parallel port) that programmers talk through. */
abstract class Interface extends Protocol {
  def ports: Seq[String]
  var bitbangSupported = false
  var bitbangOutBits = 0
  var bitbangInBits = 0
}
