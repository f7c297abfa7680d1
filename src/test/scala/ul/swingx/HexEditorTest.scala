/*
 * Tests HexEditor's find action within a selection, the first row shown, and that the bit check
 * boxes and the bytes stay in step after key presses.
 */
package ul.swingx

import org.junit.Test
import org.junit.Assert._
import ul.DataBuffer
import java.awt.event.KeyEvent
import scala.swing.{CheckBox, Swing}
import scala.swing.event.{Key, KeyPressed}

class HexEditorTest {
  @Test def findMovesToEachMatchInTheSelectionInTurn() {
    val b = new DataBuffer(0x40) { minAddr = 0x100 }.init
    Seq(0x100, 0x105, 0x131).foreach(b(_) = 0x3C)
    val he = new HexEditor(b)
    val find = he.editorActions.find(_.tag == "find").get
    def apply(value: Int) = { find(he.selBeginAddr, he.selEndAddr, value); he.curAddr }
    he.selBeginAddr = 0x100
    he.selEndAddr = 0x130
    // The search starts after curAddr, and 0x13C finds byte 0x3C at 0x105. When no further match
    // lies in the selection (0x131 is past 0x130), the cursor stays where it is.
    assertEquals(0x105, apply(0x13C))
    assertEquals(0x105, apply(0x3C))
    assertEquals(0x105, apply(0x77))
    he.curAddr = 0x100
    he.selEndAddr = 0x13F
    assertEquals(0x105, apply(0x3C))
    assertEquals(0x131, apply(0x3C))
  }

  @Test def aBufferStartingMidRowShowsFromItsFirstRow() {
    assertEquals(0, new HexEditor(new DataBuffer(0x40) { minAddr = 0x105 }.init).topLine)
  }

  @Test def deleteKeepsTheBitBoxesMatchingAndEnterShowsTheByte() {
    val b = new DataBuffer(2).init
    b.bitsMap.addBits(Map("lo" -> 0, "hi" -> 9))
    b(0) = 0; b(1) = 0
    val he = new HexEditor(b)
    def press(k: Key.Value) = Swing.onEDTWait(he.Editor.keys.publish(KeyPressed(he.Editor, k, 0, Key.Location.Standard)(
      new KeyEvent(he.Editor.peer, KeyEvent.KEY_PRESSED, 0, 0, k.id, KeyEvent.CHAR_UNDEFINED))))
    val Seq(lo, hi) = he.bitsMapPanel.contents.collect { case c: CheckBox => c }
    // A box is selected where its bit is 0. Delete turns byte 0 into 0xFF, clearing lo, while hi
    // stays selected. Clicking hi then sets bit 9, giving byte 1 = 0x02.
    press(Key.Delete)
    assertEquals(Seq(false, true), Seq(lo.selected, hi.selected))
    Swing.onEDTWait(hi.doClick())
    assertEquals(Seq(0xFF, 0x02), Seq(b(0) & 0xFF, b(1) & 0xFF))
    press(Key.Enter)
    assertEquals("0xff", he.actionValueText.text)
  }
}
