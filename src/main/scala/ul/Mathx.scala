package ul

object Mathx {
  /** The lowest `digits` hex digits of v, zero-padded. */
  def itoh(v: Int, digits: Int): String = {
    val h = Integer.toHexString(v)
    if (h.length >= digits) h.substring(h.length - digits) else "0" * (digits - h.length) + h
  }

  /** Decimal, or hex after "0x"; the default when the text is neither. */
  def atoi(text: String, default: Int): Int = {
    val t = text.trim.toLowerCase
    try {
      if (t.startsWith("0x")) java.lang.Long.parseLong(t.substring(2), 16).toInt else t.toInt
    } catch {
      case _: NumberFormatException => default
    }
  }

  /** The prefix and the unsigned digits of v in radix, zero-padded to width (0: no padding). */
  def itoa(v: Int, radix: Int, prefix: String, width: Int): String = {
    val s = Integer.toUnsignedString(v, radix)
    prefix + "0" * (width - s.length) + s
  }

  /** The char of a printable byte, else the replacement. */
  def itoc(v: Int, replacement: Char): Char = if (v >= 0x20 && v < 0x7F) v.toChar else replacement

  /** The 8 bits of b in reverse order. */
  def mirrorByte(b: Int): Int = (0 until 8).foldLeft(0)((m, n) => m | (((b >>> n) & 1) << (7 - n)))
}
