/*
 * Collects, in a fixed order, only the programmers that report themselves available, and looks
 * them up by tag.
 */
package lanlevex

import programmers._

object Programmers {
  val all: List[Programmer] = (for (p <- List(
    new ProgrammerAVR911,
    new ProgrammerAvrdude,
    new ProgrammerSTM32Boot,
    new ProgrammerSTK500V1
  ) if p.isAvailable) yield p).toList

  def length: Int = all.length
  def byTag(tag: String): Option[Programmer] = all.find(p => p.tag == tag)
  /**
   * Gives -1 when no programmer has the tag.
   */
  def indexOf(tag: String): Int = all.indexWhere(p => p.tag == tag)
}
