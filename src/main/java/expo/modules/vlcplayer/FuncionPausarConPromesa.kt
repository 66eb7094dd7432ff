package expo.modules.vlcplayer

import expo.modules.kotlin.Promise

class FuncionPausarConPromesa : Function2<Array<Any?>, Promise, Unit> {
    override fun invoke(args: Array<Any?>, promise: Promise) {
        // Promise-taking variant: the argument is read from args[0], not from the promise.
        MotorVlc.pausar(args[0] as Boolean)
    }
}
