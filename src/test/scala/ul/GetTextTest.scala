/*
 * Reads the catalog under ./locale, relative to the working directory, and checks the language
 * list, display name, translation, fallback and switching to the source language.
 */
package ul

import org.junit.Test
import org.junit.Assert._

class GetTextTest {
  @Test def theShippedCatalogTranslatesAndListsItsLanguage() {
    val t = new GetText("./locale", "lanlevex", "MESSAGES", "ru", "en")
    assertEquals(Seq("en", "ru"), t.langs)
    assertEquals("русский", t.displayLangs(1))
    assertEquals("Программатор", t.tr("Programmer"))
    assertEquals("Not in the catalog", t.tr("Not in the catalog"))
    t.lang = "en"
    assertEquals("Programmer", t.tr("Programmer"))
  }
}
