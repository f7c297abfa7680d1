/*
 * Builds the Swing main window, which holds programmer pages in tabs, and restores the window
 * bounds, look and feel, language and open tabs from a UTF-8 config file. It writes them all back
 * when the window closes. The order of construction matters: the config is read and the locale set
 * before any translated menu text is built. loadTabs runs last, so restored tabs attach to the
 * TabbedPane that already exists. Each tab's programmer options travel through the "tabs" entry as
 * "tag:base64" items joined by semicolons. saveConfig produces that string, and loadTabs parses it
 * back through addTab and selectProgrammer.
 */
package lanlevex

import scala.collection.mutable.ArrayBuffer
import scala.swing._
import scala.swing.event._
import javax.swing.{UIManager,KeyStroke}
import java.util.Locale
import java.io._
import org.apache.commons.io.FileUtils
import org.apache.commons.codec.binary.Base64

import ul.{Config=>C}
import ul.swingx.Swingx

object LanleVex extends SimpleSwingApplication {
    override def top = new MainFrame {
        
        // These run during construction, before tr is first used, so the menus are labelled in the
        // saved language.
        loadConfig()
        loadLocale()
        
        private val log = C.log 
        private val tr = C.tr
        
        // A look-and-feel class that cannot be loaded is ignored, and the default stays in place.
        try {
            UIManager.setLookAndFeel(C("lookAndFeel").s)
        }catch{
          case _:Throwable =>
        }
        title = C.projectName + " V" + C.projectVersion
        private val tabs:TabbedPane = new TabbedPane()
        
        menuBar = new MenuBar {
            contents ++= List (
                new Menu(tr("Programmer")) {
                    contents ++= List (
                        new MenuItem(tr("Open")) {
                          action = new Action(tr("Open")) {
                            mnemonic = Key.O.id
                            accelerator = Some(KeyStroke.getKeyStroke("ctrl T"))
                            def apply() = {
                              addTab()
                            }
                          }
                        },
                        new MenuItem(tr("Close")) {
                            mnemonic = Key.C
                            action = new Action(tr("Close")) {
                                mnemonic = Key.C.id
                                accelerator = Some(KeyStroke.getKeyStroke("ctrl W"))
                                def apply() = {
                                    // The index is -1 when no tab is selected, so Close does
                                    // nothing when there are no tabs.
                                    if(tabs.selection.index >= 0){
                                        tabs.pages -= tabs.pages( tabs.selection.index )
                                    }
                                }
                            }
                        },
                        new Separator(),
                        new MenuItem(tr("Exit")) {
                            mnemonic = Key.X
                            action = new Action(tr("Exit")) {
                                mnemonic = Key.X.id
                                // Goes through closeOperation so the state is saved, the same as
                                // with the window close button.
                                accelerator = Some(KeyStroke.getKeyStroke("ctrl X"))
                                def apply(){
                                    closeOperation()
                                }
                            }
                        }
                    )
                },
                new Menu("Language") {
                  contents ++= {
                    for(lc <- 0 until C.tran.langs.length) yield {
                      new MenuItem( C.tran.displayLangs(lc) ){
                        val ln = C.tran.langs(lc)
                        // The bullet marks the language active at build time. Choosing another one
                        // only stores it in "lang", which loadLocale reads during construction;
                        // the menu labels are not changed here.
                        action = new Action((if(C.tran.lang == ln)"\u2022" else " ") + C.tran.displayLangs(lc)){
                          def apply() = {
                            C("lang").s = ln
                          }
                        }
                      }
                    }
                  }
                },
                new Menu("L&F"){
                  // Keeps every look-and-feel item so a click can clear all bullets before marking
                  // the chosen one.
                  private val thisMenuItems = new ArrayBuffer[MenuItem]()
                  contents ++= {
                    for(l <- UIManager.getInstalledLookAndFeels) yield {
                      new MenuItem(l.getName){
                        val thisMenuItem = this
                        thisMenuItems += this
                        action = new Action((if(l.getClassName == C("lookAndFeel").s)"\u2022" else " ") + l.getName){
                          def apply() = {
                              Swing.onEDT{
                              // Only the class name is stored; setLookAndFeel applies it from the
                              // config during construction.
                              C("lookAndFeel").s = l.getClassName
                              Swingx.replaceMenuText(thisMenuItems,"\u2022", " ")
                              thisMenuItem.text = "\u2022" + l.getName
                            }
                          }
                        }
                      }
                    }
                  }                  
                },
                new Menu(tr("Help")) {
                }
            )
        }
        
        
        
        contents = tabs
        
        minimumSize = new Dimension(400, 300)
        
        

        // set boundaries corresponding to last state
        location = new Point(C("winX").i, C("winY").i)
        // Both the preferred and the actual size are taken from the saved width and height.
        preferredSize = new Dimension(C("winW").i, C("winH").i)
        size = new Dimension(C("winW").i, C("winH").i)
        if (C("maximized").b) maximize()        

        loadTabs()
        
        

        // pressing the close button executes the closeOperation method
        // override it to perform saving of the app state
        override def closeOperation() {
            saveConfig()
            super.closeOperation()
        }
        
        private def loadLocale() {
          C.tran.lang = C("lang").s
          val loc = new Locale(C.tran.lang)
          Locale.setDefault(loc)
        }
        
        private def loadConfig () {
            try {
                C.attrsFromConf(scala.io.Source.fromFile(C.configFile,"utf-8").mkString)
            }catch {
              case _:Throwable =>
            }
        }

        private def saveConfig () {

            // True only when the horizontal and vertical maximized bits are both set.
            C.update("maximized", (peer.getExtendedState() & java.awt.Frame.MAXIMIZED_BOTH) == java.awt.Frame.MAXIMIZED_BOTH)

            C.update("winX", bounds.x)
            C.update("winY", bounds.y)
            C.update("winW", bounds.width)
            C.update("winH", bounds.height)
            if(tabs.pages.isEmpty){
              C.update("tabs","")
              C.update("tabIndex", 0)
            }else{
                val sb = new StringBuilder()
                val b64 = new Base64()
                for(page <- tabs.pages){
                  // addTab puts a ProgrammerPage in every page; pages with no programmer chosen
                  // are left out of the string.
                  val pp = page.content.asInstanceOf[ProgrammerPage]
                  pp.programmer match {
                    case None =>
                    case Some(p) =>
                      p.optionsSave
                      // Example: tag "abc" with options text "x" gives "abc:eA==;". Base64 output
                      // never contains ':' or ';', so those separators stay unambiguous.
                      sb.append(p.tag).append(':').append(b64.encodeToString(p.options.attrsToConf().getBytes("utf-8"))).append(';')
                  }
                }
                C.update("tabs", sb.toString)
                C.update("tabIndex", tabs.selection.index)
            }                        
            // The whole config, tabs included, replaces the file contents as UTF-8.
            FileUtils.writeStringToFile(new File(C.configFile),C.attrsToConf(),"utf-8")
        }

        
        private def addTab () = {
          val progPage = new ProgrammerPage()
          progPage.programmersTabs = Some(tabs)
          tabs.pages += new TabbedPane.Page("...", progPage, "")
          // Selects the new page. selectProgrammer with empty arguments and false starts it with
          // no programmer chosen.
          tabs.selection.index = tabs.pages.length-1
          progPage.selectProgrammer("", "", false)
          progPage
        }
        
        private def loadTabs () {
          val b64 = new Base64()
          // An empty "tabs" value splits into one empty string, which fails the two-part match and
          // is skipped.
          for(pd <- C("tabs").s.split(";")){
            // entries are "tag:base64(options)"; anything else is skipped
            pd.split(":").toSeq match {
              case Seq(pt,enc) =>
                log.info("Adding programmer: " + pt)
                val pTab = addTab()
                // Reverses the saveConfig encoding and hands the decoded options text to the page
                // with true.
                pTab.selectProgrammer(pt, new String(b64.decode(enc.getBytes("ascii")), "utf-8"), true)
              case _ =>
            }
          }
          // The saved index is applied only if it is below the tab count. For example, tabIndex 3
          // with 2 tabs leaves the last added tab selected.
          if(C("tabIndex").i < tabs.pages.length)tabs.selection.index=C("tabIndex").i
        }
        
    }
}
