package hn.tevisat.tslivetv

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import expo.modules.cajasistema.CajaSistemaModule
import expo.modules.cajasistema.CajaSistemaPackage
import expo.modules.cajasistema.TeclasCaja
import expo.modules.kotlin.AppContext
import expo.modules.vlcplayer.VlcPlayerModule

/**
 * El arranque de la app: arma el AppContext con los módulos y el paquete que lista el
 * autolinking, y les pasa la creación, los intents nuevos, el primer y segundo plano, el cierre
 * y cada tecla.
 */
class MainActivity : Activity() {
  lateinit var appContext: AppContext

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    CajaSistemaPackage().createReactActivityLifecycleListeners(this)
      .forEach { it.onCreate(this, savedInstanceState) }
    appContext = AppContext(this, listOf(CajaSistemaModule(), VlcPlayerModule()))
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    appContext.onNewIntent(intent)
  }

  override fun onResume() {
    super.onResume()
    appContext.onHostResume()
  }

  override fun onPause() {
    appContext.onHostPause()
    super.onPause()
  }

  override fun onDestroy() {
    appContext.onDestroy()
    super.onDestroy()
  }

  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    TeclasCaja.avisar(event)
    return super.dispatchKeyEvent(event)
  }
}
