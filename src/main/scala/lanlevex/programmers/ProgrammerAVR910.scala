/*
 * Serial AVR910 programmer that sets its timeouts and line format (8 data bits, no parity, one
 * stop bit), shows the baud rate option defaulting to 19200, and offers AVR devices with
 * auto-detection off.
 */
package lanlevex.programmers

import lanlevex.devices._

class ProgrammerAVR910 extends ProgrammerSerial {
  
  val tag = "avr910"
  val name = "AVR910"
  val descr = tr("AVR910 serial port programmer")
  
  
  options("autoResetDuration").i = 200
  options("autoResetDelay").i = 100
  options("readTimeout").i = 3000
  options("writeTimeout").i = 5000
  
  options("baud").show = true
  options("baud").i = 19200
  options("bits").i = 8
  options("parity").s = "n"
  options("stops").d = 1.0
  
  
  devices.all ++= DevicesAVR.all
  devices.autoDetect = false
  
  
  actions.all ++= Seq(
  )
}
