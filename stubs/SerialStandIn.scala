// Stand-in plumbing for the serial devices that cannot be had here: each stand-in opens the device
// end of a pseudo-terminal pair made by socat and answers the program's commands from its memory.
package stubs

import java.io.{EOFException, FileInputStream, FileOutputStream}

abstract class SerialStandIn(path: String) extends Runnable {
  private val in = new FileInputStream(path)
  private val out = new FileOutputStream(path)

  def read(): Int = { val b = in.read(); if (b < 0) throw new EOFException(path); b }
  def read(n: Int): Array[Byte] = Array.fill(n)(read().toByte)
  def send(bs: Int*) { send(bs.map(_.toByte).toArray) }
  def send(bs: Array[Byte]) { out.write(bs); out.flush() }

  /** Answers the command that starts with byte c. */
  def command(c: Int)

  def run() { try { while (true) command(read()) } catch { case _: java.io.IOException => } }

  /** Runs the stand-in in a thread of its own. */
  def start(): this.type = { val t = new Thread(this, path); t.setDaemon(true); t.start(); this }
}

object SerialStandIn {
  /** Hex bytes from the command line ("1E 90 07"), or the default. */
  def hexArgs(args: Seq[String], default: Seq[Int]): Seq[Int] =
    if (args.isEmpty) default else args.map(Integer.parseInt(_, 16))
}
