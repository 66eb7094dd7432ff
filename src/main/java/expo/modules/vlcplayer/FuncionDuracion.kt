/*
 * Returns MotorVlc.duracion() widened to Double; args is never read.
 */
package expo.modules.vlcplayer

class FuncionDuracion : Function1<Array<Any?>, Any?> {
    override fun invoke(args: Array<Any?>): Any? {
        return MotorVlc.duracion().toDouble()
    }
}
