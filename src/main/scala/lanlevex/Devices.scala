/*
 * Keeps a registry of device prototypes that can be searched by tag or alias, by name or by id.
 * Calling set picks a prototype and stores a fresh, initialised instance of its class in current,
 * which segment then reads from. The companion object fills the registry from three device-family
 * lists.
 */
package lanlevex

import scala.collection.mutable.ArrayBuffer
import ul.Config
import ul.DataBuffer

class Devices {
  //---------------------------------------------------------------------------
  type Id = Seq[Int]
  val tr = Config.tr

  //---------------------------------------------------------------------------
  val all     : ArrayBuffer[Device] = new ArrayBuffer()
  var current : Option[Device]      = None

  //---------------------------------------------------------------------------
  def tags : ArrayBuffer[String] = { all.map(_.tag) }

  //---------------------------------------------------------------------------
  def byTag(tag: String): Option[Device] = all.find(dev =>
    dev.tag == tag || dev.tagsAlias.contains(tag)
  )

  //---------------------------------------------------------------------------
  def byName(name: String): Option[Device] = all.find(_.name == name)
  def byId(id: Id): Option[Device] = all.find(_.id == id)
  /**
   * An empty id gives "ID=" followed by tr("none"). Otherwise, id 1,2 matching a device named Foo
   * gives "ID=[1,2]=Foo", and tr("unknown") is used when no device matches.
   */
  def idToString(id: Id): String = {
    "ID=" + ( if(id == Seq()) tr("none") else {
      "[" + id.mkString(",") + "]=" + ( byId(id) match {
        case None    => tr("unknown")
        case Some(d) => d.name
      })
    })
  }

  //---------------------------------------------------------------------------
  def segment(tag : String): Option[DataBuffer] = {
    current match {
      case None    => None
      case Some(d) => d.segments(tag)
    }
  }

  //---------------------------------------------------------------------------
  // selects a fresh instance of the matching device class
  def set(devTag: String): Option[Device] = {
    current = byTag(devTag) match {
      // Needs a public no-argument constructor. The prototype in all is never changed, so each
      // call starts with its own segment state. An unknown tag sets current back to None.
      case Some(d) => Some(d.getClass.newInstance.init())
      case None    => None
    }
    current
  }

  //---------------------------------------------------------------------------
  def set(index : Int): Option[Device] = {
    // An index outside all throws from ArrayBuffer instead of returning None.
    set(all(index).tag)
  }

}

//==============================================================================
object Devices extends Devices {
  //---------------------------------------------------------------------------
  all ++= lanlevex.devices.Devices24xx .all
  all ++= lanlevex.devices.DevicesAVR  .all
  all ++= lanlevex.devices.DevicesSTM32.all
}
