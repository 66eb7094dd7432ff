/*
 * Zero-argument callback that forwards each invocation to MotorVlc.aFrente.
 */
package expo.modules.vlcplayer

class AlEntrarEnPrimerPlano : Function0<Unit> {
    override fun invoke() {
        MotorVlc.aFrente()
    }
}
