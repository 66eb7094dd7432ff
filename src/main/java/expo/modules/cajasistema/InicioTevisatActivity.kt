package expo.modules.cajasistema

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * El alias como lanzador (categoría HOME). Abre la actividad de
 * arranque de la app con Inicio.ACCION_INICIO y se cierra.
 */
class InicioTevisatActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val lanzado = try {
            // Prefers the leanback launch intent and falls back to the regular launcher intent.
            val intent = packageManager
                .getLeanbackLaunchIntentForPackage(packageName)
                ?: packageManager.getLaunchIntentForPackage(packageName)
            val componente = intent?.component
            if (componente != null) {
                // Only the component is reused. The started activity receives ACCION_INICIO
                // instead of the launch intent's own action.
                startActivity(
                    Intent(Inicio.ACCION_INICIO)
                        .setComponent(componente)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                true
            } else {
                false
            }
        } catch (_: Throwable) {
            false
        }
        // Si nada abrió, por lo menos que no se quede el usuario
        // varado: va al original.
        if (!lanzado) {
            Inicio.abrirInicioOriginal(this)
        }
        finish()
        // No transition animation, so this pass-through activity isn't seen.
        overridePendingTransition(0, 0)
    }
}
