package lanlevex

import scala.actors.{Actor, TIMEOUT}
import Programmer.messages.{ActionBegin, ActionEnd}
import org.junit.Assert.assertEquals

/** The stand-in devices on socat pseudo-terminal pairs, and actions run as ProgrammerPage runs them. */
object StandIns {
  private def pair(name: String): String = {
    val port = "/tmp/lanlevex-test-" + name
    Seq(port, port + "-dev").foreach(f => new java.io.File(f).delete())
    val socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + port + "-dev").start()
    sys.addShutdownHook(socat.destroy())
    val dev = new java.io.File(port + "-dev")
    for (_ <- 1 to 100 if !dev.exists) Thread.sleep(50)
    port
  }

  lazy val avr911Port = pair("avr911")
  lazy val avr109 = new stubs.Avr109StandIn(avr911Port + "-dev", Seq(0x1E, 0x90, 0x07)).start()
  lazy val stm32Port = pair("stm32")
  lazy val stm32 = new stubs.Stm32BootStandIn(stm32Port + "-dev", Seq(0x04, 0x10)).start()
  lazy val stk500Port = pair("stk500")
  lazy val stk500 = new stubs.Stk500V1StandIn(stk500Port + "-dev", Seq(0x1E, 0x90, 0x07)).start()
  /** A port with nothing on its other end. */
  lazy val nonePort = pair("none")

  /** A new programmer of the tag, as ProgrammerPage makes it, on the port, with the device chosen. */
  def programmer(tag: String, port: String, device: String): Programmer = {
    val p = Programmers.byTag(tag).get.getClass.newInstance
    p.options("port") = port
    p.devices.set(p.devices.tags.indexOf(device))
    p
  }

  /** Runs the action of the tag as ProgrammerPage's executor does, and gives its result. */
  def run(p: Programmer, tag: String): Programmer.ActionResult = {
    p.result = p.results.Ok.copy
    p.actions.byTag(tag).get ! ActionBegin(Actor.self, p)
    Actor.self.receiveWithin(300000) {
      case ActionEnd(_, _) =>
      case TIMEOUT => throw new AssertionError("No end of action " + tag)
    }
    p.result
  }

  def bytes(b: Int*): Seq[Byte] = b.map(_.toByte)

  /** Writes 64 bytes to the EEPROM through one new programmer and reads them back through another. */
  def eepromRoundTrip(newProgrammer: => Programmer) {
    val p = newProgrammer
    val data = (0 until 64).map(i => (i + 5).toByte)
    p.devices.segment("eeprom").get.setBuf(data, 0)
    assertEquals("success", run(p, "writeEeprom").tag)
    val q = newProgrammer
    assertEquals("success", run(q, "readEeprom").tag)
    assertEquals(data, q.devices.segment("eeprom").get.bytes.toList)
  }
}
