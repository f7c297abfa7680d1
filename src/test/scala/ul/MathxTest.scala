/*
 * Checks Mathx formatting and parsing at their edges.
 */
package ul

import org.junit.Test
import org.junit.Assert._

class MathxTest {
  @Test def hexDigitsAreCutAndPadded() {
    // 256 is 0x100, and only its lowest two digits, "00", remain.
    assertEquals("00", Mathx.itoh(256 - 0, 2))
    assertEquals("2", Mathx.itoh(0x22, 1))
    assertEquals("0a", Mathx.itoh(10, 2))
    // -1 is ffffffff as unsigned hex, cut to "ff".
    assertEquals("ff", Mathx.itoh(-1, 2))
    assertEquals("00012345", Mathx.itoh(0x12345, 8))
  }

  @Test def textIsReadAsDecimalOrHexElseTheDefault() {
    assertEquals(0x1FFFF800, Mathx.atoi("0x1FFFF800", 0))
    assertEquals(42, Mathx.atoi(" 42 ", 0))
    // "4x2" is not decimal and doesn't start with "0x", so the default comes back.
    assertEquals(7, Mathx.atoi("4x2", 7))
    assertEquals(7, Mathx.atoi("", 7))
  }

  @Test def numbersAreWrittenWithPrefixAndWidth() {
    assertEquals("0b00000101", Mathx.itoa(5, 2, "0b", 8))
    assertEquals("0xcbf43926", Mathx.itoa(0xCBF43926, 16, "0x", 0))
  }

  @Test def printableCharsAndMirroredBits() {
    assertEquals('A', Mathx.itoc(0x41, '.'))
    assertEquals('.', Mathx.itoc(0x0A, '.'))
    assertEquals('.', Mathx.itoc(0xB0, '.'))
    assertEquals(0x80, Mathx.mirrorByte(0x01))
    // 0xDC is 11011100, reversed 00111011, which is 0x3B.
    assertEquals(0x3B, Mathx.mirrorByte(0xDC))
  }
}
