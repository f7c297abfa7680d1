/*
 * Drives an AVR911-style serial programmer by sending single-character commands over the serial
 * port and matching the reply bytes, most of which are a single 13 as acknowledgment. The
 * constructor sets port options, timeouts, the AVR device list and the available actions.
 * readSegment hands each tag to readFlash, readEeprom, readFuses or readLocks, and writeSegment
 * hands flash and eeprom to writeFlash or writeEeprom. verifySegment reads the segment again
 * without storing it and compares it with the device buffer. Most methods return early when
 * actionCanRun is false and report their outcome through the shared result.
 */
package lanlevex.programmers

import scala.collection.mutable.ArrayBuffer
import lanlevex._
import lanlevex.devices._

/** AVR911 serial port programmer */
class ProgrammerAVR911 extends ProgrammerSerial {

    val tag = "avr911"
    val name = "AVR911"
    val descr = tr("AVR911 serial port programmer")

    // Options
    options("autoResetDuration").i = 200
    options("autoResetDelay").i = 100
    // readTimeout bounds replies to queries and reads, and writeTimeout bounds the acknowledgments
    // for erase, byte writes, eeprom blocks and flash page commits.
    options("readTimeout").i = 3000
    options("writeTimeout").i = 5000

    // Devices
    devices.all ++= DevicesAVR.all
    devices.autoDetect = false

    // Port settings
    options("baud").show = true
    // The port runs at 115200 baud with 8 data bits, no parity and one stop bit, and only the baud
    // option is made visible.
    options("baud").i = 115200
    options("bits").i = 8
    options("parity").s = "n"
    options("stops").d = 1.0

    // Actions
    actions.all ++= List(new Programmer.ActionReadInfo, new Programmer.ActionEraseSegment("all"),
                        new Programmer.ActionReadSegment("all"), new Programmer.ActionReadSegment("flash"), new Programmer.ActionWriteSegment("flash"),
                        new Programmer.ActionReadSegment("eeprom"), new Programmer.ActionWriteSegment("eeprom"),
                        new Programmer.ActionReadSegment("fuses"), new Programmer.ActionReadSegment("locks") )
    actions.startAll

    /** Read programmer and device info */
    override def readInfo: String = {
        // Returns an empty string without touching result when no action may run.
        if (!actionCanRun) return ""

        // Each failed step sets ProgrammerInfoError naming that step and returns an empty string.
        // The signature read below is not checked, so a failed readId passes Nil on to idToString.
        val pType = readProgrammerType
        if (pType == -1) {
            result = results.ProgrammerInfoError.copy(tr("Reading programmer type"))
            return ""
        }

        val sId = readSoftwareId
        if (sId == "") {
            result = results.ProgrammerInfoError.copy(tr("Reading software ID"))
            return ""
        }

        val sVer = readSoftwareVersion
        if (sVer == Nil) {
            result = results.ProgrammerInfoError.copy(tr("Reading software version"))
            return ""
        }

        val dId = readId

        // Formatting sends two more commands. The buffer field shows -1 when block mode is
        // unsupported, and the version bytes and programmer type are printed as characters.
        val infoStr = tr("%s V%c.%c %c, buffer: %d, addr++: %b, %s").format(sId, sVer(0).toChar, sVer(1).toChar, pType.toChar,
            checkBlockSupport, checkAutoIncrementSupport, devices.idToString(dId))
        result = results.Ok.copy(infoStr)
        infoStr
    }

    /** Read a memory segment to buffer */
    override def readSegment(tag: String, updateSegment: Boolean): Seq[Byte] = {
        // An unknown tag sets SegmentNotFoundError and yields Nil, so the empty-buffer check below
        // leaves that error in place.
        val buf = if (!actionCanRun) Nil else tag match {
            case "flash" => readFlash
            case "eeprom" => readEeprom
            case "fuses" => readFuses
            case "locks" => readLocks
            case _ => result = results.SegmentNotFoundError; Nil
        }

        // A read that came back empty is an error. The device segment is replaced only on success;
        // verifySegment passes false so the read-back does not overwrite the data it is compared
        // with.
        if (resultIsOk && buf == Nil)
            result = results.ReadError
        if (resultIsOk && updateSegment)
            devices.segment(tag).get.setBuf(buf)
        buf
    }

    /** Write a memory segment from buffer.
      * @return Number of bytes written
      */
    override def writeSegment(tag: String, verify: Boolean): Int = {
        if (!actionCanRun) return 0

        // The segment is looked up first because its length is the measure of a complete write.
        val seg = devices.segment(tag) match {
            case Some(s) => s
            case None => result = results.SegmentNotFoundError; return 0
        }

        val wrLen = tag match {
            case "flash" => writeFlash
            case "eeprom" => writeEeprom
            // Fuses and locks report 0 bytes written, so a non-empty fuses or locks segment ends
            // in WriteError at address 0.
            case "fuses" => 0
            case "locks" => 0
            case _ => result = results.SegmentNotFoundError; 0
        }
        // wrLen doubles as the offset of the first byte not written. For example, writeFlash
        // returning 511 for a 1024-byte segment reports "Error at address 511 (0x1FF)".
        if (resultIsOk && wrLen != seg.length)
            result = results.WriteError.copy(tr("Error at address %d (0x%H).").format(wrLen, wrLen))

        // Verification runs even after a failed write. It replaces result only on a mismatch, or
        // on an empty re-read while result is still OK.
        if (verify) verifySegment(tag)
        wrLen
    }

    /** Compare memory with segment buffer.
      * @return Address of the first mismatch or -1 if success
      */
    override def verifySegment(tag: String): Int = {
        val seg = devices.segment(tag) match {
            case Some(s) => s
            // A missing segment returns 0, not -1, with SegmentNotFoundError set.
            case None => result = results.SegmentNotFoundError; return 0
        }
        val buf = readSegment(tag, false)
        val cmpResult = seg compare(buf)
        if (cmpResult != -1)
            // Bytes are masked with 0xFF so they print as unsigned values, first the value read
            // and then the value expected.
            result = results.VerificationError.copy(tr("Difference at 0x%H: 0x%H instead of 0x%H").format(cmpResult, buf(cmpResult) & 0xFF, seg(cmpResult) & 0xFF))
        cmpResult
    }

    /** Enter programming mode (as needed) */
    override def enterProgMode {
        if (!actionCanRun) return

        log.info("Entering programming mode...")
        // Success requires exactly one byte, 13, within readTimeout; any other reply sets
        // ProgramEnterError.
        port.get.flush.write('P') readWait(1, options("readTimeout").i) match {
            case Seq(13) => // ok
            case _ => result = results.ProgramEnterError; log.warning("Error entering programming mode")
        }
    }

    override def exitProgMode {
        // Checks only that a port exists, not actionCanRun, so it still runs after a failed
        // action. A bad reply only logs a warning.
        if (!port.isDefined) return

        log.info("Exiting programming mode...")
        port.get.flush.write('E') readWait(1, options("readTimeout").i) match {
            case Seq(13) => // ok
            case _ => log.warning("Error exiting programming mode")
        }
    }

    /** Read programmer type ('S' - serial, 'P' - parallel)
        @return 'S', 'P' or -1 if error */
    def readProgrammerType: Int = {
        if (!actionCanRun) return -1

        port.get.flush.write('p') readWait(1, options("readTimeout").i) match {
            // The single reply byte is returned widened to Int; an empty or longer reply gives -1.
            case Seq(pType) => pType
            case _ => log.warning("Error reading programmer type"); -1
        }
    }

    /** @return Major and minor software version bytes */
    def readSoftwareVersion: Seq[Byte] = {
        if (!actionCanRun) return Nil

        // The two bytes are taken as major and minor version; any other length gives Nil.
        val reply = port.get.flush.write('V') readWait(2, options("readTimeout").i)
        if (reply.length == 2) reply else Nil
    }

    /** @return 7 chars of software identifier */
    def readSoftwareId: String = {
        if (!actionCanRun) return ""

        val reply = port.get.flush.write('S') readWait(7, options("readTimeout").i)
        // ISO-8859-1 maps each byte to exactly one character, so 7 bytes give a 7-character
        // string.
        if (reply.length == 7) new String(reply.toArray, "ISO-8859-1") else ""
    }

    /** Read device ID code.
        @return Device ID code */
    override def readId: Seq[Int] = {
        if (!actionCanRun) return Nil

        log.info("Reading device signature...")
        // low byte first
        val reply = port.get.flush.write('s') readWait(3, options("readTimeout").i)
        if (reply.length == 3)
            // Masking makes each byte unsigned, and reversing puts the last-received byte first;
            // replies 1, 2, 3 become 3, 2, 1.
            reply map { _ & 0xFF } reverse
        else { log.warning("Error reading device signature..."); Nil }
    }

    /** @return Buffer size in bytes or -1 if error */
    def checkBlockSupport: Int = {
        if (!actionCanRun) return -1

        port.get.flush.write('b') readWait(3, options("readTimeout").i) match {
            // The size is read high byte first after 'Y'; for example 'Y', 1, 0 gives 256. Any
            // reply not starting with 'Y' means no block support.
            case Seq('Y', a, b) => (a & 0xFF) * 256 + (b & 0xFF)
            case _ => -1
        }
    }

    def checkAutoIncrementSupport: Boolean = {
        if (!actionCanRun) return false

        port.get.flush.write('a') readWait(1, options("readTimeout").i) match {
            case Seq('Y') => true
            case _ => false
        }
    }

    def setAddress(addr: Int): Boolean = {
        if (!actionCanRun) return false

        // The address goes out as 'A', then addr >> 8, then addr, and a reply of 13 confirms it.
        port.get.flush.write('A').write(addr >> 8).write(addr) readWait(1, options("readTimeout").i) match {
            case Seq(13) => true
            case _ => false
        }
    }

    /** Read flash using block transfer.
        @return Buffer of read data or empty buffer if error */
    def readFlash: Seq[Byte] = {
        if (!actionCanRun) return Nil

        log.info("Reading flash...")
        val serial = port.get.flush
        val seg = devices.segment("flash").get
        if (!setAddress(seg.minAddr)) return Nil
        log.info("Address set OK.")

        val blockSize = checkBlockSupport
        log.info("Block size: " + blockSize)
        // Block size is checked only for support; the 'g' request below asks for the whole segment
        // whatever that size is.
        if (blockSize == -1) return Nil

        val buf = new ArrayBuffer[Byte]
        var len = 0
        // 'g' with the length high byte first and 'F' requests the whole segment as one block,
        // which arrives in 32-byte chunks, the last one possibly shorter. A chunk that does not
        // arrive in full ends the read.
        serial.write('g').write(seg.length >> 8).write(seg.length).write('F')
        while (len < seg.length) {
            // For a 100-byte segment the chunks are 32, 32, 32 and 4 bytes.
            val chunk = math.min(32, seg.length - len)
            val reply = serial.readWait(chunk, options("readTimeout").i)
            if (reply.length == chunk) {
                buf ++= reply
                len += reply.length
                actionUpdate(tr("reading flash..."), len, seg.length)
            }
            else return Nil
        }
        // Any result that is not exactly the segment length is returned as Nil.
        if (buf.length == seg.length) buf else Nil
    }

    def readEeprom: Seq[Byte] = {
        if (!actionCanRun) return Nil

        log.info("Reading eeprom...")
        val serial = port.get.flush
        val seg = devices.segment("eeprom").get
        if (!setAddress(seg.minAddr)) return Nil
        log.info("Address set OK.")

        val blockSize = checkBlockSupport
        log.info("Block size: " + blockSize)
        if (blockSize == -1) return Nil

        val buf = new ArrayBuffer[Byte]
        var len = 0
        // Same protocol as readFlash with 'E' selecting eeprom, and the reply is taken in 16-byte
        // chunks.
        serial.write('g').write(seg.length >> 8).write(seg.length).write('E')
        while (len < seg.length) {
            val chunk = math.min(16, seg.length - len)
            val reply = serial.readWait(chunk, options("readTimeout").i)
            if (reply.length == chunk) {
                buf ++= reply
                len += reply.length
                actionUpdate(tr("reading eeprom..."), len, seg.length)
            }
            else return Nil
        }
        if (buf.length == seg.length) buf else Nil
    }

    /** Read fuse bytes and return them in a buffer. */
    def readFuses: Seq[Byte] = {
        if (!actionCanRun) return Nil

        log.info("Reading fuses...")
        val serial = port.get.flush
        val seg = devices.segment("fuses").get
        val buf = new ArrayBuffer[Byte]

        // Commands 'F', 'N' and 'Q' return the low, high and extended fuse in turn. Segment length
        // decides how many are read: length 2 reads low and high, and length 1 or less reads only
        // low. A missing reply to any of them returns Nil.
        val lowFuse = serial.write('F') readWait(1, options("readTimeout").i) match {
            case Seq(f) => f
            case _ => return Nil
        }
        buf += lowFuse
        log.info("Read low fuse: " + (lowFuse & 0xFF))

        if (seg.length > 1) {
            val highFuse = serial.write('N') readWait(1, options("readTimeout").i) match {
                case Seq(f) => f
                case _ => return Nil
            }
            buf += highFuse
            log.info("Read high fuse: " + (highFuse & 0xFF))

            if (seg.length > 2) {
                val extFuse = serial.write('Q') readWait(1, options("readTimeout").i) match {
                    case Seq(f) => f
                    case _ => return Nil
                }
                buf += extFuse
                log.info("Read extended fuse: " + (extFuse & 0xFF))
            }
        }

        buf
    }

    /** Read memory lock bytes.
        @return Buffer of read data or empty buffer if error */
    def readLocks: Seq[Byte] = {
        if (!actionCanRun) return Nil

        val seg = devices.segment("locks").get
        val reply = port.get.flush.write('r') readWait(1, options("readTimeout").i)
        // 'r' returns one byte, so the reply is accepted only when the locks segment length is 1.
        if (reply.length == seg.length) reply else Nil
    }

    /** Write the eeprom segment of the device. */
    def writeEeprom: Int = {
        if (!actionCanRun) return 0

        devices.segment("eeprom") match {
            // Writes the whole eeprom buffer starting at the segment's minAddr.
            case Some(s) => writeEeprom(s.bytes, s.minAddr)
            case None => 0
        }
    }

    /** @return Number of bytes written */
    def writeEeprom(buf: Seq[Byte], beginAddr: Int): Int = {
        if (!actionCanRun) return 0

        log.info("Writing eeprom...")
        val serial = port.get.flush
        if (!setAddress(beginAddr)) return 0
        log.info("Address set OK.")

        val blockSize = checkBlockSupport
        log.info("Block size: " + blockSize)
        // Both -1 (unsupported) and 0 are rejected, since block sizes come from this value.
        if (blockSize <= 0) return 0

        var byteCount, pageByteCount, pageSize = 0
        for (b <- buf) {
            if (pageByteCount == 0) {
                // Each block starts with 'B', the size high byte first, and 'E'; the device
                // acknowledges with 13 after the full block. The last block holds what is left.
                pageSize = math.min(blockSize, buf.length - byteCount)
                serial.write('B').write(pageSize >> 8).write(pageSize).write('E')
            }
            serial.write(b)
            pageByteCount += 1
            byteCount += 1
            if ((byteCount & 0x1F) == 31)
                // Progress is reported when byteCount is 31 modulo 32, once every 32 bytes.
                actionUpdate(tr("writing eeprom..."), byteCount, buf.length)
            if (pageByteCount >= pageSize) {
                serial.readWait(1, options("writeTimeout").i) match {
                    case Seq(13) => pageByteCount = 0
                    // A missing acknowledgment returns one less than the bytes sent so far, which
                    // writeSegment reports as the error address.
                    case _ => return byteCount - 1
                }
            }
        }

        byteCount
    }

    override def eraseSegment(segTag: String): Boolean = {
        if (!actionCanRun) return false

        log.info("Erasing segment " + segTag)
        val seg = devices.current.get.segments(segTag)
        // Only "all" or segments marked eraseBeforeWrite send the erase command. Any other tag
        // returns true without touching the device, and an unknown tag leaves seg empty.
        if (segTag == "all" || (seg.isDefined && seg.get.eraseBeforeWrite)) {
            port.get.flush.write('e') readWait(1, options("writeTimeout").i) match {
                case Seq(13) => // ok
                case _ => result = results.EraseError; log.severe("Failed to erase segment " + segTag); return false
            }
        }
        true
    }

    def writeByte(b: Byte, low: Boolean): Boolean = {
        if (!actionCanRun) return false

        // 'c' sends a low byte and 'C' a high byte. Each needs a 13 reply within writeTimeout.
        port.get.flush.write(if (low) 'c' else 'C').write(b) readWait(1, options("writeTimeout").i) match {
            case Seq(13) => true
            case _ => false
        }
    }

    def writeFlash: Int = {
        if (!actionCanRun) return 0

        val seg = devices.segment("flash").get
        // The segment's pageSize sets how many bytes are sent before each page commit.
        writeFlash(seg.bytes, seg.minAddr, seg.pageSize)
    }

    /** Write flash byte by byte, committing each full page.
        @return Number of bytes written */
    def writeFlash(buf: Seq[Byte], beginAddr: Int, pageLength: Int): Int = {
        if (!actionCanRun) return 0

        log.info("Writing flash...")
        val serial = port.get.flush
        if (!setAddress(beginAddr)) return 0
        log.info("Address set OK: " + beginAddr)

        val blockSize = pageLength
        log.info("Block size: " + blockSize)
        // Only -1 is rejected; a pageLength of 0 or 1 commits a page after every byte.
        if (blockSize == -1) return 0

        var byteCount, pageByteCount = 0
        for (b <- buf) {
            // Even byte offsets go out as low bytes and odd ones as high bytes, so offsets 0 and 1
            // form one word, low byte first.
            if (writeByte(b, (byteCount & 1) == 0)) {
                pageByteCount += 1
                byteCount += 1
                if ((byteCount & 0xF) == 15)
                    // Progress is reported when byteCount is 15 modulo 16, once every 16 bytes.
                    actionUpdate(tr("writing flash..."), byteCount, buf.length)
                if (pageByteCount >= blockSize) {
                    // 'm' commits the bytes loaded since the last commit, after every pageLength
                    // bytes; with 128, the commits come after bytes 128, 256 and so on.
                    serial.write('m') readWait(1, options("writeTimeout").i) match {
                        case Seq(13) => pageByteCount = 0
                        case _ => return byteCount - 1
                    }
                }
            }
            else return byteCount - 1
        }

        byteCount
    }
}
