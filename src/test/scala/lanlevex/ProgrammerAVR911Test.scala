/*
 * Runs avr911 actions over a pseudo-terminal pair against the `avr109` device object and checks
 * result tags, messages and its memory arrays. `avr109` is one lazy shared object, so its memories
 * and blockSize carry across tests, and a test that changes blockSize restores it.
 */
package lanlevex

import org.junit.Test
import org.junit.Assert._
import StandIns._

class ProgrammerAVR911Test {
  /**
   * Evaluating avr109 first starts its listener on the port's other end before the programmer
   * opens the port.
   */
  private def avr911(device: String = "attiny13") = { avr109; programmer("avr911", avr911Port, device) }

  @Test def informationShowsIdVersionBufferAndSignature() {
    val r = run(avr911(), "readInfo")
    assertEquals("success", r.tag)
    assertEquals("AVRBOOT V1.0 S, buffer: 64, addr++: true, ID=[30,144,7]=Attiny13", r.msg)
    assertEquals("ID=[30,148,130]=AT90USB162", avr911().devices.idToString(Seq(0x1E, 0x94, 0x82)))
  }

  @Test def flashIsWrittenVerifiedReadBackAndErased() {
    val p = avr911()
    p.options("autoVerify") = true
    p.devices.segment("flash").get.setBuf(bytes(0x3C, 0x3C, 0x12, 0xAB), 0)
    assertEquals("success", run(p, "writeFlash").tag)
    assertEquals(bytes(0x3C, 0x3C, 0x12, 0xAB, 0xFF), avr109.flash.take(5).toSeq)

    val q = avr911()
    assertEquals("success", run(q, "readFlash").tag)
    assertEquals(bytes(0x3C, 0x3C, 0x12, 0xAB), q.devices.segment("flash").get.bytes.take(4))

    assertEquals("success", run(q, "eraseAll").tag)
    assertEquals("success", run(q, "readFlash").tag)
    // -1 is 0xFF as a signed Byte, the erased value.
    assertTrue(q.devices.segment("flash").get.bytes.forall(_ == -1))
  }

  @Test def eepromIsWrittenAndReadBack() { eepromRoundTrip(avr911()) }

  @Test def aBufferOf128TakesTheWholeEepromAsOneShortBlock() {
    // With a 128-byte buffer, the 64 bytes of eepromRoundTrip go as one block shorter than the
    // buffer.
    avr109.blockSize = 128
    try {
      assertEquals("AVRBOOT V1.0 S, buffer: 128, addr++: true, ID=[30,144,7]=Attiny13", run(avr911(), "readInfo").msg)
      eepromRoundTrip(avr911())
    } finally avr109.blockSize = 64
  }

  @Test def aReadWithNoAnswerIsAReadError() {
    val p = programmer("avr911", nonePort, "attiny13").asInstanceOf[programmers.ProgrammerAVR911]
    p.openPort
    // readSegment is called directly between openPort and closePort, without an action. On
    // nonePort nothing answers.
    p.readSegment("flash", true)
    p.closePort
    assertEquals("readError", p.result.tag)
  }

  @Test def readAllWithNoDeviceChosenEndsWithNoDevice() {
    avr109
    val p = Programmers.byTag("avr911").get.getClass.newInstance
    p.options("port") = avr911Port
    assertEquals("noDeviceError", run(p, "readAll").tag)
  }

  @Test def readAllReadsEverySegmentWithFusesAndLock() {
    avr109.fuses(0) = 0x7A; avr109.fuses(1) = 0xFE.toByte; avr109.lock = 0xFC
    val p = avr911()
    assertEquals("success", run(p, "readAll").tag)
    val d = p.device.get
    assertEquals(bytes(0x7A, 0xFE), d.segment("fuses").get.bytes.toList)
    assertEquals(bytes(0xFC), d.segment("locks").get.bytes.toList)
    assertEquals(0x400, d.segment("flash").get.length)
  }

  @Test def wrongDeviceReportsTheSignatureFound() {
    val r = run(avr911("attiny2313"), "readFlash")
    assertEquals("wrongDeviceError", r.tag)
    // The signature that was read, 0x1E 0x90 0x07, is shown in hex.
    assertEquals("Found signature: /1e/90/07/", r.msg)
  }
}
