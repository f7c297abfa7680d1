/*
 * Captures Console output of main and checks the greeting, then each argument on its own line
 * indented by two spaces.
 */
package lanlevex

import org.junit.Test
import org.junit.Assert._

class LanleVexCLTest {
  @Test def printsTheGreetingThenEachArgument() {
    val out = new java.io.ByteArrayOutputStream
    Console.withOut(out) { LanleVexCL.main(Array("one", "two words")) }
    assertEquals("Hello, from LanleVex !\n  one\n  two words\n", out.toString)
  }
}
