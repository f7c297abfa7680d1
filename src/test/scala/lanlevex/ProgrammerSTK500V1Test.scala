/*
 * Checks the stk500v1 info message against `stk500`, and that nonePort, with nothing on its other
 * end, ends in programmerNotFoundError.
 */
package lanlevex

import org.junit.Test
import org.junit.Assert._
import StandIns._

class ProgrammerSTK500V1Test {
  @Test def informationShowsNameAutoIncrementAndWholeSignature() {
    stk500
    val p = programmer("stk500v1", stk500Port, "attiny13")
    val r = run(p, "info")
    assertEquals("success", r.tag)
    assertEquals("Programmer: AVR STK; addr++: true; device signature: 30/144/7", r.msg)
  }

  @Test def noAnswerMeansProgrammerNotFound() {
    val p = programmer("stk500v1", nonePort, "attiny13")
    assertEquals("programmerNotFoundError", run(p, "info").tag)
  }
}
