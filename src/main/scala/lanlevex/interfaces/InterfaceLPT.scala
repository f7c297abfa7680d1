/*
 * Parallel-port interface that lists available ports by scanning gnu.io port identifiers, and
 * declares 12 output and 5 input bitbang bits.
 */
package lanlevex.interfaces

import collection.mutable.ArrayBuffer

class InterfaceLPT extends InterfaceBitbang {
  
  tag = "lpt"
  name = "LPT"
  descr = tr("Parallel port")
  
  
  override def ports: ArrayBuffer[String] = {
    InterfaceLPT.ports
  }
  
  
  bitbangSupported = true
  bitbangOutBits = 12
  bitbangInBits = 5
}

object InterfaceLPT {
  def ports: ArrayBuffer[String] = {
    var pns = new ArrayBuffer[String]
    import gnu.io.{CommPortIdentifier => CPI}
    val pids = CPI.getPortIdentifiers
    while (pids.hasMoreElements) {
      val pid = pids.nextElement.asInstanceOf[CPI]
      // Serial and other port types are skipped, so only parallel port names reach the list.
      if (pid.getPortType == CPI.PORT_PARALLEL) pns += pid.getName
    }
    // Sorting fixes the name order, whatever order the identifiers are enumerated in.
    pns.sorted
  }
}
