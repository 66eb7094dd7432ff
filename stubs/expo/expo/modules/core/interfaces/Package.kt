// Sustituto (stand-in) de Expo: el paquete que el autolinking registra y sus escuchas de actividad.
package expo.modules.core.interfaces

import android.app.Activity
import android.content.Context
import android.os.Bundle

interface Package {
  fun createReactActivityLifecycleListeners(activityContext: Context): List<ReactActivityLifecycleListener>
}

interface ReactActivityLifecycleListener {
  fun onCreate(activity: Activity, savedInstanceState: Bundle?)
}
