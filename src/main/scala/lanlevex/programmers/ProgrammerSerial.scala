/*
 * Drives a programmer over a serial port. Each action opens the port and configures it from
 * options. If autoReset is set, it pulses DTR/RTS and sends a break. It then enters programming
 * mode, and at the end leaves it and closes the port. Construction makes an RS232 interface
 * current and merges that interface's option attributes into this programmer's options.
 */
package lanlevex.programmers

import ul.commx._
import lanlevex.Programmer.Action
import lanlevex._
import lanlevex.interfaces.InterfaceRS232

abstract class ProgrammerSerial extends Programmer {
  var port: Option[Serial] = None
  /**
   * Actions also need an open port, so a failed openPort blocks autoReset and every later guarded
   * step.
   */
  override def actionCanRun = resultIsOk && port.isDefined
  def openPort {
    log.info("Opening port...")
    if (!resultIsOk) return
    log.info("Opening port " + options("port").s + "...")
    // Serial returns None when the port can't be opened, and that sets result to PortOpenError.
    port = Serial(options("port").s)
    port match {
      case None => result = results.PortOpenError; log.warning("Can't open port")
      case Some(p) =>
        log.info("Configuring port...")
        p.baud = options("baud").i
        p.bits = options("bits").i
        p.parity = options("parity").s
        p.stops = options("stops").d
    }
  }
  def closePort {
    // Skips when there is no port or it is already closed, so calling it twice is harmless.
    if (!port.isDefined || !port.get.opened) return
    log.info("Closing port " + port.get.name)
    port.get.close
    port = None
  }
  def autoReset {
    if (!actionCanRun) return
    log.info("Auto reset...")
    val p = port.get
    p.DTR = false; p.RTS = false
    p.DTR = true; p.RTS = true
    // With autoResetDuration 100 this calls break(99), then sleeps 100 ms with both lines high
    // before dropping them.
    p.break(options("autoResetDuration").i - 1)
    Thread.sleep(options("autoResetDuration").i)
    p.DTR = false; p.RTS = false
    Thread.sleep(options("autoResetDelay").i)
  }
  /**
   * The port must be open before autoReset and enterProgMode, because both rely on the port being
   * set.
   */
  override def actionBegin(action: Action) {
    super.actionBegin(action)
    openPort
    if (options("autoReset").b) autoReset
    enterProgMode
  }
  /**
   * Programming mode is exited while the port is still open; the port is closed only after that.
   */
  override def actionEnd {
    super.actionEnd
    exitProgMode
    closePort
  }
  // Init interfaces and options
  interfaces.current = Some(new InterfaceRS232)
  interfaces.all ++= List(interfaces.current.get)
  options.attrsAdd(interfaces.current.get.options.attrsCopy)
}
