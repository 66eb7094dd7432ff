/*
 * Robolectric tests drive the CajaSistema module through caja(), after faking installed packages
 * and their activities in the shadow PackageManager. They cover listing TV apps with cached banner
 * or icon images, turning this app into the home screen and back, opening the original home, apps
 * and settings, and the startup counter that forces a rescue on an unconfirmed third start. The
 * alias activity and the ordered-broadcast receiver are tested too. Started intents are read back
 * from the shadow application.
 */
package hn.tevisat.tslivetv

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.provider.Settings
import expo.modules.cajasistema.InicioReceiver
import expo.modules.cajasistema.InicioTevisatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

class CajaSistemaTest : Base() {
  private val app get() = RuntimeEnvironment.getApplication()
  private val pm get() = shadowOf(app.packageManager)
  /**
   * When installed, this component makes ponerseDeInicio answer fabricante and open it.
   */
  private val selector = ComponentName("com.qstar.apps.moresettings", "com.qstar.apps.moresettings.chooselauncher.HomeSelectorActivity")
  /**
   * Installed by instalarGoogle; once present, dejarDeSerInicio and abrirInicioOriginal start it
   * explicitly.
   */
  private val google = ComponentName("com.google.android.tvlauncher", "com.google.android.tvlauncher.MainActivity")

  // Solo abren las actividades que algún paquete instalado declara.
  @Before fun aparato() = shadowOf(app).checkActivities(true)

  /** Instala un paquete con una actividad que atiende esas acciones (y categorías). */
  private fun instalar(comp: ComponentName, version: Long = 1, banner: Boolean = false, vararg filtros: Pair<String, String?>) {
    // The longVersionCode set here shows up in the cached image name, as in com.cine-3-b.png.
    pm.installPackage(PackageInfo().apply { packageName = comp.packageName; longVersionCode = version })
    val ai = pm.addActivityIfNotPresent(comp)
    // With banner set, the activity gets a banner resource that resolves to a blue ColorDrawable,
    // so appsDeTele reports esBanner true.
    if (banner) { ai.banner = 0x7f080001; pm.addDrawableResolution(comp.packageName, 0x7f080001, ColorDrawable(Color.BLUE)) }
    // Each pair becomes a filter with CATEGORY_DEFAULT plus the optional category, which implicit
    // intents for that action need in order to resolve.
    for ((accion, categoria) in filtros) pm.addIntentFilterForActivity(comp, IntentFilter(accion).apply {
      addCategory(Intent.CATEGORY_DEFAULT); categoria?.let { addCategory(it) } })
  }
  /**
   * Installs an app whose Principal activity answers MAIN with the leanback launcher category.
   */
  private fun tele(pkg: String, version: Long = 1, banner: Boolean = false) =
    instalar(ComponentName(pkg, "$pkg.Principal"), version, banner, Intent.ACTION_MAIN to Intent.CATEGORY_LEANBACK_LAUNCHER)
  private fun instalarGoogle() = instalar(google, filtros = arrayOf(Intent.ACTION_MAIN to Intent.CATEGORY_HOME))
  private fun abierta() = shadowOf(app).nextStartedActivity
  private fun prefs() = app.getSharedPreferences("tslive_inicio", Context.MODE_PRIVATE)

  @Test fun appsDeTeleConBannerOIcono() {
    tele("com.cine", 3, banner = true); tele("com.radio", 7); tele("com.android.tv.settings")
    arrancar()
    // Sorted by paquete so the order does not matter; com.android.tv.settings must be missing from
    // the result even though it was installed.
    @Suppress("UNCHECKED_CAST") val apps = (caja("appsDeTele") as List<Map<String, Any>>).sortedBy { it["paquete"] as String }
    assertEquals(listOf("com.cine" to true, "com.radio" to false), apps.map { it["paquete"] to it["esBanner"] })
    val banner = File((apps[0]["imagen"] as String).removePrefix("file://"))
    assertEquals(File(app.cacheDir, "banners/com.cine-3-b.png"), banner)
    // The banner is expected at 320 px wide, the icon at 160 px high.
    assertEquals(320, BitmapFactory.decodeFile(banner.path).width)
    assertEquals("com.radio-7-i.png", File(apps[1]["imagen"] as String).name)
    assertEquals(160, BitmapFactory.decodeFile(File(app.cacheDir, "banners/com.radio-7-i.png").path).height)
    // After reinstalling at version 4, listing again must leave only com.cine-4-b.png, so the
    // version-3 file is deleted.
    tele("com.cine", 4, banner = true)
    caja("appsDeTele")
    assertEquals(listOf("com.cine-4-b.png", "com.radio-7-i.png"), File(app.cacheDir, "banners").list()!!.sorted())
  }

  @Test fun ponerseDeInicioSegunLoQueAbra() {
    arrancar()
    // At first both checks are false; with nothing else installed, ponerseDeInicio answers boton
    // and turns the alias on.
    assertEquals(false, caja("aliasDeInicio"))
    assertEquals(false, caja("somosInicio"))
    assertEquals("boton", caja("ponerseDeInicio"))
    assertEquals(true, caja("aliasDeInicio"))
    assertEquals(true, caja("somosInicio"))
    // A settings activity for ACTION_HOME_SETTINGS changes the answer to ajustes; adding the
    // selector then wins with fabricante.
    instalar(ComponentName("com.android.tv.settings", "Inicios"), filtros = arrayOf(Settings.ACTION_HOME_SETTINGS to null))
    assertEquals("ajustes", caja("ponerseDeInicio"))
    instalar(selector)
    assertEquals("fabricante", caja("ponerseDeInicio"))
    assertEquals(selector, abierta().component)
  }

  @Test fun dejarDeSerInicio() {
    arrancar()
    caja("ponerseDeInicio")
    // With no other home installed, leaving returns false, yet the alias is off and the activity
    // keeps running.
    assertEquals(false, caja("dejarDeSerInicio"))
    assertEquals(false, caja("aliasDeInicio"))
    assertFalse(act.isFinishing)
    instalarGoogle()
    assertEquals(true, caja("dejarDeSerInicio"))
    assertEquals(google, abierta().component)
    assertTrue(act.isFinishing)
  }

  @Test fun abrirInicioOriginal() {
    instalar(ComponentName("com.otro", "com.otro.Inicio"), filtros = arrayOf(Intent.ACTION_MAIN to Intent.CATEGORY_HOME))
    arrancar()
    caja("ponerseDeInicio")
    // While the alias is on, opening the original home is refused.
    assertEquals(false, caja("abrirInicioOriginal"))
    caja("dejarDeSerInicio")
    assertEquals(true, caja("abrirInicioOriginal"))
    // With only com.otro installed, the started intent names no component; after instalarGoogle it
    // targets that component.
    assertEquals(null, abierta().component)
    instalarGoogle()
    assertEquals(true, caja("abrirInicioOriginal"))
    assertEquals(google, abierta().component)
  }

  @Test fun marcarListoYUltimoRescate() {
    caja2Arranques()
    // marcarListo removes the startup list, and with no rescue yet ultimoRescate is null.
    assertEquals(true, caja("marcarListo"))
    assertNull(prefs().getString("arranques", null))
    assertNull(caja("ultimoRescate"))
  }

  private fun caja2Arranques() {
    expo.modules.cajasistema.Inicio.ponerAlias(app, true)
    // Each start with the alias on appends one timestamp.
    repeat(2) { arrancar() }
    assertEquals(2, prefs().getString("arranques", "")!!.split(',').size)
  }

  @Test fun rescateAlTercerArranqueSinListo() {
    instalarGoogle()
    caja2Arranques()
    val antes = System.currentTimeMillis()
    // This third unconfirmed start must finish the activity, switch the alias off, show the toast
    // and open the original home.
    arrancar()
    assertTrue(act.isFinishing)
    assertFalse(expo.modules.cajasistema.Inicio.aliasPrendido(app))
    assertEquals("TSLIVE tuvo un problema al abrir. La caja usa por ahora el inicio original.", ShadowToast.getTextOfLatestToast())
    assertEquals(google, abierta().component)
    // ultimoRescate comes back as a Double millisecond timestamp, at or after antes.
    assertTrue((caja("ultimoRescate") as Double) >= antes)
  }

  @Test fun arranquesDeHaceMasDeCincoMinutosNoCuentan() {
    expo.modules.cajasistema.Inicio.ponerAlias(app, true)
    val ahora = System.currentTimeMillis()
    // Seeds entries 400 s and 1 s old plus an unparsable one; after the new start only 2 remain,
    // so no rescue happens.
    prefs().edit().putString("arranques", "${ahora - 400_000},${ahora - 1000},basura").commit()
    arrancar()
    assertFalse(act.isFinishing)
    assertEquals(2, prefs().getString("arranques", "")!!.split(',').size)
  }

  @Test fun sinAliasNoSeCuentanArranques() {
    // With the alias off, three starts record nothing and trigger no rescue.
    repeat(3) { arrancar() }
    assertFalse(act.isFinishing)
    assertNull(prefs().getString("arranques", null))
  }

  @Test fun teclasVigiladasOrdenadasYVersion() {
    arrancar()
    @Suppress("UNCHECKED_CAST") val teclas = caja("teclasVigiladas") as List<Int>
    // Exactly 27 watched key codes are expected, in ascending order.
    assertEquals(27, teclas.size)
    assertEquals(teclas.sorted(), teclas)
    assertEquals(2, caja("cajaSistemaVersion"))
  }

  @Test fun abrirApp() {
    tele("com.cine")
    arrancar()
    assertEquals(true, caja("abrirApp", "com.cine"))
    assertEquals(ComponentName("com.cine", "com.cine.Principal"), abierta().component)
    // A package that is not installed gives false.
    assertEquals(false, caja("abrirApp", "com.no.esta"))
  }

  @Test fun abrirAjustes() {
    arrancar()
    // Before any settings activity is installed, the request gives false.
    assertEquals(false, caja("abrirAjustes", "wifi"))
    instalar(ComponentName("com.android.tv.settings", "Ajustes"), 1, false,
      Settings.ACTION_SETTINGS to null, Settings.ACTION_WIFI_SETTINGS to null)
    assertEquals(true, caja("abrirAjustes", "wifi"))
    assertEquals(Settings.ACTION_WIFI_SETTINGS, abierta().action)
    // Both inicio and an unknown name fall back to plain ACTION_SETTINGS.
    assertEquals(true, caja("abrirAjustes", "inicio"))
    assertEquals(Settings.ACTION_SETTINGS, abierta().action)
    assertEquals(true, caja("abrirAjustes", "otra"))
    assertEquals(Settings.ACTION_SETTINGS, abierta().action)
  }

  @Test fun aliasComoInicioAbreLaAppConInicio() {
    // Launched as a home activity, the alias must start MainActivity with the INICIO action and
    // finish itself.
    val alias = Robolectric.buildActivity(InicioTevisatActivity::class.java,
      Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).create().get()
    val abierto = shadowOf(alias).nextStartedActivity
    assertEquals("hn.tevisat.tslivetv.INICIO", abierto.action)
    assertEquals(MainActivity::class.java.name, abierto.component!!.className)
    assertTrue(alias.isFinishing)
  }

  @Test fun receptorPoneYQuitaElInicio() {
    // Sends an ordered broadcast straight to InicioReceiver, with a final receiver that captures
    // the result code and data, starting from RESULT_CANCELED (0).
    fun mandar(accion: String): Pair<Int, String?> {
      var r: Pair<Int, String?>? = null
      app.sendOrderedBroadcast(Intent(accion).setClass(app, InicioReceiver::class.java), null, object : android.content.BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) { r = resultCode to resultData }
      }, null, Activity.RESULT_CANCELED, null, null)
      // esperar idles the main looper until the final receiver has stored the result.
      esperar { r != null }
      return r!!
    }
    // PONER and QUITAR answer code 1 with the resulting state; an unknown action keeps code 0 but
    // still reports the state.
    assertEquals(1 to "inicio=true", mandar(InicioReceiver.ACCION_PONER))
    assertEquals(1 to "inicio=false", mandar(InicioReceiver.ACCION_QUITAR))
    assertEquals(0 to "inicio=false", mandar("hn.tevisat.tslivetv.OTRA"))
  }
}
