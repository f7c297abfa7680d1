/*
 * Looks up translations of message text for the current `lang` in gettext .po catalogs, parsing a
 * language's file on first use and caching the map it gives. The source language, a missing
 * catalog, a missing entry and an empty msgstr all give the text back unchanged. `langs` and
 * `displayLangs` are computed once.
 */
package ul

import java.io.File
import java.util.Locale
import scala.collection.mutable

/**
 * Translations from gettext catalogs at localeDir/lang/LC_category/domain.po; the source language
 * needs none.
 */
class GetText(localeDir: String, domain: String, category: String, var lang: String, sourceLang: String) {
  private val catalogs = mutable.HashMap[String, Map[String, String]]()

  private def catalogFile(l: String) = new File(localeDir, l + "/LC_" + category + "/" + domain + ".po")

  /** The source language, then each language that has a catalog. */
  lazy val langs: Seq[String] = {
    // File.list gives null when localeDir is missing or not a directory, and the Option turns that
    // into an empty list, so only sourceLang is left.
    val dirs = Option(new File(localeDir).list).map(_.toSeq.sorted).getOrElse(Nil)
    sourceLang +: dirs.filter(l => l != sourceLang && catalogFile(l).isFile)
  }

  /** Each language's name in that language. */
  lazy val displayLangs: Seq[String] = langs.map(l => { val loc = new Locale(l); loc.getDisplayLanguage(loc) })

  /**
   * Each language's map is cached even when empty, so switching `lang` back and forth parses each
   * file at most once.
   */
  def tr(s: String): String = catalogs.getOrElseUpdate(lang, load(lang)).get(s) match {
    case Some(t) if t.nonEmpty => t
    case _ => s
  }

  private def load(l: String): Map[String, String] = {
    val f = catalogFile(l)
    if (l == sourceLang || !f.isFile) return Map()
    val entries = mutable.HashMap[String, String]()
    var id, str = new StringBuilder
    var current: StringBuilder = null
    def unquote(q: String) = q.substring(1, q.length - 1).replace("\\n", "\n").replace("\\\"", "\"").replace("\\\\", "\\")
    // store runs before each msgid and once after the loop, so the last entry is kept. current
    // stays null until the first msgid, which skips any quoted lines before it.
    def store() { if (current != null) entries(id.toString) = str.toString }
    for (line <- scala.io.Source.fromFile(f, "utf-8").getLines.map(_.trim)) {
      if (line.startsWith("msgid ")) {
        store(); id = new StringBuilder(unquote(line.substring(6).trim)); str = new StringBuilder; current = id
      } else if (line.startsWith("msgstr ")) {
        str = new StringBuilder(unquote(line.substring(7).trim)); current = str
      } else if (line.startsWith("\"") && current != null) current.append(unquote(line))
    }
    store()
    entries.toMap
  }
}
