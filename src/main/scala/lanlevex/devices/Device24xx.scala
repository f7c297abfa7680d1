/*
 * Defines 24xx EEPROM devices: the base class adds one EEPROM segment, and each subclass sets its
 * tag, size and page size.
 */
package lanlevex.devices

import ul.DataBuffer

import lanlevex.Device

abstract class Device24xx extends Device {
  // Base construction runs before subclass bodies, so subclasses can set this buffer through
  // segments(0), provided it is the first segment added.
  segments.all += new DataBuffer(0) {
    tag = "eeprom"
    name = "EEPROM"
    descr = tr("Data EEPROM")
    pageSize = 1
  }
}

class Device2400 extends Device24xx {
  tag = "2400"
  name = "2400"
  descr = "2400"
  segments(0).initialSize = 16
  segments(0).pageSize = 1
}

class Device2401 extends Device24xx {
  tag = "2401"
  name = "2401"
  descr = "2401"
  // Example: a size of 128 with page size 8 gives 16 pages.
  segments(0).initialSize = 128
  segments(0).pageSize = 8
}

class Device2402 extends Device24xx {
  tag = "2402"
  name = "2402"
  descr = "2402"
  segments(0).initialSize = 256
  segments(0).pageSize = 8
}

class Device2404 extends Device24xx {
  tag = "2404"
  name = "2404"
  descr = "2404"
  segments(0).initialSize = 512
  segments(0).pageSize = 16
}

class Device2408 extends Device24xx {
  tag = "2408"
  name = "2408"
  descr = "2408"
  segments(0).initialSize = 1024
  segments(0).pageSize = 16
}

class Device2416 extends Device24xx {
  tag = "2416"
  name = "2416"
  descr = "2416"
  segments(0).initialSize = 2048
  segments(0).pageSize = 16
}
