// Sustituto (stand-in) de Expo / React Native, que aquí no corre: hace de anfitrión de los
// módulos. Le da a cada módulo su appContext, corre sus ganchos (OnCreate, OnNewIntent, primer y
// segundo plano, OnDestroy) y hace de lado JS: llama una Function o AsyncFunction por módulo y
// nombre, crea, pone props y destruye las vistas, y recibe los eventos que le mandan.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/** Lo que llega al lado JS: quién lo manda (nombre del módulo o la vista), el evento y sus datos. */
data class EventoJs(val origen: Any, val nombre: String, val datos: Map<String, Any?>)

class AppContext(actividad: Activity, modulos: List<Module>) {
  private val actividad = WeakReference(actividad)
  val reactContext: Context? = actividad.applicationContext
  val currentActivity: Activity? get() = actividad.get()

  /** Los eventos recibidos por el lado JS, en orden. */
  val eventos = CopyOnWriteArrayList<EventoJs>()

  private val definiciones: Map<String, ModuleDefinitionData> = modulos.associate { m ->
    m.appContext = this
    m.definicion = m.definition()
    m.definicion.nombre to m.definicion
  }

  init {
    definiciones.values.forEach { d -> d.alCrear.forEach { it() } }
  }

  internal fun recibirEvento(origen: Any, nombre: String, datos: Map<String, Any?>) {
    eventos.add(EventoJs(origen, nombre, datos))
  }

  // ---- Ciclo de vida de la actividad anfitriona -------------------------------

  fun onNewIntent(intent: Intent) = definiciones.values.forEach { d -> d.alNuevoIntent.forEach { it(intent) } }
  fun onHostResume() = definiciones.values.forEach { d -> d.alPrimerPlano.forEach { it() } }
  fun onHostPause() = definiciones.values.forEach { d -> d.alSegundoPlano.forEach { it() } }
  fun onDestroy() = definiciones.values.forEach { d -> d.alDestruir.forEach { it() } }

  // ---- El lado JS ---------------------------------------------------------------

  /** Llama la Function o AsyncFunction `funcion` del módulo con los argumentos de JS. */
  fun llamar(modulo: String, funcion: String, vararg args: Any?): Any? {
    val f = definiciones.getValue(modulo).funciones[funcion] ?: error("$modulo.$funcion no existe")
    return f(arrayOf(*args))
  }

  /** Crea la vista del módulo sobre la actividad actual. */
  fun crearVista(modulo: String): View {
    val clase = definiciones.getValue(modulo).vista!!.clase.java
    return clase.getConstructor(Context::class.java, AppContext::class.java).newInstance(currentActivity, this)
  }

  /** Pone una tanda de props, en el orden en que vienen, y avisa OnViewDidUpdateProps. */
  fun ponerProps(vista: View, props: Map<String, Any?>) {
    val d = definicionDe(vista)
    props.forEach { (nombre, valor) -> d.props.getValue(nombre)(vista, valor) }
    d.alActualizar(vista)
  }

  fun destruirVista(vista: View) = definicionDe(vista).alDestruirVista(vista)

  private fun definicionDe(vista: View) = definiciones.values.mapNotNull { it.vista }.first { it.clase.isInstance(vista) }
}

/** La promesa de JS de una AsyncFunction. */
interface Promise
