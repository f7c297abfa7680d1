/*
 * Serial port access is wrapped in a shared companion object that lists ports, opens one by name
 * and builds one read-only option set (port, baud, data bits, parity, stop bits). Each
 * InterfaceRS232 instance copies that set into its own options and turns on bit-bang support.
 */
package lanlevex.interfaces

import ul.{Config, IAttr, IObj}
import ul.commx.Serial

object InterfaceRS232 {
  lazy val tr = Config.tr
  
  def ports: Seq[String] = {
    Serial.ports
  }
  
  def portOpen(portName: String): Option[Serial] = {
    Serial(portName)
  }
  
  val options = new IObj()
  options.attrsAdd(Seq(
    new IAttr("port", tr("port"), tr("Communication port"), "", ports) { ro = true },
    new IAttr("baud", tr("baud"), tr("Baud rate"), 115200, Seq(1200,2400,4800,9600,19200,57600,115200,230400,460800,921600)) { ro = true; show = false},
    new IAttr("bits", tr("bits"), tr("Data bits"), 8, Seq(5,6,7,8)) { ro = true; show = false },
    new IAttr("parity", tr("parity"), tr("Parity bit"), "n", Seq("n","e","o")) { ro = true; show = false },
    new IAttr("stops", tr("stops"), tr("Stop bits"), 1.0, Seq(1.0,1.5,2.0)) { ro = true; show = false }
  ))
}

class InterfaceRS232 extends InterfaceBitbang {
  
  tag = "rs232"
  name = "RS232"
  descr = tr("Serial port")
  // Adds port, baud, bits, parity and stops, so programmers can read and set them by name.
  options.attrsAdd(InterfaceRS232.options.attrsCopy.attrs)
  
  
  /**
   * Delegates to the companion, so every instance offers the same port list that the shared option
   * set was built from.
   */
  override def ports: Seq[String] = {
    InterfaceRS232.ports
  }
  
  def portOpen(portName: String): Option[Serial] = {
    InterfaceRS232.portOpen(portName)
  }
  
  
  // Bit-bang use is enabled, with 3 output bits and 4 input bits.
  bitbangSupported = true
  bitbangOutBits = 3
  bitbangInBits = 4
}
