/*
 * Zero-argument callback that forwards each invocation to MotorVlc.aFondo.
 */
package expo.modules.vlcplayer

class AlEntrarEnSegundoPlano : Function0<Unit> {
    override fun invoke() {
        MotorVlc.aFondo()
    }
}
