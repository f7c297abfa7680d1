/*
 * Wraps an external command-line tool as a programmer. exec runs arg0 followed by the extra
 * arguments, sending each stdout and stderr line through a filter and keeping only the lines that
 * pass. It returns the exit code and both kept lists. On a non-zero exit or an exception it sets
 * result and returns empty lists. execRe and execStr build those filters from a regex or a
 * substring.
 */
package lanlevex.programmers

import collection.mutable.ArrayBuffer
import util.matching.Regex

import ul.Config
import lanlevex._

abstract class ProgrammerExternal extends Programmer {
  // Executable
  val arg0: String
  /**
   * Suffix is ".exe" when the configured OS name starts with "win" (any case), else empty.
   */
  val arg0Ext: String = if (Config.os.toLowerCase.startsWith("win")) ".exe" else ""
  // Arguments generation
  def argsGen: String

  def exec(argsAdd: String, outFilter: (String) => Option[String], errFilter: (String) => Option[String]): (Int, Seq[String], Seq[String]) = {
    // Returns -1 without running anything when actionCanRun is false, and leaves result unchanged.
    if (!actionCanRun) return (-1, Nil, Nil)
    try {
      import sys.process._
      log.info("Executing: " + arg0 + argsAdd)
      val stdOut = ArrayBuffer[String]()
      val stdErr = ArrayBuffer[String]()
      (arg0 + argsAdd) ! ProcessLogger((out) => outFilter(out).foreach(stdOut += _), (err) => errFilter(err).foreach(stdErr += _)) match {
        case 0 => (0, stdOut, stdErr)
        // Any non-zero exit discards the captured lines and stores ExecuteError copied with that
        // exit code.
        case err: Int => result = results.ExecuteError.copy(err); (err, Nil, Nil)
      }
    } catch {
      case e: Throwable => log.severe("Failed to execute " + arg0 + ": " + e); result = results.ExecuteError; (-1, Nil, Nil)
    }
  }
  def execRe(argsAdd: String, outRe: Option[Regex], errRe: Option[Regex]): (Int, Seq[String], Seq[String]) = {
    // Each kept line is cut down to its first regex match; a None regex drops every line on that
    // stream.
    exec(argsAdd, (out) => outRe.flatMap(_.findFirstIn(out)), (err) => errRe.flatMap(_.findFirstIn(err)))
  }
  def execStr(argsAdd: String, outStr: Option[String], errStr: Option[String]): (Int, Seq[String], Seq[String]) = {
    // Whole lines are kept only if they contain the given substring; a None substring keeps
    // nothing.
    exec(argsAdd, (out) => if (outStr.exists(out.contains(_))) Some(out) else None, (err) => if (errStr.exists(err.contains(_))) Some(err) else None)
  }

  /**
   * Running arg0 with no arguments and getting exit code 0 counts as available; any thrown error
   * means unavailable.
   */
  override def isAvailable: Boolean = {
    try {
      import sys.process._
      (arg0 ! ProcessLogger((_) => (), (_) => ())) == 0
    } catch {
      case _: Throwable => false
    }
  }
}
