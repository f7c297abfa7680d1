/*
 * Drives the STM32 serial bootloader over the port from ProgrammerSerial, turning read, write,
 * erase, protect and info actions into command exchanges. Every exchange flushes the port, sends a
 * command byte and its bitwise complement, and waits for an ACK before sending an address, count
 * or data with a checksum. readMemory and writeMemory split a range into blocks and loop until it
 * is done or a reply differs from what is expected. Each public step first checks actionCanRun and
 * reports failure through the shared result field, so a failed step stops the steps that follow
 * it. enterProgMode must run first to sync with the bootloader, and exitProgMode can jump to flash
 * afterwards.
 */
package lanlevex.programmers

import ul.IAttr
import ul.Mathx
import lanlevex.Programmer.{ActionReadInfo, ActionEraseSegment, ActionReadSegment, ActionWriteSegment,
  ActionProtectSegment, ActionUnprotectSegment}
import lanlevex.devices.DevicesSTM32

/** Programmer for the STM32 serial port bootloader.
  */
class ProgrammerSTM32Boot extends ProgrammerSerial {
  val tag = "stm32boot"
  val name = "STM32-boot"
  val descr = tr("STM32 serial port bootloader")

  /** STM32 boot commands */
  object cmds {
    /**
     * Sync byte sent alone, with no complement, by enterProgMode.
     */
    val Start = 0x7F
    val Get = 0x00
    val GetVersion = 0x01
    val GetId = 0x02
    val ReadMemory = 0x11
    val Go = 0x21
    val WriteMemory = 0x31
    val Erase = 0x43
    val EraseExtended = 0x44
    val WriteProtect = 0x63
    val WriteUnprotect = 0x73
    val ReadProtect = 0x82
    val ReadUnprotect = 0x92
  }

  /** STM32 boot bootloader responses */
  object responses {
    val ACK = 0x79
    val NACK = 0x1F
  }

  devices.all ++= DevicesSTM32.all
  devices.autoDetect = false

  // The serial frame is fixed at 8 data bits, even parity and 1 stop bit, and those options are
  // hidden; only the baud rate is left for the user to change.
  options("autoResetDuration") = 200
  options("autoResetDelay") = 100
  options("readTimeout") = 2000
  options("writeTimeout") = 3000
  options("eraseTimeout") = 5000
  options("autoErase").show = false
  options("baud").show = true
  options("baud") = 115200
  options("bits") = 8
  options("bits").show = false
  options("parity") = "e"
  options("parity").show = false
  options("stops") = 1.0
  options("stops").show = false
  options("autoReset") = false
  options.attrsAdd(Seq(new IAttr("autoExec", tr("execute"), tr("Execute flash after programming"), true) {
    show = true
  }))

  // Segment tags used here ("all", "flash", "system", "option") must match the segments defined in
  // DevicesSTM32, because the segment methods below look them up by tag and call .get on the
  // result.
  actions.all ++= Seq(new ActionReadInfo, new ActionEraseSegment("all"),
    new ActionReadSegment("all"), new ActionReadSegment("flash"), new ActionWriteSegment("flash"),
    new ActionReadSegment("system"), new ActionReadSegment("option"),
    new ActionProtectSegment("flash"), new ActionUnprotectSegment("flash")
  )

  // Runs after the actions above have been added to the list.
  actions.startAll

  override def enterProgMode {
    if( !actionCanRun ) return

    log.info("Entering programming mode...")
    // The bootloader must answer the sync byte with exactly one ACK. Any other reply, including a
    // timeout, sets ProgramEnterError so that actionCanRun stops the steps that follow.
    port.get.flush.write(cmds.Start).readWait(1, options("readTimeout").i) match {
      case Seq(responses.ACK) => log.info("Successfully entered programming mode...")
      case z =>
        log.warning("Error entering programming mode...")
        result = results.ProgramEnterError
    }
  }

  override def exitProgMode {
    if (!actionCanRun || devices.current.isEmpty || !options("autoExec").b) return

    // If autoExec is on, execution starts at the lowest address of the current device's flash
    // segment.
    val addrStart = devices.current.get.segments("flash").get.minAddr
    gotoAddr(addrStart)
  }

  /** Get protection status. */
  def getVersionAndProtectionStatus: Seq[Byte] = {
    if( !actionCanRun ) return Nil

    log.info("Getting protection status...")
    port.get.flush.write(cmds.GetVersion).write(~cmds.GetVersion).readWait(5, options("readTimeout").i) match {
      // The reply has five bytes: an ACK, three bytes, then an ACK. Only the three middle bytes
      // are returned, and any other shape gives Nil.
      case Seq(responses.ACK, v1, v2, v3, responses.ACK) => Seq(v1, v2, v3)
      case z => Nil
    }
  }

  /** Get bootloader version and supported commands. */
  def getVersionAndSupportedCommands: Seq[Byte] = {
    if( !actionCanRun ) return Nil

    log.info("Getting supported commands...")
    port.get.flush.write(cmds.Get).write(~cmds.Get).readWait(2, options("readTimeout").i) match {
      case Seq(responses.ACK, nb) =>
        // The count byte nb is one less than the number of data bytes, so nb + 2 bytes are read,
        // including the trailing ACK. For example, nb = 11 reads 13 bytes and returns the first
        // 12.
        val buf = port.get.readWait(nb + 2, options("readTimeout").i)
        if( buf.length != nb + 2 || buf.last != responses.ACK ) Nil else buf.slice(0, buf.length-1)
      case z => Nil
    }
  }

  /** Read device ID. */
  override def readId: Seq[Int] = {
    if( !actionCanRun ) return Nil

    log.info("Getting device ID...")
    port.get.flush.write(cmds.GetId).write(~cmds.GetId).readWait(2, options("readTimeout").i) match {
      case Seq(responses.ACK, nb) =>
        val buf = port.get.readWait(nb + 2, options("readTimeout").i)
        if( buf.length != nb + 2 || buf.last != responses.ACK ) Nil
        else buf.slice(0, buf.length-1).map(_.toInt)
      case z => Nil
    }
  }

  /** Complement to 1. */
  def checkSum(b: Int): Byte = (~b).toByte

  /** XOR of all items, or complement to 1 of a single item. */
  def checkSum(buf: Seq[Int]): Byte = {
    // XOR keeps bits independent, so after toByte only the low byte of each item counts. For
    // example, the address 0x08000000 sent as the shifted values 0x08, 0x0800, 0x080000,
    // 0x08000000 has the checksum 0x08.
    if( buf.length == 1 ) (~buf(0)).toByte
    else buf.reduceLeft(_ ^ _).toByte
  }

  /** Read from uC's memory.
      @param addrBegin  Beginning address
      @param addrEnd    Ending address
      @return Read data, or empty sequence if error
    */
  def readMemory(addrBegin: Int, addrEnd: Int): Seq[Byte] = {
    if( !actionCanRun ) return Nil

    val p = port.get.flush
    var a = addrBegin
    var len = addrEnd - addrBegin + 1
    val buf = new collection.mutable.ArrayBuffer[Byte]()
    log.info("Reading from address 0x%X %d bytes...".format(a, len))

    while( len > 0 ) {
      // Start memory read
      p.flush.write(cmds.ReadMemory).write(~cmds.ReadMemory).readWait(1, options("readTimeout").i) match {
        case Seq(responses.ACK) =>
          // The address goes out most significant byte first, as shifted Ints, followed by the XOR
          // checksum of those values.
          val bAddr = Seq(a >>> 24, a >>> 16, a >>> 8, a)
          p.write(bAddr).write(checkSum(bAddr)).readWait(1, options("readTimeout").i) match {
            case Seq(responses.ACK) =>
              var cLen = (if( len > 0xFF ) 0xFF else len)
              // The count goes out less one, as for writes.
              p.write(cLen - 1).write(checkSum(cLen - 1)).readWait(1, options("readTimeout").i) match {
                case Seq(responses.ACK) =>
                  while( cLen > 0 ) {
                    val ccLen = (if( cLen > 0x40 ) 0x40 else cLen)
                    val cBuf = p.readWait(ccLen, options("readTimeout").i)
                    if( cBuf.length != ccLen ) return Nil
                    buf ++= cBuf
                    cLen -= cBuf.length
                    len -= cBuf.length
                    a += cBuf.length
                    // Progress is the number of bytes read so far out of the whole range, not just
                    // the current block.
                    actionUpdate(tr("reading flash..."), a - addrBegin, addrEnd - addrBegin+1)
                  }
                case z => return Nil
              }
            case z => return Nil
          }
        case z => return Nil
      }
    }
    buf
  }

  override def readSegment(tag: String, updateSegment: Boolean): Seq[Byte] = {
    if( !actionCanRun ) return Nil
    val seg = devices.segment(tag).get
    val seq = readMemory(seg.minAddr, seg.maxAddr)
    // An empty result means the read failed, and the segment buffer is then left as it was.
    if( seq == Nil ) {
      result = results.ReadError
      return Nil
    }
    if( resultIsOk && updateSegment ) seg.setBuf(seq)
    seq
  }

  /** Write to STM32 uC memory.
      @param addrBegin  Beginning address
      @param data       Write data
      @return Number of bytes written
    */
  def writeMemory(addrBegin: Int, data: Seq[Byte]): Int = {
    if( !actionCanRun ) return 0

    val p = port.get.flush
    var a = addrBegin
    var i = 0
    var len = data.length
    log.info("Writing from address 0x%X %d bytes...".format(a, len))

    while( len > 0 ) {
      log.info("Starting memory write...")
      p.flush.write(cmds.WriteMemory).write(~cmds.WriteMemory).readWait(1, options("readTimeout").i) match {
        case Seq(responses.ACK) =>
          log.info("Setting memory addr 0x%X".format(a))
          // Send address
          val bAddr = Seq(a >>> 24, a >>> 16, a >>> 8, a)
          p.write(bAddr).write(checkSum(bAddr)).readWait(1, options("readTimeout").i) match {
            case Seq(responses.ACK) =>
              val bLen = if( len > 256 ) 256 else len
              // Send data
              val buf = Seq((bLen - 1).toByte) ++ data.slice(i, i + bLen)
              log.info("Writing %d (%d) bytes...".format(bLen, buf.length))
              // The data block waits with writeTimeout rather than readTimeout.
              p.flush.write(buf).write(checkSum(buf.map(_.toInt))).readWait(1, options("writeTimeout").i) match {
                case Seq(responses.ACK) =>
                  len -= bLen
                  i += bLen
                  a += bLen
                  actionUpdate(tr("writing flash..."), i, data.length)
                case seq =>
                  log.severe("Failed to write..."+seq.length+seq.take(1).mkString)
                  return i
              }
            case z =>
              log.severe("Failed to set memory address...")
              return i
          }
        case z =>
          log.severe("Failed to start memory write...")
          return i
      }
    }
    i
  }

  override def writeSegment(tag: String, verify: Boolean): Int = {
    if( !actionCanRun ) return 0

    val seg = devices.segment(tag).get

    val nWrite = writeMemory(seg.minAddr, seg.bytes)
    // A partial write sets WriteError and skips verification.
    if( nWrite != seg.length ) {
      result = results.WriteError
      nWrite
    } else {
      if( verify ) {
        val buf = readMemory(seg.minAddr, seg.maxAddr)
        val addrErr = seg.compare(buf)
        // compare returns -1 when the segment and the read-back data match. Otherwise it returns
        // the first address that differs, which is turned into an index into buf by subtracting
        // minAddr.
        if( addrErr != -1 ) {
          log.severe("Difference at addr 0x%X".format(addrErr))
          result = results.VerificationError.copy(addrErr,
            buf(addrErr-seg.minAddr), seg(addrErr))
        }
      }
      nWrite
    }
  }

  override def eraseSegment(segTag: String): Boolean = {
    if( !actionCanRun ) return false

    log.info("Erasing segment "+segTag)
    val seg = devices.current.get.segments(segTag)

    // Only "all", or a segment marked eraseBeforeWrite, sends an erase. The same 0xFF, 0x00 pair
    // follows the Erase command whatever segTag is, and the final ACK is awaited with the longer
    // eraseTimeout.
    if( segTag == "all" || (seg.isDefined && seg.get.eraseBeforeWrite) ) {
      port.get.flush.write(cmds.Erase).write(~cmds.Erase).readWait(1, options("readTimeout").i) match {
        case Seq(responses.ACK) =>
          port.get.write(0xFF).write(0x00).readWait(1, options("eraseTimeout").i) match {
            case Seq(responses.ACK) =>
            case z =>
              result = results.EraseError
              log.severe("Failed to erase segment "+segTag)
              return false
          }
        case z =>
          result = results.EraseError
          log.severe("Failed to erase segment "+segTag)
          return false
      }
      true
    } else true // Nothing to erase, OK
  }

  override def protectSegment(segTag: String, enable: Boolean): Boolean = {
    if( !actionCanRun ) return false

    // Tags other than "flash" return false without setting result.
    if( segTag != "flash" ) {
      // Protect flash only
      false
    } else {
      var cmd = cmds.ReadProtect
      var err = results.ProtectError
      if( enable ) log.info("Read-protecting segment "+segTag)
      else {
        log.info("Read-unprotecting segment "+segTag)
        cmd = cmds.ReadUnprotect
        err = results.UnprotectError
      }
      // Send the (un)protect command
      port.get.flush.write(cmd).write(~cmd).readWait(2, options("readTimeout").i) match {
        case Seq(responses.ACK, responses.ACK) =>
        case z =>
          result = err
          return false
      }
      true
    }
  }

  /** Start program execution. */
  def gotoAddr(addr: Int): Boolean = {
    if( !actionCanRun ) return false
    log.info("Go to address 0x%X".format(addr))

    // The Go exchange is the same as the address phase of a read: command and complement, ACK,
    // four address bytes with their XOR checksum, ACK. A failure in either phase sets
    // ExecuteError.
    port.get.flush.write(cmds.Go).write(~cmds.Go).readWait(1, options("readTimeout").i) match {
      case Seq(responses.ACK) =>
        val a = Seq(addr >>> 24, addr >>> 16, addr >>> 8, addr)
        port.get.write(a).write(checkSum(a)).readWait(1, options("readTimeout").i) match {
          case Seq(responses.ACK) =>
          case z =>
            result = results.ExecuteError
            return false
        }
      case z =>
        result = results.ExecuteError
        return false
    }
    true
  }

  override def readInfo: String = {
    if( !actionCanRun ) return ""

    val sb = new StringBuffer
    // Get commands
    getVersionAndSupportedCommands match {
      case Nil =>
        result = results.ProgrammerInfoError
        return ""
      case sc =>
        // The first byte of the Get reply is printed as the bootloader version, and the remaining
        // bytes are listed as two-digit hex command codes.
        sb.append("Boot V").append(Mathx.itoh(sc.head >>> 4, 1)).append(".").append(Mathx.itoh(sc.head & 0xFF, 1))
        sb.append("; commands:")
        sc.tail.foreach(c => sb.append(Mathx.itoh(c, 2)).append(","))

        // Get protection status
        if( actionCanRun ) getVersionAndProtectionStatus match {
          case Nil =>
            result = results.ProgrammerInfoError
            return ""
          case ps =>
            // ps(1) and ps(2) are the second and third of the three bytes returned by
            // getVersionAndProtectionStatus.
            sb.append(" prot:"+ps(1)+", unprot:"+ps(2))
        }

        // Read device id
        if( actionCanRun ) readId match {
          case Nil =>
            result = results.ProgrammerInfoError
            return ""
          case idSeq =>
            sb.append("; "+devices.idToString(idSeq))
        }
    }
    // On success the summary string is stored in result as well as returned.
    result = results.Ok.copy(sb.toString)
    sb.toString
  }
}
