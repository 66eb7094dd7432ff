/*
 * Returns the current RedibujoVentana.cuadrosUltimaTanda and ignores all arguments.
 */
package expo.modules.vlcplayer

class FuncionRedibujoUltimo : Function1<Array<Any?>, Any?> {
    override fun invoke(args: Array<Any?>): Any? {
        return RedibujoVentana.cuadrosUltimaTanda
    }
}
