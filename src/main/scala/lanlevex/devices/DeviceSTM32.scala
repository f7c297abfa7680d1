/*
 * Describes a family of STM32 microcontrollers as Device objects and registers one instance of
 * each in DevicesSTM32. DeviceSTM32 appends three memory buffers, flash, system and option, each
 * with a fixed minAddr. The concrete classes then set tag, name and id, and resize the flash
 * buffer. Scala runs the superclass body first, so subclass assignments to segments(0) land on the
 * already-built flash buffer and override its defaults, such as the 1024-byte pageSize.
 * DevicesSTM32 builds the sixteen instances when that object is first used.
 */
package lanlevex.devices

import lanlevex._
import ul.DataBuffer

abstract class DeviceSTM32 extends Device {
    /**
     * No class here overrides this, so each listed device keeps 4.
     */
    var pagesPerSector = 4
    // Order matters: subclasses reach the flash buffer as segments(0), so it must stay first in
    // this list.
    segments.all ++= List(
        new DataBuffer(0) {
            tag = "flash"
            name = "Flash"
            descr = tr("Flash memory")
            minAddr = 0x08000000
            // Default for the parts with small pages; subclasses that use 2048-byte pages
            // overwrite it after this body has run.
            pageSize = 1024
            // Flash pages must be erased before they are written; subclasses only change the size
            // and page size.
            eraseBeforeWrite = true
        },
        new DataBuffer(0x800) {
            tag = "system"
            name = "System"
            descr = tr("System memory")
            minAddr = 0x1FFFF000
        },
        new DataBuffer(0x10) {
            tag = "option"
            name = "Option"
            descr = tr("Option memory")
            minAddr = 0x1FFFF800
        })
}

class DeviceSTM32F100X4 extends DeviceSTM32 {
    tag = "stm32f100x4"
    name = "STM32F100x4"
    // Several classes share this id and differ only in flash size, so the id alone does not pick
    // one of them.
    id = List(0x4, 0x20)
    // The superclass body has already filled segments when this runs, so index 0 is flash. 0x4000
    // bytes is 16 pages of 1024.
    segments(0).initialSize = 0x4000
}

class DeviceSTM32F100X6 extends DeviceSTM32 {
    tag = "stm32f100x6"
    name = "STM32F100x6"
    id = List(0x4, 0x20)
    // 0x8000 bytes is 32 pages of 1024.
    segments(0).initialSize = 0x8000
}

class DeviceSTM32F100X8 extends DeviceSTM32 {
    tag = "stm32f100x8"
    name = "STM32F100x8"
    id = List(0x4, 0x20)
    segments(0).initialSize = 0x10000
}

class DeviceSTM32F100XB extends DeviceSTM32 {
    tag = "stm32f100xB"
    name = "STM32F100xB"
    id = List(0x4, 0x20)
    // 0x20000 bytes at 1024 per page gives 128 pages.
    segments(0).initialSize = 0x20000
}

class DeviceSTM32F100XE extends DeviceSTM32 {
    tag = "stm32f100xE"
    name = "STM32F100xE"
    id = List(0x4, 0x20)
    segments(0).initialSize = 0x80000
    // 0x80000 bytes with 2048-byte pages gives 256 pages.
    segments(0).pageSize = 2048
}

class DeviceSTM32F102X4 extends DeviceSTM32 {
    tag = "stm32f102x4"
    name = "STM32F102x4"
    id = List(0x4, 0x18)
    // Unlike the F100x4 with the same flash size, this class uses 2048-byte pages, so 0x4000 bytes
    // is only 8 pages.
    segments(0).initialSize = 0x4000
    segments(0).pageSize = 2048
}

class DeviceSTM32F102X6 extends DeviceSTM32 {
    tag = "stm32f102x6"
    name = "STM32F102x6"
    id = List(0x4, 0x18)
    segments(0).initialSize = 0x8000
    segments(0).pageSize = 2048
}

class DeviceSTM32F102X8 extends DeviceSTM32 {
    tag = "stm32f102x8"
    name = "STM32F102x8"
    id = List(0x4, 0x18)
    segments(0).initialSize = 0x10000
    segments(0).pageSize = 2048
}

class DeviceSTM32F102XB extends DeviceSTM32 {
    tag = "stm32f102xb"
    name = "STM32F102xB"
    id = List(0x4, 0x18)
    segments(0).initialSize = 0x20000
    segments(0).pageSize = 2048
}

class DeviceSTM32F103X4 extends DeviceSTM32 {
    tag = "stm32f103x4"
    name = "STM32F103x4"
    // The F103 classes are split across two ids: these four smaller sizes use 0x10 as the second
    // value, while the xC to xE classes use 0x30.
    id = List(0x4, 0x10)
    segments(0).initialSize = 0x4000
}

class DeviceSTM32F103X6 extends DeviceSTM32 {
    tag = "stm32f103x6"
    name = "STM32F103x6"
    id = List(0x4, 0x10)
    segments(0).initialSize = 0x8000
}

class DeviceSTM32F103X8 extends DeviceSTM32 {
    tag = "stm32f103x8"
    name = "STM32F103x8"
    id = List(0x4, 0x10)
    segments(0).initialSize = 0x10000
}

class DeviceSTM32F103XB extends DeviceSTM32 {
    tag = "stm32f103xb"
    name = "STM32F103xB"
    id = List(0x4, 0x10)
    segments(0).initialSize = 0x20000
}

class DeviceSTM32F103XC extends DeviceSTM32 {
    tag = "stm32f103xc"
    name = "STM32F103xC"
    id = List(0x4, 0x30)
    segments(0).initialSize = 0x40000
    segments(0).pageSize = 2048
}

class DeviceSTM32F103XD extends DeviceSTM32 {
    tag = "stm32f103xd"
    name = "STM32F103xD"
    id = List(0x4, 0x30)
    // 0x60000 bytes with 2048-byte pages gives 192 pages.
    segments(0).initialSize = 0x60000
    segments(0).pageSize = 2048
}

class DeviceSTM32F103XE extends DeviceSTM32 {
    tag = "stm32f103xe"
    name = "STM32F103xE"
    id = List(0x4, 0x30)
    segments(0).initialSize = 0x80000
    segments(0).pageSize = 2048
}

object DevicesSTM32 extends Devices {
    // Creates one instance of each of the sixteen classes above. A new device class is not
    // registered unless it is also added to this list.
    all ++= Seq(
        new DeviceSTM32F100X4,
        new DeviceSTM32F100X6,
        new DeviceSTM32F100X8,
        new DeviceSTM32F100XB,
        new DeviceSTM32F100XE,
        new DeviceSTM32F102X4,
        new DeviceSTM32F102X6,
        new DeviceSTM32F102X8,
        new DeviceSTM32F102XB,
        new DeviceSTM32F103X4,
        new DeviceSTM32F103X6,
        new DeviceSTM32F103X8,
        new DeviceSTM32F103XB,
        new DeviceSTM32F103XC,
        new DeviceSTM32F103XD,
        new DeviceSTM32F103XE)
}
