/*
 * Feeds the ASCII text "123456789" to a fresh instance of each checksum, calls end, and compares
 * get with the algorithm's check value.
 */
package ul

import org.junit.Test
import org.junit.Assert._
import ul.crc._

class CRCTest {
  @Test def eachChecksumGivesItsCheckValue() {
    val checks = Seq(new CRC8_Dallas -> 0xA1, new CRC16_Dallas -> 0x44C2, new LRC_Modbus -> 0x23,
      new CRC16_Modbus -> 0x4B37, new CRC16_CCIT -> 0x29B1, new CRC7_MMC -> 0x75, new CRC16_MMC -> 0x31C3,
      new CRC32_ITU -> 0xCBF43926, new CRC32_Adler -> 0x091E01DE)
    for ((c, check) <- checks) {
      "123456789".getBytes("ascii").foreach(c.upd)
      c.end
      assertEquals(c.getClass.getSimpleName, check, c.get)
    }
  }
}
