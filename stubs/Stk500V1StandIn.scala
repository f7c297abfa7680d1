// Stand-in for a device: an STK500 (firmware version 1) with an AVR on its socket. It holds the
// AVR's flash, EEPROM, fuses and lock in arrays and answers from them.
// Start: Stk500V1StandIn <pty> [sig].
package stubs

class Stk500V1StandIn(path: String, signature: Seq[Int]) extends SerialStandIn(path) {
  val InSync = 0x14
  val Ok = 0x10
  val NoSync = 0x15
  val flash = Array.fill[Byte](0x20000)(0xFF.toByte)
  val eeprom = Array.fill[Byte](0x1000)(0xFF.toByte)
  /** Low, high and extended fuse. */
  val fuses = Array(0x6A, 0xFF, 0xFF)
  var lock = 0xFF
  val params = scala.collection.mutable.Map(0x80 -> 2, 0x81 -> 1, 0x82 -> 18).withDefaultValue(0)
  var addr = 0

  /** Reads the arguments and the closing 0x20, then sends the reply between InSync and Ok. */
  private def reply(argCount: Int)(answer: Array[Byte] => Seq[Int]) {
    val args = read(argCount)
    if (read() != 0x20) send(NoSync) else send(InSync +: answer(args) :+ Ok: _*)
  }

  private def universal(a: Array[Byte]): Int = (a(0) & 0xFF, a(1) & 0xFF, a(2) & 0xFF, a(3) & 0xFF) match {
    case (0x30, _, i, _) => signature(i & 3)
    case (0x50, 0x00, _, _) => fuses(0)
    case (0x58, 0x08, _, _) => fuses(1)
    case (0x50, 0x08, _, _) => fuses(2)
    case (0x58, 0x00, _, _) => lock
    case (0xAC, 0xA0, _, v) => fuses(0) = v; v
    case (0xAC, 0xA8, _, v) => fuses(1) = v; v
    case (0xAC, 0xA4, _, v) => fuses(2) = v; v
    case (0xAC, 0xE0, _, v) => lock = v; v
    case (0xAC, 0x80, _, _) =>
      java.util.Arrays.fill(flash, 0xFF.toByte); java.util.Arrays.fill(eeprom, 0xFF.toByte); lock = 0xFF; 0
    case _ => 0
  }

  /** The memory of a page command ('F' flash, 'E' EEPROM) and where the word address points in it. */
  private def page(kind: Int) = if (kind == 'F') (flash, addr * 2) else (eeprom, addr)

  def command(c: Int) = c match {
    case 0x30 | 0x50 | 0x51 | 0x53 => reply(0)(_ => Nil)
    case 0x31 => reply(0)(_ => "AVR STK".map(_.toInt))
    case 0x75 => reply(0)(_ => signature)
    case 0x41 => reply(1)(a => Seq(params(a(0) & 0xFF)))
    case 0x40 => reply(2)(a => { params(a(0) & 0xFF) = a(1) & 0xFF; Nil })
    case 0x42 => reply(20)(_ => Nil)
    case 0x45 => reply(read() - 1)(_ => Nil)
    case 0x55 => reply(2)(a => { addr = (a(0) & 0xFF) | ((a(1) & 0xFF) << 8); Nil })
    case 0x56 => reply(4)(a => Seq(universal(a)))
    case 0x74 =>
      val n = (read() << 8) | read()
      val (mem, at) = page(read())
      reply(0)(_ => mem.slice(at, at + n).map(_ & 0xFF))
    case 0x64 =>
      val n = (read() << 8) | read()
      val (mem, at) = page(read())
      reply(n)(data => { data.copyToArray(mem, at); Nil })
    case _ => send(NoSync)
  }
}

object Stk500V1StandIn {
  def main(args: Array[String]) {
    new Stk500V1StandIn(args(0), SerialStandIn.hexArgs(args.drop(1), Seq(0x1E, 0x90, 0x07))).run()
  }
}
