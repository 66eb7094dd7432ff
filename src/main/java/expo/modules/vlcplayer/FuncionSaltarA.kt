/*
 * Converts the first numeric argument to Long and passes it to MotorVlc.saltarA.
 */
package expo.modules.vlcplayer

class FuncionSaltarA : Function1<Array<Any?>, Unit> {
    override fun invoke(args: Array<Any?>) {
        MotorVlc.saltarA((args[0] as Number).toDouble().toLong())
    }
}
