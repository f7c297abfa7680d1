/*
 * Runs actions of the avrdude programmer against the `avr109` and `stk500` device objects on
 * pseudo-terminal pairs. Its info carries the avrdude version, and its failures carry a return
 * code. Fuses and locks are written only over the STK500 V1 path, since the default programmer is
 * the AVR911 one.
 */
package lanlevex

import org.junit.Test
import org.junit.Assert._
import StandIns._

class ProgrammerAvrdudeTest {
  /** avrdude as its "AVR911" programmer on the AVR109 stand-in, or as "STK500 V1" on the STK500 one. */
  private def avrdude(device: String = "attiny13", stk500v1: Boolean = false) = {
    // Both listeners are started whichever protocol is chosen, so each port has a device behind
    // it.
    avr109; stk500
    val p = programmer("avrdude", if (stk500v1) stk500Port else avr911Port, device)
    if (stk500v1) p.options("programmer") = "stk500v1"
    p
  }

  @Test def informationShowsVersionAndSignature() {
    val r = run(avrdude(), "readInfo")
    assertEquals("success", r.tag)
    assertTrue(r.msg, r.msg.matches("avrdude version 7.*, ID=\\[30,144,7\\]=Attiny13"))
  }

  @Test def flashIsWrittenWithAndWithoutVerifyReadAndErased() {
    val p = avrdude()
    // One programmer writes twice. The second pass, with verify off, writes 2, so q later reads
    // 0x3C, 2, then erased 0xFF.
    for (verify <- Seq(true, false)) {
      p.options("autoVerify") = verify
      p.devices.segment("flash").get.setBuf(bytes(0x3C, if (verify) 1 else 2), 0)
      assertEquals("success", run(p, "writeFlash").tag)
      assertEquals(bytes(0x3C, if (verify) 1 else 2), avr109.flash.take(2).toSeq)
    }
    val q = avrdude()
    assertEquals("success", run(q, "readFlash").tag)
    assertEquals(bytes(0x3C, 2, 0xFF), q.devices.segment("flash").get.bytes.take(3).toList)
    assertEquals("success", run(q, "eraseAll").tag)
    assertEquals("success", run(q, "readFlash").tag)
    assertTrue(q.devices.segment("flash").get.bytes.forall(_ == -1))
  }

  @Test def eepromIsWrittenAndReadBack() { eepromRoundTrip(avrdude()) }

  @Test def fusesAndLocksAreWrittenAndReadBack() {
    val p = avrdude(stk500v1 = true)
    p.devices.segment("fuses").get.setBuf(bytes(0x7A, 0xFE), 0)
    p.devices.segment("locks").get.setBuf(bytes(0xFC), 0)
    assertEquals("success", run(p, "writeFuses").tag)
    assertEquals("success", run(p, "writeLocks").tag)
    assertEquals(Seq(0x7A, 0xFE), stk500.fuses.take(2).toSeq)
    assertEquals(0xFC, stk500.lock)
    val q = avrdude(stk500v1 = true)
    assertEquals("success", run(q, "readAll").tag)
    assertEquals(bytes(0x7A, 0xFE), q.devices.segment("fuses").get.bytes.toList)
    assertEquals(bytes(0xFC), q.devices.segment("locks").get.bytes.toList)
  }

  @Test def resetBeforeTheActionLeavesThePortFree() {
    val p = avrdude()
    p.options("autoReset") = true
    val start = System.nanoTime
    assertEquals("success", run(p, "readLocks").tag)
    // The reset with its delay must take at least 0.3 s, which is 300000000 ns.
    assertTrue("reset pulse and delay", System.nanoTime - start >= 300000000L)
    // Serial.apply gives Some only if the port can be opened again, which proves the action closed
    // it.
    val port = ul.commx.Serial(avr911Port)
    assertTrue(port.isDefined)
    port.get.close
  }

  @Test def wrongDeviceGivesAvrdudesErrorCode() {
    val r = run(avrdude("attiny2313"), "readFlash")
    assertEquals("executeError", r.tag)
    // The signature mismatch makes the call end with code 1, and readInfo fails the same way.
    assertEquals("Return code: 1", r.msg)
    assertEquals("executeError", run(avrdude("attiny2313"), "readInfo").tag)
  }
}
