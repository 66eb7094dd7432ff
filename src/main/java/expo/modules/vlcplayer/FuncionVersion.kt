/*
 * Returns a fixed version string and ignores all arguments.
 */
package expo.modules.vlcplayer

class FuncionVersion : Function1<Array<Any?>, Any?> {
    override fun invoke(args: Array<Any?>): Any? {
        return "0.11.2"
    }
}
