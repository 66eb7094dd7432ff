/*
 * Passes the first argument, cast to Boolean, to MotorVlc.pausar.
 */
package expo.modules.vlcplayer

class FuncionPausar : Function1<Array<Any?>, Unit> {
    override fun invoke(args: Array<Any?>) {
        MotorVlc.pausar(args[0] as Boolean)
    }
}
