package ul.swingx

import scala.swing.{Container, Component, MenuItem, UIElement}

object Swingx {

  // "from" is treated as a regular expression
  def replaceMenuText( m : Seq[MenuItem], from: String, to: String){
    // In "to", $ and backslash are treated specially.
    m.foreach(mi => mi.text = mi.text.replaceAll(from, to) )
  }

  def enableAll(cs: Seq[UIElement], enable : Boolean){
    cs.foreach( c => enableAll(c, enable))
  }

  // Sets the enabled state of a component and, for containers, of all nested children
  def enableAll( cc : UIElement, enable : Boolean) {
    cc match {
      case c : Component => c.enabled = enable ; c.repaint()
      case _ =>
    }
    // Separate match: a Component may also be a Container, and both steps must run.
    cc match {
      case c : Container => c.contents.foreach( e =>  enableAll(e, enable) )
      case _ =>
    }
  }

}
