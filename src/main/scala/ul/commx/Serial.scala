package ul.commx

import gnu.io.{CommPortIdentifier => CPI, SerialPort}

/** A serial port on gnu.io; the writes return the port, so that calls chain. */
class Serial private (port: SerialPort) {
  private val in = port.getInputStream
  private val out = port.getOutputStream
  private var _opened = true
  private var _baud = port.getBaudRate
  private var _bits = port.getDataBits
  private var _parity = "n"
  private var _stops = 1.0

  def name: String = port.getName
  def opened: Boolean = _opened
  def close { if (_opened) { _opened = false; port.close() } }

  /** Applies the line settings; one the port can't take (a pseudo-terminal has no parity) is logged and left. */
  private def params() {
    try {
      port.setSerialPortParams(_baud, _bits,
        if (_stops == 2.0) SerialPort.STOPBITS_2 else if (_stops == 1.5) SerialPort.STOPBITS_1_5 else SerialPort.STOPBITS_1,
        _parity match { case "e" => SerialPort.PARITY_EVEN case "o" => SerialPort.PARITY_ODD case _ => SerialPort.PARITY_NONE })
    } catch {
      case e: gnu.io.UnsupportedCommOperationException => ul.Config.log.warning(name + ": " + e.getMessage)
    }
  }
  def baud: Int = _baud
  def baud_=(v: Int) { _baud = v; params() }
  def bits: Int = _bits
  def bits_=(v: Int) { _bits = v; params() }
  def parity: String = _parity
  def parity_=(v: String) { _parity = v; params() }
  def stops: Double = _stops
  def stops_=(v: Double) { _stops = v; params() }

  def DTR: Boolean = port.isDTR
  def DTR_=(v: Boolean) { port.setDTR(v) }
  def RTS: Boolean = port.isRTS
  def RTS_=(v: Boolean) { port.setRTS(v) }
  def break(ms: Int) { port.sendBreak(ms) }

  /** Drops the input that has not been read yet. */
  def flush(): Serial = {
    while (in.available > 0) in.skip(in.available)
    this
  }

  def write(b: Int): Serial = { out.write(b & 0xFF); out.flush(); this }
  def write(c: Char): Serial = write(c.toInt)
  def write(b: Byte): Serial = write(b.toInt)
  def write(bs: Seq[Int]): Serial = { out.write(bs.map(_.toByte).toArray); out.flush(); this }
  def write(bs: Seq[Byte])(implicit d: DummyImplicit): Serial = { out.write(bs.toArray); out.flush(); this }

  /** Returns as soon as count bytes came, or what came before the timeout (in 0.1 ms steps). */
  def readWait(count: Int, timeout: Int): Seq[Byte] = {
    val buf = new Array[Byte](count)
    var n = 0
    val deadline = System.nanoTime + timeout * 100000L
    while (n < count && System.nanoTime < deadline) {
      val a = in.available
      if (a > 0) n += in.read(buf, n, math.min(a, count - n))
      else Thread.sleep(1)
    }
    buf.take(n).toSeq
  }
}

object Serial {
  /** The names of the serial ports, sorted. */
  def ports: Seq[String] = {
    val pids = CPI.getPortIdentifiers
    val names = new scala.collection.mutable.ArrayBuffer[String]
    while (pids.hasMoreElements) {
      val pid = pids.nextElement.asInstanceOf[CPI]
      if (pid.getPortType == CPI.PORT_SERIAL) names += pid.getName
    }
    names.sorted
  }

  /** Opens the port; None when it can't. */
  def apply(name: String): Option[Serial] = try {
    Some(new Serial(CPI.getPortIdentifier(name).open("lanlevex", 2000).asInstanceOf[SerialPort]))
  } catch {
    case _: Exception => None
  }
}
