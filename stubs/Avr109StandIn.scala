// Stand-in for a device: an AVR with an AVR109 (AVR911) boot loader on a serial port. It holds its
// flash, EEPROM, fuses and lock in arrays and answers from them. Start: Avr109StandIn <pty> [sig].
package stubs

class Avr109StandIn(path: String, signature: Seq[Int]) extends SerialStandIn(path) {
  val flash = Array.fill[Byte](0x20000)(0xFF.toByte)
  val eeprom = Array.fill[Byte](0x1000)(0xFF.toByte)
  val fuses = Array[Byte](0x6A, 0xFF.toByte, 0xFF.toByte)
  var lock = 0xFF
  var blockSize = 64
  var addr = 0
  val CR = 13

  private def memory(kind: Int) = if (kind == 'F') (flash, 2) else (eeprom, 1)

  /**
   * 'c' and 'C' store straight into flash, so 'm' only answers CR. A real AVR109 boot loader fills
   * a page buffer with them and writes it to flash on 'm'.
   */
  def command(c: Int) = c match {
    case 'P' | 'L' | 'E' | 'm' => send(CR)
    case 'T' => read(); send(CR)
    case 'p' => send('S')
    case 'S' => send("AVRBOOT".getBytes("ISO-8859-1"))
    case 'V' => send('1', '0')
    case 'v' => send('?')
    case 'a' => send('Y')
    case 'b' => send('Y', blockSize >> 8, blockSize & 0xFF)
    case 't' => send(0x44, 0)
    case 's' => send(signature.reverse: _*)
    case 'A' => addr = (read() << 8) | read(); send(CR)
    case 'g' =>
      val n = (read() << 8) | read()
      val (mem, unit) = memory(read())
      send(mem.slice(addr * unit, addr * unit + n))
      addr += n / unit
    case 'B' =>
      val n = (read() << 8) | read()
      val (mem, unit) = memory(read())
      read(n).copyToArray(mem, addr * unit)
      addr += n / unit
      send(CR)
    case 'c' => flash(addr * 2) = read().toByte; send(CR)
    case 'C' => flash(addr * 2 + 1) = read().toByte; addr += 1; send(CR)
    case 'e' => java.util.Arrays.fill(flash, 0xFF.toByte); send(CR)
    case 'F' => send(fuses(0))
    case 'N' => send(fuses(1))
    case 'Q' => send(fuses(2))
    case 'r' => send(lock)
    case 0x1B =>
    case _ => send('?')
  }
}

object Avr109StandIn {
  def main(args: Array[String]) {
    new Avr109StandIn(args(0), SerialStandIn.hexArgs(args.drop(1), Seq(0x1E, 0x90, 0x07))).run()
  }
}
