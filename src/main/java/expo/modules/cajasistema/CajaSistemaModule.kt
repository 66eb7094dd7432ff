package expo.modules.cajasistema

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Build

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.File

// Módulo nativo de la caja: apps de tele, abrir apps y ajustes, rol de inicio y teclas.
class CajaSistemaModule : Module() {
  private val ctx get() = appContext.reactContext ?: error("sin contexto")

  override fun definition() = ModuleDefinition {
    Name("CajaSistema")

    // Versión del módulo nativo.
    Function("cajaSistemaVersion") { 2 }

    // Apps con entrada LEANBACK_LAUNCHER, sin las de FUERA ni la propia, cada una
    // con su banner (o ícono) guardado en la caché.
    AsyncFunction("appsDeTele") {
      val pm = ctx.packageManager
      val principal = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
      val banners = File(ctx.cacheDir, "banners").apply { mkdirs() }
      val vistos = HashSet<String>()
      val out = ArrayList<Map<String, Any>>()
      for (ri in pm.queryIntentActivities(principal, 0)) {
        val ai = ri.activityInfo ?: continue
        val pkg = ai.packageName
        // A package with several leanback activities is listed once, from the first one returned.
        if (pkg in FUERA || pkg == ctx.packageName || !vistos.add(pkg)) continue
        // Any failure for one app skips only that app; the rest of the list still returns.
        try {
          val v = versionDe(pm, pkg)
          // Usa el BANNER de la app; si la app no lo trae, cae al ícono.
          val bnr = ai.loadBanner(pm) ?: ai.applicationInfo?.loadBanner(pm)
          // The version in the name means an app update misses the cache and redraws. The
          // "-b"/"-i" suffix keeps a banner and an icon for the same version from sharing a file.
          val archivo = if (bnr != null) "$pkg-$v-b.png" else "$pkg-$v-i.png"
          val img = bnr?.let { guardar(banners, archivo, it, 320, 180) }
            ?: guardar(banners, archivo, ri.loadIcon(pm), 160, 160)
          out.add(mapOf("paquete" to pkg, "nombre" to ri.loadLabel(pm).toString(),
            "imagen" to img, "esBanner" to (bnr != null)))
        } catch (e: Throwable) {}
      }
      out
    }

    // Se pone como inicio: activa el alias y abre el selector del fabricante o los
    // ajustes de inicio; si nada de eso se abre, devuelve "boton".
    Function("ponerseDeInicio") {
      // If the alias can't be enabled, no selector or settings screen is opened.
      if (!Inicio.ponerAlias(ctx, true)) return@Function "no"
      if (Inicio.abrirSelectorFabricante(ctx, appContext.currentActivity)) return@Function "fabricante"
      if (lanzar(Intent(android.provider.Settings.ACTION_HOME_SETTINGS))) return@Function "ajustes"
      "boton"
    }
    Function("somosInicio") { Inicio.somosInicio(ctx) }
    Function("aliasDeInicio") { Inicio.aliasPrendido(ctx) }
    // Apaga el alias de inicio y abre el selector del fabricante o el inicio original;
    // si se pudo abrir alguno, cierra la tarea propia.
    Function("dejarDeSerInicio") {
      Inicio.ponerAlias(ctx, false)
      // The original home is tried only if the manufacturer selector did not open.
      val ok = Inicio.abrirSelectorFabricante(ctx, appContext.currentActivity) ||
        Inicio.abrirInicioOriginal(ctx)
      if (ok) runCatching { appContext.currentActivity?.finishAndRemoveTask() }
      ok
    }
    Function("abrirInicioOriginal") { Inicio.abrirInicioOriginal(ctx) }
    Function("marcarListo") { Inicio.marcarListo(ctx); true }

    Function("ultimoRescate") {
      // Returned as a Double for JS numbers; null passes through when there is no value.
      Inicio.ultimoRescate(ctx)?.toDouble()
    }
    Events("onBotonInicio", "onTecla")
    // Códigos de tecla que se vigilan, ordenados.
    Function("teclasVigiladas") { TeclasCaja.VIGILADAS.sorted() }

    // Las teclas llegan por TeclasCaja: se escucha al crear el módulo y se suelta al
    // destruirlo.
    OnCreate {
      TeclasCaja.escuchar(this@CajaSistemaModule) { keyCode, accion, repeticion ->
        runCatching {
          sendEvent(
            "onTecla",
            mapOf("keyCode" to keyCode, "accion" to accion, "repeticion" to repeticion),
          )
        }
      }
    }
    OnDestroy {
      TeclasCaja.soltar(this@CajaSistemaModule)
    }
    OnNewIntent {
      // The event fires for the custom action or a HOME intent delivered while the app is already
      // running.
      if (it.action == Inicio.ACCION_INICIO || (it.action == Intent.ACTION_MAIN && it.hasCategory(Intent.CATEGORY_HOME))) {
        sendEvent("onBotonInicio", mapOf<String, Any>())
      }
    }
    OnActivityEntersBackground {
      runCatching { Inicio.marcarListo(ctx) }
    }

    // Resuelve con leanback primero y cae al launch normal.
    Function("abrirApp") { paquete: String ->
      val pm = ctx.packageManager
      val i = pm.getLeanbackLaunchIntentForPackage(paquete)
        ?: pm.getLaunchIntentForPackage(paquete)
      if (i != null) lanzar(i) else false
    }

    // Abre los ajustes de wifi, de inicio o los generales; si falla, los generales.
    Function("abrirAjustes") { que: String ->
      val action = when (que) {
        "wifi" -> android.provider.Settings.ACTION_WIFI_SETTINGS
        "inicio" -> android.provider.Settings.ACTION_HOME_SETTINGS
        else -> android.provider.Settings.ACTION_SETTINGS
      }
      lanzar(Intent(action)) || lanzar(Intent(android.provider.Settings.ACTION_SETTINGS))
    }
  }

  private fun lanzar(i: Intent): Boolean = try {
    // Lanza desde la Activity actual si la hay; si no, desde el contexto.
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    (appContext.currentActivity ?: ctx).startActivity(i)
    true
  } catch (e: android.content.ActivityNotFoundException) {
    false
  } catch (e: SecurityException) {
    false
  }

  private fun versionDe(pm: PackageManager, paquete: String): Long = try {
    val pi = pm.getPackageInfo(paquete, 0)
    // longVersionCode exists only from API 28 (P); older devices use the int versionCode.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
  } catch (e: Throwable) {
    // If the package info can't be read, version 0 is used, giving names like "pkg-0-b.png".
    0L
  }

  private fun guardar(carpeta: File, nombre: String, d: Drawable, w: Int, h: Int): String {
    val f = File(carpeta, nombre)
    if (f.exists()) return "file://${f.absolutePath}"
    // Al cambiar la versión, tira las versiones viejas de ESA misma app para que el caché no crezca sin freno.
    val prefijo = nombre.substringBefore('-') + "-"
    carpeta.listFiles()?.filter { it.name.startsWith(prefijo) && it.name != nombre }?.forEach { it.delete() }
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    d.setBounds(0, 0, w, h)
    d.draw(Canvas(bmp))
    // Escribe a un temporal único y renombra al final: dos llamadas que guarden la misma imagen nunca comparten el archivo.
    val tmp = File(carpeta, "$nombre.${System.nanoTime()}.tmp")
    tmp.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    bmp.recycle()
    // If the rename fails, the temporary file is removed so no ".tmp" is left behind in the
    // folder.
    if (!tmp.renameTo(f)) tmp.delete()
    return "file://${f.absolutePath}"
  }

  companion object {
    // Paquetes que no se listan entre las apps de tele.
    private val FUERA = setOf(
      "com.android.tv.settings",
      "com.google.android.tvlauncher"
    )
  }
}
