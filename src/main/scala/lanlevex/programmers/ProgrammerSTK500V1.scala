//==============================================================================
// STK500-V1 serial port programmer
//==============================================================================

package lanlevex.programmers

import lanlevex._

import ul._

// STK500 serial port programmer Version 1
class ProgrammerSTK500V1 extends ProgrammerSerial
{
import Programmer.Action
import Programmer.messages.{ActionBegin, ActionEnd}

val tag = "stk500v1"
val name = "STK500-V1"
val descr = tr("STK500 serial port programmer Version 1")

/** Protocol commands. */
object cmds
{
   /**
    * Every command frame ends with this byte, so each write sequence appends it after the command
    * and its arguments.
    */
   val CrcEop         = 0x20

   val GetSync        = 0x30
   val GetSignOn      = 0x31

   val SetParameter   = 0x40
   val GetParameter   = 0x41
   val SetDevice      = 0x42
   val SetDeviceExt   = 0x45

   val EnterProgMode  = 0x50
   val LeaveProgMode  = 0x51
   val ChipErase      = 0x52
   val CheckAutoInc   = 0x53
   val LoadAddress    = 0x55
   val Universal      = 0x56
   val UniversalMulti = 0x57

   val ProgFlash      = 0x60
   val ProgData       = 0x61
   val ProgFuse       = 0x62
   val ProgLock       = 0x63
   val ProgPage       = 0x64
   val ProgFuseExt    = 0x65

   val ReadFlash      = 0x70
   val ReadData       = 0x71
   val ReadFuse       = 0x72
   val ReadLock       = 0x73
   val ReadPage       = 0x74
   val ReadSign       = 0x75
   val ReadOscCal     = 0x76
   val ReadFuseExt    = 0x77
   val ReadOscCalExt  = 0x78
}

/** Parameters. */
object params
{
   val HwVer          = 0x80 // R, hardware verion
   val SwMajor        = 0x81 // R, software major version
   val SwMinor        = 0x82 // R, software minor version
   val Leds           = 0x83 // R/W, programmer led state
   val VTarget        = 0x84 // R/W, target voltage
   val VAdjust        = 0x85 // R/W, adjusted target voltage
   val OscPScale      = 0x86 // R/W, osc pulse scale
   val OscCMatch      = 0x87 // R/W, osc cmp match-value
   val ResetDuration  = 0x88 // R/W, duration of hw reset
   val SckDuration    = 0x89 // R/W, spi sck clock duration

   val BufSizeL       = 0x90 // R, low byte of packet buffer size
   val BufSizeH       = 0x91 // R, high byte of packet buffer size

   val Device         = 0x92 // device code selected by cmd "SetDevice"
   val ProgMode       = 0x93 // R
   val ParaMode       = 0x94 // R: addressing type: 0=byte, 1=page
   val Polling        = 0x95 // R: polling methos: 0=registers, 1=SetDelay
   val SelfTimed      = 0x96 // R: write timing: 0=no, 1=yes
}

/** Result codes. */
object responses
{
   val Ok             = 0x10
   val Failed         = 0x11
   val Unknown        = 0x12
   val Nodevice       = 0x13
   val InSync         = 0x14
   val Nosync         = 0x15
   val AdcChannelError = 0x16
   val AdcMeasureOk   = 0x17
   val PwmChannelError = 0x18
   val PwmAdjustOk    = 0x19
}

/** Status bits. */
object statusBits
{
   val InSync         = 1<<0
   val ProgMode       = 1<<1
   val StandAlone     = 1<<2
   val Reset          = 1<<3
   val Program        = 1<<4
   val LedG           = 1<<5
   val LedR           = 1<<6
   val LedBlink       = 1<<7
}

// programmer presence result
def checkPresence: Option[String] =
{
   // sign-on reply: InSync, programmer name bytes, Ok
   def isSignOnReply(seq:Seq[Byte]) = (seq.length == 9 && seq(0) == responses.InSync && seq(8) == responses.Ok)

   // When actionCanRun is false nothing is sent and None is returned, without touching result.
   if (actionCanRun) {
      log.info("Checking programmer presence...")
      // The sign-on reply is 9 bytes: InSync, a 7-byte programmer name, then Ok; slice(1, 8) takes
      // those 7 name bytes, and ISO-8859-1 turns each byte into exactly one character.
      val b = port.get.flush().write(cmds.GetSignOn).write(cmds.CrcEop).readWait(9, options("readTimeout").i)
      if (isSignOnReply(b)) {
         log.info("Found programmer: " + (new String(b.slice(1, 8).toArray, "ISO-8859-1")))
         return Some(new String(b.slice(1, 8).toArray, "ISO-8859-1"))
      }
      // Any other reply, including a short read after readTimeout, counts as no programmer found.
      result = results.ProgrammerNotFoundError
      log.warning("Programmer not found")
   }
   None
}

// getParameter returns parameter value
def getParameter(param:Byte): Option[Byte] =
{
   if (actionCanRun) {
      log.info("Getting parameter...")
      val seq = port.get.flush().write(Seq(cmds.GetParameter, param, cmds.CrcEop)).readWait(3, options("readTimeout").i)
      seq match {
         // The reply must be exactly InSync, value, Ok; any other shape or a timeout yields None.
         case Seq(responses.InSync, v, responses.Ok) =>
            log.info("Parameter 0x" + Mathx.itoh(param, 2) + " = 0x" + Mathx.itoh(v, 2))
            return Some(v)
         case _ =>
      }
      log.warning("Error getting parameter...")
   }
   None
}

// setParameter returns 'true' if parameter is successfully set
def setParameter(param:Byte, value:Byte): Boolean =
{
   if (actionCanRun) {
      log.info("Setting parameter...")
      val seq = port.get.flush().write(Seq(cmds.SetParameter, param, value, cmds.CrcEop)).readWait(2, options("readTimeout").i)
      seq match {
         // Failure is reported only through the return value; result is left unchanged.
         case Seq(responses.InSync, responses.Ok) => return true
         case _ => return false
      }
   }
   false
}

// read device signature
def readSignature: Seq[Int] =
{
   if (actionCanRun) {
      log.info("Reading device signature...")
      val seq = port.get.flush().write(List(cmds.ReadSign, cmds.CrcEop)).readWait(5, options("readTimeout").i)
      seq match {
         case Seq(responses.InSync, b1, b2, b3, responses.Ok) =>
            log.info("Read signature: " + b1 + "/" + b2 + "/" + b3)
            // The device sends the signature high byte first; "& 0xff" turns the signed Byte into
            // 0..255, so byte -1 becomes 255.
            return Seq(b1 & 0xff, b2 & 0xff, b3 & 0xff)
         case _ =>
      }
      log.warning("Error reading device signature...")
      // On failure an empty Seq is returned, so callers must check before indexing it.
      result = results.ProgrammerError
   }
   Nil
}

// checkAutoIncrementSupport check if automatic address increment is supported
def checkAutoIncrementSupport: Boolean =
{
   if (actionCanRun) {
      log.info("Checking autoincrement support...")
      val seq = port.get.flush().write(cmds.CheckAutoInc).write(cmds.CrcEop).readWait(2, options("readTimeout").i)
      seq match {
         case Seq(responses.InSync, responses.Ok) =>
            log.info("Autoincrement supported...")
            return true
         case _ =>
      }
      log.info("Autoincrement not supported...")
   }
   false
}

// add devices
devices.all ++= lanlevex.devices.DevicesAVR.all

// Devices are not detected, so the target comes from the AVR list added above.
devices.autoDetect = false

// options
options("autoResetDuration").i = 200
options("autoResetDelay").i = 100
options("readTimeout").i = 3000
options("writeTimeout").i = 5000

options("baud").show = true
options("baud").i = 19200
options("bits").i = 8
options("bits").show = true
options("parity").s = "n"
options("parity").show = true
options("stops").d = 1
options("stops").show = true

options("autoReset").b = true

// actions
actions.all ++= List(
new Action("info", tr("Information"), tr("Programmer information")) {
   def act() {
      loop {
         react {
         case ActionBegin(sender, p) =>
            // The sender is stored as the progress actor before actionBegin, and it always gets
            // ActionEnd at the end of this case.
            p.actionProgressActor = Some(sender)
            p.actionBegin(this)

            val sb = new StringBuffer()

            checkPresence match {
            case None =>
            case Some(x) => sb.append(tr("Programmer: ")).append(x)
            }

            val ai = checkAutoIncrementSupport
            // Each part is appended only while the action can still run, so a failed step leaves
            // the later parts out of the report.
            if (actionCanRun)
               sb.append("; addr++: ").append(ai)

            val sig = readSignature
            if (actionCanRun)
               sb.append("; device signature: ").append(sig(0) & 0xff).append("/").append(sig(1) & 0xff).append("/").append(sig(2) & 0xff)

            if (actionCanRun)
               // The report replaces result only when every step left the action runnable.
               result = results.Ok.copy(sb.toString)

            p.actionEnd
            sender ! ActionEnd(this, p)
         }}
      }
   }
)
// Actors are started only after every action has been added to the list.
actions.startAll

} // class ProgrammerSTK500V1
