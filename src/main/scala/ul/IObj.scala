package ul

import scala.collection.mutable.ArrayBuffer

/** An object whose attributes can be listed, edited and stored by tag. */
trait IObjT {
  def __attrs: Seq[IAttr]
}

/** A named, typed value (Int, Boolean, Double or String) with what an editor needs to show it. */
class IAttr(val tag: String, val name: String, val descr: String, var __value: Any,
            var values: Seq[Any] = Seq()) {
  var show = true
  var ro = false
  var descrs: Seq[String] = Seq()

  def value: Any = __value
  def value_=(v: Any) { __value = v }

  def s: String = __value.toString
  def s_=(v: String) { __value = v }
  def i: Int = __value match {
    case v: Int => v
    case v: Double => v.toInt
    case v => Mathx.atoi(v.toString, 0)
  }
  def i_=(v: Int) { __value = v }
  def b: Boolean = __value match {
    case v: Boolean => v
    case v => v.toString.trim == "true"
  }
  def b_=(v: Boolean) { __value = v }
  def d: Double = __value match {
    case v: Double => v
    case v: Int => v.toDouble
    case v => v.toString.trim.toDouble
  }
  def d_=(v: Double) { __value = v }

  /** Sets the value from text, turned into the type of the current value; bad numbers are ignored. */
  def set(text: String) {
    __value = __value match {
      case v: Int => Mathx.atoi(text, v)
      case _: Boolean => text.trim == "true"
      case v: Double => try { text.trim.toDouble } catch { case _: NumberFormatException => v }
      case _ => text
    }
  }

  def copy: IAttr = {
    val a = new IAttr(tag, name, descr, __value, values)
    a.show = show
    a.ro = ro
    a.descrs = descrs
    a
  }
}

/** Attributes kept in order, read and written by tag, and stored as "tag=value" lines. */
class IObj(initAttrs: Seq[IAttr] = Seq()) extends IObjT {
  val attrs = ArrayBuffer[IAttr](initAttrs: _*)
  def __attrs: Seq[IAttr] = attrs

  def apply(tag: String): IAttr = attrs.find(_.tag == tag) match {
    case Some(a) => a
    case None => throw new NoSuchElementException("No attribute " + tag)
  }
  def update(tag: String, value: Any) { apply(tag).__value = value }

  def attrsAdd(as: Seq[IAttr]): IObj = { attrs ++= as; this }
  def attrsAdd(o: IObj): IObj = attrsAdd(o.attrs)

  /** Independent copies of every attribute. */
  def attrsCopy: IObj = new IObj(attrs.map(_.copy))

  def attrsToConf(): String = attrs.map(a => a.tag + "=" + a.__value + "\n").mkString

  /** Reads "tag=value" lines; a line is split at its first '=', unknown tags are skipped. */
  def attrsFromConf(text: String) {
    for (l <- text.linesIterator; e = l.indexOf('='); if e > 0) {
      val tag = l.substring(0, e).trim
      attrs.find(_.tag == tag).foreach(_.set(l.substring(e + 1)))
    }
  }
}
