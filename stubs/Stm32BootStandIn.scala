// Stand-in for a device: an STM32 with its serial boot loader (AN3155). It holds flash, system and
// option memory in arrays and answers from them. Start: Stm32BootStandIn <pty> [pid, e.g. 04 10].
package stubs

/**
 * Answers boot-loader commands after a 0x7F sync byte, checks each command's complement byte, and
 * serves reads, writes, erases, Go and protection changes from arrays mapped at fixed addresses.
 */
class Stm32BootStandIn(path: String, pid: Seq[Int]) extends SerialStandIn(path) {
  val ACK = 0x79
  val NACK = 0x1F
  val version = 0x22
  val commands = Seq(0x00, 0x01, 0x02, 0x11, 0x21, 0x31, 0x43, 0x82, 0x92)
  val flash = Array.fill[Byte](0x20000)(0xFF.toByte)
  val system = Array.fill[Byte](0x800)(0)
  val option = Array[Int](0xA5, 0x5A, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0x00,
                          0xFF, 0x00, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0x00).map(_.toByte)
  val memories = Seq((0x08000000, flash), (0x1FFFF000, system), (0x1FFFF800, option))
  /** The address of the last Go, -1 before any. */
  var goAddr = -1

  def protectedFlash = (option(0) & 0xFF) != 0xA5

  private def region(a: Int) = memories.find { case (base, mem) => a >= base && a < base + mem.length }
  private def byteAt(a: Int): Byte = region(a).map { case (base, mem) => mem(a - base) }.getOrElse(0xFF.toByte)

  /** The address and its XOR checksum; None (NACK sent) when bad. */
  private def address(): Option[Int] = {
    val b = read(5).map(_ & 0xFF)
    val a = (b(0) << 24) | (b(1) << 16) | (b(2) << 8) | b(3)
    if ((b(0) ^ b(1) ^ b(2) ^ b(3)) != b(4) || region(a).isEmpty) { send(NACK); None } else { send(ACK); Some(a) }
  }

  private def protect(on: Boolean) {
    if (!on) java.util.Arrays.fill(flash, 0xFF.toByte)
    option(0) = (if (on) 0x00 else 0xA5).toByte
    option(1) = (if (on) 0xFF else 0x5A).toByte
    send(ACK, ACK)
  }

  def command(c: Int) {
    if (c == 0x7F) { send(ACK); return }
    if (read() != (~c & 0xFF)) { send(NACK); return }
    c match {
      case 0x00 => send(Seq(ACK, commands.length, version) ++ commands :+ ACK: _*)
      case 0x01 => send(ACK, version, 0, 0, ACK)
      case 0x02 => send(ACK, 1, pid(0), pid(1), ACK)
      case 0x11 if !protectedFlash =>
        send(ACK)
        address().foreach { a =>
          val n = read()
          if (read() != (~n & 0xFF) || region(a + n) != region(a)) send(NACK)
          else send(Array(ACK.toByte) ++ (a to a + n).map(byteAt))
        }
      case 0x31 if !protectedFlash =>
        send(ACK)
        address().foreach { a =>
          val n = read()
          val data = read(n + 1)
          val (base, mem) = region(a).get
          if (data.foldLeft(n)(_ ^ _ & 0xFF) != read() || mem.eq(system) || a - base + n + 1 > mem.length) send(NACK)
          else { data.copyToArray(mem, a - base); send(ACK) }
        }
      case 0x43 if !protectedFlash =>
        send(ACK)
        val n = read()
        if (n == 0xFF) {
          if (read() == 0x00) { java.util.Arrays.fill(flash, 0xFF.toByte); send(ACK) } else send(NACK)
        } else {
          val pages = read(n + 1).map(_ & 0xFF)
          if (pages.foldLeft(n)(_ ^ _) != read()) send(NACK)
          else { pages.foreach(p => java.util.Arrays.fill(flash, p * 1024, p * 1024 + 1024, 0xFF.toByte)); send(ACK) }
        }
      case 0x21 if !protectedFlash =>
        send(ACK)
        // Only records and prints the address, whereas a real STM32 boot loader jumps to it and
        // runs the code there.
        address().foreach { a => goAddr = a; println("Go to 0x%08X".format(a)) }
      case 0x82 => protect(true)
      case 0x92 => protect(false)
      case _ => send(NACK)
    }
  }
}

object Stm32BootStandIn {
  def main(args: Array[String]) {
    new Stm32BootStandIn(args(0), SerialStandIn.hexArgs(args.drop(1), Seq(0x04, 0x10))).run()
  }
}
