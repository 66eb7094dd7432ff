// Sustituto (stand-in) de Expo: el módulo y el DSL de su definición, con lo que los módulos usan.
package expo.modules.kotlin.modules

import android.content.Intent
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ViewDefinitionBuilder
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

abstract class Module {
  lateinit var appContext: AppContext
    internal set
  internal lateinit var definicion: ModuleDefinitionData

  abstract fun definition(): ModuleDefinitionData

  /** Manda un evento del módulo al lado JS. */
  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    appContext.recibirEvento(definicion.nombre, name, body ?: emptyMap())
  }
}

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block)

typealias ModuleDefinitionData = ModuleDefinitionBuilder

/** Los números de JS llegan como Double: se pasan al tipo que pide el Kotlin. */
@PublishedApi
internal fun convertir(valor: Any?, tipo: KType): Any? = when (tipo.classifier) {
  Int::class -> (valor as Number?)?.toInt()
  Double::class -> (valor as Number?)?.toDouble()
  else -> valor
}

class ModuleDefinitionBuilder {
  var nombre = ""
    private set
  @PublishedApi internal val funciones = HashMap<String, (Array<Any?>) -> Any?>()
  internal val alCrear = ArrayList<() -> Unit>()
  internal val alDestruir = ArrayList<() -> Unit>()
  internal val alPrimerPlano = ArrayList<() -> Unit>()
  internal val alSegundoPlano = ArrayList<() -> Unit>()
  internal val alNuevoIntent = ArrayList<(Intent) -> Unit>()
  var vista: ViewDefinitionBuilder<*>? = null
    private set

  fun Name(name: String) { nombre = name }
  /**
   * The names are dropped here, so any event name passes to the JS side. In Expo, this list
   * declares which events the module may send.
   */
  fun Events(vararg names: String) {}

  @JvmName("FunctionWithoutArgs")
  inline fun Function(name: String, crossinline body: () -> Any?) {
    funciones[name] = { body() }
  }

  inline fun <reified R, reified P0> Function(name: String, crossinline body: (P0) -> R) {
    val tipo = typeOf<P0>()
    funciones[name] = { args -> body(convertir(args[0], tipo) as P0) }
  }

  // Aquí una AsyncFunction corre y resuelve en el hilo que la llama.
  @JvmName("AsyncFunctionWithoutArgs")
  inline fun AsyncFunction(name: String, crossinline body: () -> Any?) =
    Function(name) { -> body() }

  inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    Function(name) { p0: P0 -> body(p0) }

  fun OnCreate(body: () -> Unit) { alCrear.add(body) }
  fun OnDestroy(body: () -> Unit) { alDestruir.add(body) }
  fun OnActivityEntersForeground(body: () -> Unit) { alPrimerPlano.add(body) }
  fun OnActivityEntersBackground(body: () -> Unit) { alSegundoPlano.add(body) }
  fun OnNewIntent(body: (Intent) -> Unit) { alNuevoIntent.add(body) }

  fun <T : android.view.View> View(clase: KClass<T>, block: ViewDefinitionBuilder<T>.() -> Unit) {
    vista = ViewDefinitionBuilder(clase).apply(block)
  }
}
