/*
 * Checks the save path for a programmer tab. Its options become tag=value lines, are
 * Base64-encoded into the "tabs" entry, go out and back with the whole config, and are loaded into
 * a fresh instance. Also checks that options objects aren't shared, and how text becomes each
 * attribute's type.
 */
package lanlevex

import org.junit.Test
import org.junit.Assert._
import org.apache.commons.codec.binary.Base64
import ul.Config
import interfaces.InterfaceRS232

/** A programmer tab's options stored in the config and brought back, as LanleVex saves and loads them. */
class ConfTest {
  @Test def programmerTabComesBackWithDeviceOptionsAndData() {
    val p = Programmers.byTag("avr911").get.getClass.newInstance
    p.devices.set(p.devices.tags.indexOf("attiny13"))
    p.options("lastDevice") = "attiny13"
    p.options("autoVerify") = true
    p.options("baud") = 19200
    p.options("port") = "/tmp/x"
    p.device.get.segment("fuses").get.setBuf(Seq[Byte](0x6A, 0x1F), 0)
    p.optionsSave

    // Base64 puts the multi-line text on one config line. Its alphabet has no ':' or ';', so these
    // can split the tag from the data and end each entry.
    Config.update("tabs", p.tag + ":" + new Base64().encodeToString(p.options.attrsToConf().getBytes("utf-8")) + ";")
    Config.update("winW", 777)
    val conf = Config.attrsToConf()
    // Clearing both entries first proves the asserted values come from conf. The extra "unknown=1"
    // line must be skipped.
    Config.update("tabs", "")
    Config.update("winW", 600)
    Config.attrsFromConf(conf + "unknown=1\n")
    assertEquals(777, Config("winW").i)

    val Array(tag, enc) = Config("tabs").s.split(";")(0).split(":")
    val q = Programmers.byTag(tag).get.getClass.newInstance
    q.options.attrsFromConf(new String(new Base64().decode(enc.getBytes("ascii")), "utf-8"))
    q.optionsLoad
    assertEquals("attiny13", q.device.get.tag)
    assertEquals(true, q.options("autoVerify").b)
    assertEquals(19200, q.options("baud").value)
    assertEquals("/tmp/x", q.options("port").s)
    assertEquals(1.0, q.options("stops").d, 0)
    assertEquals(List[Byte](0x6A, 0x1F), q.device.get.segment("fuses").get.bytes.toList)
  }

  @Test def optionsOfOneProgrammerAreNotShared() {
    val p = Programmers.byTag("avr911").get.getClass.newInstance
    val q = Programmers.byTag("avr911").get.getClass.newInstance
    p.options("baud").i = 9600
    p.options("parity").set("e")
    assertEquals(115200, q.options("baud").i)
    assertEquals(115200, InterfaceRS232.options("baud").i)
    assertEquals("n", InterfaceRS232.options("parity").s)
  }

  @Test def textIsTurnedIntoTheTypeOfTheValue() {
    val o = new ul.IObj(Seq(new ul.IAttr("i", "", "", 1), new ul.IAttr("d", "", "", 1.0),
      new ul.IAttr("b", "", "", false), new ul.IAttr("s", "", "", "")))
    // "s=a=b=" splits at the first '=', keeping "a=b="; the line without '=' is skipped; "0x10"
    // goes through Mathx.atoi to 16.
    o.attrsFromConf("i=0x10\nd=2.5\nb=true\ns=a=b=\nno equals sign\n")
    assertEquals(Seq(16, 2.5, true, "a=b="), o.attrs.map(_.value))
    o("i").set("junk")
    assertEquals(16, o("i").value)
  }
}
