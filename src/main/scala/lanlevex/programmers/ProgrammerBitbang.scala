/*
 * Abstract bitbang programmer base whose device list combines the 24xx and AVR lists and whose
 * action list adds nothing.
 */
package lanlevex.programmers

import lanlevex._
import lanlevex.devices._

abstract class ProgrammerBitbang extends Programmer {
  
  val tag = "bitbang"
  val name = "Bitbang"
  val descr = tr("Serial/parallel port bitbang programmer")
  
  
  devices.all ++= Devices24xx.all ++ DevicesAVR.all
  
  
  actions.all ++= Seq(
  )
}
