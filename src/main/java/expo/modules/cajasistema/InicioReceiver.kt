package expo.modules.cajasistema

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Interruptores del lanzador por broadcast: PONER_INICIO prende el
 * alias y QUITAR_INICIO lo apaga. El código de resultado es 1 si el
 * cambio se aplicó, y el dato devuelve el estado del alias.
 */
class InicioReceiver : BroadcastReceiver() {
    companion object {
        const val ACCION_PONER = "hn.tevisat.tslivetv.PONER_INICIO"
        const val ACCION_QUITAR = "hn.tevisat.tslivetv.QUITAR_INICIO"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val ok = when (intent.action) {
            ACCION_PONER -> Inicio.ponerAlias(context, true)
            ACCION_QUITAR -> Inicio.ponerAlias(context, false)
            else -> false
        }
        // Result 1 only when the system accepted the change. Unknown actions always give 0.
        resultCode = if (ok) 1 else 0
        // Reports the alias state read after the change, for example "inicio=true".
        resultData = "inicio=" + Inicio.aliasPrendido(context)
    }
}
