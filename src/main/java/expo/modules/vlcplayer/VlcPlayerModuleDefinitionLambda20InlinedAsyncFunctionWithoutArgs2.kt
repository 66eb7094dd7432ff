package expo.modules.vlcplayer

class VlcPlayerModuleDefinitionLambda20InlinedAsyncFunctionWithoutArgs2 : Function1<Array<Any?>, Any?> {
    override fun invoke(args: Array<Any?>): Any? {
        return MotorVlc.duracion().toDouble()
    }
}
