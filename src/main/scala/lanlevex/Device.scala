/*
 * Models an abstract hardware device: descriptive fields (tag, aliases, name, description, numeric
 * id) plus an ordered list of DataBuffer segments. Segments can be found by position, by tag or by
 * a list of tags. Calling init initialises every segment and returns the device itself, so a
 * freshly built device can be set up in one expression.
 */
package lanlevex

import ul.DataBuffer
import ul.Config
import collection.mutable.ArrayBuffer

abstract class Device {
  //---------------------------------------------------------------------------
  type Id = Seq[Int]
  lazy val tr = Config.tr

  //---------------------------------------------------------------------------
  var    tag        = ""
  var    tagsAlias  = Seq[String]()
  var    name       = ""
  var    descr      = ""
  var    id : Id    = Seq()

  //---------------------------------------------------------------------------
  object segments {
    val all = new ArrayBuffer[DataBuffer]

    def length                            = all.length
    def apply(i    : Int)                 = all(i)
    def apply(tag  : String)              = byTag (tag )
    def apply(tags : Seq[String])         = byTags(tags)

    def tags  : Seq[String] = all.map(_.tag )
    def names : Seq[String] = all.map(_.name)

    /**
     * Scans in insertion order and returns the first match, so if two segments share a tag, the
     * later one can't be reached by tag.
     */
    def byTag(tag: String): Option[DataBuffer] = {
      for(s <- all) {
        if(tag == s.tag) return Some(s)
      }
      None
    }

    // "all" adds every segment, unknown tags are skipped
    def byTags(tags: Seq[String]): Seq[DataBuffer] = {
      val segs = new ArrayBuffer[DataBuffer]

      for(t <- tags) {
        if(t == "all") {
          segs ++= all
        } else {
          byTag(t) match {
            case None    =>
            case Some(s) => segs += s
          }
        }
      }
      segs
    }

    def indexOf(tag : String)    : Int = tags.indexOf(tag)
    def indexOf(seg : DataBuffer): Int = all. indexOf(seg)

    /**
     * If "all" appears anywhere in the input, every index from 0 until length is returned and the
     * other entries are ignored. Otherwise unknown tags map to -1 and are dropped. For example,
     * with tags a,b the input b,x,a gives 1,0.
     */
    def indicesOf(tagsIn  : Seq[String]) : Seq[Int] = {
      if(tagsIn.contains("all")) {
        0 until length
      } else {
        val ts = tags
        tagsIn.map(t => ts.indexOf(t)).filter(_ >= 0)
      }
    }

    def init(): Unit = {
      for(s <- all) s.init
    }
  }

  def segment(tag : String): Option[DataBuffer] = segments.byTag(tag)
  def segment(i   :  Int) : DataBuffer          = segments.all(i)
  def segmentIndex(tag : String): Int           = segments.indexOf(tag)

  def init() : this.type = {
    segments.init()
    this
  }
}
