package ul

object Strx {
  /** The extension of the file name with its dot (".hex"), or "" when it has none. */
  def fileExt(path: String): String = {
    val name = new java.io.File(path).getName
    val d = name.lastIndexOf('.')
    if (d < 0) "" else name.substring(d)
  }
}
