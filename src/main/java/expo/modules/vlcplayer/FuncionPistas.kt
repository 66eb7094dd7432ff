/*
 * Returns whatever MotorVlc.pistas yields and ignores all arguments.
 */
package expo.modules.vlcplayer

class FuncionPistas : Function1<Array<Any?>, Any?> {
    override fun invoke(args: Array<Any?>): Any? {
        return MotorVlc.pistas()
    }
}
