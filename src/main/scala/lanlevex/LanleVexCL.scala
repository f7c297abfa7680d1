package lanlevex

/**
 * Prints a greeting, then each command-line argument indented on its own line.
 */
object LanleVexCL extends App{
  println("Hello, from LanleVex !")
  args.foreach(a => println("  " + a))
}
