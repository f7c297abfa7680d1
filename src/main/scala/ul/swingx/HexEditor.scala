/*
 * A hex-editor panel over a DataBuffer. It has a toolbar for loading and saving files and for
 * applying region actions, and a custom-painted grid of 16-byte lines with a vertical scrollbar.
 * When the buffer's bitsMap is non-empty it also shows a row of checkboxes for tagged bits. The
 * view state is shared by the whole class: _topAddr, _curAddr and _curNibble, plus the selection,
 * which lives only as text in two fields. Key and mouse reactions in Editor change that state and
 * then repaint. Every change to buffer contents is followed by bitsMapPanel.updateFromEditor so
 * the checkboxes match the bytes. Each paint recomputes the window height in lines and resyncs the
 * scrollbar.
 */
package ul.swingx

import java.io.File
import javax.swing.filechooser.FileNameExtensionFilter

import scala.swing._
import scala.swing.event._
import java.awt.{Toolkit, Rectangle, Font, Color, Dimension, Graphics2D}
import java.awt.datatransfer.{StringSelection, Transferable, DataFlavor}

import ul.{Mathx, DataBuffer}
import ul.crc._
import java.awt.event.{AdjustmentEvent, AdjustmentListener}

/**
 * When _buf is null an empty DataBuffer(0) is created. Fields initialize top to bottom, and later
 * ones read buffer, so this order matters.
 */
class HexEditor(_buf:DataBuffer = null) extends BoxPanel(Orientation.Vertical) {
  lazy val tr = ul.Config.tr
  /**
   * Nested anonymous classes below have their own this, so they use hexEditor as the dialog
   * parent.
   */
  lazy val hexEditor = this
  var lastFile = ""
  /**
   * Parent directory of lastFile; java.io.File returns null when the path has no parent component,
   * as for the empty default.
   */
  def lastLocation:String = (new File(lastFile)).getParent

  /**
   * Must be assigned before _topAddr and _curAddr, whose initializers call minAddr and so read
   * buffer.
   */
  var _buffer = if (_buf == null) new DataBuffer(0) else _buf
  var _topAddr:Int = minAddr
  /**
   * Only a starting value; paint overwrites it from the component height on every repaint.
   */
  var _hexLinesInWindow:Int = 1

  var _curAddr:Int = minAddr
  var _curNibble:Int = 0  // 0 - high, 1 - low nibble

  def buffer = _buffer
  /**
   * Swaps the buffer and puts the view and cursor back at the start of the new content. It neither
   * repaints nor touches the selection fields or the bit checkboxes.
   */
  def buffer_=(newBuffer:DataBuffer) {
    _buffer = newBuffer
    // Explicitly reset content-dependent internal state.
    _topAddr = minAddr
    _curAddr = minAddr
    _curNibble = 0
  }

  def minAddr = buffer.minAddr
  /**
   * Clearing the low four bits gives the start of the 16-byte line holding an address, e.g. 0x1237
   * becomes 0x1230.
   */
  def minLineAddr = minAddr & 0xFFFFFFF0

  def maxAddr = buffer.maxAddr
  def maxLineAddr = maxAddr & 0xFFFFFFF0

  def topAddr = _topAddr
  def topAddr_=(newAddr:Int) {
    // Clamps the new top address into [minAddr, maxLineAddr]. With minAddr 0x10 and maxAddr 0x47,
    // setting 0x50 stores 0x40 and setting 0x08 stores 0x10.
    _topAddr = if (newAddr < minAddr) minAddr else
               if (newAddr > maxLineAddr) maxLineAddr else newAddr
  }
  def topLineAddr = topAddr & 0xFFFFFFF0

  /**
   * Zero-based line index of the view top counted from the first line; e.g. minLineAddr 0x100 and
   * topLineAddr 0x130 give 3.
   */
  def topLine = (topLineAddr - minLineAddr) >>> 4
  /**
   * Inverse of topLine; it goes through the topAddr setter, so out-of-range lines from the wheel
   * or scrollbar get clamped.
   */
  def topLine_=(newLine:Int) { topAddr = minLineAddr + (newLine << 4) }

  /**
   * Last address shown in the window: topAddr plus a window's worth of bytes minus one, capped at
   * maxAddr. With topAddr 0x20 and 4 lines this is 0x5F, or 0x4A if maxAddr is 0x4A.
   */
  def botAddr = if (topAddr - 1 + hexLinesInWindow * 16 <= maxAddr) topAddr - 1 + hexLinesInWindow * 16 else maxAddr
  def botLineAddr = botAddr & 0xFFFFFFF0

  def hexLinesInWindow = _hexLinesInWindow
  def hexLinesInWindow_=(newLines:Int) { _hexLinesInWindow = newLines }
  def hexLinesAll = ((maxLineAddr - minLineAddr) / 16) + 1
  /**
   * Rows actually drawn: botAddr | 0xF rounds up to the end of its line. With topAddr 0x20 and
   * botAddr 0x4A, (0x4F - 0x20) / 16 + 1 = 3. pointAddr uses it to ignore clicks below the last
   * row.
   */
  def hexLinesVisible = (((botAddr | 0xF) - (topAddr & 0xFFFFFFF0)) / 16) + 1

  def curAddr = _curAddr
  /**
   * Stores the address without clamping; the goto action and mouse clicks range-check before
   * calling it.
   */
  def curAddr_=(newAddr:Int) { _curAddr = newAddr }
  def curLineAddr = curAddr & 0xFFFFFFF0
  /**
   * Row of the cursor relative to topAddr; the Down key scrolls when it reaches hexLinesInWindow.
   */
  def curLineInWindow = (curLineAddr - topAddr) / 16
  def curLineAbsolute = (curLineAddr - minLineAddr) / 16

  def curNibble = _curNibble
  def curNibble_=(newNibble:Int) { _curNibble = newNibble }

  val selBeginAddrText:TextField = new TextField("") {
    this.minimumSize = new Dimension(30, 1)
    tooltip = tr("Start address")
  }
  /**
   * The selection has no field of its own. Each read parses the text field and clamps the result
   * into [minAddr, maxAddr], so a user edit takes effect on the next read.
   */
  def selBeginAddr = { val a = Mathx.atoi(selBeginAddrText.text,0); if (a < minAddr) minAddr else if (a > maxAddr) maxAddr else a }
  def selBeginAddr_=(a:Int) { selBeginAddrText.text = "0x%X".format(a) }
  // Begin starts at maxAddr and end at minAddr. With begin above end, no address satisfies begin
  // <= a <= end, so paint highlights nothing and cursorInSelection is false. Ctrl+Insert treats
  // this as "no selection" and copies the whole buffer.
  selBeginAddr = maxAddr

  val selEndAddrText:TextField = new TextField("") {
    this.minimumSize = new Dimension(30, 1)
    tooltip = tr("End address")
  }
  def selEndAddr = { val a = Mathx.atoi(selEndAddrText.text,0); if (a < minAddr) minAddr else if (a > maxAddr) maxAddr else a }
  def selEndAddr_=(a:Int) { selEndAddrText.text = "0x%X".format(a) }
  selEndAddr = minAddr

  /**
   * False whenever the selection is empty (begin > end); Shift+Insert uses it to decide how far a
   * paste may reach.
   */
  def cursorInSelection:Boolean = (selBeginAddr <= curAddr) && (curAddr <= selEndAddr)

  /**
   * Serves both ways: the value argument of the Apply button and the output of checksum and hash
   * actions. It is also filled by Enter and double-click.
   */
  val actionValueText:TextField = new TextField("0") {
    this.minimumSize = new Dimension(30, 1)
    tooltip = tr("Operation value/result")
  }

  /**
   * One entry of the Action combo box: name is the combo label, descr its tooltip. apply receives
   * the clamped selection bounds and the parsed value field.
   */
  abstract class EditorAction {
    var tag = ""
    var name = ""
    var descr = ""
    def apply(addrBegin:Int, addrEnd:Int, value:Int):Unit
  }

  /**
   * List order is the combo order. Combo index i maps to editorActions(i - 1), because index 0 is
   * the "Action..." placeholder.
   */
  val editorActions:List[EditorAction] = List(
    new EditorAction {
      tag = "goto"
      name = tr("Goto")
      descr = tr("Goto address")
      // Ignores the selection and treats value as a target address; values outside [minAddr,
      // maxAddr] leave the cursor unchanged.
      def apply(addrBegin:Int, addrEnd:Int, value:Int) { if ((value >= minAddr) && (value <= maxAddr)) {
        curAddr = value
        curNibble = 0
        Editor.ensureCursorIsVisible
        Editor.repaint()
      }}
    },
    new EditorAction {
      tag = "find"
      name = tr("Find")
      descr = tr("Find pattern")
      // Moves the cursor to the first byte after it, inside the selection, that equals the low
      // byte of the value; with no match the cursor stays.
      def apply(addrBegin:Int, addrEnd:Int, value:Int) {
        ((curAddr + 1 max addrBegin) to addrEnd).find(a => (buffer(a) & 0xFF) == (value & 0xFF)).foreach { a =>
          curAddr = a
          curNibble = 0
          Editor.ensureCursorIsVisible
          Editor.repaint()
        }
      }
    },
    new EditorAction {
      tag = "set"
      name = tr("Set")
      descr = tr("Set byte")
      // Writes value to the cursor byte only, ignoring the selection bounds.
      def apply(addrBegin:Int, addrEnd:Int, value:Int) { buffer(curAddr) = value }
    },
    new EditorAction {
      tag = "fill"
      name = tr("Fill")
      descr = tr("Fill region")
      // toByte keeps the low 8 bits of the value, so 0x1FF fills with the byte 0xFF.
      def apply(addrBegin:Int, addrEnd:Int, value:Int) { buffer.fill(value.toByte, addrBegin, addrEnd) }
    },
    new EditorAction {
      tag = "clear"
      name = tr("Clear")
      descr = tr("Clear region")
      // Restores the region to the buffer's own defaultFill byte; the value field is ignored.
      def apply(addrBegin:Int, addrEnd:Int, value:Int) { buffer.fill(buffer.defaultFill, addrBegin, addrEnd) }
    },
    new EditorAction {
      tag = "copy"
      name = tr("Copy")
      descr = tr("Copy region to cursor position")
      // Copies the selected region to the cursor position.
      def apply(addrBegin:Int, addrEnd:Int, value:Int) { buffer.copyRegion(addrBegin, addrEnd, curAddr) }
    },
    new EditorAction {
      tag = "not"
      name = "NOT"
      descr = tr("Invert region")
      def apply(addrBegin:Int, addrEnd:Int, value:Int) {
        // XOR with 0xff flips all eight bits, e.g. 0x3C becomes 0xC3; the result is narrowed with
        // toShort before it is stored.
        for (a <- addrBegin to addrEnd) buffer(a) = (buffer(a) ^ 0xff).toShort
      }
    },
    new EditorAction {
      tag = "or"
      name = "OR"
      descr = tr("Logic OR")
      def apply(addrBegin:Int, addrEnd:Int, value:Int) {
        // The value is OR-ed in unmasked, e.g. 0x0F | 0x30 = 0x3F.
        for (a <- addrBegin to addrEnd) buffer(a) = (buffer(a) | value).toShort
      }
    },
    new EditorAction {
      tag = "and"
      name = "AND"
      descr = tr("Logic AND")
      def apply(addrBegin:Int, addrEnd:Int, value:Int) {
        for (a <- addrBegin to addrEnd) buffer(a) = (buffer(a) & value).toShort
      }
    },
    new EditorAction {
      tag = "xor"
      name = "XOR"
      descr = tr("Logic XOR")
      def apply(addrBegin:Int, addrEnd:Int, value:Int) {
        for (a <- addrBegin to addrEnd) buffer(a) = (buffer(a) ^ value).toShort
      }
    },
    new EditorAction {
      tag = "rnd"
      name = tr("Random")
      descr = tr("Fill with random bytes")
      def apply(addrBegin:Int, addrEnd:Int, value:Int) {
        // nextInt(0x100) yields 0..255 for each byte independently; the value field is unused.
        for (a <- addrBegin to addrEnd) buffer(a) = scala.util.Random.nextInt(0x100)
      }
    },
    new EditorAction {
      tag = "swap_nibbles"
      name = tr("Swap nibbles")
      descr = tr("Swap bytes nibbles")
      // Swaps the nibbles of the bytes in the region.
      def apply(addrBegin:Int, addrEnd:Int, value:Int) { buffer.swapNibbles(addrBegin, addrEnd) }
    },
    new EditorAction {
      tag = "mirror_bytes"
      name = tr("Mirror bytes")
      descr = tr("Mirror bytes")
      def apply(addrBegin:Int, addrEnd:Int, value:Int) { buffer.mirrorBytes(addrBegin, addrEnd) }
    },
    new EditorAction {
      tag = "mirror_bits"
      name = tr("Mirror bits")
      descr = tr("Mirror bits region")
      // Mirrors the bits across the whole region; mirror_byte_bits below mirrors within each byte
      // instead.
      def apply(addrBegin:Int, addrEnd:Int, value:Int) { buffer.mirrorBits(addrBegin, addrEnd) }
    },
    new EditorAction {
      tag = "mirror_byte_bits"
      name = tr("Mirror byte bits")
      descr = tr("Mirror bits in bytes")
      def apply(addrBegin:Int, addrEnd:Int, value:Int) {
        // Mirrors the bit order inside each byte separately, via Mathx.mirrorByte.
        for (a <- addrBegin to addrEnd) buffer(a) = Mathx.mirrorByte(buffer(a))
      }
    },
    new EditorAction {
      tag = "crc8_dallas"
      name = "CRC8-Dallas"
      descr = tr("")
      def apply(addrBegin:Int, addrEnd:Int, value:Int) {
        // Each checksum action uses the same sequence. A fresh checker is fed every byte from
        // addrBegin to addrEnd in ascending order, then end is called, and get is written to the
        // value field as hex with a "0x" prefix. With an empty selection the loop feeds nothing.
        val c = new CRC8_Dallas
        for (a <- addrBegin to addrEnd) c.upd(buffer(a))
        c.end
        actionValueText.text = Mathx.itoa(c.get, 16, "0x", 0)
      }
    },
    new EditorAction {
      tag = "crc16_dallas"
      name = "CRC16-Dallas"
      descr = tr("")
      def apply(addrBegin:Int, addrEnd:Int, value:Int) {
        val c = new CRC16_Dallas
        for (a <- addrBegin to addrEnd) c.upd(buffer(a))
        c.end
        actionValueText.text = Mathx.itoa(c.get, 16, "0x", 0)
      }
    },
    new EditorAction {
      tag = "lrc_modbus"
      name = "LRC-Modbus"
      descr = tr("")
      def apply(addrBegin:Int, addrEnd:Int, value:Int) {
        val c = new LRC_Modbus
        for (a <- addrBegin to addrEnd) c.upd(buffer(a))
        c.end
        actionValueText.text = Mathx.itoa(c.get, 16, "0x", 0)
      }
    },
    new EditorAction {
      tag = "crc16_modbus"
      name = "CRC16-Modbus"
      descr = tr("")
      def apply(addrBegin:Int, addrEnd:Int, value:Int) {
        val c = new CRC16_Modbus
        for (a <- addrBegin to addrEnd) c.upd(buffer(a))
        c.end
        actionValueText.text = Mathx.itoa(c.get, 16, "0x", 0)
      }
    },
    new EditorAction {
      tag = "crc16_ccit"
      name = "CRC16-CCIT"
      descr = tr("")
      def apply(addrBegin:Int, addrEnd:Int, value:Int) {
        val c = new CRC16_CCIT
        for (a <- addrBegin to addrEnd) c.upd(buffer(a))
        c.end
        actionValueText.text = Mathx.itoa(c.get, 16, "0x", 0)
      }
    },
    new EditorAction {
      tag = "crc7_mmc"
      name = "CRC7-MMC"
      descr = tr("")
      def apply(addrBegin:Int, addrEnd:Int, value:Int) {
        val c = new CRC7_MMC
        for (a <- addrBegin to addrEnd) c.upd(buffer(a))
        c.end
        actionValueText.text = Mathx.itoa(c.get, 16, "0x", 0)
      }
    },
    new EditorAction {
      tag = "crc16_mmc"
      name = "CRC16-MMC"
      descr = tr("")
      def apply(addrBegin:Int, addrEnd:Int, value:Int) {
        val c = new CRC16_MMC
        for (a <- addrBegin to addrEnd) c.upd(buffer(a))
        c.end
        actionValueText.text = Mathx.itoa(c.get, 16, "0x", 0)
      }
    },
    new EditorAction {
      tag = "crc32_itu"
      name = "CRC32-ITU"
      descr = tr("")
      def apply(addrBegin:Int, addrEnd:Int, value:Int) {
        val c = new CRC32_ITU
        for (a <- addrBegin to addrEnd) c.upd(buffer(a))
        c.end
        actionValueText.text = Mathx.itoa(c.get, 16, "0x", 0)
      }
    },
    new EditorAction {
      tag = "crc32_adler"
      name = "CRC32-Adler"
      descr = tr("")
      def apply(addrBegin:Int, addrEnd:Int, value:Int) {
        val c = new CRC32_Adler
        for (a <- addrBegin to addrEnd) c.upd(buffer(a))
        c.end
        actionValueText.text = Mathx.itoa(c.get, 16, "0x", 0)
      }
    },
    new EditorAction {
      tag = "md2"
      name = "MD2"
      descr = tr("MD2 hash")
      import java.security.MessageDigest
      def apply(addrBegin:Int, addrEnd:Int, value:Int) {
        // getInstance throws NoSuchAlgorithmException when no installed provider offers the
        // algorithm. The Apply button's inner catch swallows that silently.
        val dig = MessageDigest.getInstance("MD2")
        for (a <- addrBegin to addrEnd) dig.update(buffer(a))
        val dbs = new StringBuilder
        // Java's Formatter prints a negative Byte with %x as its unsigned value, so the byte -85
        // becomes "ab" and the string has two digits per digest byte.
        dig.digest.foreach(b => dbs.append("%02x".format(b)))
        actionValueText.text = dbs.toString
      }
    },
    new EditorAction {
      tag = "md5"
      name = "MD5"
      descr = tr("MD5 hash")
      import java.security.MessageDigest
      def apply(addrBegin:Int, addrEnd:Int, value:Int) {
        val dig = MessageDigest.getInstance("MD5")
        for (a <- addrBegin to addrEnd) dig.update(buffer(a))
        val dbs = new StringBuilder
        dig.digest.foreach(b => dbs.append("%02x".format(b)))
        actionValueText.text = dbs.toString
      }
    },
    new EditorAction {
      tag = "sha"
      name = "SHA"
      descr = tr("SHA hash")
      import java.security.MessageDigest
      def apply(addrBegin:Int, addrEnd:Int, value:Int) {
        // "SHA" is the standard JCA alias for SHA-1.
        val dig = MessageDigest.getInstance("SHA")
        for (a <- addrBegin to addrEnd) dig.update(buffer(a))
        val dbs = new StringBuilder
        dig.digest.foreach(b => dbs.append("%02x".format(b)))
        actionValueText.text = dbs.toString
      }
    },
    new EditorAction {
      tag = "sha256"
      name = "SHA-256"
      descr = tr("SHA-256 hash")
      import java.security.MessageDigest
      def apply(addrBegin:Int, addrEnd:Int, value:Int) {
        val dig = MessageDigest.getInstance("SHA-256")
        for (a <- addrBegin to addrEnd) dig.update(buffer(a))
        val dbs = new StringBuilder
        dig.digest.foreach(b => dbs.append("%02x".format(b)))
        actionValueText.text = dbs.toString
      }
    },
    new EditorAction {
      tag = "sha384"
      name = "SHA-384"
      descr = tr("SHA-384 hash")
      import java.security.MessageDigest
      def apply(addrBegin:Int, addrEnd:Int, value:Int) {
        val dig = MessageDigest.getInstance("SHA-384")
        for (a <- addrBegin to addrEnd) dig.update(buffer(a))
        val dbs = new StringBuilder
        dig.digest.foreach(b => dbs.append("%02x".format(b)))
        actionValueText.text = dbs.toString
      }
    },
    new EditorAction {
      tag = "sha512"
      name = "SHA-512"
      descr = tr("SHA-512 hash")
      import java.security.MessageDigest
      def apply(addrBegin:Int, addrEnd:Int, value:Int) {
        val dig = MessageDigest.getInstance("SHA-512")
        for (a <- addrBegin to addrEnd) dig.update(buffer(a))
        val dbs = new StringBuilder
        dig.digest.foreach(b => dbs.append("%02x".format(b)))
        actionValueText.text = dbs.toString
      }
    })

  /**
   * Item 0 is a placeholder, followed by the action names in list order.
   */
  val editorActionComboBox:ComboBox[String] = new ComboBox[String](List(tr("Action...")):::editorActions.map(a => a.name).toList) {
    tooltip = tr("Select action")
    listenTo(selection)
    reactions += { case SelectionChanged(e) =>
      val i = selection.index
      // The placeholder clears the tooltip; any other index, offset by one, shows that action's
      // descr.
      if (i == 0) tooltip = ""
      else tooltip = editorActions(i - 1).descr
    }
  }

  val statusPanel = new BoxPanel(Orientation.Horizontal) {
    maximumSize = new Dimension(Integer.MAX_VALUE, 20)
    border = Swing.EtchedBorder
    // Opens in the buffer's last file, or the working directory if none. Each non-null filter
    // triple becomes a FileNameExtensionFilter: the first element is the description, the other
    // two are extensions.
    val fc = new FileChooser(new File(if (buffer.lastFile.isEmpty) "." else buffer.lastFile)) {
      multiSelectionEnabled = false
      fileSelectionMode = FileChooser.SelectionMode.FilesOnly
      DataBuffer.fileFilters.filter(_ != null).foreach(f => peer.addChoosableFileFilter(new FileNameExtensionFilter(f._1,f._2,f._3)))
      peer.setAcceptAllFileFilterUsed(true)
    }
    contents ++= List[Component](
      new Button(new Action(tr("Load")) {
        mnemonic = Key.L.id
        def apply() {
          fc.title = tr("Load buffer from...")
          if (FileChooser.Result.Approve == (fc.showOpenDialog(hexEditor))) {
            // lastFile is set before load, which takes no argument. The bit checkboxes are then
            // resynced because the bytes changed.
            buffer.lastFile = fc.selectedFile.getCanonicalPath
            buffer.load
            Editor.repaint()
            bitsMapPanel.updateFromEditor
          }
        }
      })    { tooltip = tr("Load from file...") },
      new Button(new Action(tr("Reload")) {
        mnemonic = Key.R.id
        def apply() {
          // Reloads without asking when the remembered file exists; otherwise it falls back to the
          // same dialog as Load.
          if ((new File(buffer.lastFile)).exists) {
            buffer.load
            Editor.repaint()
            bitsMapPanel.updateFromEditor
          } else {
            fc.title = tr("Load buffer from...")
            if (FileChooser.Result.Approve == (fc.showOpenDialog(hexEditor))) {
              buffer.lastFile = fc.selectedFile.getCanonicalPath
              buffer.load
              Editor.repaint()
              bitsMapPanel.updateFromEditor
            }
          }
        }
      })    { tooltip = tr("Reload from last file...") },
      new Button(new Action(tr("Save")) {
        mnemonic = Key.S.id
        def apply() {
          // Shows a dialog only when no file is remembered; otherwise it overwrites the last file.
          if (buffer.lastFile.isEmpty) {
            fc.title = tr("Save buffer to...")
            if (FileChooser.Result.Approve == (fc.showSaveDialog(hexEditor))) {
              buffer.lastFile = fc.selectedFile.getCanonicalPath
              buffer.save
            }
          } else buffer.save
        }
      })    { tooltip = tr("Save to last file...") },
      new Button(new Action(tr("Save as")) {
        mnemonic = Key.V.id
        def apply() {
          fc.title = tr("Save buffer to...")
          // Always asks, and the chosen file becomes the remembered one for later Save and Reload.
          if (FileChooser.Result.Approve == (fc.showSaveDialog(hexEditor))) {
            buffer.lastFile = fc.selectedFile.getCanonicalPath
            buffer.save
          }
        }
      })    { tooltip = tr("Save to file as...") },
      Swing.HStrut(5),
      editorActionComboBox,
      selBeginAddrText,
      new Label(" - "),
      selEndAddrText,
      new Label(" : "),
      actionValueText,
      new Button(new Action(tr("Apply")) {
        mnemonic = Key.A.id
        def apply() {
          // Index 0 is the placeholder, so it applies nothing. Selection bounds and value are read
          // at click time. Exceptions thrown by the action are discarded, yet repaint and checkbox
          // sync still run. Exceptions while reading the fields are printed and skip both.
          if (editorActionComboBox.selection.index > 0) {
            val a = editorActions(editorActionComboBox.selection.index - 1)
            try {
              val selBegin = selBeginAddr
              val selEnd = selEndAddr
              val value = Mathx.atoi(actionValueText.text,0)
              try {
                a(selBegin, selEnd, value)
              } catch { case e => }
              Editor.repaint()
              bitsMapPanel.updateFromEditor
            } catch { case e => println(e) }
          }
        }
      })    { tooltip = tr("Apply action...") },
      Swing.HGlue
      )
  }

  /**
   * The painted hex grid. paint lays out a status row, a caption row and hexLinesInWindow data
   * rows; the reactions move the cursor and view, edit bytes and manage the selection.
   */
  object Editor extends Component {
    val editor = this

    val scrollBar = new ScrollBar {
      maximumSize = new Dimension(10, Integer.MAX_VALUE)
      orientation = Orientation.Vertical
      // The bar's value is a line index. topLine clamps it, and the view repaints on every
      // adjustment, including ones caused by updateScrollBar setting the value.
      peer.addAdjustmentListener(new AdjustmentListener {
        def adjustmentValueChanged(e:AdjustmentEvent) {
          topLine = e.getValue
          editor.repaint()
        }
      })
    }
    /**
     * True only while updateScrollBar runs; paint skips its scrollbar sync while it is set.
     */
    var scrollBarUpdating = false

    // Key events need focus; a single click calls requestFocus.
    editor.focusable = true
    editor.listenTo(editor.keys)
    editor.listenTo(editor.mouse.clicks)
    editor.listenTo(editor.mouse.wheel)

    // Lets the EditDone cases below repaint when an address field is committed.
    editor.listenTo(selBeginAddrText)
    editor.listenTo(selEndAddrText)

    val originX = 5
    val originY = 10
    /**
     * Pixel sizes from the font metrics, set on each paint and zero until the first one.
     */
    var charHeight = 0
    var charWidth  = 0

    val hexFont = new Font("monospaced", 0, 13)
    val addrColor  = Color.black
    val byteColor  = Color.blue
    val cursorColor = Color.white
    val cursorBackground = Color.blue
    val charColor  = Color.green.darker.darker
    val charCurColor  = Color.green.brighter.brighter
    val captionColor  = Color.gray
    val statusAddrColor = Color.gray
    val statusDataColor = statusAddrColor.darker.darker
    /**
     * Evaluated once, on first use, as a darker shade of the editor background.
     */
    lazy val selectionBackground = Editor.background.darker

    // Most movement cases save the old cursor in addr, adjust the underscored fields directly,
    // then apply Shift selection and repaint. Cases are tried in order, so each modifier-specific
    // case must precede its general one. For the same reason the Ctrl+A case must come before the
    // hex-digit case, since Key.A is a hex key.
    reactions += {
      case KeyPressed(Editor, Key.Right, modifiers, _) =>
        val addr = _curAddr
        // Right first moves from the high to the low nibble, and only then to the next byte. The
        // view scrolls one line when the cursor passes the last visible line.
        if (_curNibble == 0) { _curNibble = 1 } else {
          Editor.ensureCursorIsVisible
          if (_curAddr < maxAddr) {
            _curAddr += 1
            _curNibble = 0
            if (curLineAddr > botLineAddr) _topAddr += 16
          }
        }
        // Shift extends the selection to the new cursor. Example: empty selection, cursor 0x10 on
        // nibble 0. Shift+Right keeps addr 0x10, sets begin 0x10 and end 0x10. A second
        // Shift+Right moves to 0x11, and since end already equals the old cursor only end becomes
        // 0x11.
        if (modifiers == Key.Modifier.Shift) {
          if (selEndAddr != addr) selBeginAddr = addr
          selEndAddr = _curAddr }
        Editor.repaint()
      case KeyPressed(Editor, Key.Left, modifiers, _) =>
        val addr = _curAddr
        // Mirror of Right: low nibble to high, then back one byte onto its low nibble, scrolling
        // up a line when needed.
        if (_curNibble == 1) { _curNibble = 0 } else {
          Editor.ensureCursorIsVisible
          if (_curAddr > minAddr) {
            _curAddr -= 1
            _curNibble = 1
            if (topLineAddr > curLineAddr) _topAddr -= 16
          }
        }
        if (modifiers == Key.Modifier.Shift) {
          if (selBeginAddr != addr) selEndAddr = addr
          selBeginAddr = _curAddr }
        Editor.repaint()
      case KeyPressed(Editor, Key.Up, modifiers, _) =>
        val addr = _curAddr
        Editor.ensureCursorIsVisible
        // Fewer than 16 bytes above minAddr snaps to minAddr's high nibble; with minAddr 0 and
        // cursor 0x07 the cursor goes to 0.
        if (_curAddr >= minAddr + 0x10) _curAddr -= 0x10 else {
          _curAddr = minAddr
          _curNibble = 0
        }

        if (topAddr > curAddr) topAddr -= 0x10
        if (modifiers == Key.Modifier.Shift) {
          if (selBeginAddr != addr) selEndAddr = addr
          selBeginAddr = _curAddr }
        Editor.repaint()
      case KeyPressed(Editor, Key.Down, modifiers, _) =>
        val addr = _curAddr
        Editor.ensureCursorIsVisible
        // Within the last 15 bytes the cursor snaps to maxAddr's low nibble; with maxAddr 0xFF and
        // cursor 0xF5 it becomes 0xFF.
        if (_curAddr < maxAddr - 15) _curAddr += 0x10 else {
          _curAddr = maxAddr
          _curNibble = 1
        }

        if (curLineInWindow >= hexLinesInWindow) topAddr += 0x10
        if (modifiers == Key.Modifier.Shift) {
          if (selEndAddr != addr) selBeginAddr = addr
          selEndAddr = _curAddr }
        Editor.repaint()
      case KeyPressed(Editor, Key.PageUp, modifiers, _) =>
        val addr = _curAddr
        Editor.ensureCursorIsVisible
        // Moves top and cursor back one window. Top is clamped to minAddr and the cursor held at
        // or below top. With 10 lines, top 0x40 and cursor 0x55 (minAddr 0), both end at 0.
        _topAddr -= hexLinesInWindow * 0x10
        if (_topAddr < minAddr) _topAddr = minAddr

        _curAddr -= (hexLinesInWindow * 0x10)
        if (_curAddr < _topAddr) {
          _curAddr = _topAddr
          _curNibble = 0
        }
        if (modifiers == Key.Modifier.Shift) {
          if (selBeginAddr != addr) selEndAddr = addr
          selBeginAddr = _curAddr }
        Editor.repaint()
      case KeyPressed(Editor, Key.PageDown, modifiers, _) =>
        val addr = _curAddr
        Editor.ensureCursorIsVisible
        // Moves top and cursor forward one window. Top is clamped to maxLineAddr and the cursor to
        // maxAddr, where it lands on the low nibble.
        _topAddr += (hexLinesInWindow * 0x10)
        if (_topAddr > maxLineAddr) _topAddr = maxLineAddr

        _curAddr += (hexLinesInWindow * 0x10)
        if (_curAddr > maxAddr) {
          _curAddr = maxAddr
          _curNibble = 1
        }
        if (modifiers == Key.Modifier.Shift) {
          if (selEndAddr != addr) selBeginAddr = addr
          selEndAddr = _curAddr }
        Editor.repaint()
      // Jumps to the first byte without touching the selection, even when Shift is also held.
      case KeyPressed(Editor, Key.Home, Key.Modifier.Control, _) =>
        _topAddr = minLineAddr
        _curAddr = minAddr
        _curNibble = 0
        Editor.repaint()
      case KeyPressed(Editor, Key.Home, modifiers, _) =>
        val addr = _curAddr
        Editor.ensureCursorIsVisible
        // Subtracting the remainder mod 16 gives the line start, e.g. 0x1237 becomes 0x1230. It is
        // clamped to minAddr when the buffer starts mid-line.
        _curAddr -= _curAddr % 16
        if (_curAddr < minAddr) _curAddr = minAddr
        _curNibble = 0
        if (modifiers == Key.Modifier.Shift) {
          if (selBeginAddr != addr) selEndAddr = addr
          selBeginAddr = _curAddr }
        Editor.repaint()
      case KeyPressed(Editor, Key.End, Key.Modifier.Control, _) =>
        // Places the last line at the bottom of the window: with maxLineAddr 0x1F0 and 8 lines,
        // top becomes 0x180. It is clamped when the buffer is shorter than the window.
        _topAddr = maxLineAddr - (hexLinesInWindow - 1) * 0x10
        if (_topAddr < minLineAddr) _topAddr = minLineAddr
        _curAddr = maxAddr
        _curNibble = 1
        Editor.repaint()
      case KeyPressed(Editor, Key.End, modifiers, _) =>
        val addr = _curAddr
        Editor.ensureCursorIsVisible
        // Setting the low four bits moves to the line's last byte, e.g. 0x1234 becomes 0x123F,
        // clamped to maxAddr on the final partial line.
        _curAddr |= 0xF
        if (_curAddr > maxAddr) _curAddr = maxAddr
        _curNibble = 1
        if (modifiers == Key.Modifier.Shift) {
          if (selEndAddr != addr) selBeginAddr = addr
          selEndAddr = _curAddr }
        Editor.repaint()
      // Resets the whole selection to defaultFill; with an empty selection the fill range is
      // reversed.
      case KeyPressed(Editor, Key.Delete, Key.Modifier.Shift, _) =>
        buffer.fill(buffer.defaultFill, selBeginAddr, selEndAddr)
        Editor.repaint()
        bitsMapPanel.updateFromEditor
      case KeyPressed(Editor, Key.Delete, _, _) =>
        buffer(curAddr) = buffer.defaultFill
        Editor.repaint()
        bitsMapPanel.updateFromEditor
      // Toggles between selecting everything and the empty begin > end state.
      case KeyPressed(Editor, Key.A, Key.Modifier.Control, _) =>
        if ((selBeginAddr == minAddr) && (selEndAddr == maxAddr)) {
          selBeginAddr = maxAddr
          selEndAddr = minAddr
        } else {
          selBeginAddr = minAddr
          selEndAddr = maxAddr
        }
        Editor.repaint()
      // The Enter variants: Shift sets the selection start, Ctrl sets the end, Alt copies the
      // cursor address into the value field, and plain Enter copies the byte.
      case KeyPressed(Editor, Key.Enter, Key.Modifier.Shift, _) =>
        selBeginAddr = curAddr
        Editor.repaint()
      case KeyPressed(Editor, Key.Enter, Key.Modifier.Control, _) =>
        selEndAddr = curAddr
        Editor.repaint()
      case KeyPressed(Editor, Key.Enter, Key.Modifier.Alt, _) =>
        actionValueText.text = Mathx.itoa(curAddr, 16, "0x", 0)
      case KeyPressed(Editor, Key.Enter, _, _) =>
        // Masking with 0xFF shows the byte unsigned, so -1 appears as 0xFF.
        actionValueText.text = Mathx.itoa(buffer(curAddr) & 0xFF, 16, "0x", 0)
      case KeyPressed(Editor, Key.Insert, Key.Modifier.Control, _) =>
        // Copies the selection as hex text, or the whole buffer when the selection is empty.
        // StringSelection is also a ClipboardOwner, so it serves as both arguments.
        val ss = new StringSelection(DataBuffer.toHex(if (selEndAddr >= selBeginAddr)
          buffer.bytes(selBeginAddr, selEndAddr) else buffer.bytes(minAddr, maxAddr), 0))
        Toolkit.getDefaultToolkit.getSystemClipboard.setContents(ss, ss)
      case KeyPressed(Editor, Key.Insert, Key.Modifier.Shift, _) =>
        val cb = Toolkit.getDefaultToolkit.getSystemClipboard
        val contents:Transferable = cb.getContents(cb)
        if (contents != null && contents.isDataFlavorSupported(DataFlavor.stringFlavor)) {
          // Parses clipboard text into a map with DataBuffer.fromText and writes it from the
          // cursor on. The write stops at the selection end when the cursor is inside the
          // selection, otherwise at maxAddr.
          val m = DataBuffer.fromText(contents.getTransferData(DataFlavor.stringFlavor).asInstanceOf[String])
          if (m.nonEmpty) {
            if (cursorInSelection) buffer.setMap(m, curAddr, selEndAddr, true)
            else buffer.setMap(m, curAddr, maxAddr, true)
            Editor.repaint()
            bitsMapPanel.updateFromEditor
          }
        }

      // A digit key's index in hexKeys is its value, e.g. Key.C gives 12. The editing nibble is
      // replaced: byte 0x5A with 'C' on the high nibble becomes 0xCA. The cursor then advances as
      // with Right. Read-only buffers let the key fall through to the catch-all.
      case KeyPressed(Editor, k:Key.Value, _, _) if (hexKeys.contains(k) && !buffer.readOnly) =>
        Editor.ensureCursorIsVisible
        val code = hexKeys.indexOf(k)
        if (_curNibble == 0) buffer(curAddr) = ((buffer(curAddr) & 0x000F) | (code << 4)).toShort
        else buffer(curAddr) = ((buffer(curAddr) & 0x00F0) | (code     )).toShort
        if (_curNibble == 0) _curNibble = 1 else {
          if (_curAddr < maxAddr) {
            _curAddr += 1
            _curNibble = 0
            if (curLineAddr > botLineAddr) _topAddr += 0x10
          }
        }
        Editor.repaint()
        bitsMapPanel.updateFromEditor
      case MouseClicked(Editor, point, modifiers, clicks, _) =>
        // pointAddr returns (-1, -1) outside the grid; the range check below drops such clicks.
        val (addr,nibble) = pointAddr(point.x,point.y)
        if ((addr >= minAddr) && (addr <= maxAddr)) {
          clicks match {
            case 1 =>
              modifiers match {
                case Key.Modifier.Shift =>
                  // Shift-click extends from the cursor toward the clicked byte in either
                  // direction. The cursor becomes the new anchor unless it already sits on the
                  // selection edge facing the click.
                  if (_curAddr <= addr) {
                    if (_curAddr != selEndAddr) selBeginAddr = _curAddr
                    selEndAddr = addr
                  } else {
                    if (_curAddr != selBeginAddr) selEndAddr = _curAddr
                    selBeginAddr = addr
                  }
                case _ =>
              }
              curAddr = addr
              curNibble = nibble
              Editor.requestFocus
              Editor.repaint()
            // Swing delivers the first click of a double-click with a count of 1, so the cursor
            // has already moved there.
            case 2 =>
              // Set interactive action value by <Double-click> + <[Alt]>
              actionValueText.text = modifiers match {
                case Key.Modifier.Alt => "0x%X".format(addr) // Address
                case _                => "0x%X".format(buffer(addr) & 0xFF) // Byte value
              }
            case _ =>
          }
        }
      case MouseWheelMoved(Editor, _, _, rotation) =>
        // Scrolls by the wheel rotation in lines; topLine clamps to the buffer's range.
        topLine = topLine + rotation
        Editor.repaint()
      // Repaints so a typed selection bound shows once the field is committed.
      case EditDone(`selBeginAddrText`) => Editor.repaint()
      case EditDone(`selEndAddrText`) => Editor.repaint()
      case _ =>
    }

    /**
     * Maps a pixel to an address and nibble. With charWidth 8 the hex area starts at x = 85 and
     * cells are 24 px wide, so x = 167 gives column 3. Two rows are reserved above the data: with
     * charHeight 16, y = 63 gives row 1. Clicks left of the hex columns map to column 0.
     */
    def pointAddr(x:Int,y:Int):(Int,Int) = {
      var col = (x - originX - addrWidth) / byteWidth
      var nibble = (x - originX - addrWidth)/charWidth % 3
      if (nibble <= 1) nibble = 0 else nibble = 1
      if (col < 0) {col = 0; nibble = 0}
      val row = (y - originY)/charHeight - 2
      if ((col < 0) || (col > 0xF) || (row < 0) || (row >= hexLinesVisible))
        (-1,-1)
      else (topLineAddr + row * 16 + col,nibble)
    }

    /**
     * Pixel widths follow the drawn strings: a 10-character address prefix and a 3-character byte
     * cell.
     */
    def addrWidth = "00000000: ".length * charWidth
    def byteWidth = "00 ".length * charWidth

    /**
     * Each paint measures the font and sets hexLinesInWindow from the height, minus the status and
     * caption rows. For example, a height of 300 with charHeight 16 gives 290 / 16 - 2 = 16 lines.
     */
    override def paint(g:Graphics2D) {
      var addr = topAddr

      g.translate(originX,originY)
      g.setFont(hexFont)
      val metrics = g.getFontMetrics(hexFont)
      charHeight = metrics.getHeight
      charWidth  = metrics.stringWidth("0")

      _hexLinesInWindow = (size.height - originY) / charHeight - 2

      var curX = originX
      var curY = originY

      g.setColor(statusAddrColor)
      // Status row: minAddr, then the cursor address in hex and as unsigned decimal; the &
      // 0xFFFFFFFFL widening avoids a negative sign.
      g.drawString("%08X: 0x%08X %d".format(minAddr, curAddr, curAddr & 0xFFFFFFFFL),curX,curY)
      g.setColor(statusDataColor)
      // The cursor byte as decimal, hex, 8-digit binary and a printable character, with '.' as the
      // fallback.
      g.drawString("%3d 0x%02X 0b%s %c".format(buffer(curAddr)&0xFF, buffer(curAddr), Mathx.itoa(buffer(curAddr) & 0xFF,2,"",8), Mathx.itoc(buffer(curAddr) & 0xFF, '.')),
        curX + addrWidth + charWidth * 11 + charWidth * 11, curY)

      curY += charHeight
      g.setColor(captionColor)
      g.drawString("%08X: ".format(maxAddr),curX, curY)
      g.drawString(" 0  1  2  3  4  5  6  7  8  9  A  B  C  D  E  F",curX + addrWidth, curY)

      curY += charHeight
      for (l <- 0 until hexLinesInWindow) {
        curX = originX

        // Rows past maxAddr get no address label, and bytes outside [topAddr, botAddr] are
        // skipped, leaving blanks.
        if (addr <= maxAddr) {
          g.setColor(addrColor)
          g.drawString("%08X: ".format(addr),curX,curY)
        }
        curX += addrWidth
        // The character column starts one character after the 16 byte cells and advances one
        // character per byte.
        var ascX = curX + byteWidth * 16 + charWidth

        g.setColor(byteColor)
        for (b <- 0 until 16) {
          if ((addr >= topAddr) && (addr <= botAddr)) {
            val curByte = buffer(addr)
            val c = g.getColor
            // Selected bytes get a background in both columns. The last selected byte and line
            // ends are one character narrower, so the trailing gap stays unshaded.
            if ((addr >= selBeginAddr) && (addr <= selEndAddr)) {
              g.setColor(selectionBackground)
              if ((addr == selEndAddr) || (addr % 16 == 15)) g.fill(new Rectangle(curX, curY - charHeight, byteWidth - charWidth, charHeight + 1))
              else g.fill(new Rectangle(curX, curY - charHeight, byteWidth, charHeight + 1))
              g.fill(new Rectangle(ascX, curY - charHeight, charWidth, charHeight + 1))
              g.setColor(c)
            }
            // The cursor byte is drawn nibble by nibble, with only the editing nibble on the
            // cursor background.
            if (addr != curAddr) {
              g.drawString("%02x ".format(curByte & 0xFF),curX,curY)
              g.setColor(charColor)
              g.drawString("%c".format(Mathx.itoc(curByte & 0xFF, '.')),ascX,curY)
            } else { // Draw cursor
              if (curNibble == 0) {
                g.setColor(cursorBackground)
                g.fill(new Rectangle(curX, curY - charHeight, charWidth, charHeight + 1))
                g.setColor(cursorColor)
              }
              g.drawString("%1x ".format((curByte >>> 4) & 0xF),curX,curY)
              if (curNibble == 1) {
                g.setColor(cursorBackground)
                g.fill(new Rectangle(curX + charWidth, curY - charHeight, charWidth, charHeight + 1))
                g.setColor(cursorColor)
              } else g.setColor(c)
              g.drawString("%1x ".format(curByte & 0xF),curX + charWidth,curY)
              g.setColor(charCurColor)
              g.drawString("%c".format(Mathx.itoc(curByte, '.')),ascX,curY)
            }
            g.setColor(c)
          }
          curX += byteWidth
          ascX += charWidth
          addr += 1
        } // end for bytes
        curY += charHeight
      } // end for hexLinesInWindow

      // Skips the sync while the user drags the bar, so the painted position does not fight the
      // drag.
      if (!scrollBarUpdating && !scrollBar.valueIsAjusting) updateScrollBar
    }

    def cursorIsVisible = (curAddr >= topLineAddr) && (curAddr <= botAddr)
    /**
     * Steps the view by whole lines until the cursor lies between topLineAddr and botAddr.
     */
    def ensureCursorIsVisible {
      while (curAddr < topLineAddr) topAddr -= 0x10
      while (curAddr > botAddr) topAddr += 0x10
    }

    /**
     * Maximum is hexLinesAll + window - 1 with a window-sized extent, so the value ranges over
     * 0..hexLinesAll - 1. For example, 100 lines in a 20-line window give maximum 119 and values
     * 0..99, letting the last line scroll to the top.
     */
    def updateScrollBar {
      scrollBarUpdating = true
      val bar = scrollBar
      if (!bar.valueIsAjusting) {
        bar.minimum = 0
        bar.maximum = hexLinesAll + hexLinesInWindow - 1
        bar.visibleAmount =  hexLinesInWindow
        bar.unitIncrement = 1
        bar.blockIncrement = hexLinesInWindow
        bar.value = topLine
      }
      scrollBarUpdating = false
    }

    /**
     * Order matters: each key's index is the nibble value it types.
     */
    val hexKeys = List(
      Key.Key0, Key.Key1, Key.Key2, Key.Key3,
      Key.Key4, Key.Key5, Key.Key6, Key.Key7,
      Key.Key8, Key.Key9, Key.A, Key.B,
      Key.C, Key.D, Key.E, Key.F)
  }

  /**
   * One checkbox per tagged bit of buffer.bitsMap. A box is checked when its bit equals
   * programmedBitState.
   */
  val bitsMapPanel = new FlowPanel() {
    border = Swing.EtchedBorder
    preferredSize = new Dimension(Integer.MAX_VALUE, 60)
    maximumSize = new Dimension(Integer.MAX_VALUE, 60)

    val checkBoxes = new scala.collection.mutable.HashMap[String,CheckBox]

    // Runs during construction, so checkBoxes must already be initialized above. Any checkbox
    // click writes every box back to the buffer.
    rebuildBits
    reactions += { case ButtonClicked(e) => updateToEditor }

    // Creates a checkbox for each tag in sorted order, labelled with the bit's name or else its
    // tag. The tooltip is the description, or else the bit number.
    def rebuildBits {
      contents.clear()
      buffer.bitsMap.sortedTags.foreach{ t =>
        val b = buffer.bitsMap.bits(t)
        val cb = new CheckBox(if (b.name.isEmpty) t else b.name) {
          yLayoutAlignment = 0.0
          if (b.descr.nonEmpty) tooltip = b.descr
          else tooltip = tr("bit \u2116") + b.bitNum
        }
        contents += cb
        checkBoxes(t) = cb
        listenTo(cb)
      }
      updateFromEditor
      revalidate
    }
    // Checked writes programmedBitState, unchecked its opposite; with a programmed state of 0, a
    // checked box writes 0 and an unchecked one writes 1.
    def updateToEditor {
      checkBoxes.keysIterator.foreach { t =>
        val cb = checkBoxes(t)
        buffer.setBit(t, // Update only bits, tagged in BitsMap.
          if (cb.selected) buffer.bitsMap.programmedBitState
          else (1 - buffer.bitsMap.programmedBitState))
      }
      Editor.repaint()
    }
    // Reverse of updateToEditor; call it after any change to buffer bytes so the boxes match.
    def updateFromEditor {
      val progBitState = buffer.bitsMap.programmedBitState
      checkBoxes.keysIterator.foreach{ t =>
        val cb = checkBoxes(t);
        cb.selected = {buffer.getBit(t) == progBitState}
      }
    }
  }

  // The status panel goes on top. The bit panel is added only when the bitsMap has entries, then
  // the grid and scrollbar sit side by side.
  contents += statusPanel

  if (!buffer.bitsMap.isEmpty) contents += bitsMapPanel

  contents += new BoxPanel(Orientation.Horizontal) {
    contents ++= List(Editor, Editor.scrollBar)
  }
}
