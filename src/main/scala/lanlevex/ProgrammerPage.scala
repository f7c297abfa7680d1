/*
 * A Swing panel where the user picks a programmer, then one of its devices, then an action, and
 * runs that action through an actor. The panel shows the action's progress, its editable options
 * and one hex editor tab per memory segment of the device. Picking a programmer goes through
 * selectProgrammer, which makes a fresh instance, refills the device and action lists and rebuilds
 * the segment tabs and options. The selection reactions store the chosen device and segment tab in
 * the programmer's "lastDevice" and "lastDeviceSegment" options. Two flags mute those reactions
 * while selections are set from code.
 */
package lanlevex

import java.awt.{Dimension, Color}
import javax.swing.border.TitledBorder
import ul.Config
import ul.swingx.{Swingx, HexEditor, OptionsEditor}
import scala.actors.Actor
import scala.collection.mutable.ArrayBuffer
import scala.swing._
import scala.swing.event.SelectionChanged
import Programmer.ResultType
import Programmer.messages.{ActionEnd, ActionProgress, ActionExecute, ActionBegin}


class ProgrammerPage extends BoxPanel(Orientation.Vertical) {
  lazy val tr = Config.tr

  /**
   * Must be set before selectProgrammer runs, because selectProgrammer calls get on it and that
   * throws on None.
   */
  var programmersTabs: Option[TabbedPane] = None

  val programmerPage = this
  /**
   * A new instance made by selectProgrammer, so device, options and result changes never touch the
   * shared entry in Programmers.all.
   */
  var programmer: Option[Programmer] = None
  /**
   * Holds one editor per segment of the current device, in the same order as the segment tabs, so
   * one segment index addresses both.
   */
  val segmentsEditors = ArrayBuffer[HexEditor]()
  // false while the selection is changed from code, so the change is not handled as a user choice
  var progComboBoxRebuild = true
  val progComboBox = new ComboBox(List("")) {
    tooltip = tr("Select programmer")
    maximumSize = new Dimension(Int.MaxValue, 20)
    // The own model lets items be added and removed by index; index 0 is a placeholder, and item i
    // stands for Programmers.all(i-1).
    peer.setModel(new javax.swing.DefaultComboBoxModel)
    peer.addItem(tr("Programmer..."))
    for (p <- Programmers.all) peer.addItem(p.name)
  }

  // false while the selection is set to the programmer's current device, so no new device is chosen
  var devComboBoxNewDevice = true
  val devComboBox = new ComboBox(List("")) {
    tooltip = tr("Select device")
    maximumSize = new Dimension(Int.MaxValue, 20)
    enabled = false
    peer.setModel(new javax.swing.DefaultComboBoxModel)
    // Device and action items are added by selectProgrammer after this placeholder, so a combo
    // index i maps to list entry i-1.
    peer.addItem(tr("Device..."))
  }

  val actionComboBox = new ComboBox(List("")) {
    tooltip = tr("Select action")
    maximumSize = new Dimension(Int.MaxValue, 20)
    enabled = false
    peer.setModel(new javax.swing.DefaultComboBoxModel)
    peer.addItem(tr("Action..."))
  }

  /**
   * Runs actions off the event thread; anything that touches Swing here is wrapped in Swing.onEDT.
   */
  val actionExecutor = (new Actor {
    override def act() {
      loop {
        react {
          case ActionExecute(a, p) =>
            enableWidgets(false)
            // Resets the result to a copy of Ok, so an earlier outcome cannot leak in; an action
            // "Read" with description "flash" gives the message "Read (flash).".
            p.result = p.results.Ok.copy
            p.result.msg = a.name
            if (a.descr.nonEmpty) p.result.msg += " (" + a.descr + ")."
            // Passes this actor so the action can reply with ActionProgress and ActionEnd.
            a ! ActionBegin(this, p)
          case ActionProgress(msg, cur, max) => Swing.onEDT {
            val b = actionProgressBar.border.asInstanceOf[TitledBorder]
            b.setTitleColor(Color.gray)
            b.setTitle(tr("Progress: ") + msg)
            actionProgressBar.min = 0
            actionProgressBar.max = max
            actionProgressBar.value = cur
            actionProgressBar.repaint()
          }
          case ActionEnd(a, p) =>
            enableWidgets(true)
            showActionResult(a, p)
        }
      }
    }
    }).start()

  val actionButton = new Button(
    Action(tr("Apply")) {
      // Index 0 is the placeholder, so it does nothing; otherwise index i runs action i-1 of the
      // current programmer.
      if (actionComboBox.selection.index > 0) programmer match {
        case None =>
        case Some(p) => actionExecutor ! ActionExecute(p.actions.all(actionComboBox.selection.index-1), p)
      }
    }) {
    tooltip = tr("Perform action...")
    enabled = false
  }

  val actionProgressBar = new ProgressBar() {
    border = Swing.TitledBorder(Swing.EtchedBorder, tr("Status"))
    orientation = Orientation.Horizontal
    preferredSize = new Dimension(Int.MaxValue, 40)
  }

  /**
   * The placeholder label is replaced by updateProgrammerOptions.
   */
  val optionsPanel = new FlowPanel(FlowPanel.Alignment.Left)( new Label("") ) {}

  val segmentsTabs: TabbedPane = new TabbedPane() {
    border = Swing.TitledBorder(Swing.EtchedBorder, tr("Memories"))
  }

  contents += new BoxPanel(Orientation.Vertical) {
    border = Swing.TitledBorder(Swing.EtchedBorder, tr("Programmer"))
    contents += new BoxPanel(Orientation.Horizontal) {
      maximumSize = new Dimension(Int.MaxValue, 25)
      contents += progComboBox
      contents += Swing.HStrut(5)
      contents += devComboBox
      contents += Swing.HStrut(5)
      contents += actionComboBox
      contents += Swing.HStrut(5)
      contents += actionButton
    }
    contents += actionProgressBar
    contents += new ScrollPane(optionsPanel) {
      border = Swing.TitledBorder(Swing.EtchedBorder, tr("Options"))
      minimumSize = new Dimension(Int.MaxValue, 80)
      maximumSize = new Dimension(Int.MaxValue, 80)
      preferredSize = new Dimension(Int.MaxValue, 80)
    }
  }
  contents += segmentsTabs

  listenTo(progComboBox.selection)
  listenTo(devComboBox.selection)
  listenTo(actionComboBox.selection)
  listenTo(segmentsTabs.selection)
  reactions += {
    // Only user choices are handled here; selectProgrammer clears the flag while it sets the index
    // itself. updateComboBox=false because the combo already shows the choice.
    case SelectionChanged(`progComboBox`) => if (progComboBoxRebuild) {
      progComboBox.selection.index match {
        case 0 => selectProgrammer("", "", updateComboBox=false)
        case i => selectProgrammer(Programmers.all(i-1).tag, "", updateComboBox=false)
      }
    }
    case SelectionChanged(`devComboBox`) =>
      // A user choice drops the old device first; with the flag cleared, the device loaded from
      // options is kept.
      if (programmer.nonEmpty && devComboBoxNewDevice) programmer.get.device = None
      devComboBox.selection.index match {
      case 0 =>
        devComboBox.tooltip = tr("Select device")
        actionComboBox.enabled = false
        actionButton.enabled = false
        if (programmer.isEmpty) {
          programmersTabs foreach {_.selection.page.title = "..."}
        } else {
          programmersTabs foreach {_.selection.page.title = programmer.get.name}
          // The placeholder was chosen, so the remembered device is cleared as well.
          programmer.get.options("lastDevice") = ""
        }
      case i =>
        // Reached only once a programmer is set, since the device combo stays disabled until then.
        val d = if (devComboBoxNewDevice) programmer.get.devices.set(i - 1) else programmer.get.device
        devComboBox.tooltip = d.get.descr
        actionComboBox.enabled = true
        programmersTabs foreach {_.selection.page.title = programmer.get.name + ": " + programmer.get.device.get.name}
        programmer.get.options("lastDevice") = d.get.tag
      }
      // Each device change, including back to the placeholder, rebuilds the segment tabs.
      updateSegmentsTabs
    case SelectionChanged(`actionComboBox`) =>
      actionComboBox.selection.index match {
      case 0 =>
        actionComboBox.tooltip = tr("Select action")
        actionButton.enabled = false
      case i =>
        actionComboBox.tooltip = programmer.get.actions.all(i - 1).descr
        actionButton.enabled = true
      }
    case SelectionChanged(`segmentsTabs`) =>
      if (programmer.nonEmpty && programmer.get.device.nonEmpty)
        programmer.get.options("lastDeviceSegment").i = segmentsTabs.selection.index
  }

  def enableWidgets(enable: Boolean) {
    // Editors turn read-only while an action runs, so it cannot change the segment data under
    // them.
    for (se <- segmentsEditors) se.buffer.readOnly = !enable
    Swing.onEDT {
      Swingx.enableAll(List(actionButton, progComboBox, devComboBox, actionComboBox), enable)
      Swingx.enableAll(List(optionsPanel, segmentsTabs), enable)
      Swingx.enableAll(segmentsTabs.pages.map{_.content}, enable)
    }
  }

  /**
   * Sets the status title and colour from the result type; only successes are logged.
   */
  def showActionResult(a: Programmer.Action, p: Programmer) {
    var s = ""
    var c = Color.green.darker
    val r = p.result
    val d = p.device.get
    val b = actionProgressBar.border.asInstanceOf[TitledBorder]
    r._type match {
      case ResultType.Success =>
        s += tr("Success: ") + " " + r.msg
        Config.log.info(s)
      case ResultType.Warning =>
        c = Color.blue.darker
        s += tr("Warning: ") + r.name + ". " + r.msg
      case ResultType.Error =>
        c = Color.red
        s += tr("Error: ") + r.name + ". " + r.msg
      case _ =>
    }
    Swing.onEDT {
      b.setTitle(s)
      b.setTitleColor(c)
      actionProgressBar.tooltip = r.descr
      actionProgressBar.repaint()
      // Refreshes the segments the action modified, or else those it used, or none; the first of
      // them becomes the selected tab.
      val segsIndices = d.segments.indicesOf(
        if (a.segmentsModified.nonEmpty) a.segmentsModified else
          if (a.segmentsUsed.nonEmpty) a.segmentsUsed else Nil
      )
      for(v <- segsIndices) segmentsEditors(v).bitsMapPanel.updateFromEditor
      if (segsIndices.nonEmpty) segmentsTabs.selection.index = segsIndices(0)
      segmentsTabs.repaint()
    }
  }

  def selectProgrammer(tag: String, options: String, updateComboBox: Boolean) {
    // Removes everything but the placeholder at index 0.
    while (devComboBox.peer.getItemCount > 1) devComboBox.peer.removeItemAt(1)
    while (actionComboBox.peer.getItemCount > 1) actionComboBox.peer.removeItemAt(1)
    Programmers.byTag(tag) match {
      case None =>
        progComboBox.tooltip = tr("Select programmer")
        programmer = None
        devComboBox.enabled = false
        actionComboBox.enabled = false
        actionButton.enabled = false
        programmersTabs.get.selection.page.title = "..."
        if (updateComboBox) progComboBox.peer.setSelectedIndex(0)
      case Some(p) =>
        // Made by reflection, so each programmer class needs a public no-argument constructor.
        programmer = Some(p.getClass.newInstance())
        progComboBox.tooltip = p.descr
        devComboBox.enabled = true
        for (d <- p.devices.all) devComboBox.peer.addItem(d.name)
        for (a <- p.actions.all) actionComboBox.peer.addItem(a.name)
        programmersTabs.get.selection.page.title = p.name
        // A non-empty string is loaded as saved options, and that may also restore a device.
        if (options.nonEmpty) {
          programmer.get.options.attrsFromConf(options)
          programmer.get.optionsLoad
        }
        programmer.get.device match {
          case None => devComboBox.selection.index = 0
          case Some(dev) =>
            // Clears the flag so the reaction keeps the loaded device: a device at tag index 2
            // selects combo index 3.
            devComboBoxNewDevice = false
            devComboBox.selection.index = programmer.get.devices.tags.indexOf(dev.tag) + 1
            devComboBoxNewDevice = true
        }
        if (updateComboBox) {
          // Stops the progComboBox reaction from calling selectProgrammer again for this change.
          progComboBoxRebuild = false
          progComboBox.selection.index = Programmers.indexOf(p.tag) + 1
          progComboBoxRebuild = true
        }
    }
    progComboBox.repaint()
    devComboBox.repaint()
    actionComboBox.repaint()
    updateSegmentsTabs
    updateProgrammerOptions
  }

  def updateProgrammerOptions {
    optionsPanel.contents.clear()
    programmer match {
      case None =>
      case Some(p) =>
        for ((label, option) <- OptionsEditor.generateWidgets(p.options, 20)
             if option.nonEmpty) {
          // Each option gets a vertical box with its label left-aligned above its widget.
          optionsPanel.contents ++= List(new BoxPanel(Orientation.Vertical) {
            label.horizontalAlignment = Alignment.Left
            label.horizontalTextPosition = Alignment.Left
            label.xAlignment = Alignment.Left
            label.xLayoutAlignment = 0
            // The checkbox loses its text because the label above already names it.
            if (option.get.isInstanceOf[CheckBox]) {
              option.get.asInstanceOf[CheckBox].text = ""
              contents ++= List(label, option.get)
            } else
              contents ++= List(label, option.get)
          })
        }
    }
  }

  def updateSegmentsTabs {
    // The stored index is read before the pages are cleared, since tab selection events from the
    // removal would overwrite it; it is written back below.
    val i = if (programmer.isEmpty || programmer.get.device.isEmpty ) -1 else
      programmer.get.options("lastDeviceSegment").i
    segmentsTabs.pages.clear()
    if (programmer.nonEmpty && programmer.get.device.nonEmpty) {
      val d = programmer.get.device.get
      segmentsEditors.clear()
      for (s <- d.segments.all) {
        val he = new HexEditor(s)
        segmentsEditors += he
        segmentsTabs.pages += new TabbedPane.Page(s.name, he, s.descr)
      }
      programmer.get.options("lastDeviceSegment").i = i
      // The check skips an index past the last tab, which happens when the new device has fewer
      // segments.
      if (i < segmentsTabs.pages.length) segmentsTabs.selection.index = i
    }
  }

}
