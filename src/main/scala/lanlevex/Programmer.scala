package lanlevex

import ul.{ Config, Mathx }
import ul.{ IObj, IAttr }
import scala.collection.mutable.ArrayBuffer
import scala.actors.Actor

/**
 * Abstract programmer
 * a programmer should:
 * 1. if not connected then
 *      show diagnostics and return error id;
 * 2. if needed then
 * 	    show dialogs and get configuration (device/file/etc.);
 * 3. according to 'action':
 *    3a. indicate current operation;
 *    3b. log all opereations;
 *    3c. return error id or success.
 */
abstract class Programmer {
  import Programmer.{ ActionResult, Action }

  lazy val tr = Config.tr
  lazy val log = Config.log

  /** A name of the programmer
   *  @note must be redefined by a child class.
   */
  val tag, name, descr: String

  object interfaces {
    /** All interfaces available for this programmer
     */
    val all = new ArrayBuffer[Interface]()

    /**
     * If several interfaces share a tag, the first one added wins.
     */
    def byTag(tag: String): Option[Interface] = all.find(_.tag == tag)

    /** Current interface
     */
    var current: Option[Interface] = None
  }

  /** All devices(chips) available for this programmer
   */
  val devices = new Devices {
    var autoDetect = false
  }

  /** Current device/chip
   */
  def device: Option[Device] = devices.current
  /**
   * This setter makes `p.device = Some(d)` assignment syntax work. It replaces the device
   * selection held by devices.
   */
  def device_=(newDevice: Option[Device]) { devices.current = newDevice }

  /** Programmer options/settings
   *   - last opened device
   *   - last opened/saved MCU files
   *   - actions: after reset, before reading
   */
  val options = new IObj(Seq(
    new IAttr("lastDevice", "", "last used device tag", "") { show = false },
    new IAttr("lastDeviceFiles", "", "last opened files", "") { show = false },
    new IAttr("lastDeviceSegment", "", "last opened device segment", 0) { show = false },
    new IAttr("lastAction", "", "last used action", "") { show = false },
    new IAttr("autoResetDuration", "", "Autoreset pulse,ms", 200) { show = false },
    new IAttr("autoResetDelay", "", "Delay after autoreset,ms", 100) { show = false },
    new IAttr("readTimeout", "", "Read timeout, 0.1ms increments", 3000) { show = false },
    new IAttr("writeTimeout", "", "Write timeout, 0.1ms increments", 3000) { show = false },
    new IAttr("eraseTimeout", "", "Erase timeout, 0.1ms increments", 5000) { show = false },
    new IAttr("autoReset", tr("reset"), tr("Reset before programming"), false) { show = true },
    new IAttr("autoErase", tr("erase"), tr("Erase chip before programming"), true) { show = true },
    new IAttr("autoReload", tr("reload"), tr("Reload file before programming"), false) { show = true },
    new IAttr("autoVerify", tr("verify"), tr("Verify each action"), false) { show = true }))

  /** Result (error) of last operation
   */
  val results = Programmer.results
  var result: ActionResult = results.Ok
  /**
   * ActionResult values are compared by type and tag, not by reference, because copy() yields new
   * instances. A copy of Ok with an added message still counts as success.
   */
  def resultIsOk = (result._type == results.Ok._type && result.tag == results.Ok.tag)

  /** Text of actions messages
   */
  val messages = Programmer.messages

  /** All action available for this programmer
   */
  object actions {
    val all = new ArrayBuffer[Action]()

    /**
     * If several actions share a tag, the first one added wins.
     */
    def byTag(tag: String): Option[Action] = all.find(_.tag == tag)

    /**
     * Actors must be started before ActionBegin is sent to them, or the message is never
     * processed.
     */
    def startAll { all.foreach(_.start()) }

    /** Current action
     */
    var current: Option[Action] = None
  }

  /** @brief Save current programmer settings (options) */
  def optionsSave {
    // Entries are joined with ";" in segment order, and optionsLoad maps them back by position. A
    // segment with a last file stores its path. A segment of at most 256 bytes with no file stores
    // its data inline as "0x" plus hex. A larger segment stores an empty entry.
    options("lastDeviceFiles") =
      device match {
        case None => ""
        case Some(d) =>
          d.segments.all.map(seg =>
            if (seg.lastFile.nonEmpty) seg.lastFile
            else {
              if (seg.length <= 256) "0x" + seg.toHexStr
              else ""
            }).mkString(";")
      }
  }

  /** @brief Load current programmer settings (options) */
  def optionsLoad {
    // Segments are restored only when the saved device tag is found again.
    devices.set(options("lastDevice").s) match {
      case Some(d) =>
        var si = 0
        for (sf <- options("lastDeviceFiles").s.split(";")) {
          // Entries beyond the device's segment count are skipped, but the index still advances so
          // later entries keep their positions.
          if (si < d.segments.length) {
            if (sf.startsWith("0x")) d.segments(si).fromHexStr(sf.substring(2))
            else d.segments(si).load(sf)
          }
          si += 1
        }
      case None =>
    }
  }

  /** @brief Initialize all resources before action will start (interface, memory buffers, etc)
   *  @param action action to begin
   */
  def actionBegin(action: Action) {
    actions.current = Some(action)
    log.info("Beginning action...")

    // reload files before action (if enabled)
    if (options("autoReload").b) {
      devices.current match {
        case Some(d) => {
          // Only segmentsUsed are reloaded. Actions that just list segmentsModified, such as
          // reads, never trigger a reload.
          for (su <- action.segmentsUsed) {
            d.segments(su) match {
              case Some(s) =>
                log.info(
                  "Reloading segment " + s.tag + " from " + s.lastFile)
                s.load
              case None =>
            }
          }
        }
        case None =>
      }
    }
  }

  /** @brief Free resources after action has finished (interface, memory buffers, etc)
   */
  def actionEnd {
    log.info("Ending action...")
    // Clearing the current action marks the programmer as idle. actionProgressActor is left set.
    actions.current = None
  }

  /** Tells caller can we work(execute actions)
   */
  def isAvailable: Boolean = true

  /** Tells caller can we execute action
   */
  def actionCanRun = resultIsOk

  /** @brief Update current action information (progress,messages etc)
   *  @param msg message
   *  @param cur current progress
   *  @param max maximum progress
   */
  var actionProgressActor: Option[Actor] = None
  /**
   * Progress is dropped when no actor is registered.
   */
  def actionUpdate(msg: String, cur: Int, max: Int) {
    actionProgressActor match {
      case Some(a) => a ! messages.ActionProgress(msg, cur, max)
      case None =>
    }

  }

  // Low-level programmer commands
  /** @brief Enter programming mode
   */
  def enterProgMode { /*NOP*/ }

  /** @brief Exit programming mode
   */
  def exitProgMode { /*NOP*/ }

  /** @brief Read programmer/chip information
   */
  def readInfo: String = { "" }

  /** @brief Erase target segment
   * @param segTag target segment tag
   * @note must be redefihed by child class. Do not forget to update result on error.
   */
  def eraseSegment(segTag: String): Boolean = { false }

  /** @brief Read target segment
   *  @param tag Segment tag
   *  @param updateSegment May segment data be updated.
   *         Set to 'true' if reading to segment.data, 'false' if reading for verification
   *  @note must be redefiened by child class. Do not forget to update result on error.
   */
  def readSegment(tag: String, updateSegment: Boolean): Seq[Byte] = { Seq[Byte]() }

  /** @brief Write target segment
   *  @param tag Segment tag
   *  @param verify true if need verify after write
   *  @note must be redefiened by child class. Do not forget to update result on error.
   */
  def writeSegment(tag: String, verify: Boolean): Int = { 0 }

  /** @brief Verify target segment
   *  @param tag Segment tag
   *  @note must be redefiened by child class. Do not forget to update result on error.
   */
  def verifySegment(tag: String): Int = { -1 }

  /** @brief Protect segment (lock, set security bits)
   * @param segTag segment tag
   * @param enable enable protect(secure)
   * @note must be redefiened by child class. Do not forget to update result on error.
   */
  def protectSegment(segTag: String, enable: Boolean): Boolean = { false }

  // High-level check functions

  def checkSegmentExists(segTag: String): Boolean = {
    // "all" is accepted without a lookup, because it refers to every segment of the device.
    if (segTag != "all") {
      devices.segment(segTag) match {
        case None =>
          result = results.SegmentNotFoundError; return false
        case _ =>
      }
    }
    true
  }

  /** Read device id
   *  @return device id sequence (Seq[Int])
   *  @note must be redefiened by child class. Do not forget to update result on error.
   */
  def readId: Seq[Int] = { Seq[Int]() }

  /** Read device id and check is it right
   *  @return device id on success, empty sequence on error
   */
  def readIdAndCheck: Seq[Int] = {
    // A failure recorded earlier, for example by checkSegmentExists, makes this return empty
    // without touching the device.
    if (!actionCanRun) return Seq[Int]()
    val id = readId
    // An empty id means nothing answered. Every failure path here also returns an empty sequence,
    // so callers cannot tell the causes apart except through result.
    if (id == Seq[Int]()) {
      log.warning("No device connected")
      result = results.NoDeviceError
      return Seq[Int]()
    }
    if (device == None) {
      log.warning("No device selected")
      result = results.NoDeviceError
      return Seq[Int]()
    }
    if (!device.exists(_.id == id)) {
      log.warning("Wrong device connected")
      // The found id is attached to the message. Each element is formatted with Mathx.itoh at
      // width 2, between slashes, so a two-element id looks like "/a/b/".
      result = results.WrongDeviceError.copy(
        tr("Found signature: ") +
          id.foldLeft("/")((a, b) => a + Mathx.itoh(b, 2) + "/"))
      return Seq[Int]()
    }
    else log.info("Found right device ID")
    id
  }

}

/**
 * Companion object
 */
object Programmer {
  lazy val tr = Config.tr

  /** Possible result types
   */
  object ResultType extends Enumeration {
    /**
     * An alias so that result types can be written as ResultType._type.
     */
    type _type = Value
    val Success, Warning, Error = Value
  }

  /** Operation's result
   *  @note should be sealed class, but in this case programmer can't
   *    generate custom verification error from base ActionResult class
   */
  class ActionResult(
      val _type: ResultType._type,
      val tag: String,
      val name: String,
      val descr: String,
      var msg: String = "") {
    /**
     * The results entries are shared singletons with a mutable msg. Setting msg on one of them
     * changes it for every user, so use copy(newMsg) to get a separate instance that carries a
     * message.
     */
    def copy = new ActionResult(_type, tag, name, descr, msg)
    def copy(newMsg: String) = new ActionResult(_type, tag, name, descr, newMsg)
  }

  /** List of possible operation results
   */
  object results {
    val Ok = new ActionResult(ResultType.Success,
      "success", tr("Success"), tr("Action successfull"))
    val PortOpenError = new ActionResult(ResultType.Error,
      "portOpenError", tr("Port open"), tr("Can't open port"))
    val ProgrammerError = new ActionResult(ResultType.Error,
      "programmerError", tr("Programmer error"), tr("Unknown error"))
    val ProgrammerNotFoundError = new ActionResult(ResultType.Error,
      "programmerNotFoundError", tr("Programmer not found"), tr("Can't find programmer"))
    val ProgrammerInfoError = new ActionResult(ResultType.Error,
      "programmerInfoError", tr("Programmer info"), tr("Can't get programmer info"))
    val ProgramEnterError = new ActionResult(ResultType.Error,
      "programEnterError", tr("Enter programming mode"), tr("Can't enter programming mode"))
    val ProgramExitError = new ActionResult(ResultType.Error,
      "programExitError", tr("Exit programming mode"), tr("Can't exit programming mode"))
    val NoDeviceError = new ActionResult(ResultType.Error,
      "noDeviceError", tr("No device"), tr("No device connected"))
    val WrongDeviceError = new ActionResult(ResultType.Error,
      "wrongDeviceError", tr("Wrong device"), tr("Wrong device connected"))
    val VerificationError = new ActionResult(ResultType.Error,
      "verificationError", tr("Verification error"), tr("Error after verification operation")) {
      def copy(addrErr: Int, byteErr: Byte, byteRight: Byte): ActionResult =
        // Masking with 0xff prints the bytes unsigned. For example, addrErr 0x10, byteErr -1 and
        // byteRight 0x3C give "Difference at 0x10: 0xFF instead of 0x3C" (before translation).
        copy(tr("Difference at 0x%X: 0x%X instead of 0x%X")
          .format(addrErr, byteErr & 0xff, byteRight & 0xff))
    }
    val SegmentNotFoundError = new ActionResult(ResultType.Error,
      "segmentNotFoundError", tr("Segment not found"), tr("Memory segment does not exist"))
    val ReadError = new ActionResult(ResultType.Error,
      "readError", tr("Read error"), tr("Error while read"))
    val WriteError = new ActionResult(ResultType.Error,
      "writeError", tr("Write error"), tr("Error while write"))
    val EraseError = new ActionResult(ResultType.Error,
      "eraseError", tr("Erase error"), tr("Segment erase error"))
    val ProtectError = new ActionResult(ResultType.Error,
      "protectError", tr("Protect error"), tr("Segment protect error"))
    val UnprotectError = new ActionResult(ResultType.Error,
      "unprotectError", tr("Unprotect error"), tr("Segment unprotect error"))
    val ExecuteError = new ActionResult(ResultType.Error,
      "executeError", tr("Execute error"), tr("Code execute error")) {
      def copy(code: Int): ActionResult =
        copy(tr("Return code: ") + code)
    }
    val ExceptionError = new ActionResult(ResultType.Error,
      "exceptionError", tr("Exception error"), tr("Code exception error"))
  }

  /** Do some programmer action
   *  @note must be redefined by a child class.
   */
  abstract class Action(var tag: String, var name: String,
      var descr: String) extends Actor {
    lazy val tr = Config.tr

    /** Which segment is modified (and used) by action
     */
    var segmentsModified: Seq[String] = Seq()
    /**
     * Segments listed here are reloaded from file in actionBegin when autoReload is on.
     */
    var segmentsUsed: Seq[String] = Seq()
  }

  class ActionReadInfo extends Action(
    "readInfo", tr("Information"),
    tr("Programmer/device information")) {
    import messages._
    def act() {
      loop {
        react {
          // loop/react lets the same action serve any number of ActionBegin requests. The sender
          // is stored before actionBegin so that progress from every step goes to it.
          case ActionBegin(sender, p) => {
            p.actionProgressActor = Some(sender)
            p.actionBegin(this)
            p.readInfo
            p.actionEnd
            sender ! ActionEnd(this, p)
          }
        }
      }
    }
  }
  class ActionEraseSegment(segTag: String) extends Action(
    "erase" + segTag.capitalize, tr("Erase ") + segTag.capitalize,
    tr("Erase device") + segTag.capitalize) {
    import messages._
    def act() {
      loop {
        react {
          case ActionBegin(sender, p) => {
            p.actionProgressActor = Some(sender)
            // Return values of these steps are ignored. Failures are reported only through
            // p.result, which the sender can read from the programmer in ActionEnd.
            p.checkSegmentExists(segTag)
            p.actionBegin(this)
            p.readIdAndCheck
            p.eraseSegment(segTag)
            p.actionEnd
            sender ! ActionEnd(this, p)
          }
        }
      }
    }
  }
  class ActionReadSegment(segTag: String) extends Action(
    "read" + segTag.capitalize, tr("Read ") + segTag.capitalize,
    tr("Read segment ") + segTag.capitalize) {
    // Marked as modified, not used, so autoReload does not overwrite the segment before it is
    // read.
    segmentsModified = Seq(segTag)
    import messages._
    def act() {
      loop {
        react {
          case ActionBegin(sender, p) => {
            p.actionProgressActor = Some(sender)
            p.checkSegmentExists(segTag)
            p.actionBegin(this)
            p.readIdAndCheck
            // With "all", every segment tag of the selected device is read into its segment data;
            // with no device selected, nothing is read.
            if (segTag == "all")
              for (d <- p.device; s <- d.segments.tags)
                p.readSegment(s, true)
            else p.readSegment(segTag, true)
            p.actionEnd
            sender ! ActionEnd(this, p)
          }
        }
      }
    }
  }
  class ActionWriteSegment(segTag: String) extends Action(
    "write" + segTag.capitalize, tr("Write ") + segTag.capitalize,
    tr("Write segment ") + segTag.capitalize) {
    // Listing the segment as used lets autoReload refresh it from its file before writing.
    segmentsUsed = Seq(segTag)
    import messages._
    def act() {
      loop {
        react {
          case ActionBegin(sender, p) => {
            p.actionProgressActor = Some(sender)
            p.checkSegmentExists(segTag)
            p.actionBegin(this)
            p.readIdAndCheck
            // The erase happens before the write. The autoVerify option is passed through so that
            // writeSegment verifies in the same step.
            if (p.options("autoErase").b) p.eraseSegment(segTag) // if autoErase is set - erase segment before program
            p.writeSegment(segTag, p.options("autoVerify").b)
            p.actionEnd
            sender ! ActionEnd(this, p)
          }
        }
      }
    }
  }
  class ActionProtectSegment(segTag: String) extends Action(
    "protect" + segTag.capitalize, tr("Protect ") + segTag.capitalize,
    tr("Protect segment ") + segTag.capitalize) {
    segmentsUsed = Seq(segTag)
    import messages._
    def act() {
      loop {
        react {
          case ActionBegin(sender, p) => {
            p.actionProgressActor = Some(sender)
            p.checkSegmentExists(segTag)
            p.actionBegin(this)
            p.readIdAndCheck
            // true protects the segment. ActionUnprotectSegment calls the same method with false.
            p.protectSegment(segTag, true)
            p.actionEnd
            sender ! ActionEnd(this, p)
          }
        }
      }
    }
  }
  class ActionUnprotectSegment(segTag: String) extends Action(
    "unprotect" + segTag.capitalize, tr("Unprotect ") + segTag.capitalize,
    tr("Unprotect segment ") + segTag.capitalize) {
    segmentsUsed = Seq(segTag)
    import messages._
    def act() {
      loop {
        react {
          case ActionBegin(sender, p) => {
            p.actionProgressActor = Some(sender)
            p.checkSegmentExists(segTag)
            p.actionBegin(this)
            p.readIdAndCheck
            p.protectSegment(segTag, false)
            p.actionEnd
            sender ! ActionEnd(this, p)
          }
        }
      }
    }
  }

  /** Action messaging classes
   */
  object messages {
    /** Ask programmer to execute action
     */
    case class ActionExecute(a: Action, p: Programmer)

    /** Ask action to begin (init operation)
     */
    case class ActionBegin(sender: Actor, p: Programmer)

    /** Action progress
     */
    case class ActionProgress(msg: String, cur: Int, max: Int)

    /** Action ended (finish operation)
     */
    case class ActionEnd(a: Action, p: Programmer)
  }

}

/* EOF */
