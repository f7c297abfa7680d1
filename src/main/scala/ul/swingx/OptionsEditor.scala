/*
 * Builds a Swing editor row for each attribute of an IObjT: a label showing the attribute's name,
 * with its description as tooltip, paired with an input widget chosen by the runtime type of the
 * attribute's current value. Booleans get a check box; strings, ints and doubles get a combo box
 * when the attribute lists allowed values and a text field otherwise. Each widget listens to
 * itself or its selection and writes edits straight back into the attribute, so the returned pairs
 * stay linked to the model. Widget height is capped at maxHeight while width may stretch.
 */
package ul.swingx

import ul.{IObjT, Mathx}
import java.text.NumberFormat
import swing.event.{EditDone, SelectionChanged, ButtonClicked}
import swing.{Component, Label, Dimension}

object OptionsEditor {
  /**
   * Returns one pair per attribute, in __attrs order; the component is None for hidden attributes
   * or unsupported value types, but the label is still produced.
   */
  def generateWidgets(iobj: IObjT, maxHeight: Int): Seq[(Label, Option[Component])] = {
    iobj.__attrs map (a => {
      import a._
      val o = new Label(name) {
        tooltip = a.descr
      }
      val w = a.__value match {
        // Every widget case is guarded by a.show, so a hidden attribute of any type falls through
        // to the final None case.
        case b: Boolean if a.show => {
          Some(new swing.CheckBox(a.name) {
            maximumSize = new Dimension(Integer.MAX_VALUE, maxHeight)
            tooltip = a.descr
            selected = b
            // Read-only attributes get a disabled box; each click copies the new checked state
            // into a.b.
            enabled = !a.ro
            listenTo(this)
            reactions += {
              case ButtonClicked(_) => a.b = selected
            }
          })
        }
        case s: String if a.show => {
          if (!a.values.isEmpty)
            Some(new swing.ComboBox[String](a.values.map(_.toString).toSeq) {
              maximumSize = new Dimension(Integer.MAX_VALUE, maxHeight)
              tooltip = a.descr
              // Preselects the listed entry, e.g. values a, b, c with s = b selects index 1;
              // setting item afterwards also lets an editable box show a value outside the list.
              if (a.values.contains(s))
                selection.index = a.values.indexOf(s)
              if (!a.ro)
                makeEditable()
              selection.item = s
              // Writes the box's current item back into the attribute at construction, before any
              // event fires.
              a.__value = selection.item
              listenTo(selection)
              reactions += {
                case SelectionChanged(_) => {
                  a.set(selection.item)
                  // The tooltip switches to the description paired with the chosen entry, e.g.
                  // index 1 shows descrs(1); a typed value not in the list gives index -1 and
                  // keeps the old tooltip.
                  if (!a.descrs.isEmpty && selection.index >= 0)
                    tooltip = a.descrs(selection.index)
                }
              }
            })
          else
            Some(new swing.TextField(s) {
              maximumSize = new Dimension(Integer.MAX_VALUE, maxHeight)
              tooltip = a.descr
              enabled = !a.ro
              text = s
              listenTo(this)
              reactions += {
                // The text is stored only on EditDone, when Enter is pressed or focus leaves, not
                // on each keystroke.
                case EditDone(_) => a.set(this.text)
              }
            })
        }
        case i: Int if a.show => {
          if (!a.values.isEmpty)
            Some(new swing.ComboBox[Int](a.values.map(_.asInstanceOf[Int]).toSeq) {
              maximumSize = new Dimension(Integer.MAX_VALUE, maxHeight)
              tooltip = a.descr
              if (a.values.contains(i))
                selection.index = a.values.indexOf(i)
              if (!a.ro)
                makeEditable()
              selection.item = i
              listenTo(selection)
              reactions += {
                // Only selection events coming from this box update a.i.
                case SelectionChanged(src) if src == this => {
                  a.i = selection.item
                  if (!a.descrs.isEmpty && selection.index >= 0)
                    tooltip = a.descrs(selection.index)
                }
              }
            })
          else
            Some(new swing.FormattedTextField(NumberFormat.getIntegerInstance) {
              maximumSize = new Dimension(Integer.MAX_VALUE, maxHeight)
              tooltip = a.descr
              enabled = !a.ro
              text = i.toString
              listenTo(this)
              reactions += {
                // The field's integer format shapes what the user can type; on EditDone the text
                // goes through Mathx.atoi with 0 as the second argument before landing in a.i.
                case EditDone(_) => a.i = Mathx.atoi(this.text, 0)
              }
            })
        }
        case d: Double if a.show => {
          if (!a.values.isEmpty)
            Some(new swing.ComboBox[Double](a.values.map(_.asInstanceOf[Double]).toSeq) {
              maximumSize = new Dimension(Integer.MAX_VALUE, maxHeight)
              tooltip = a.descr
              if (a.values.contains(d))
                selection.index = a.values.indexOf(d)
              if (!a.ro)
                makeEditable()
              selection.item = d
              listenTo(selection)
              reactions += {
                case SelectionChanged(src) if src == this => {
                  // Typed or chosen values go straight into a.d; the tooltip follows the same rule
                  // as the other boxes.
                  a.d = selection.item
                  if (!a.descrs.isEmpty && selection.index >= 0)
                    tooltip = a.descrs(selection.index)
                }
              }
            })
          else
            Some(new swing.FormattedTextField(NumberFormat.getNumberInstance) {
              maximumSize = new Dimension(Integer.MAX_VALUE, maxHeight)
              tooltip = a.descr
              enabled = !a.ro
              text = d.toString
              listenTo(this)
              reactions += {
                // Read with the field's own format, which may group digits or use a decimal comma;
                // text that is no number leaves the value as it was.
                case EditDone(_) => a.d = try { NumberFormat.getNumberInstance.parse(this.text).doubleValue }
                                          catch { case _: java.text.ParseException => a.d }
              }
            })
        }
        // Values of any other type get no widget.
        case _ => None
      }
      (o, w)
    })
  }
}
