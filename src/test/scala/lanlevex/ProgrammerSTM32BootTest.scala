/*
 * Runs stm32boot actions against the `stm32` device object (ID 0x04,0x10) on a pseudo-terminal
 * pair: info, write with verify and start, reading, erasing, read protection and a device
 * mismatch.
 */
package lanlevex

import org.junit.Test
import org.junit.Assert._
import StandIns._

class ProgrammerSTM32BootTest {
  private def stm32boot(device: String = "stm32f103x4") = { stm32; programmer("stm32boot", stm32Port, device) }

  @Test def informationShowsBootVersionCommandsProtectionAndId() {
    val r = run(stm32boot(), "readInfo")
    assertEquals("success", r.tag)
    assertEquals("Boot V2.2; commands:00,01,02,11,21,31,43,82,92, prot:0, unprot:0; ID=[4,16]=STM32F103x4", r.msg)
  }

  @Test def flashIsWrittenVerifiedReadAndErasedAndExecuted() {
    val p = stm32boot()
    p.options("autoVerify") = true
    // The data is i*7 wrapped to a byte, which varies over the 0x4000 bytes, so a shifted or
    // missing block shows.
    val data = (0 until 0x4000).map(i => (i * 7).toByte)
    p.devices.segment("flash").get.setBuf(data)
    // goAddr is set to -1 first, so the later check proves the write ended with a jump to
    // 0x08000000.
    stm32.goAddr = -1
    assertEquals("success", run(p, "writeFlash").tag)
    assertEquals(data, stm32.flash.take(0x4000).toSeq)
    assertEquals(0x08000000, stm32.goAddr)

    val q = stm32boot()
    assertEquals("success", run(q, "readAll").tag)
    assertEquals(data, q.devices.segment("flash").get.bytes.toList)
    assertEquals(0xA5, q.devices.segment("option").get.bytes.head & 0xFF)

    assertEquals("success", run(q, "eraseAll").tag)
    assertTrue(stm32.flash.forall(_ == -1))
  }

  @Test def aWriteBlockLeftUnansweredIsAWriteError() {
    val p = stm32boot()
    // A write timeout of 0 leaves no time for the block's answer, so the write fails.
    p.options("writeTimeout") = 0
    p.devices.segment("flash").get.setBuf(Seq.fill(0x400)(1.toByte))
    assertEquals("writeError", run(p, "writeFlash").tag)
    Thread.sleep(200)
  }

  @Test def readProtectionBlocksReadingUntilUnprotected() {
    val p = stm32boot()
    p.options("autoExec") = false
    stm32.flash(0) = 0x11
    assertEquals("success", run(p, "protectFlash").tag)
    assertEquals("readError", run(p, "readFlash").tag)
    assertEquals("success", run(p, "unprotectFlash").tag)
    assertEquals("success", run(p, "readFlash").tag)
    // After unprotectFlash the first byte reads as erased (-1), not the 0x11 set before, so
    // unprotecting cleared the flash.
    assertEquals(-1, p.devices.segment("flash").get(0x08000000).toInt)
  }

  @Test def wrongDeviceReportsTheIdFound() {
    val r = run(stm32boot("stm32f100x4"), "readFlash")
    assertEquals("wrongDeviceError", r.tag)
    assertEquals("Found signature: /04/10/", r.msg)
  }
}
