/*
 * Zero-argument callback that, when invoked, calls MotorVlc.liberar and returns Unit.
 */
package expo.modules.vlcplayer

class AlDestruirModulo : Function0<Unit> {
    override fun invoke() {
        MotorVlc.liberar()
    }
}
