package expo.modules.cajasistema

import android.app.Activity
import android.content.Context
import android.os.Bundle
import expo.modules.core.interfaces.Package
import expo.modules.core.interfaces.ReactActivityLifecycleListener

/**
 * Enchufe que el autolinking registra solo. Por aquí se entera del
 * arranque de la app y le pide a Inicio que anote el arranque; si
 * Inicio dice que toca, hace el rescate.
 */
class CajaSistemaPackage : Package {
    override fun createReactActivityLifecycleListeners(
        activityContext: Context
    ): List<ReactActivityLifecycleListener> =
        listOf(object : ReactActivityLifecycleListener {
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                try {
                    // The failure counter and the rescue run inside a catch-all, so neither can
                    // ever stop the host activity from being created.
                    if (Inicio.anotarArranque(activity.applicationContext)) {
                        // Gets the activity itself, not the application context, so it can finish
                        // and remove its task.
                        Inicio.rescatar(activity)
                    }
                } catch (_: Throwable) {}
            }
        })
}
