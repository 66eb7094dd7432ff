package expo.modules.vlcplayer

import expo.modules.kotlin.Promise

class VlcPlayerModuleDefinitionLambda20InlinedAsyncFunction4 : Function2<Array<Any?>, Promise, Unit> {
    override fun invoke(args: Array<Any?>, promise: Promise) {
        // Promise-taking variant: the promise itself is passed on as the argument.
        val doubleValue = ((promise as Any) as Double).toDouble()
        // toLong drops the fraction toward zero, so 2500.9 reaches saltarA as 2500.
        MotorVlc.saltarA(doubleValue.toLong())
    }
}
