package ul

import java.io._
import scala.collection.mutable

import ul.Strx._
import org.apache.commons.io.FileUtils

class DataBuffer(var initialSize:Int = 0) {
  import DataBuffer.{ BitsMap }

  /** Just tag, if need */
  var tag = ""

  /** Short uniq name */
  var name = ""

  /** Name, howto use */
  var descr = ""

  /** Byte for fill gaps if resize */
  var defaultFill:Byte = 0xff.toByte

  /** Read/Write flag */
  var readOnly = false

  /** One if need (fore example) 0 -> 1 transfer */
  var eraseBeforeWrite = false

  /** Sign of modify content */
  var modified = false

  /** Content */
  var buffer = new mutable.ArrayBuffer[Byte]()

  /** Logical length of device */
  def length = buffer.length

  /** Page size */
  var pageSize = 1

  /** Count of page */
  def pagesCount = length / pageSize

  /** First addr, insted 0 */
  var minAddr = 0

  /** Calculated last addr */
  def maxAddr = minAddr + buffer.length - 1

  /** Check that addr is inside buffer */
  def addrInBuffer(addr:Int) = minAddr <= addr && addr <= maxAddr

  /** Useful keep last operation file path */
  var lastFile = ""

  /** Last Location */
  def lastLocation = new java.io.File(lastFile).getParent match {
    // getParent gives null for a path with no parent, which falls through to "".
    case v:String => v
    case _ => ""
  }

  /** Raw byte access to bit data array */
  def getBit(bn:Int) = buffer(bn >>> 3) & (1 << (bn & 0x07))

  /** Raw byte access to bit data array */
  def setBit(bn:Int, bv:Int):DataBuffer = {
    val ba = bn / 8
    val b = buffer(ba)
    val bm = 1 << (bn & 0x07)
    buffer(ba) = (bv match {
      case 0 => b & (bm ^ 0xff)
      case _ => b | bm
    }).toByte
    this
  }

  /** Return bit by tag name, 0 or its mask */
  def getBit(tag:String):Byte = {
    getBit(bitsMap(tag).bitNum).toByte
  }

  /** 0 to clear bit or not 0 to set */
  def setBit(tag:String, bit:Int):DataBuffer = {
    setBit(bitsMap(tag).bitNum, bit)
    this
  }

  /** Bits, if need */
  val bitsMap = new BitsMap

  /** Single byte read */
  def apply(addr:Int) = buffer(addr - minAddr)

  /** Single byte write Byte */
  def update(addr:Int, value:Byte):Unit = { buffer(addr - minAddr) = value }

  /** Single byte write Short */
  def update(addr:Int, value:Short):Unit = { buffer(addr - minAddr) = (value & 0xff).toByte }

  /** Single byte write Int */
  def update(addr:Int, value:Int):Unit = { buffer(addr - minAddr) = (value & 0xff).toByte }

  /** Fill region */
  def fill(value:Byte, addrBegin:Int, addrEnd:Int):DataBuffer = {
    for (a <- (addrBegin - minAddr) to (addrEnd - minAddr)) buffer(a) = value
    this
  }

  /** Fill all addreses */
  def fillAll(value:Byte) = fill(value, minAddr, maxAddr)

  /** Swap all bytes in region */
  def mirrorBytes(addrBegin:Int, addrEnd:Int):DataBuffer = {
    // Only half the region is walked; with an odd count the middle byte stays where it is.
    if (addrEnd > addrBegin) for (v <- 0 until (addrEnd - addrBegin + 1) / 2) {
      val b = apply(addrBegin + v)
      update(addrBegin + v, apply(addrEnd - v))
      update(addrEnd - v, b)
    }
    this
  }

  /** Mirror byte */
  def mirrorByte(b:Byte) = Mathx.mirrorByte(b & 0xff).toByte

  /** Mirror bits in region */
  def mirrorBits(addrBegin:Int, addrEnd:Int):DataBuffer = {
    if (addrEnd > addrBegin) {
      for (v <- 0 until (addrEnd - addrBegin + 1) / 2) {
        val b = mirrorByte(apply(addrBegin + v))
        update(addrBegin + v, mirrorByte(apply(addrEnd - v)))
        update(addrEnd - v, b)
      }
    }
    // When the region has an odd byte count, the middle byte is not swapped, so its bits are
    // mirrored in place: for 0..4 it is byte 2. A single byte is mirrored too.
    if (((addrEnd - addrBegin) & 1) == 0) {
      val a = addrBegin + (addrEnd - addrBegin + 1) / 2
      update(a, mirrorByte(apply(a)))
    }
    this
  }

  /** Swap nibbles (4bit) in region */
  def swapNibbles(addrBegin:Int, addrEnd:Int):DataBuffer = {
    for (v <- addrBegin to addrEnd) {
      val b = apply(v) & 0xff
      // update keeps only the low 8 bits, so 0xA5 gives 0x0A + 0xA50 = 0xA5A, stored as 0x5A.
      update(v, (b >>> 4) + (b << 4))
    }
    this
  }

  /** Copy region from addrBegin..addrEnd to addrCopy */
  def copyRegion(addrBegin:Int, addrEnd:Int, addrCopy:Int) = {
    // Copies from the low end up, so if the target overlaps above the source, bytes already
    // overwritten are copied again.
    for (v <- 0 to (addrEnd - addrBegin)) update(addrCopy + v, apply(addrBegin + v))
  }

  /** Resize buffer with fill content */
  def resize(newLength:Int):DataBuffer = {
    // Content is cleared first, so every byte becomes defaultFill even when growing.
    buffer.clear()
    while (buffer.length < newLength) buffer += defaultFill
    this
  }

  /** Init by initialSize */
  def init = { resize(initialSize); this }

  /** Return part, but not copy of buffer region */
  def bytes(addrBegin:Int, addrEnd:Int):Seq[Byte] =
    // A view, so later writes to the buffer show through it.
    buffer.view(addrBegin - minAddr, addrEnd - minAddr + 1)

  /** Return all buffer */
  def bytes:Seq[Byte] = bytes(minAddr, maxAddr)

  /** Write data */
  def setBuf(buf:Seq[Byte], addrBegin:Int):DataBuffer = {
    var addr = addrBegin
    buf.foreach({ b:Byte => update(addr, b); addr += 1})
    this
  }

  def setBuf(buf:Seq[Byte]):DataBuffer = setBuf(buf, minAddr)

  /** Write map */
  def setMap(map:Map[Int, Seq[Byte]], addrBegin:Int, addrEnd:Int, relocate:Boolean):DataBuffer = {
    if (map.nonEmpty) {
      val m = if (relocate) {
        DataBuffer.mapRelocate(map, addrBegin)
      } else
        map
      for ((addr, bs) <- m) {
        var a = addr
        bs.foreach((b:Byte) => {
          // Bytes outside addrBegin..addrEnd are dropped, and the buffer is never grown to hold
          // them.
          if (addrBegin <= a && a <= addrEnd) update(a, b)
          a += 1
        })
      }
    }
    this
  }

  def setMap(map:Map[Int, Seq[Byte]], addrBegin:Int, relocate:Boolean):DataBuffer = setMap(map, addrBegin, maxAddr, relocate)

  def setMap(map:Map[Int, Seq[Byte]], relocate:Boolean):DataBuffer = setMap(map, minAddr, maxAddr, relocate)

  /** Last index where byte not equal given value */
  def lastAddrNotEqual(value:Short):Int = buffer.lastIndexWhere(_ != value)

  def lastAddrUsed = buffer.lastIndexWhere(_ != defaultFill)

  /** One of simply comparation method, return -1 if Ok */
  def compare(buf:Seq[Byte], addrBegin:Int):Int = {
    val bv = buffer.slice(addrBegin - minAddr, addrBegin - minAddr + buf.length)
    var i = addrBegin - minAddr
    // Returns the absolute address of the first mismatch.
    buf.foreach({b => if (b != bv(i - (addrBegin - minAddr))) return i + minAddr; i += 1})
    return -1
  }

  def compare(buf:Seq[Byte]):Int = compare(buf, minAddr)

  def save:Boolean = save(lastFile)

  def save(fPath:String):Boolean = try {
    if (fPath.isEmpty) return false
    val f = new File(fPath)
    // Format is chosen by file extension; anything unknown is written as raw binary.
    fileExt(f.getCanonicalPath).toLowerCase match {
      case ".hex" | ".ihex" => FileUtils.writeStringToFile(f, DataBuffer.toHex(bytes, minAddr), "ISO-8859-1")
      case ".s" | ".s19" => FileUtils.writeStringToFile(f, DataBuffer.toSrec(bytes, minAddr), "ISO-8859-1")
      case ".c" | ".cpp" => FileUtils.writeStringToFile(f, DataBuffer.toC(bytes, minAddr), "ISO-8859-1")
      case _ => FileUtils.writeByteArrayToFile(f, bytes.toArray)
    }
    // Cleared only after the write succeeded; any exception returns false and leaves the flag as
    // it was.
    modified = false
    true
  } catch {
    case _:Throwable => false
  }

  def load:Boolean = load(lastFile)

  def load(fPath:String):Boolean = try {
    val f = new File(fPath)
    if (f.exists) {
      val map:Map[Int, Seq[Byte]] = fileExt(f.getCanonicalPath).toLowerCase match {
        case ".hex" | ".ihex" => DataBuffer.fromHex(FileUtils.readFileToString(f, "ISO-8859-1"))
        case ".s" | ".s19" => DataBuffer.fromSrec(FileUtils.readFileToString(f, "ISO-8859-1"))
        case ".c" | ".cpp" => DataBuffer.fromC(FileUtils.readFileToString(f, "ISO-8859-1"))
        case _ => Map(minAddr -> FileUtils.readFileToByteArray(f).toSeq)
      }
      // Relocation puts the lowest address found in the file at minAddr, and bytes past maxAddr
      // are discarded.
      setMap(map, true)
      lastFile = fPath
      true
    } else false
  } catch {
    case _:Throwable => false
  }

  /* Specific cast methods */
  def toHexStr = DataBuffer.toHexStr(bytes)

  def fromHexStr(s:String) = setMap(DataBuffer.fromHexStr(s), true)

  def toHex = DataBuffer.toHex(bytes, minAddr)

  def fromHex(s:String)  = setMap(DataBuffer.fromHex(s), true)

  def toSrec(buf:Seq[Byte], addrBegin:Int) = DataBuffer.toSrec(buf, addrBegin)

  def fromSrec(s:String) = setMap(DataBuffer.fromSrec(s), true)

  def toC(buf:Seq[Byte], addrBegin:Int) = DataBuffer.toC(buf, addrBegin)

  def fromC(s:String) = setMap(DataBuffer.fromC(s), true)

  def fromText(s:String) = setMap(DataBuffer.fromText(s), true)
} // DataBuffer

/** Static DataBuffer things such constants & converters */
object DataBuffer {
  /** Shift map so that its lowest address becomes newAddr */
  def mapRelocate(map:Map[Int, Seq[Byte]], newAddr:Int):Map[Int, Seq[Byte]] = {
    if (map.nonEmpty) {
      // Shifts every key by the same amount, so gaps are kept: keys 0x8000 and 0x8010 moved to 0
      // become 0 and 0x10.
      val da = map.keys.min - newAddr
      map.map(m => (m._1 - da, m._2))
    } else Map.empty[Int, Seq[Byte]]
  }

  /** File filters for save & load */
  val fileFilters = List(
    ("BIN (bin/dat)", "bin", "dat"),
    ("Intel HEX (hex/ihex)", "hex", "ihex"),
    ("Motorola SREC (s/s19)", "s", "s19"),
    ("C/CPP (c/cpp)", "c", "cpp")
  )

  // ==== Static methods for coversions ===

  /** Convert Seq[Byte] to ASCII-hex string with out any delimiters */
  def toHexStr(buf:Seq[Byte]):String = {
    val sb = new mutable.StringBuilder
    buf.foreach((b:Byte) => sb ++= "%02X".format(b & 0xff))
    sb.toString
  }

  /** Convert buffer to Intel HEX */
  def toHex(buf:Seq[Byte], addrBegin:Int):String = {
    val sb = new mutable.StringBuilder
    val sbl = new mutable.StringBuilder
    val extendedAddr = (addrBegin < 0) || ((addrBegin + buf.length) > 0xffff)
    var a = addrBegin
    val addrEnd = addrBegin + buf.length - 1
    var cs = 0
    var lbc = 0
    buf.foreach((b:Byte) => {
      // With 32-bit addressing, a type 04 record is emitted before the first byte and again at
      // every 64K boundary.
      if (extendedAddr && (((a & 0xffff) == 0) || (a == addrBegin))) { // Type 04 record
        sb.append(":02000004").append(Mathx.itoh(a >>> 16, 4).toUpperCase)
        // Checksum of the type 04 record is 256 minus the low byte of its sum, e.g. address
        // 0x00010000 gives 2+4+0+1 = 7, so F9.
        sb.append(Mathx.itoh(256 - ((List(2, 4, a >>> 24, (a >>> 16) & 0xff).sum) & 0xff), 2).toUpperCase)
        sb.append('\n')
      }
      sbl.append(Mathx.itoh(b & 0xff, 2)) // Data
      // Signed bytes are summed, but only the low 8 bits of cs are used, so the sign does not
      // change the result.
      cs = cs + b
      lbc += 1
      // Records end at each 16-byte aligned boundary or at the last byte, so with addrBegin 0x0005
      // the first record holds only 11 bytes (0x05..0x0F).
      if ((a == addrEnd) || ((a & 0x0f) == 0x0f)) { // Flush buffer
        val al = a - lbc + 1
        cs = cs + lbc + ((al >>> 8) & 0xff) + (al & 0xff)
        sb.append(":").append(Mathx.itoh(lbc, 2).toUpperCase)
        sb.append(Mathx.itoh(al & 0xffff, 4).toUpperCase).append("00")
        sb.append(sbl)
        sb.append(Mathx.itoh(256 - (cs & 0xff), 2))
        sb.append('\n')
        cs = 0
        lbc = 0
        sbl.clear()
      }
      if (a == addrEnd) sb.append(":00000001FF") // Type 01 record
      a += 1
    })
    sb.toString
  }

  /** Motorola S-record with same logic as Hex above */
  def toSrec(buf:Seq[Byte], addrBegin:Int):String = {
    val sb = new mutable.StringBuilder
    val sbl = new mutable.StringBuilder
    val extendedAddr = (addrBegin < 0) || ((addrBegin + buf.length) > 0xffff)
    var a = addrBegin
    val addrEnd = addrBegin + buf.length - 1
    var cs = 0
    var lbc = 0
    var recCount = 0
    buf.foreach((b:Byte) => {
      sbl.append(Mathx.itoh(b & 0xff, 2)) // Data
      cs = cs + b
      lbc += 1
      if ((a == addrEnd) || ((a & 0x0f) == 0x0f)) { // Flush buffer
        // Count covers address, data and checksum: 16 data bytes give 16+2+1 = 19 for S1, or 21
        // for S3.
        val rbc = lbc + 3 + (if (extendedAddr) 2 else 0)
        val al = a - lbc + 1
        cs = cs + rbc + ((al >>> 8) & 0xff) + (al & 0xff) +
          (if (extendedAddr) ((al >>> 16) & 0xff) + ((al >>> 24) & 0xff)
        else 0)
        sb.append("S").append(if (extendedAddr) "3" else "1")
        sb.append(Mathx.itoh(rbc, 2).toUpperCase)
        sb.append(if (extendedAddr) Mathx.itoh(al, 8).toUpperCase else Mathx.itoh(al & 0xffff, 4).toUpperCase)
        sb.append(sbl)
        // S-record checksum is the ones' complement of the low byte of the sum, unlike the two's
        // complement used for Intel HEX.
        sb.append(Mathx.itoh(0xff - (cs & 0xff), 2))
        sb.append('\n')
        cs = 0
        lbc = 0
        sbl.clear()
        recCount += 1
      }
      if (a == addrEnd) { }
      a += 1
    })
    sb.toString
  }

  /** C array text from buffer */
  def toC(buf:Seq[Byte], addrBegin:Int) = {
    val sb = new mutable.StringBuilder
    sb.append("uint32_t addrBegin = 0x").append(Mathx.itoh(addrBegin, 8).toUpperCase).append("UL;\n")
    sb.append("uint8_t data[] = {").append('\n')
    var a = addrBegin
    val addrEnd = addrBegin + buf.length - 1
    var lbc = 0
    buf.foreach((b:Byte) => {
      if (lbc == 0) sb.append("    ")
      sb.append("0x").append(Mathx.itoh(b, 2).toUpperCase)
      if (a != addrEnd) sb.append(',')
      lbc += 1
      a += 1
      // Sixteen values per line, with no comma after the last value.
      if ((lbc >= 16) || (a > addrEnd)) {
        sb.append('\n')
        lbc = 0
      }
    })
    sb.append("};\n")
    sb.toString
  }

  /** Convert ASCII-HEX string to segmented Map with Int as addess and Seq[Byte] as data */
  def fromHexStr(s:String) = "^([0-9a-fA-F]{2,2})+$".r findFirstIn s match {
    // The regex is anchored, so the whole string must be an even number of hex digits; data is
    // placed at 0 and relocated by setMap.
    case Some(hs) => Map(0 -> (for (i <- 0 until hs.length / 2) yield Integer.parseInt(hs.substring(i << 1, (i + 1) << 1), 16).toByte))
    case None => Map.empty[Int, Seq[Byte]]
  }

  /** Intel HEX parser to array */
  def fromHex(s:String) = {
    var segAddr = 0
    val data = new mutable.HashMap[Int, Seq[Byte]]

    s.linesIterator.foreach((l) => {
      val lns = "[0-9a-fA-F]{2}".r.findAllIn(l).toSeq.map((hex) => Integer.parseInt(hex, 16))
      // A line counts only if it has more than four bytes, its first byte equals the data length
      // (total minus count, two address bytes, type and checksum), and the low byte of the negated
      // sum of all but the last byte equals that last byte. Other lines are skipped without error.
      def wellFormed = (lns.length > 4) && ((-lns.dropRight(1).reduceLeft(_ + _) & 0xff) == lns.last) && ((lns.head & 0xff) == (lns.length - 5))
      if (wellFormed) lns(3) match {
        // Each data record becomes its own map entry keyed by absolute address; a later record at
        // the same address replaces the earlier one.
        case 0x00 => data(segAddr + (lns(1) * 256 ) + lns(2) ) = lns.slice(4, lns.length - 1).map(_.toByte)
        case 0x01 => /* EOF */
        // Type 04 supplies the upper 16 bits of following data addresses.
        case 0x04 if lns.length == 7 => segAddr = (lns(4) << 24) + (lns(5) << 16)
        case 0x05 if lns.length == 9 => segAddr = (lns(4) << 24) + (lns(5) << 16) + (lns(6) << 8) + lns(7)
        // Type 02 gives a segment base, sixteen times its value; type 03, a start address, is skipped.
        case 0x02 if lns.length == 7 => segAddr = ((lns(4) << 8) + lns(5)) << 4
        case _ =>
      }
    })
    data.toMap
  }

  /** Motorola S-record parser */
  def fromSrec(s:String) = {
    val data = new mutable.HashMap[Int, Seq[Byte]]
    s.linesIterator.foreach((l) => if ((l.length >= 10) && l(0) == 'S') {
      val lns = "[0-9a-fA-F]{2}".r.findAllIn(l.substring(2)).toSeq.map((hex) => Integer.parseInt(hex, 16))
      // Bytes after "S" and the type digit: the count byte must equal the bytes that follow it,
      // and the checksum is the ones' complement of the low byte of the sum before it.
      def wellFormed = (lns.length >= 4) && ((~lns.dropRight(1).foldLeft(0)(_ + _) & 0xff) == (lns.last & 0xff)) && ((lns.head & 0xff) == lns.length - 1)
      if (wellFormed) l(1) match {
        case '1' => data((lns(1) << 8) + lns(2) ) = lns.slice(3, lns.length - 1).map(_.toByte)
        case '2' => data((lns(1) << 16) + (lns(2) << 8) + lns(3) ) = lns.slice(4, lns.length - 1).map(_.toByte)
        case '3' => data((lns(1) << 24) + (lns(2) << 16) + (lns(3) << 8) + lns(4) ) = lns.slice(5, lns.length - 1).map(_.toByte)
        case _ => ;
      }
    })
    data.toMap
  }

  /** Semi-parser for C int arrays */
  def fromC(s:String) = {
    val map = new mutable.HashMap[Int, Seq[Byte]]
    var lAddr = 0
    val lBuf = new mutable.ArrayBuffer[Byte]
    s.linesIterator.foreach((l) => {
      lBuf.clear()
      // Only whole words count, so the digits of names such as uint8_t and of 0x100UL are skipped.
      "\\b((0[b][01]+)|(0[x][0-9a-f]+)|([0-9]+))\\b".r.findAllIn(l.toLowerCase).foreach((hb) => { // 0b010, 0x0ff, 255
        lBuf += (if (hb.startsWith("0b")) Integer.parseInt(hb.substring(2), 2)
        else if (hb.startsWith("0x")) Integer.parseInt(hb.substring(2), 16)
        else Integer.parseInt(hb, 10)).toByte
      })
      if (lBuf.nonEmpty) map(lAddr) = lBuf.toList
      // Addresses run on across lines, so numbers from consecutive lines form one contiguous
      // block.
      lAddr += lBuf.length
    })
    map.toMap
  }

  /** Very rough method to intelligent import HEX-containing text */
  def fromText(s:String):Map[Int, Seq[Byte]] = {
    // Order matters: ':' means Intel HEX, a leading 's' or 'S' means S-record, a string of hex
    // pairs only is raw hex, and anything else is parsed as C.
    if (s.startsWith(":")) fromHex(s)
    else
    if (s.startsWith("s") || s.startsWith("S")) fromSrec(s)
    else
    if ("^([0-9a-fA-F]{2,2})+$".r.findFirstIn(s).nonEmpty) fromHexStr(s)
    else fromC(s)
  }

  /** Bit Description */
  class MapBit(val bitNum:Int, val name:String = "", val descr:String = "") {
    def byteNum = bitNum >>> 3
    def bitMask = 1 << (bitNum & 0x07)
  }

  /** Bits as Map */
  class BitsMap(val bits:mutable.HashMap[String, MapBit] = new mutable.HashMap[String, MapBit]) {
    def isEmpty = bits.isEmpty

    def apply(tag:String) = bits(tag)

    def addBit(tag:String, num:Int, name:String, descr:String):BitsMap = {
      bits(tag) = new MapBit(num, name, descr)
      this
    }

    def addBit(tag:String, num:Int):BitsMap = {
      addBit(tag, num, "", "");
      this
    }

    def addBits(_bits:Map[String, Int]):BitsMap = {
      for ((tag, num) <- _bits) addBit(tag, num)
      this
    }

    /** Make tags sorted by bit Num */
    def sortedTags:Seq[String] = bits.toList.sortWith(_._2.bitNum < _._2.bitNum).map(b => b._1)

    /** For batch processing and logics */
    var programmedBitState = 0
  }
} // DataBuffer
