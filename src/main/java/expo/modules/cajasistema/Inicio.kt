package expo.modules.cajasistema

import android.app.Activity
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.widget.Toast

/**
 * El inicio rescatable: la app se puede poner como pantalla de inicio
 * prendiendo el alias InicioTevisatActivity.
 * Si la app arranca 3 veces en menos de 5 minutos sin llegar a
 * "listo" (marcarListo), se saca sola del inicio, vuelve al inicio
 * original y termina el proceso. El contador se limpia al llegar a
 * "listo" y cuando el alias no está puesto.
 */
object Inicio {
    const val ACCION_INICIO = "hn.tevisat.tslivetv.INICIO"
    private const val PREFS = "tslive_inicio"
    private const val K_ARRANQUES = "arranques"
    private const val K_RESCATE = "rescate_en"
    private const val PROP_INICIO_QSTAR = "persist.sys.home.pkg"
    private const val TOPE = 3
    /**
     * 5 * 60 * 1000 = 300000 ms.
     */
    private const val VENTANA_MS = 5 * 60 * 1000L

    // El lanzador original de Google TV.
    private val GOOGLE = ComponentName(
        "com.google.android.tvlauncher", "com.google.android.tvlauncher.MainActivity")

    // El selector de inicio del fabricante (QStar).
    private val SELECTOR_QSTAR = ComponentName(
        "com.qstar.apps.moresettings",
        "com.qstar.apps.moresettings.chooselauncher.HomeSelectorActivity")

    /**
     * Reads a system property through reflection. Returns null when the property is missing or
     * blank, or when reflection fails.
     */
    private fun propiedad(nombre: String): String? {
        return try {
            val clase = Class.forName("android.os.SystemProperties")
            val get = clase.getMethod("get", String::class.java)
            (get.invoke(null, nombre) as? String)?.trim()?.takeIf { it.isNotEmpty() }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * true si el aparato trae un selector de inicio del fabricante
     * (QStar).
     */
    fun haySelectorFabricante(ctx: Context): Boolean = try {
        // A missing component makes this call throw, so any exception here means false.
        ctx.packageManager.getActivityInfo(SELECTOR_QSTAR, 0)
        true
    } catch (_: Throwable) {
        false
    }

    /**
     * Abre el selector de lanzador del fabricante, desde `desde` si se
     * da. false si no abrió.
     */
    fun abrirSelectorFabricante(ctx: Context, desde: Activity?): Boolean {
        return try {
            val i = Intent()
                .setComponent(SELECTOR_QSTAR)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            (desde ?: ctx).startActivity(i)
            true
        } catch (_: Throwable) {
            false
        }
    }

    fun alias(ctx: Context) = ComponentName(
        ctx.packageName, InicioTevisatActivity::class.java.name)

    /** ¿El lanzador está puesto (declaración o ajuste guardado)? */
    fun aliasPrendido(ctx: Context): Boolean {
        val pm = ctx.packageManager
        return try {
            when (val estado = pm.getComponentEnabledSetting(alias(ctx))) {
                // DEFAULT means no setting has been saved, so the enabled flag declared in the
                // manifest decides. MATCH_DISABLED_COMPONENTS still finds the alias when it is
                // declared disabled.
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT -> pm.getActivityInfo(
                    alias(ctx), PackageManager.MATCH_DISABLED_COMPONENTS).enabled
                else -> estado == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            }
        } catch (_: Throwable) {
            false
        }
    }

    /** Pone o quita el lanzador. true si el sistema aceptó el cambio. */
    fun ponerAlias(ctx: Context, prendido: Boolean): Boolean {
        return try {
            // DONT_KILL_APP keeps this process alive while the alias is toggled.
            ctx.packageManager.setComponentEnabledSetting(
                alias(ctx),
                if (prendido) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP)
            true
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * ¿Somos el inicio? Si la propiedad persist.sys.home.pkg existe,
     * manda ella: somos inicio si apunta a nuestro paquete Y el
     * lanzador está prendido. Si no hay propiedad, cae al rol del
     * sistema y, sin rol, a quién resuelve el HOME.
     */
    fun somosInicio(ctx: Context): Boolean {
        // When the property exists, it overrides the role and HOME checks. Only the part before
        // '/' is compared, so "pkg" and "pkg/Activity" both match.
        propiedad(PROP_INICIO_QSTAR)?.let { home ->
            return home.substringBefore('/') == ctx.packageName &&
                aliasPrendido(ctx)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                val roles = ctx.getSystemService(RoleManager::class.java)
                // The role is used only when the system offers it. Otherwise the check falls
                // through to HOME resolution.
                if (roles != null && roles.isRoleAvailable(RoleManager.ROLE_HOME)) {
                    return roles.isRoleHeld(RoleManager.ROLE_HOME)
                }
            } catch (_: Throwable) {}
        }
        return try {
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            val resuelto = ctx.packageManager
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
                ?.activityInfo?.packageName
            // When no default home is chosen, the resolved package is not ours, so this gives
            // false.
            resuelto == ctx.packageName
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Abre el inicio ORIGINAL del aparato (el de Google por componente,
     * luego el HOME genérico). true si alguno abrió.
     */
    fun abrirInicioOriginal(ctx: Context): Boolean {
        try {
            ctx.startActivity(
                Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME)
                    .setComponent(GOOGLE)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return true
        } catch (_: Throwable) {}
        // Con el alias puesto, el HOME genérico podría volver a abrirnos.
        if (aliasPrendido(ctx)) return false
        return try {
            ctx.startActivity(
                Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (_: Throwable) {
            false
        }
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Anota este arranque. true si toca rescatar (tres arranques en
     * menos de 5 minutos sin marcarListo). Solo cuenta con el
     * lanzador puesto; sin él se limpia y no molesta.
     */
    fun anotarArranque(ctx: Context): Boolean {
        // Counts only while the alias is on. With it off, stale entries are cleared so they can't
        // trigger a rescue later.
        if (!aliasPrendido(ctx)) {
            prefs(ctx).edit().remove(K_ARRANQUES).apply()
            return false
        }
        val ahora = System.currentTimeMillis()
        // Stored as comma-separated millisecond times, and pieces that don't parse are dropped.
        // The filter also drops future times, such as after the clock moves back. Example: now =
        // 1000000 keeps 800000 (200000 ms old) and drops 600000 (400000 ms old).
        val viejos = prefs(ctx).getString(K_ARRANQUES, "")
            .orEmpty().split(',').mapNotNull { it.toLongOrNull() }
            .filter { ahora - it in 0L until VENTANA_MS }
        val lista = viejos + ahora
        // The count includes this start. Two earlier starts in the window plus this one give 3,
        // which means rescue. The list is cleared, so counting starts again from zero.
        if (lista.size >= TOPE) {
            // commit, not apply, so the write is on disk before a possible crash or kill that
            // follows.
            prefs(ctx).edit().remove(K_ARRANQUES).commit()
            return true
        }
        prefs(ctx).edit()
            .putString(K_ARRANQUES, lista.joinToString(",")).commit()
        return false
    }

    /** El arranque llegó a "listo": se limpia el contador. */
    fun marcarListo(ctx: Context) {
        prefs(ctx).edit().remove(K_ARRANQUES).apply()
    }

    /** Cuándo fue el último rescate (null si nunca). */
    fun ultimoRescate(ctx: Context): Long? =
        prefs(ctx).getLong(K_RESCATE, 0L).takeIf { it > 0L }

    /**
     * El rescate: quitar el lanzador, anotar la hora, mostrar el aviso,
     * abrir el inicio original, cerrar la tarea y terminar el proceso.
     */
    fun rescatar(activity: Activity) {
        val ctx = activity.applicationContext
        // The alias goes off first. While it is on, abrirInicioOriginal refuses the generic HOME
        // fallback.
        ponerAlias(ctx, false)
        // Read back by ultimoRescate. It is committed synchronously because the process is killed
        // shortly after.
        prefs(ctx).edit().putLong(K_RESCATE, System.currentTimeMillis()).commit()
        try {
            Toast.makeText(
                ctx,
                "TSLIVE tuvo un problema al abrir. La caja usa por ahora el inicio original.",
                Toast.LENGTH_LONG)
                .show()
        } catch (_: Throwable) {}
        abrirInicioOriginal(ctx)
        try { activity.finishAndRemoveTask() } catch (_: Throwable) {}
        // Leaves 3000 ms for the toast and the original home to start before the process ends.
        Handler(Looper.getMainLooper())
            .postDelayed({ Process.killProcess(Process.myPid()) }, 3000)
    }
}
