package lanlevex.devices

import lanlevex.Devices

//
//======== 24XX EEPROMs ========
//
object Devices24xx extends Devices {all ++=
  Seq(
  new Device2400,
  new Device2401,
  new Device2402,
  new Device2404,
  new Device2408,
  new Device2416
  )
}
