/*
 * Holds application-wide settings as one singleton: the OS name, the project name and version, the
 * config file path, resource directories, a translator with a `tr` shortcut, a logger, and a list
 * of default attributes registered through `attrsAdd`.
 */
package ul

object Config extends IObj {
  val os          = System.getProperty("os.name")

  val projectName = "lanlevex"
  val projectVersion = "0.04"
  val configFileExt  = ".conf"
  /**
   * Resolved against the working directory; with "/" as separator this gives "./lanlevex.conf".
   */
  val configFile     = "." + java.io.File.separator + projectName + configFileExt

  val localeDir   = "./locale"
  val libDir      = "./lib"
  val toolsDir    = "./lib/tools"

  val tran: GetText = new GetText(localeDir, projectName, "MESSAGES", "en", "en")
  /**
   * Wraps `tran.tr` as a function value, so translation can be passed wherever a `String =>
   * String` is expected.
   */
  val tr: String => String = s => tran.tr(s)

  val log = java.util.logging.Logger.getAnonymousLogger()

  // Defaults are a 600x500 window at 0,0, not maximized, Metal look and feel, English, no tabs and
  // tab index 0.
  attrsAdd(List( new IAttr("winX", "", "", 0)
               , new IAttr("winY", "", "", 0)
               , new IAttr("winW", "", "", 600)
               , new IAttr("winH", "", "", 500)
               , new IAttr("maximized", "", "", false)
               , new IAttr("lookAndFeel", "", "Current Look&Feel", "javax.swing.plaf.metal.MetalLookAndFeel")
               , new IAttr("lang", "", "", "en")
               , new IAttr("tabs", "", "", "")  // opened tabs
               , new IAttr("tabIndex", "", "", 0) // selected tab
              ))
} // Config
