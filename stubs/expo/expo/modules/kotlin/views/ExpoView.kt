// Sustituto (stand-in) de Expo: la vista base de los módulos y el DSL de su definición.
package expo.modules.kotlin.views

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.convertir
import kotlin.reflect.KClass
import kotlin.reflect.typeOf

open class ExpoView(context: Context, val appContext: AppContext) : LinearLayout(context) {
  // Aquí la vista ya vive en una ventana de Android, que la mide y la acomoda siempre.
  open val shouldUseAndroidLayout: Boolean = false
}

class ViewDefinitionBuilder<T : View>(val clase: KClass<T>) {
  @PublishedApi internal val props = LinkedHashMap<String, (View, Any?) -> Unit>()
  @PublishedApi internal var alActualizar: (View) -> Unit = {}
  @PublishedApi internal var alDestruirVista: (View) -> Unit = {}

  fun Events(vararg names: String) {}

  inline fun <reified V : View, reified P> Prop(name: String, noinline body: (view: V, prop: P) -> Unit) {
    val tipo = typeOf<P>()
    props[name] = { v, valor -> body(v as V, convertir(valor, tipo) as P) }
  }

  inline fun <reified V : View> OnViewDidUpdateProps(noinline body: (view: V) -> Unit) {
    alActualizar = { body(it as V) }
  }

  inline fun <reified V : View> OnViewDestroys(noinline body: (view: V) -> Unit) {
    alDestruirVista = { body(it as V) }
  }
}
