/*
 * Runs the external avrdude tool to identify, read, write and erase the memories of AVR devices.
 * Each command line is built from the programmer, port, baud and verify options. Each action
 * method checks actionCanRun, builds arguments with argsGen, runs the tool through execRe or
 * execStr, and judges the run by its exit code and the output lines returned. On failure it stores
 * an ExecuteError or ExceptionError in the shared result field and returns an empty value.
 * actionBegin first sends an optional reset pulse on the serial port, and the companion object
 * supplies the name-sorted table of programmer kinds behind the programmer option.
 */
package lanlevex.programmers

import ul._
import lanlevex._
import devices._
import lanlevex.interfaces.{InterfaceRS232, InterfaceLPT}
import java.io._
import org.apache.commons.io._

/** Atmel Atmega microprocessors programmer (using Avrdude). */
class ProgrammerAvrdude extends ProgrammerExternal {     
  
  val tag = "avrdude"
  val name = "Avrdude"
  val descr = tr("Avrdude external programmer")
  /**
   * Full path of the executable, made canonical so it does not depend on how toolsDir is written;
   * arg0Ext is appended to the bare name "avrdude".
   */
  val arg0 = new File(Config.toolsDir + "/avrdude" + arg0Ext).getCanonicalPath
  
  // Only AVR device definitions are offered, and the user picks the part by hand, since automatic
  // detection is switched off.
  devices.all ++= DevicesAVR.all 
  devices.autoDetect = false
  
  /**
   * Alias for the companion table, which argsGen uses to turn the selected option value back into
   * a tag.
   */
  val programmers = ProgrammerAvrdude.programmersSupported
  
  options("autoReset").show = true 
  // Erase-before-write starts disabled; writeFlash reads this option to decide whether to add "
  // -e".
  options("autoErase") = false
  
  // The serial attributes are copied from the RS232 interface so that port, baud and similar
  // settings behave as they do for serial programmers.
  options.attrsAdd(InterfaceRS232.options.attrsCopy)   
  // The empty entry between the serial and parallel ports selects no port, and argsGen then omits
  // both -P and -b. The ft0 to ft3 names are passed through to avrdude unchanged.
  options("port").values = InterfaceRS232.ports ++ List("") ++ InterfaceLPT.ports ++ List("ft0","ft1","ft2","ft3")
  // The default is the first entry: the first serial port if any exist, otherwise the empty "no
  // port" choice.
  options("port").value = options("port").values(0)
  options("baud").show = true 
  // Adds the programmer attribute with "avr911" as its default, offering every tag from the table.
  // descrs comes from the same sorted list as tags, so the two sequences line up index by index.
  options.attrsAdd(Seq(new IAttr("programmer", tr("programmer"), ProgrammerAvrdude.programmersSupported.byTag("avr911").get.descr, ProgrammerAvrdude.programmersSupported.byTag("avr911").get.tag, ProgrammerAvrdude.programmersSupported.tags) {
    ro = true 
    descrs = ProgrammerAvrdude.programmersSupported.descrs
  })) 

  // Registers the actions this programmer offers. Erase is offered only for "all", and each of the
  // four segments gets a read and a write action.
  actions.all ++= Seq(new Programmer.ActionReadInfo, 
                      new Programmer.ActionEraseSegment("all"),
                      new Programmer.ActionReadSegment("all"), 
                      new Programmer.ActionReadSegment("flash"),
                      new Programmer.ActionWriteSegment("flash"),
                      new Programmer.ActionReadSegment("eeprom"),
                      new Programmer.ActionWriteSegment("eeprom"),
                      new Programmer.ActionReadSegment("fuses"),
                      new Programmer.ActionWriteSegment("fuses"),
                      new Programmer.ActionReadSegment("locks"),
                      new Programmer.ActionWriteSegment("locks"))
  actions.startAll
     
  /** Generates avrdude's command line. */
  override def argsGen: String = argsGen(true)
    
  /** Generates avrdude's command line. */
  def argsGen(addPart: Boolean) = {
    var s = ""
    s += " -c " + programmers.byTag(options("programmer").s).get.tag
    if (addPart) s += " -p " + devices.current.get.tag
    
    // Baud is added only together with a port, and only when it is positive, so a zero baud leaves
    // avrdude's own default in place.
    if (options("port").s.nonEmpty) {
      s += " -P " + options("port").s 
      if (options("baud").i > 0) s += " -b " + options("baud").i
    }  
    
    // -V turns off avrdude's verification after writing, so verification happens only when
    // autoVerify is on.
    if (!options("autoVerify").b) s += " -V"
    
    log.info("Generated arguments: " + s) 
    s
  }   
  
  /** Automatic reset, if enabled. */
  def autoReset {   
    // The reset pulse is sent only when the action may run, autoReset is enabled and the chosen
    // port is one of the serial ports. Parallel ports, the ft names and the empty choice skip it.
    if (!actionCanRun || !options("autoReset").b || !InterfaceRS232.ports.contains(options("port").s)) return
   
    log.info("Auto reset...")
    
    // The order of steps is: lines low, then both high, a break lasting one millisecond less than
    // autoResetDuration, a wait of the full duration, both lines low again, then a wait of
    // autoResetDelay before the tool starts. If the port cannot be opened, nothing happens and the
    // action goes on without a reset.
    InterfaceRS232.portOpen(options("port").s) match { case Some(p) =>     
      p.DTR = false
      p.RTS = false
      p.DTR = true
      p.RTS = true
      p.break(options("autoResetDuration").i-1)
      Thread.sleep(options("autoResetDuration").i) 
      p.DTR = false
      p.RTS = false
      Thread.sleep(options("autoResetDelay").i) 
      // Closed again, so that avrdude and the next action can open the port.
      p.close

      case _ => 
    }
  }
  
  /** Resets the target, if enabled, before each action, as the serial programmers do. */
  override def actionBegin(action: Programmer.Action) {
    // The parent bookkeeping runs before the reset, so autoReset sees the actionCanRun state of
    // the starting action.
    super.actionBegin(action)
    autoReset
  }

  //-----------------------------------------------------------------------------------------------------------------
  //  Read device ID
  //-----------------------------------------------------------------------------------------------------------------
  override def readId: Seq[Int] = { 
    if (!actionCanRun) return Nil
    log.info("Executing avrdude to get signature...")
    
    // The run counts as successful only with exit code 0, no stdout lines and exactly one stderr
    // line that matches the signature pattern. A missing match or several matches both give
    // ExecuteError.
    val (code, out, err) = execRe(argsGen(true), None, Some("signature = 0x[0-9a-f]{6,6}".r))  // example: avrdude: Device signature = 0x1e960f
    val sig = if (code == 0 && out == Nil) err match {
      case Seq(s) => Some(s)
      case _ => None
    } else None
          
    sig match { case Some(s) =>
      // The offsets fit text beginning at "signature = 0x", which is 14 characters long. For
      // example, "signature = 0x1e960f" yields the three bytes 0x1e, 0x96 and 0x0f.
      Seq(Integer.parseInt(s.substring(14, 16), 16), Integer.parseInt(s.substring(16, 18), 16), Integer.parseInt(s.substring(18, 20), 16))
    case None => 
      result = results.ExecuteError.copy(code)
      Nil
    }
  }  
  
  /**
   * Returns an empty ID without running the tool.
   */
  override def readIdAndCheck = Nil
  
  //-----------------------------------------------------------------------------------------------------------------
  //  Generic information on the chip
  //-----------------------------------------------------------------------------------------------------------------
  /** Reads generic information about the chip. */
  override def readInfo: String = {  
    if (!actionCanRun) return ""
    log.info("Executing avrdude to get info...")
    
    // Runs the tool with no arguments and expects exactly one stderr line containing "version".
    // That line becomes the start of the info text.
    val (code, out, err) = execStr("", None, Some("version"))
    val ver = if (code == 0 && out == Nil) err match {
                case Seq(v) => Some(v)
                case _ => None  
              } else None

    ver match { case Some(v) =>
      // readId runs avrdude a second time. Ok replaces its result only when it left the action runnable.
      val rs = v + ", " + devices.idToString(readId) 
      if (actionCanRun) result = results.Ok.copy(rs)
      rs
    case None => 
      result = results.ExecuteError.copy(code)
      ""
    }   
  }
  
  /** Erases specified memory segment. */
  override def eraseSegment(segTag: String): Boolean = {
    if (!actionCanRun) return false
    // Only whole-chip erase is supported. Any other segment tag returns false without changing
    // result, so callers cannot tell this case apart from a run that was never allowed.
    if (segTag != "all" && segTag != "flash") return false  
    log.info("Executing avrdude to erase...")
    
    // Success requires silence: exit code 0 and no lines on either stream.
    val (code, out, err) = execRe(argsGen(true) + " -e", None, None)  
    if (code == 0 && out == Nil && err == Nil) true 
    else {
      result = results.ExecuteError.copy(code)
      false
    }
  }
  
  /** Reads (and updates) specified memory segment. */
  override def readSegment(tag: String, updateSegment: Boolean): Seq[Byte] = {
    if (!actionCanRun) return Nil
    // The segment is looked up before dispatching, so the tag must name a segment of the current
    // device or .get throws, even for tags that the match below would reject.
    val seg = devices.segment(tag).get
   
    val buf = tag match {
      case "flash" => readFlash
      case "eeprom" => readEeprom
      case "fuses" => readFuses
      case "locks" => readLocks   
      case _ => Nil
    }
    
    // The device's segment buffer is replaced only when the read left result OK. A failed read
    // returns Nil and leaves the old contents in place.
    if (resultIsOk && updateSegment) seg.setBuf(buf) 
    buf 
  }
  
  /** Writes specified memory segment. */
  override def writeSegment(tag: String, verify: Boolean): Int = {    
    if (!actionCanRun) return 0
    println("wr: " + tag)
    // Each writer returns the number of bytes it reports as written, or 0 on failure. An unknown
    // tag returns 0 without setting result.
    tag match {
      case "flash" => println("wr.flash"); writeFlash
      case "eeprom" => writeEeprom
      case "fuses" => writeFuses
      case "locks" => writeLocks   
      case _ => 0
    }
  }       
  
  //-----------------------------------------------------------------------------------------------------------------
  //  Read FLASH
  //-----------------------------------------------------------------------------------------------------------------
  def readFlash: Seq[Byte] = {
    if (!actionCanRun) return Nil
    val seg = devices.segment("flash").get
    log.info("Executing avrdude to read flash...")
    
    // avrdude writes SREC lines to the output
    val (code, out, err) = execRe(argsGen(true) + " -U flash:r:-:s", Some("^S[0-9a-fA-F]{5,}$".r), None)
    // Only the exit code is checked here, unlike readEeprom, which also requires an empty stderr
    // list.
    if (code == 0) { 
      // The buffer is sized to the full segment and set to its default fill before the parsed
      // records are applied, so the result is always segment-length.
      new DataBuffer(seg.length) { defaultFill = seg.defaultFill; init } 
      .setMap(DataBuffer.fromSrec(out.mkString("\n")), true).bytes 
    } else {
      result = results.ExecuteError.copy(code)
      Nil
    }
  }                                                           
  
  //-----------------------------------------------------------------------------------------------------------------
  //  Read EEPROM
  //-----------------------------------------------------------------------------------------------------------------
  def readEeprom: Seq[Byte] = {
    if (!actionCanRun) return Nil
    val seg = devices.segment("eeprom").get
    log.info("Executing avrdude to read eeprom...")
    
    // avrdude writes SREC lines to the output
    val (code, out, err) = execRe(argsGen(true) + " -U eeprom:r:-:s", Some("^S[0-9a-fA-F]{5,}$".r), None)
    if (code == 0 && err == Nil) {
      new DataBuffer(seg.length) { defaultFill = seg.defaultFill; init } 
      .setMap(DataBuffer.fromSrec(out.mkString("\n")), true).bytes
    } else {
      result = results.ExecuteError.copy(code)
      Nil
    }
  }                                                           
  
  //-----------------------------------------------------------------------------------------------------------------
  //  Read FUSES
  //-----------------------------------------------------------------------------------------------------------------
  def readFuses: Seq[Byte] = { 
    if (!actionCanRun) return Nil 
    val seg = devices.segment("fuses").get
    log.info("Executing avrdude to read fuses...")
    
    // The fuse count decides which avrdude memories are read in decimal ("d") format. One byte
    // uses "fuse", two use low and high, and three add extended. For any other length no -U is
    // added, and the length check below rejects the output unless its line count happens to match.
    val s = seg.length match {
      case 1 => " -U fuse:r:-:d"
      case 2 => " -U lfuse:r:-:d -U hfuse:r:-:d"
      case 3 => " -U lfuse:r:-:d -U hfuse:r:-:d -U efuse:r:-:d"
      case _ => ""
    }  
   
    // Each fuse comes back as a line of one to three decimal digits. The line count must equal the
    // segment length, so one missing value fails the whole read.
    val (code, out, err) = execRe(argsGen(true) + s, Some("^[0-9]{1,3}$".r), None)
    if (code != 0 || err != Nil || out.length != seg.length) {
      result = results.ExecuteError.copy(code)
      Nil        
    } else out.map{b => (b.toInt & 0xff).toByte} 
  }
                                                      
  //-----------------------------------------------------------------------------------------------------------------
  //  Read LOCKS
  //-----------------------------------------------------------------------------------------------------------------
  def readLocks: Seq[Byte] = {  
    if (!actionCanRun) return Nil 
    val seg = devices.segment("locks").get
    log.info("Executing avrdude to read locks...")
    
    // Lock bits are read as decimal lines, and the count must equal the locks segment length.
    val (code, out, err) = execRe(argsGen(true) + " -U lock:r:-:d", Some("^[0-9]{1,3}$".r), None)
    if (code != 0 || err != Nil || out.length != seg.length) {
      result = results.ExecuteError.copy(code)
      Nil        
    } else out.map{b => (b.toInt & 0xff).toByte} 
  }
  
  //-----------------------------------------------------------------------------------------------------------------
  //  Write FLASH
  //-----------------------------------------------------------------------------------------------------------------
  def writeFlash: Int = { 
    if (!actionCanRun) return 0
    val seg = devices.segment("flash").get
    log.info("Executing avrdude to write flash...")
    
    try {       
      // The temp file is created in the working directory for the same reason as in writeEeprom:
      // only tf.getName reaches the command line. deleteOnExit removes it only when the JVM exits,
      // so one file per write stays until then.
      val tf = File.createTempFile("mpr", ".bin", new File("."))
      println("Write to file: " + tf.getCanonicalPath)
      tf.deleteOnExit
      FileUtils.writeByteArrayToFile(tf, seg.bytes.toArray)
      
      // Erasing is added only when autoErase is on, and that option is initialised to false.
      val erase = if (options("autoErase").b) " -e" else ""
      
      // "flash:w:NAME:r" writes the file as raw binary starting at address 0. A success returns
      // the full segment length, whatever the segment contains.
      val (code, out, err) = execRe(argsGen(true) + erase + " -U flash:w:%s:r".format(tf.getName), None, None)
      if (code == 0 && out == Nil && err == Nil) seg.length else {
        result = results.ExecuteError.copy(code)
        0
      }
    } catch {
      // Any failure while creating or writing the temp file, or while running the tool, is turned
      // into ExceptionError carrying the exception text, and 0 bytes are reported.
      case e: Throwable => {
        result = results.ExceptionError.copy(e.toString)
        0
      }
    }                                     
  }                                                           
  
  //-----------------------------------------------------------------------------------------------------------------
  //  Write EEPROM
  //-----------------------------------------------------------------------------------------------------------------
  def writeEeprom: Int = {  
    if (!actionCanRun) return 0
    val seg = devices.segment("eeprom").get
    log.info("Executing avrdude to write eeprom...")
    
    try {       
      // created in the working directory, since only the file name is passed to avrdude
      val tf = File.createTempFile("mpr", ".bin", new File("."))
      tf.deleteOnExit
      FileUtils.writeByteArrayToFile(tf, seg.bytes.toArray) 
      
      // The EEPROM image is written as raw binary ("r"). As with flash, success requires code 0
      // and no output on either stream.
      val (code, out, err) = execRe(argsGen(true) + " -U eeprom:w:%s:r".format(tf.getName), None, None) 
      if (code == 0 && out == Nil && err == Nil) seg.length else {
        result = results.ExecuteError.copy(code)
        0
      }
    } catch {
      case e: Throwable => {
        result = results.ExceptionError.copy(e.toString)
        0
      }
    }                                     
  }                                                           
  
  //-----------------------------------------------------------------------------------------------------------------
  //  Write FUSES
  //-----------------------------------------------------------------------------------------------------------------
  def writeFuses: Int = { 
    if (!actionCanRun) return 0
    val seg = devices.segment("fuses").get
    log.info("Executing avrdude to write fuses...")
    
    // Fuse values are given inline with the "m" format, in hexadecimal. For example, two bytes
    // 0xE2 and 0xD9 give " -U lfuse:w:0xE2:m -U hfuse:w:0xD9:m". Other lengths add no -U, so only
    // the base command runs.
    val s = seg.length match {
      case 1 => " -U fuse:w:0x%X:m".format(seg(0))
      case 2 => " -U lfuse:w:0x%X:m -U hfuse:w:0x%X:m".format(seg(0), seg(1))
      case 3 => " -U lfuse:w:0x%X:m -U hfuse:w:0x%X:m -U efuse:w:0x%X:m".format(seg(0), seg(1), seg(2))
      case _ => ""
    }  
   
    val (code, out, err) = execRe(argsGen(true) + s, None, None)   
    if (code == 0 && out == Nil && err == Nil) seg.length else {
      result = results.ExecuteError.copy(code)
      0
    }
  }
                                                      
  //-----------------------------------------------------------------------------------------------------------------
  //  Write LOCKS
  //-----------------------------------------------------------------------------------------------------------------
  def writeLocks: Int = {  
    if (!actionCanRun) return 0
    val seg = devices.segment("locks").get
    log.info("Executing avrdude to write locks...")
    
    // Only the first lock byte is written, but on success the full segment length is returned.
    val (code, out, err) = execRe(argsGen(true) + " -U lock:w:0x%X:m".format(seg(0)), None, None)  
    if (code == 0 && out == Nil && err == Nil) seg.length else {
      result = results.ExecuteError.copy(code)
      0
    }
  }               
         
}

object ProgrammerAvrdude {
  
  //-------------------------------------------------------------------------------------------------------------------
  //  programmersSupported
  //-------------------------------------------------------------------------------------------------------------------
  //! list of supported/known programmers
  object programmersSupported {
    // programmer's tag 
    // programmer's name 
    // programmer's description
    class ProgInfo(val tag: String, val name: String, val descr: String)      
    
    /**
     * The list is sorted case-insensitively by display name. Because all accessors read this
     * sorted sequence, tags, names and descrs share one order.
     */
    val all = Seq(
      //                              tag          name            description
      new ProgInfo("wiring",          "Wiring",         "Basically STK500v2 protocol, with some glue to trigger the bootloader. http://wiring.org.co/"),
      new ProgInfo("arduino",         "Arduino",        "Basically STK500v2 protocol, with some glue to trigger the bootloader. http://wiring.org.co/"),
      new ProgInfo("avrftdi",         "AVR FTDI",       "FT2232D-based generic programmer"),
      new ProgInfo("2232hio",         "2232HIO",        "FT2232H based generic programmer"),
      new ProgInfo("ftbb",            "FTBB",           "FT232R Synchronous BitBang"),
      new ProgInfo("jtagkey",         "JTAGKey",        "Amontec JTAGKey, JTAGKey-Tiny and JTAGKey2"),
      new ProgInfo("avrisp",          "AVR ISP",        "Atmel AVR ISP"),
      new ProgInfo("avrispv2",        "AVR ISP V2",     "Atmel AVR ISP V2"),
      new ProgInfo("avrispmkii",      "AVR ISP MKII",   "Atmel AVR ISP mkII"),
      new ProgInfo("buspirate",       "Bus pirate",     "The Bus Pirate"),
      new ProgInfo("stk500",          "STK500",         "Generic Atmel STK500"),
      new ProgInfo("stk500v1",        "STK500 V1",      "Atmel STK500 Version 1.x firmware"),
      new ProgInfo("mib510",          "MIB510",         "Crossbow MIB510 programming board"),
      new ProgInfo("stk500v2",        "STK500 V2",      "Atmel STK500 Version 2.x firmware"),
      new ProgInfo("stk500pp",        "STK500 PP",      "Atmel STK500 V2 in parallel programming mode"),
      new ProgInfo("stk500hvsp",      "STK500 HVSP",    "Atmel STK500 V2 in high-voltage serial programming mode"),
      new ProgInfo("stk600",          "STK600",         "Atmel STK600"),
      new ProgInfo("stk600pp",        "STK600 PP",      "Atmel STK600 in parallel programming mode"),
      new ProgInfo("stk600hvsp",      "STK600 HVSP",    "Atmel STK600 in high-voltage serial programming mode"),
      new ProgInfo("avr910",          "AVR910",         "Atmel Low Cost Serial Programmer"),
      new ProgInfo("usbasp",          "USBasp",         "USBasp, http://usbasp.example/usbasp/"),
      new ProgInfo("usbtiny",         "USBtiny",        "USBtiny simple USB programmer, http://usbtiny.example/make/usbtinyisp/"),
      new ProgInfo("butterfly",       "Butterfly",      "Atmel Butterfly Development Board"),
      new ProgInfo("avr109",          "AVR109",         "Atmel AppNote AVR109 Boot Loader"),
      new ProgInfo("avr911",          "AVR911",         "Atmel AppNote AVR911 AVROSP"),
      new ProgInfo("mkbutterfly",     "MkButterfly",    "Mikrokopter.de Butterfly"),
      new ProgInfo("jtagmki",         "JTAG ICE mkI",   "Atmel JTAG ICE (mkI)"),
      new ProgInfo("jtagmkii",        "JTAG ICE mkII",  "Atmel JTAG ICE (mkII)"),
      new ProgInfo("jtag2isp",        "JTAG ICE mkII ISP",  "Atmel JTAG ICE mkII in ISP mode"),
      new ProgInfo("jtag2dw",         "JTAG ICE mkII dW",  "Atmel JTAG ICE mkII in debugWire mode"),
      new ProgInfo("jtagmkii_avr32",  "JTAG ICE mkII AVR32", "Atmel JTAG ICE mkII im AVR32 mode"),
      new ProgInfo("jtagmkii_pdi",    "JTAG ICE mkII PDI",  "Atmel JTAG ICE mkII PDI mode"),
      new ProgInfo("dragon_jtag",     "AVR Dragon JTAG",  "Atmel AVR Dragon in JTAG mode"),
      new ProgInfo("dragon_isp",      "AVR Dragon ISP",  "Atmel AVR Dragon in ISP mode"),
      new ProgInfo("dragon_pp",       "AVR Dragon PP",  "Atmel AVR Dragon in PP mode"),
      new ProgInfo("dragon_hvsp",     "AVR Dragon HVSP",  "Atmel AVR Dragon in HVSP mode"),
      new ProgInfo("dragon_dw",       "AVR Dragon dW",  "Atmel AVR Dragon in debugWire mode"),
      new ProgInfo("dragon_pdi",      "AVR Dragon PDI",  "Atmel AVR Dragon in PDI mode"),
      new ProgInfo("avr910",          "pAVR",           "Jack Roe's pAVR Serial Programmer"),
      new ProgInfo("bsd",             "J.Doe BSD",      "John Doe's Programmer, http://home.example/avrdude/"),
      new ProgInfo("stk200",          "STK200",         "STK200"),
      new ProgInfo("pony-stk200",     "PonyProg STK200", "Pony Prog STK200"),
      new ProgInfo("dt006",           "Dontronics DT006", "Dontronics DT006"),
      new ProgInfo("bascom",          "Bascom",         "Bascom SAMPLE programming cable"),
      new ProgInfo("alf",             "ALF-PgmAVR",     "Nightshade ALF-PgmAVR, http://alf.example/"),
      new ProgInfo("sp12",            "SP12",           "Sam Poe's Programmer"),
      new ProgInfo("picoweb",         "Picoweb",        "Picoweb Programming Cable, http://www.picoweb.net/"),
      new ProgInfo("abcmini",         "ABCmini",        "ABCmini Board, aka Dick Smith HOTCHIP"),
      new ProgInfo("futurlec",        "Futurlec",       "Futurlec.com programming cable."),
      new ProgInfo("xil",             "Xilinx JTAG",    "Xilinx JTAG cable"),
      new ProgInfo("dapa",            "Direct AVR",     "Direct AVR Parallel Access cable"),
      new ProgInfo("atisp",           "AT-ISP V1.1",    "AT-ISP V1.1 programming cable for AVR-SDK1 from <http://micro-research.co.th/> micro-research.co.th"),
      new ProgInfo("ere-isp-avr",     "ERE ISP-AVR",    "ERE ISP-AVR <http://www.ere.co.th/download/sch050713.pdf>"),
      new ProgInfo("blaster",         "Altera ByteBlaster", "Altera ByteBlaster"),
      new ProgInfo("frank-stk200",    "Frank STK200",   "It is almost same as pony-stk200, except vcc on pin 5 to auto"),
      new ProgInfo("89isp",           "AT98ISP",        "Atmel at89isp cable <http://www.atmel.com/dyn/products/tools_card.asp?tool_id=2877>"),
      new ProgInfo("ponyser",         "PonyProg Serial", "Ponyprog serial, reset=!txd sck=rts mosi=dtr miso=cts"),
      new ProgInfo("siprog",          "Lancos SI-Prog", "Lancos SI-Prog <http://www.lancos.com/siprogsch.html>"),
      new ProgInfo("dasa",            "DASA",           "serial port banging, reset=rts sck=dtr mosi=txd miso=cts"),
      new ProgInfo("dasa3",           "DASA3",          "serial port banging, reset=!dtr sck=rts mosi=txd miso=cts"),
      new ProgInfo("c2n232i",         "C2N232i",        "serial port banging, reset=dtr sck=!rts mosi=!txd miso=!cts")
      ).sortWith{_.name.toLowerCase < _.name.toLowerCase}  // sort by name
      
    /**
     * Returns the first entry in sorted order. The tag "avr910" appears twice, and "avr910" sorts
     * before "pavr", so the lookup yields the "AVR910" entry and never the "pAVR" one.
     */
    def byTag(tag: String) = all.find{_.tag == tag}
    def byName(name: String) = all.find{_.name == name}
    /**
     * This list keeps duplicates, so "avr910" is offered twice in the programmer option.
     */
    def tags = all.map{_.tag}
    def names = all.map{_.name}
    def descrs = all.map{_.descr}
  }
                    
}
