// Sustituto (stand-in) de Expo: el evento de una vista, con el nombre de su propiedad, al lado JS.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class EventDispatcher {
  operator fun getValue(vista: ExpoView, propiedad: KProperty<*>): (Map<String, Any?>) -> Unit =
    { datos -> vista.appContext.recibirEvento(vista, propiedad.name, datos) }
}
