/*
 * Tests DataBuffer: saving and loading in each format chosen by extension, Intel HEX records, the
 * C array layout, and bit access in a buffer that doesn't start at 0.
 */
package ul

import org.junit.Test
import org.junit.Assert._
import java.io.File
import org.apache.commons.io.FileUtils

class DataBufferTest {
  private def buffer(size: Int, first: Int) = {
    val b = new DataBuffer(size) { minAddr = first }.init
    // Byte a holds a*13+1 truncated to a byte, so neighbouring bytes differ and any shift in a
    // round trip shows.
    for (a <- 0 until size) b(first + a) = a * 13 + 1
    b
  }

  private def roundTrip(ext: String, size: Int, first: Int) {
    val f = File.createTempFile("databuffer", ext)
    f.deleteOnExit()
    val out = buffer(size, first)
    assertTrue(out.save(f.getPath))
    val in = new DataBuffer(size) { minAddr = first }.init
    assertTrue(in.load(f.getPath))
    assertEquals(ext, out.bytes.toList, in.bytes.toList)
    assertEquals(f.getPath, in.lastFile)
  }

  @Test def binaryIntelHexAndSrecordComeBack() {
    for (ext <- Seq(".bin", ".hex", ".s19", ".c")) roundTrip(ext, 100, 0)
    // This buffer spans 0x07FFFFF8 to 0x08020007, crossing several 64 KiB boundaries, so the HEX
    // file needs extended address records.
    roundTrip(".hex", 0x20010, 0x08000000 - 8)
    roundTrip(".s", 0x30, 0x1FFFF800)
  }

  @Test def intelHexHasChecksumsAndExtendedAddress() {
    val hex = DataBuffer.toHex(Seq[Byte](0, 0, 0, 0), 0x00010000)
    // The 04 record sets the upper address bits to 0x0001. Each checksum makes the line's bytes
    // sum to 0 mod 256: 02+00+00+04+00+01 = 07, and 0x100-07 = F9.
    assertEquals(":020000040001F9\n:0400000000000000FC\n:00000001FF", hex.toUpperCase)
    assertEquals(Map(0x10000 -> Seq[Byte](0, 0, 0, 0)), DataBuffer.fromHex(hex))
    // The right checksum here is FC, so the record with FD gives no data.
    assertEquals(Map(), DataBuffer.fromHex(":0400000000000000FD"))
    assertEquals(Map(0x10000 -> Seq[Byte](0x55)), DataBuffer.fromHex(":020000021000EC\n:0400000300003800C1\n:0100000055AA\n"))
  }

  @Test def cArrayIsWrittenSixteenBytesALine() {
    val f = File.createTempFile("databuffer", ".c")
    f.deleteOnExit()
    assertTrue(buffer(17, 0x100).save(f.getPath))
    val lines = FileUtils.readFileToString(f, "ISO-8859-1").split("\n")
    assertEquals("uint32_t addrBegin = 0x00000100UL;", lines(0))
    assertEquals(16, lines(2).split(",").length)
    // The 17th byte, 16*13+1 = 209 = 0xD1, stands alone on the second data line.
    assertEquals("    0xD1", lines(3))
    assertEquals("};", lines(4))
  }

  @Test def bitsAreSetAndReadInTheSameByteWhereverTheBufferStarts() {
    val b = new DataBuffer(2) { minAddr = 0x100 }.init
    b.setBit(9, 0)
    assertEquals(0, b.getBit(9))
    // Bit 9 is bit 1 of the second byte, here at 0x101; clearing it in 0xFF gives 0xFD.
    assertEquals(0xFD, b(0x101) & 0xFF)
  }

  @Test def loadOfAMissingFileFails() {
    assertFalse(new DataBuffer(4).init.load("/nonexistent/file.hex"))
    assertEquals("", Strx.fileExt("/a.b/file"))
  }
}
