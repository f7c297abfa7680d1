package ul.crc

/** A checksum fed byte by byte with upd; end finishes it, get gives it. */
abstract class CRC {
  protected var crc = 0
  def upd(b: Byte)
  def end {}
  def get: Int = crc
}

/** A CRC with the bit order reversed (least significant bit first). */
abstract class CRCReflected(poly: Int, init: Int, xorOut: Int) extends CRC {
  crc = init
  def upd(b: Byte) {
    crc ^= b & 0xFF
    for (_ <- 0 until 8) crc = if ((crc & 1) != 0) (crc >>> 1) ^ poly else crc >>> 1
  }
  override def end { crc ^= xorOut }
}

/** A CRC of `width` bits, most significant bit first. */
abstract class CRCNormal(width: Int, poly: Int, init: Int) extends CRC {
  private val top = 1 << (width - 1)
  private val mask = (1 << width) - 1
  crc = init
  def upd(b: Byte) {
    for (n <- 7 to 0 by -1) {
      val bit = ((b >>> n) & 1) != 0
      val msb = (crc & top) != 0
      crc = (crc << 1) & mask
      if (bit != msb) crc ^= poly
    }
  }
}

class CRC8_Dallas extends CRCReflected(0x8C, 0, 0)
class CRC16_Dallas extends CRCReflected(0xA001, 0, 0xFFFF)
class CRC16_Modbus extends CRCReflected(0xA001, 0xFFFF, 0)
class CRC32_ITU extends CRCReflected(0xEDB88320, 0xFFFFFFFF, 0xFFFFFFFF)
class CRC16_CCIT extends CRCNormal(16, 0x1021, 0xFFFF)
class CRC16_MMC extends CRCNormal(16, 0x1021, 0)
class CRC7_MMC extends CRCNormal(7, 0x09, 0)

/** Modbus LRC: the two's complement of the byte sum. */
class LRC_Modbus extends CRC {
  def upd(b: Byte) { crc = (crc + (b & 0xFF)) & 0xFF }
  override def end { crc = -crc & 0xFF }
}

/** Adler-32. */
class CRC32_Adler extends CRC {
  private var a = 1
  private var b = 0
  def upd(v: Byte) {
    a = (a + (v & 0xFF)) % 65521
    b = (b + a) % 65521
  }
  override def end { crc = (b << 16) | a }
}
