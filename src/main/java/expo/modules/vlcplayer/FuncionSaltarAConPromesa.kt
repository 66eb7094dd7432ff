package expo.modules.vlcplayer

import expo.modules.kotlin.Promise

class FuncionSaltarAConPromesa : Function2<Array<Any?>, Promise, Unit> {
    override fun invoke(args: Array<Any?>, promise: Promise) {
        // Promise-taking variant: the argument is read from args[0], not from the promise.
        // toLong drops the fraction toward zero, so 2500.9 reaches saltarA as 2500.
        MotorVlc.saltarA((args[0] as Number).toDouble().toLong())
    }
}
