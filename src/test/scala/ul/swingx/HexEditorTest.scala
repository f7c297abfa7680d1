package ul.swingx

import org.junit.Test
import org.junit.Assert._
import ul.DataBuffer

class HexEditorTest {
  @Test def findMovesToEachMatchInTheSelectionInTurn() {
    val b = new DataBuffer(0x40) { minAddr = 0x100 }.init
    Seq(0x100, 0x105, 0x131).foreach(b(_) = 0x3C)
    val he = new HexEditor(b)
    val find = he.editorActions.find(_.tag == "find").get
    def apply(value: Int) = { find(he.selBeginAddr, he.selEndAddr, value); he.curAddr }
    he.selBeginAddr = 0x100
    he.selEndAddr = 0x130
    assertEquals(0x105, apply(0x13C))
    assertEquals(0x105, apply(0x3C))
    assertEquals(0x105, apply(0x77))
    he.curAddr = 0x100
    he.selEndAddr = 0x13F
    assertEquals(0x105, apply(0x3C))
    assertEquals(0x131, apply(0x3C))
  }
}
