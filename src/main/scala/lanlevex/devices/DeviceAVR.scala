/*
 * Describes a family of AVR microcontrollers as plain data. An abstract base attaches four memory
 * buffers to every device. Each concrete class then fills in a tag, name, three-value id, buffer
 * sizes, page sizes and named bit positions for its fuse and lock bytes. Scala runs the superclass
 * constructor body before the subclass body, so the four buffers already exist when a subclass
 * assigns to segments(0) through segments(3). The object at the end builds one instance of each
 * device class and appends them to its inherited all collection; a device class is only reachable
 * through that collection once it is listed there.
 */
package lanlevex.devices

import lanlevex._
import ul.DataBuffer

/**
 * Device AVR (Atmel)
 */
abstract class DeviceAVR extends Device {

  // This runs in the constructor of every subclass instance, not once per program, so each device
  // instance gets its own four fresh buffers. The subclasses treat segments(0) as flash,
  // segments(1) as EEPROM, segments(2) as fuses and segments(3) as locks, matching the order of
  // this list. Reordering or inserting entries here would send each device's sizes and bit names
  // to a different buffer.
  segments.all ++= List(
    new DataBuffer(0) {
      // Each buffer is created with constructor argument 0 and gets its real extent later, when a
      // device subclass sets initialSize. The assignments in this block run right after the
      // DataBuffer constructor, as the body of an anonymous subclass.
      tag = "flash"
      name = "Flash"
      descr = tr("Program memory")
      // Only the flash buffer sets eraseBeforeWrite. The other three keep whatever value
      // DataBuffer gives the field.
      eraseBeforeWrite = true
    },
    new DataBuffer(0) {
      tag = "eeprom"
      name = "EEPROM"
      descr = tr("Data memory")
    },
    new DataBuffer(0) {
      tag = "fuses"
      // Fuses and locks take their display name through tr, while flash and EEPROM use fixed
      // strings.
      name = tr("Fuses")
      descr = tr("Fuse bits")
    },
    new DataBuffer(0) {
      tag = "locks"
      name = tr("Locks")
      descr = tr("Lock bits")
    }
  )

}

/**
 * Attiny13 has the smallest memories in the file: flash 0x400 and EEPROM 0x40, with two fuse bytes
 * and one lock byte.
 */
class DeviceAttiny13 extends DeviceAVR {

  tag = "attiny13"
  name = "Attiny13"
  descr = ""

  // Every device here has an id of three values, and all of them start with 0x1E. The second and
  // third values vary by class, and no two classes in the file share the same list.
  id = List(0x1E, 0x90, 0x07)

  // 0x400 is 1024, so with pageSize 32 the flash splits into 1024 / 32 = 32 pages. Every device in
  // the file keeps initialSize a whole multiple of pageSize.
  segments(0).initialSize = 0x400
  segments(0).pageSize = 32

  // EEPROM 0x40 = 64 in pages of 4 gives 16 pages.
  segments(1).initialSize = 0x40
  segments(1).pageSize = 4

  // Two fuse bytes give 16 bit positions, 0 to 15. The names below use 0 to 12, so positions 13 to
  // 15 carry no name. The "Byte" comments in later classes show the numbering: position p lies in
  // byte p / 8 at bit p % 8. For example, "rstdisbl" -> 8 is bit 0 of the second fuse byte.
  segments(2).initialSize = 2
  // A Map literal is unordered and keeps only the last entry for a repeated key. Each name must
  // therefore appear once, and only its number matters, not its place in the list.
  segments(2).bitsMap.addBits(Map(
    "cksel0" -> 0,
    "cksel1" -> 1,
    "sut0" -> 2,
    "sut1" -> 3,
    "ckdiv8" -> 4,
    "wdton" -> 5,
    "eesave" -> 6,
    "spien" -> 7,
    "rstdisbl" -> 8,
    "bodlevel0" -> 9,
    "bodlevel1" -> 10,
    "dwen" -> 11,
    "selfprgen" -> 12
    ))

  // One lock byte with only positions 0 and 1 named. Every tiny class uses this pair, while the
  // mega and USB classes further down name six lock positions.
  segments(3).initialSize = 1
  segments(3).bitsMap.addBits(Map(
    "lb1" -> 0,
    "lb2" -> 1
    ))

}

/**
 * Attiny2313 is the only tiny class whose fuse table carries the "Byte" comments. Its layout puts
 * "rstdisbl" at 8 and "bodlevel0" to "bodlevel2" at 9 to 11.
 */
class DeviceAttiny2313 extends DeviceAVR {

  tag = "attiny2313"
  name = "Attiny2313"
  descr = ""

  id = List(0x1E, 0x91, 0x0A)

  // 0x800 = 2048 with pageSize 32 gives 64 flash pages. EEPROM 0x80 = 128 in pages of 4 gives 32
  // pages.
  segments(0).initialSize = 0x800
  segments(0).pageSize = 32

  segments(1).initialSize = 0x80
  segments(1).pageSize = 4

  // Three fuse bytes hold 24 positions. The names reach 16, which is bit 0 of byte 2, so
  // "selfprgen" is the only named position in the third byte.
  segments(2).initialSize = 3
  segments(2).bitsMap.addBits(Map(
    // Byte 0
    "cksel0" -> 0,
    "cksel1" -> 1,
    "cksel2" -> 2,
    "cksel3" -> 3,
    "sut0" -> 4,
    "sut1" -> 5,
    "ckout" -> 6,
    "ckdiv8" -> 7,
    // Byte 1
    "rstdisbl" -> 8,
    "bodlevel0" -> 9,
    "bodlevel1" -> 10,
    "bodlevel2" -> 11,
    "wdton" -> 12,
    "spien" -> 13,
    "eesave" -> 14,
    "dwen" -> 15,
    // Byte 2
    "selfprgen" -> 16
    ))

  segments(3).initialSize = 1
  segments(3).bitsMap.addBits(Map(
    "lb1" -> 0,
    "lb2" -> 1
    ))

}

/**
 * Attiny24, 44, 84, 25, 45, 85, 261, 461 and 861 share one 17-name fuse table at positions 0 to 16
 * and the same two lock names. They differ only in id and memory sizes, so a change meant for the
 * whole group must be repeated in each of those classes.
 */
class DeviceAttiny24 extends DeviceAVR {

  tag = "attiny24"
  name = "Attiny24"
  descr = ""

  id = List(0x1E, 0x91, 0x0B)

  segments(0).initialSize = 0x800
  segments(0).pageSize = 32

  segments(1).initialSize = 0x80
  segments(1).pageSize = 4

  segments(2).initialSize = 3
  // Unlike Attiny2313, this table puts "bodlevel0" to "bodlevel2" at 8 to 10 and "rstdisbl" at 15.
  // The same name therefore maps to a different position on different devices, and each lookup has
  // to go through that device's own bitsMap.
  segments(2).bitsMap.addBits(Map(
    "cksel0" -> 0,
    "cksel1" -> 1,
    "cksel2" -> 2,
    "cksel3" -> 3,
    "sut0" -> 4,
    "sut1" -> 5,
    "ckout" -> 6,
    "ckdiv8" -> 7,
    "bodlevel0" -> 8,
    "bodlevel1" -> 9,
    "bodlevel2" -> 10,
    "eesave" -> 11,
    "wdton" -> 12,
    "spien" -> 13,
    "dwen" -> 14,
    "rstdisbl" -> 15,
    "selfprgen" -> 16
    ))

  segments(3).initialSize = 1
  segments(3).bitsMap.addBits(Map(
    "lb1" -> 0,
    "lb2" -> 1
    ))

}

/**
 * Attiny44 doubles Attiny24's flash to 0x1000 = 4096 and raises pageSize to 64, which still gives
 * 64 pages. Its EEPROM of 0x100 = 256 in pages of 4 gives 64 pages.
 */
class DeviceAttiny44 extends DeviceAVR {

  tag = "attiny44"
  name = "Attiny44"
  descr = ""

  id = List(0x1E, 0x92, 0x07)

  segments(0).initialSize = 0x1000
  segments(0).pageSize = 64

  segments(1).initialSize = 0x100
  segments(1).pageSize = 4

  segments(2).initialSize = 3
  segments(2).bitsMap.addBits(Map(
    "cksel0" -> 0,
    "cksel1" -> 1,
    "cksel2" -> 2,
    "cksel3" -> 3,
    "sut0" -> 4,
    "sut1" -> 5,
    "ckout" -> 6,
    "ckdiv8" -> 7,
    "bodlevel0" -> 8,
    "bodlevel1" -> 9,
    "bodlevel2" -> 10,
    "eesave" -> 11,
    "wdton" -> 12,
    "spien" -> 13,
    "dwen" -> 14,
    "rstdisbl" -> 15,
    "selfprgen" -> 16
    ))

  segments(3).initialSize = 1
  segments(3).bitsMap.addBits(Map(
    "lb1" -> 0,
    "lb2" -> 1
    ))

}

/**
 * Attiny84 has flash 0x2000 = 8192 in 64-unit pages, giving 128 pages. Its EEPROM of 0x200 = 512
 * in pages of 4 also gives 128 pages.
 */
class DeviceAttiny84 extends DeviceAVR {

  tag = "attiny84"
  name = "Attiny84"
  descr = ""

  id = List(0x1E, 0x93, 0x0C)

  segments(0).initialSize = 0x2000
  segments(0).pageSize = 64

  segments(1).initialSize = 0x200
  segments(1).pageSize = 4

  segments(2).initialSize = 3
  segments(2).bitsMap.addBits(Map(
    "cksel0" -> 0,
    "cksel1" -> 1,
    "cksel2" -> 2,
    "cksel3" -> 3,
    "sut0" -> 4,
    "sut1" -> 5,
    "ckout" -> 6,
    "ckdiv8" -> 7,
    "bodlevel0" -> 8,
    "bodlevel1" -> 9,
    "bodlevel2" -> 10,
    "eesave" -> 11,
    "wdton" -> 12,
    "spien" -> 13,
    "dwen" -> 14,
    "rstdisbl" -> 15,
    "selfprgen" -> 16
    ))

  segments(3).initialSize = 1
  segments(3).bitsMap.addBits(Map(
    "lb1" -> 0,
    "lb2" -> 1
    ))

}

/**
 * Attiny25, 45 and 85 repeat the sizes, page sizes and fuse layout of Attiny24, 44 and 84
 * respectively; only their id lists differ.
 */
class DeviceAttiny25 extends DeviceAVR {

  tag = "attiny25"
  name = "Attiny25"
  descr = ""

  id = List(0x1E, 0x91, 0x08)

  segments(0).initialSize = 0x800
  segments(0).pageSize = 32

  segments(1).initialSize = 0x80
  segments(1).pageSize = 4

  segments(2).initialSize = 3
  segments(2).bitsMap.addBits(Map(
    "cksel0" -> 0,
    "cksel1" -> 1,
    "cksel2" -> 2,
    "cksel3" -> 3,
    "sut0" -> 4,
    "sut1" -> 5,
    "ckout" -> 6,
    "ckdiv8" -> 7,
    "bodlevel0" -> 8,
    "bodlevel1" -> 9,
    "bodlevel2" -> 10,
    "eesave" -> 11,
    "wdton" -> 12,
    "spien" -> 13,
    "dwen" -> 14,
    "rstdisbl" -> 15,
    "selfprgen" -> 16
    ))

  segments(3).initialSize = 1
  segments(3).bitsMap.addBits(Map(
    "lb1" -> 0,
    "lb2" -> 1
    ))

}

/**
 * Same values as Attiny44 apart from tag, name and id.
 */
class DeviceAttiny45 extends DeviceAVR {

  tag = "attiny45"
  name = "Attiny45"
  descr = ""

  id = List(0x1E, 0x92, 0x06)

  segments(0).initialSize = 0x1000
  segments(0).pageSize = 64

  segments(1).initialSize = 0x100
  segments(1).pageSize = 4

  segments(2).initialSize = 3
  segments(2).bitsMap.addBits(Map(
    "cksel0" -> 0,
    "cksel1" -> 1,
    "cksel2" -> 2,
    "cksel3" -> 3,
    "sut0" -> 4,
    "sut1" -> 5,
    "ckout" -> 6,
    "ckdiv8" -> 7,
    "bodlevel0" -> 8,
    "bodlevel1" -> 9,
    "bodlevel2" -> 10,
    "eesave" -> 11,
    "wdton" -> 12,
    "spien" -> 13,
    "dwen" -> 14,
    "rstdisbl" -> 15,
    "selfprgen" -> 16
    ))

  segments(3).initialSize = 1
  segments(3).bitsMap.addBits(Map(
    "lb1" -> 0,
    "lb2" -> 1
    ))

}

/**
 * Same values as Attiny84 apart from tag, name and id.
 */
class DeviceAttiny85 extends DeviceAVR {

  tag = "attiny85"
  name = "Attiny85"
  descr = ""

  id = List(0x1E, 0x93, 0x0B)

  segments(0).initialSize = 0x2000
  segments(0).pageSize = 64

  segments(1).initialSize = 0x200
  segments(1).pageSize = 4

  segments(2).initialSize = 3
  segments(2).bitsMap.addBits(Map(
    "cksel0" -> 0,
    "cksel1" -> 1,
    "cksel2" -> 2,
    "cksel3" -> 3,
    "sut0" -> 4,
    "sut1" -> 5,
    "ckout" -> 6,
    "ckdiv8" -> 7,
    "bodlevel0" -> 8,
    "bodlevel1" -> 9,
    "bodlevel2" -> 10,
    "eesave" -> 11,
    "wdton" -> 12,
    "spien" -> 13,
    "dwen" -> 14,
    "rstdisbl" -> 15,
    "selfprgen" -> 16
    ))

  segments(3).initialSize = 1
  segments(3).bitsMap.addBits(Map(
    "lb1" -> 0,
    "lb2" -> 1
    ))

}

/**
 * Attiny26 keeps two fuse bytes, unlike the tiny classes around it. It uses names the three-byte
 * tiny tables lack, such as "ckopt", "pllck", "boden" and a single "bodlevel".
 */
class DeviceAttiny26 extends DeviceAVR {

  tag = "attiny26"
  name = "Attiny26"
  descr = ""

  id = List(0x1E, 0x91, 0x09)

  segments(0).initialSize = 0x800
  segments(0).pageSize = 32

  segments(1).initialSize = 0x80
  segments(1).pageSize = 4

  // Thirteen names fill positions 0 to 12 of the 16 available, leaving 13 to 15 unnamed as on
  // Attiny13.
  segments(2).initialSize = 2
  segments(2).bitsMap.addBits(Map(
    "cksel0" -> 0,
    "cksel1" -> 1,
    "cksel2" -> 2,
    "cksel3" -> 3,
    "sut0" -> 4,
    "sut1" -> 5,
    "ckopt" -> 6,
    "pllck" -> 7,
    "boden" -> 8,
    "bodlevel" -> 9,
    "eesave" -> 10,
    "spien" -> 11,
    "rstdisbl" -> 12
    ))

  segments(3).initialSize = 1
  segments(3).bitsMap.addBits(Map(
    "lb1" -> 0,
    "lb2" -> 1
    ))

}

/**
 * Attiny261, 461 and 861 reuse the Attiny24 fuse table with the memory sizes of Attiny24, 44 and
 * 84 respectively.
 */
class DeviceAttiny261 extends DeviceAVR {

  tag = "attiny261"
  name = "Attiny261"
  descr = ""

  id = List(0x1E, 0x91, 0x0C)

  segments(0).initialSize = 0x800
  segments(0).pageSize = 32

  segments(1).initialSize = 0x80
  segments(1).pageSize = 4

  segments(2).initialSize = 3
  segments(2).bitsMap.addBits(Map(
    "cksel0" -> 0,
    "cksel1" -> 1,
    "cksel2" -> 2,
    "cksel3" -> 3,
    "sut0" -> 4,
    "sut1" -> 5,
    "ckout" -> 6,
    "ckdiv8" -> 7,
    "bodlevel0" -> 8,
    "bodlevel1" -> 9,
    "bodlevel2" -> 10,
    "eesave" -> 11,
    "wdton" -> 12,
    "spien" -> 13,
    "dwen" -> 14,
    "rstdisbl" -> 15,
    "selfprgen" -> 16
    ))

  segments(3).initialSize = 1
  segments(3).bitsMap.addBits(Map(
    "lb1" -> 0,
    "lb2" -> 1
    ))

}

/**
 * Flash 0x1000 in 64-unit pages and EEPROM 0x100 in 4-unit pages, as on Attiny44.
 */
class DeviceAttiny461 extends DeviceAVR {

  tag = "attiny461"
  name = "Attiny461"
  descr = ""

  id = List(0x1E, 0x92, 0x08)

  segments(0).initialSize = 0x1000
  segments(0).pageSize = 64

  segments(1).initialSize = 0x100
  segments(1).pageSize = 4

  segments(2).initialSize = 3
  segments(2).bitsMap.addBits(Map(
    "cksel0" -> 0,
    "cksel1" -> 1,
    "cksel2" -> 2,
    "cksel3" -> 3,
    "sut0" -> 4,
    "sut1" -> 5,
    "ckout" -> 6,
    "ckdiv8" -> 7,
    "bodlevel0" -> 8,
    "bodlevel1" -> 9,
    "bodlevel2" -> 10,
    "eesave" -> 11,
    "wdton" -> 12,
    "spien" -> 13,
    "dwen" -> 14,
    "rstdisbl" -> 15,
    "selfprgen" -> 16
    ))

  segments(3).initialSize = 1
  segments(3).bitsMap.addBits(Map(
    "lb1" -> 0,
    "lb2" -> 1
    ))

}

/**
 * Flash 0x2000 in 64-unit pages and EEPROM 0x200 in 4-unit pages, as on Attiny84.
 */
class DeviceAttiny861 extends DeviceAVR {

  tag = "attiny861"
  name = "Attiny861"
  descr = ""

  id = List(0x1E, 0x93, 0x0D)

  segments(0).initialSize = 0x2000
  segments(0).pageSize = 64

  segments(1).initialSize = 0x200
  segments(1).pageSize = 4

  segments(2).initialSize = 3
  segments(2).bitsMap.addBits(Map(
    "cksel0" -> 0,
    "cksel1" -> 1,
    "cksel2" -> 2,
    "cksel3" -> 3,
    "sut0" -> 4,
    "sut1" -> 5,
    "ckout" -> 6,
    "ckdiv8" -> 7,
    "bodlevel0" -> 8,
    "bodlevel1" -> 9,
    "bodlevel2" -> 10,
    "eesave" -> 11,
    "wdton" -> 12,
    "spien" -> 13,
    "dwen" -> 14,
    "rstdisbl" -> 15,
    "selfprgen" -> 16
    ))

  segments(3).initialSize = 1
  segments(3).bitsMap.addBits(Map(
    "lb1" -> 0,
    "lb2" -> 1
    ))

}

/**
 * Atmega8515 opens the group of older mega classes, which have two fully named fuse bytes and six
 * lock names.
 */
class DeviceAtmega8515 extends DeviceAVR {

  tag = "atmega8515"
  name = "Atmega8515"
  descr = ""

  id = List(0x1E, 0x93, 0x06)

  segments(0).initialSize = 0x2000
  segments(0).pageSize = 64

  segments(1).initialSize = 0x200
  segments(1).pageSize = 4

  segments(2).initialSize = 2
  // All 16 positions of the two fuse bytes are named: 0 to 7 in byte 0 and 8 to 15 in byte 1. A
  // new name at position 16 or above would lie beyond the two bytes set by initialSize.
  segments(2).bitsMap.addBits(Map(
    // Byte 0
    "cksel0" -> 0,
    "cksel1" -> 1,
    "cksel2" -> 2,
    "cksel3" -> 3,
    "sut0" -> 4,
    "sut1" -> 5,
    "boden" -> 6,
    "bodlevel" -> 7,
    // Byte 1
    "bootrst" -> 8,
    "bootsz0" -> 9,
    "bootsz1" -> 10,
    "eesave" -> 11,
    "ckopt" -> 12,
    "spien" -> 13,
    "wdton" -> 14,
    "s8515c" -> 15
    ))

  segments(3).initialSize = 1
  // Positions 2 to 5 add the four "blb" names above the "lb1" and "lb2" pair the tiny classes use.
  // Bits 6 and 7 of the single lock byte stay unnamed.
  segments(3).bitsMap.addBits(Map(
    "lb1" -> 0,
    "lb2" -> 1,
    "blb01" -> 2,
    "blb02" -> 3,
    "blb11" -> 4,
    "blb12" -> 5
    ))

}

/**
 * Atmega8535 matches Atmega8515 in sizes, pages and lock table. The only difference is the name at
 * fuse position 15, "s8535c" in place of "s8515c".
 */
class DeviceAtmega8535 extends DeviceAVR {

  tag = "atmega8535"
  name = "Atmega8535"
  descr = ""

  id = List(0x1E, 0x93, 0x08)

  segments(0).initialSize = 0x2000
  segments(0).pageSize = 64

  segments(1).initialSize = 0x200
  segments(1).pageSize = 4

  segments(2).initialSize = 2
  segments(2).bitsMap.addBits(Map(
    // Byte 0
    "cksel0" -> 0,
    "cksel1" -> 1,
    "cksel2" -> 2,
    "cksel3" -> 3,
    "sut0" -> 4,
    "sut1" -> 5,
    "boden" -> 6,
    "bodlevel" -> 7,
    // Byte 1
    "bootrst" -> 8,
    "bootsz0" -> 9,
    "bootsz1" -> 10,
    "eesave" -> 11,
    "ckopt" -> 12,
    "spien" -> 13,
    "wdton" -> 14,
    "s8535c" -> 15
    ))

  segments(3).initialSize = 1
  segments(3).bitsMap.addBits(Map(
    "lb1" -> 0,
    "lb2" -> 1,
    "blb01" -> 2,
    "blb02" -> 3,
    "blb11" -> 4,
    "blb12" -> 5
    ))

}

/**
 * Atmega8 has the same sizes as Atmega8515 and Atmega8535 but names fuse position 15 "rstdisbl".
 */
class DeviceAtmega8 extends DeviceAVR {

  tag = "atmega8"
  name = "Atmega8"
  descr = ""

  id = List(0x1E, 0x93, 0x07)

  segments(0).initialSize = 0x2000
  segments(0).pageSize = 64

  segments(1).initialSize = 0x200
  segments(1).pageSize = 4

  segments(2).initialSize = 2
  segments(2).bitsMap.addBits(Map(
    // Byte 0
    "cksel0" -> 0,
    "cksel1" -> 1,
    "cksel2" -> 2,
    "cksel3" -> 3,
    "sut0" -> 4,
    "sut1" -> 5,
    "boden" -> 6,
    "bodlevel" -> 7,
    // Byte 1
    "bootrst" -> 8,
    "bootsz0" -> 9,
    "bootsz1" -> 10,
    "eesave" -> 11,
    "ckopt" -> 12,
    "spien" -> 13,
    "wdton" -> 14,
    "rstdisbl" -> 15
    ))

  segments(3).initialSize = 1
  segments(3).bitsMap.addBits(Map(
    "lb1" -> 0,
    "lb2" -> 1,
    "blb01" -> 2,
    "blb02" -> 3,
    "blb11" -> 4,
    "blb12" -> 5
    ))

}

/**
 * Atmega16 and Atmega32 name fuse positions 14 and 15 "jtagen" and "ocden", where Atmega8 has
 * "wdton" and "rstdisbl".
 */
class DeviceAtmega16 extends DeviceAVR {

  tag = "atmega16"
  name = "Atmega16"
  descr = ""

  id = List(0x1E, 0x94, 0x03)

  // 0x4000 = 16384 in pages of 128 gives 128 flash pages.
  segments(0).initialSize = 0x4000
  segments(0).pageSize = 128

  segments(1).initialSize = 0x200
  segments(1).pageSize = 4

  segments(2).initialSize = 2
  segments(2).bitsMap.addBits(Map(
    // Byte 0
    "cksel0" -> 0,
    "cksel1" -> 1,
    "cksel2" -> 2,
    "cksel3" -> 3,
    "sut0" -> 4,
    "sut1" -> 5,
    "boden" -> 6,
    "bodlevel" -> 7,
    // Byte 1
    "bootrst" -> 8,
    "bootsz0" -> 9,
    "bootsz1" -> 10,
    "eesave" -> 11,
    "ckopt" -> 12,
    "spien" -> 13,
    "jtagen" -> 14,
    "ocden" -> 15
    ))

  segments(3).initialSize = 1
  segments(3).bitsMap.addBits(Map(
    "lb1" -> 0,
    "lb2" -> 1,
    "blb01" -> 2,
    "blb02" -> 3,
    "blb11" -> 4,
    "blb12" -> 5
    ))

}

/**
 * Same tables as Atmega16, with doubled flash and EEPROM.
 */
class DeviceAtmega32 extends DeviceAVR {

  tag = "atmega32"
  name = "Atmega32"
  descr = ""

  id = List(0x1E, 0x95, 0x02)

  // 0x8000 = 32768 / 128 = 256 flash pages, and the EEPROM of 0x400 = 1024 in pages of 4 also
  // gives 256.
  segments(0).initialSize = 0x8000
  segments(0).pageSize = 128

  segments(1).initialSize = 0x400
  segments(1).pageSize = 4

  segments(2).initialSize = 2
  segments(2).bitsMap.addBits(Map(
    // Byte 0
    "cksel0" -> 0,
    "cksel1" -> 1,
    "cksel2" -> 2,
    "cksel3" -> 3,
    "sut0" -> 4,
    "sut1" -> 5,
    "boden" -> 6,
    "bodlevel" -> 7,
    // Byte 1
    "bootrst" -> 8,
    "bootsz0" -> 9,
    "bootsz1" -> 10,
    "eesave" -> 11,
    "ckopt" -> 12,
    "spien" -> 13,
    "jtagen" -> 14,
    "ocden" -> 15
    ))

  segments(3).initialSize = 1
  segments(3).bitsMap.addBits(Map(
    "lb1" -> 0,
    "lb2" -> 1,
    "blb01" -> 2,
    "blb02" -> 3,
    "blb11" -> 4,
    "blb12" -> 5
    ))

}

/**
 * Atmega64 is the only older mega class with a third fuse byte. That byte carries "wdton" at 16
 * and "m103c" at 17, bits 0 and 1 of byte 2.
 */
class DeviceAtmega64 extends DeviceAVR {

  tag = "atmega64"
  name = "Atmega64"
  descr = ""

  id = List(0x1E, 0x96, 0x02)

  // 0x10000 = 65536 is the largest flash in the file. With 128-unit pages it holds 512 pages, and
  // its EEPROM of 0x800 in pages of 4 holds 512 too.
  segments(0).initialSize = 0x10000
  segments(0).pageSize = 128

  segments(1).initialSize = 0x800
  segments(1).pageSize = 4

  // Raising initialSize to 3 is what makes room for positions 16 and 17; bits 2 to 7 of the third
  // byte stay unnamed.
  segments(2).initialSize = 3
  segments(2).bitsMap.addBits(Map(
    // Byte 0
    "cksel0" -> 0,
    "cksel1" -> 1,
    "cksel2" -> 2,
    "cksel3" -> 3,
    "sut0" -> 4,
    "sut1" -> 5,
    "boden" -> 6,
    "bodlevel" -> 7,
    // Byte 1
    "bootrst" -> 8,
    "bootsz0" -> 9,
    "bootsz1" -> 10,
    "eesave" -> 11,
    "ckopt" -> 12,
    "spien" -> 13,
    "jtagen" -> 14,
    "ocden" -> 15,
    // Byte 2
    "wdton" -> 16,
    "m103c" -> 17
    ))

  segments(3).initialSize = 1
  segments(3).bitsMap.addBits(Map(
    "lb1" -> 0,
    "lb2" -> 1,
    "blb01" -> 2,
    "blb02" -> 3,
    "blb11" -> 4,
    "blb12" -> 5
    ))

}

/**
 * Atmega48 combines the three-byte tiny fuse table, with "selfprgen" at 16, and the six-name mega
 * lock table.
 */
class DeviceAtmega48 extends DeviceAVR {

  tag = "atmega48"
  name = "Atmega48"
  descr = ""

  id = List(0x1E, 0x92, 0x05)

  segments(0).initialSize = 0x1000
  segments(0).pageSize = 64

  // EEPROM gets an initialSize of 0x100 but no pageSize here, so that field keeps whatever value
  // DataBuffer starts with. The same holds for Atmega88, 168, 48PA, 88PA, 168PA and 328P and for
  // AT90USB82 and AT90USB162.
  segments(1).initialSize = 0x100

  // Seventeen names at 0 to 16 fit in 24 positions, leaving bits 1 to 7 of byte 2 unnamed.
  segments(2).initialSize = 3
  segments(2).bitsMap.addBits(Map(
    "cksel0" -> 0,
    "cksel1" -> 1,
    "cksel2" -> 2,
    "cksel3" -> 3,
    "sut0" -> 4,
    "sut1" -> 5,
    "ckout" -> 6,
    "ckdiv8" -> 7,
    "bodlevel0" -> 8,
    "bodlevel1" -> 9,
    "bodlevel2" -> 10,
    "eesave" -> 11,
    "wdton" -> 12,
    "spien" -> 13,
    "dwen" -> 14,
    "rstdisbl" -> 15,
    "selfprgen" -> 16
    ))

  segments(3).initialSize = 1
  segments(3).bitsMap.addBits(Map(
    "lb1" -> 0,
    "lb2" -> 1,
    "blb01" -> 2,
    "blb02" -> 3,
    "blb11" -> 4,
    "blb12" -> 5
    ))

}

/**
 * Atmega88 keeps Atmega48's positions 0 to 15 but replaces "selfprgen" with three boot names.
 */
class DeviceAtmega88 extends DeviceAVR {

  tag = "atmega88"
  name = "Atmega88"
  descr = ""

  id = List(0x1E, 0x93, 0x0A)

  segments(0).initialSize = 0x2000
  segments(0).pageSize = 64

  segments(1).initialSize = 0x200

  segments(2).initialSize = 3
  // "bootrst", "bootsz0" and "bootsz1" sit at 16 to 18, bits 0 to 2 of byte 2, so this table has
  // 19 names.
  segments(2).bitsMap.addBits(Map(
    "cksel0" -> 0,
    "cksel1" -> 1,
    "cksel2" -> 2,
    "cksel3" -> 3,
    "sut0" -> 4,
    "sut1" -> 5,
    "ckout" -> 6,
    "ckdiv8" -> 7,
    "bodlevel0" -> 8,
    "bodlevel1" -> 9,
    "bodlevel2" -> 10,
    "eesave" -> 11,
    "wdton" -> 12,
    "spien" -> 13,
    "dwen" -> 14,
    "rstdisbl" -> 15,
    "bootrst" -> 16,
    "bootsz0" -> 17,
    "bootsz1" -> 18
    ))

  segments(3).initialSize = 1
  segments(3).bitsMap.addBits(Map(
    "lb1" -> 0,
    "lb2" -> 1,
    "blb01" -> 2,
    "blb02" -> 3,
    "blb11" -> 4,
    "blb12" -> 5
    ))

}

/**
 * Atmega168 uses the Atmega88 fuse table with flash 0x4000 = 16384 in pages of 128, giving 128
 * pages.
 */
class DeviceAtmega168 extends DeviceAVR {

  tag = "atmega168"
  name = "Atmega168"
  descr = ""

  id = List(0x1E, 0x94, 0x06)

  segments(0).initialSize = 0x4000
  segments(0).pageSize = 128

  segments(1).initialSize = 0x200

  segments(2).initialSize = 3
  segments(2).bitsMap.addBits(Map(
    "cksel0" -> 0,
    "cksel1" -> 1,
    "cksel2" -> 2,
    "cksel3" -> 3,
    "sut0" -> 4,
    "sut1" -> 5,
    "ckout" -> 6,
    "ckdiv8" -> 7,
    "bodlevel0" -> 8,
    "bodlevel1" -> 9,
    "bodlevel2" -> 10,
    "eesave" -> 11,
    "wdton" -> 12,
    "spien" -> 13,
    "dwen" -> 14,
    "rstdisbl" -> 15,
    "bootrst" -> 16,
    "bootsz0" -> 17,
    "bootsz1" -> 18
    ))

  segments(3).initialSize = 1
  segments(3).bitsMap.addBits(Map(
    "lb1" -> 0,
    "lb2" -> 1,
    "blb01" -> 2,
    "blb02" -> 3,
    "blb11" -> 4,
    "blb12" -> 5
    ))

}

/**
 * Atmega48PA repeats every value of Atmega48 except tag, name and id.
 */
class DeviceAtmega48PA extends DeviceAVR {

  tag = "atmega48pa"
  name = "Atmega48PA"
  descr = ""

  id = List(0x1E, 0x92, 0x0A)

  segments(0).initialSize = 0x1000
  segments(0).pageSize = 64

  segments(1).initialSize = 0x100

  segments(2).initialSize = 3
  segments(2).bitsMap.addBits(Map(
    "cksel0" -> 0,
    "cksel1" -> 1,
    "cksel2" -> 2,
    "cksel3" -> 3,
    "sut0" -> 4,
    "sut1" -> 5,
    "ckout" -> 6,
    "ckdiv8" -> 7,
    "bodlevel0" -> 8,
    "bodlevel1" -> 9,
    "bodlevel2" -> 10,
    "eesave" -> 11,
    "wdton" -> 12,
    "spien" -> 13,
    "dwen" -> 14,
    "rstdisbl" -> 15,
    "selfprgen" -> 16
    ))

  segments(3).initialSize = 1
  segments(3).bitsMap.addBits(Map(
    "lb1" -> 0,
    "lb2" -> 1,
    "blb01" -> 2,
    "blb02" -> 3,
    "blb11" -> 4,
    "blb12" -> 5
    ))

}

/**
 * Atmega88PA repeats every value of Atmega88 except tag, name and id.
 */
class DeviceAtmega88PA extends DeviceAVR {

  tag = "atmega88pa"
  name = "Atmega88PA"
  descr = ""

  id = List(0x1E, 0x93, 0x0F)

  segments(0).initialSize = 0x2000
  segments(0).pageSize = 64

  segments(1).initialSize = 0x200

  segments(2).initialSize = 3
  segments(2).bitsMap.addBits(Map(
    "cksel0" -> 0,
    "cksel1" -> 1,
    "cksel2" -> 2,
    "cksel3" -> 3,
    "sut0" -> 4,
    "sut1" -> 5,
    "ckout" -> 6,
    "ckdiv8" -> 7,
    "bodlevel0" -> 8,
    "bodlevel1" -> 9,
    "bodlevel2" -> 10,
    "eesave" -> 11,
    "wdton" -> 12,
    "spien" -> 13,
    "dwen" -> 14,
    "rstdisbl" -> 15,
    "bootrst" -> 16,
    "bootsz0" -> 17,
    "bootsz1" -> 18
    ))

  segments(3).initialSize = 1
  segments(3).bitsMap.addBits(Map(
    "lb1" -> 0,
    "lb2" -> 1,
    "blb01" -> 2,
    "blb02" -> 3,
    "blb11" -> 4,
    "blb12" -> 5
    ))

}

/**
 * Atmega168PA repeats every value of Atmega168 except tag, name and id.
 */
class DeviceAtmega168PA extends DeviceAVR {

  tag = "atmega168pa"
  name = "Atmega168PA"
  descr = ""

  id = List(0x1E, 0x94, 0x0B)

  segments(0).initialSize = 0x4000
  segments(0).pageSize = 128

  segments(1).initialSize = 0x200

  segments(2).initialSize = 3
  segments(2).bitsMap.addBits(Map(
    "cksel0" -> 0,
    "cksel1" -> 1,
    "cksel2" -> 2,
    "cksel3" -> 3,
    "sut0" -> 4,
    "sut1" -> 5,
    "ckout" -> 6,
    "ckdiv8" -> 7,
    "bodlevel0" -> 8,
    "bodlevel1" -> 9,
    "bodlevel2" -> 10,
    "eesave" -> 11,
    "wdton" -> 12,
    "spien" -> 13,
    "dwen" -> 14,
    "rstdisbl" -> 15,
    "bootrst" -> 16,
    "bootsz0" -> 17,
    "bootsz1" -> 18
    ))

  segments(3).initialSize = 1
  segments(3).bitsMap.addBits(Map(
    "lb1" -> 0,
    "lb2" -> 1,
    "blb01" -> 2,
    "blb02" -> 3,
    "blb11" -> 4,
    "blb12" -> 5
    ))

}

/**
 * Atmega328P has flash 0x8000 = 32768 in pages of 128, giving 256 pages, and EEPROM 0x400 with no
 * pageSize set.
 */
class DeviceAtmega328P extends DeviceAVR {

  tag = "atmega328p"
  name = "Atmega328P"
  descr = ""

  id = List(0x1E, 0x95, 0x0F)

  segments(0).initialSize = 0x8000
  segments(0).pageSize = 128

  segments(1).initialSize = 0x400

  segments(2).initialSize = 3
  // This table swaps the boot and brown-out groups compared with Atmega168. "bootrst" is position
  // 8 here, bit 0 of byte 1, but position 16 on Atmega168, bit 0 of byte 2, while "bodlevel0"
  // moves from 8 to 16.
  segments(2).bitsMap.addBits(Map(
    "cksel0" -> 0,
    "cksel1" -> 1,
    "cksel2" -> 2,
    "cksel3" -> 3,
    "sut0" -> 4,
    "sut1" -> 5,
    "ckout" -> 6,
    "ckdiv8" -> 7,
    "bootrst" -> 8,
    "bootsz0" -> 9,
    "bootsz1" -> 10,
    "eesave" -> 11,
    "wdton" -> 12,
    "spien" -> 13,
    "dwen" -> 14,
    "rstdisbl" -> 15,
    "bodlevel0" -> 16,
    "bodlevel1" -> 17,
    "bodlevel2" -> 18
    ))

  segments(3).initialSize = 1
  segments(3).bitsMap.addBits(Map(
    "lb1" -> 0,
    "lb2" -> 1,
    "blb01" -> 2,
    "blb02" -> 3,
    "blb11" -> 4,
    "blb12" -> 5
    ))

}

/**
 * AT90USB82 has flash 0x2000 in 128-unit pages, giving 64 pages, which is a larger page than the
 * 64-unit pages of the other 0x2000 devices.
 */
class DeviceAt90Usb82 extends DeviceAVR {

  tag = "at90usb82"
  name = "AT90USB82"
  descr = ""

  id = List(0x1E, 0x93, 0x82)

  segments(0).initialSize = 0x2000
  segments(0).pageSize = 128

  segments(1).initialSize = 0x200

  // Twenty names cover positions 0 to 19. "hwbe" at 19 is bit 3 of byte 2, and "rstdisbl" and
  // "dwen" sit at 14 and 15 in this layout.
  segments(2).initialSize = 3
  segments(2).bitsMap.addBits(Map(
    // Byte 0
    "cksel0" -> 0,
    "cksel1" -> 1,
    "cksel2" -> 2,
    "cksel3" -> 3,
    "sut0" -> 4,
    "sut1" -> 5,
    "ckout" -> 6,
    "ckdiv8" -> 7,
    // Byte 1
    "bootrst" -> 8,
    "bootsz0" -> 9,
    "bootsz1" -> 10,
    "eesave" -> 11,
    "wdton" -> 12,
    "spien" -> 13,
    "rstdisbl" -> 14,
    "dwen" -> 15,
    // Byte 2
    "bodlevel0" -> 16,
    "bodlevel1" -> 17,
    "bodlevel2" -> 18,
    "hwbe" -> 19
    ))

  segments(3).initialSize = 1
  segments(3).bitsMap.addBits(Map(
    "lb1" -> 0,
    "lb2" -> 1,
    "blb01" -> 2,
    "blb02" -> 3,
    "blb11" -> 4,
    "blb12" -> 5
    ))

}

/**
 * AT90USB162 repeats the AT90USB82 tables with flash doubled to 0x4000, giving 128 pages of 128.
 */
class DeviceAt90Usb162 extends DeviceAVR {

  tag = "at90usb162"
  name = "AT90USB162"
  descr = ""

  id = List(0x1E, 0x94, 0x82)

  segments(0).initialSize = 0x4000
  segments(0).pageSize = 128

  segments(1).initialSize = 0x200

  segments(2).initialSize = 3
  segments(2).bitsMap.addBits(Map(
    // Byte 0
    "cksel0" -> 0,
    "cksel1" -> 1,
    "cksel2" -> 2,
    "cksel3" -> 3,
    "sut0" -> 4,
    "sut1" -> 5,
    "ckout" -> 6,
    "ckdiv8" -> 7,
    // Byte 1
    "bootrst" -> 8,
    "bootsz0" -> 9,
    "bootsz1" -> 10,
    "eesave" -> 11,
    "wdton" -> 12,
    "spien" -> 13,
    "rstdisbl" -> 14,
    "dwen" -> 15,
    // Byte 2
    "bodlevel0" -> 16,
    "bodlevel1" -> 17,
    "bodlevel2" -> 18,
    "hwbe" -> 19
    ))

  segments(3).initialSize = 1
  segments(3).bitsMap.addBits(Map(
    "lb1" -> 0,
    "lb2" -> 1,
    "blb01" -> 2,
    "blb02" -> 3,
    "blb11" -> 4,
    "blb12" -> 5
    ))

}

/**
 * Atmega16U4 and Atmega32U4 are the only classes with 256-unit flash pages and 8-unit EEPROM
 * pages. Their fuse table follows AT90USB82 except that positions 14 and 15 are "jtagen" and
 * "ocden".
 */
class DeviceAtmega16U4 extends DeviceAVR {

  tag = "atmega16u4"
  name = "Atmega16U4"
  descr = ""

  id = List(0x1E, 0x94, 0x88)

  segments(0).initialSize = 0x4000
  // 0x4000 = 16384 / 256 = 64 flash pages, and the EEPROM of 0x200 = 512 / 8 = 64 pages.
  segments(0).pageSize = 256

  segments(1).initialSize = 0x200
  segments(1).pageSize = 8

  segments(2).initialSize = 3
  segments(2).bitsMap.addBits(Map(
    // Byte 0
    "cksel0" -> 0,
    "cksel1" -> 1,
    "cksel2" -> 2,
    "cksel3" -> 3,
    "sut0" -> 4,
    "sut1" -> 5,
    "ckout" -> 6,
    "ckdiv8" -> 7,
    // Byte 1
    "bootrst" -> 8,
    "bootsz0" -> 9,
    "bootsz1" -> 10,
    "eesave" -> 11,
    "wdton" -> 12,
    "spien" -> 13,
    "jtagen" -> 14,
    "ocden" -> 15,
    // Byte 2
    "bodlevel0" -> 16,
    "bodlevel1" -> 17,
    "bodlevel2" -> 18,
    "hwbe" -> 19
    ))

  segments(3).initialSize = 1
  segments(3).bitsMap.addBits(Map(
    "lb1" -> 0,
    "lb2" -> 1,
    "blb01" -> 2,
    "blb02" -> 3,
    "blb11" -> 4,
    "blb12" -> 5
    ))

}

/**
 * Same tables as Atmega16U4 with both memories doubled.
 */
class DeviceAtmega32U4 extends DeviceAVR {

  tag = "atmega32u4"
  name = "Atmega32U4"
  descr = ""

  id = List(0x1E, 0x95, 0x87)

  // 0x8000 = 32768 / 256 = 128 flash pages, and the EEPROM of 0x400 = 1024 / 8 = 128 pages.
  segments(0).initialSize = 0x8000
  segments(0).pageSize = 256

  segments(1).initialSize = 0x400
  segments(1).pageSize = 8

  segments(2).initialSize = 3
  segments(2).bitsMap.addBits(Map(
    // Byte 0
    "cksel0" -> 0,
    "cksel1" -> 1,
    "cksel2" -> 2,
    "cksel3" -> 3,
    "sut0" -> 4,
    "sut1" -> 5,
    "ckout" -> 6,
    "ckdiv8" -> 7,
    // Byte 1
    "bootrst" -> 8,
    "bootsz0" -> 9,
    "bootsz1" -> 10,
    "eesave" -> 11,
    "wdton" -> 12,
    "spien" -> 13,
    "jtagen" -> 14,
    "ocden" -> 15,
    // Byte 2
    "bodlevel0" -> 16,
    "bodlevel1" -> 17,
    "bodlevel2" -> 18,
    "hwbe" -> 19
    ))

  segments(3).initialSize = 1
  segments(3).bitsMap.addBits(Map(
    "lb1" -> 0,
    "lb2" -> 1,
    "blb01" -> 2,
    "blb02" -> 3,
    "blb11" -> 4,
    "blb12" -> 5
    ))

}

/**
 * Available AVR devices
 */
object DevicesAVR extends Devices {

  // Adds 29 instances, one of each device class above, in the same order as the classes appear in
  // the file. As with any Scala object, this runs once, when DevicesAVR is first accessed, and
  // each instance builds its own four buffers through the DeviceAVR constructor.
  all ++= Seq(
    new DeviceAttiny13,
    new DeviceAttiny2313,
    new DeviceAttiny24,
    new DeviceAttiny44,
    new DeviceAttiny84,
    new DeviceAttiny25,
    new DeviceAttiny45,
    new DeviceAttiny85,
    new DeviceAttiny26,
    new DeviceAttiny261,
    new DeviceAttiny461,
    new DeviceAttiny861,
    new DeviceAtmega8515,
    new DeviceAtmega8535,
    new DeviceAtmega8,
    new DeviceAtmega16,
    new DeviceAtmega32,
    new DeviceAtmega64,
    new DeviceAtmega48,
    new DeviceAtmega88,
    new DeviceAtmega168,
    new DeviceAtmega48PA,
    new DeviceAtmega88PA,
    new DeviceAtmega168PA,
    new DeviceAtmega328P,
    new DeviceAt90Usb82,
    new DeviceAt90Usb162,
    new DeviceAtmega16U4,
    new DeviceAtmega32U4
    )

}
