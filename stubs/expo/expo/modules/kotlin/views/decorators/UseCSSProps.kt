// Sustituto (stand-in) de Expo: las props de CSS (fondo, bordes) no las usa nadie aquí.
package expo.modules.kotlin.views.decorators

import expo.modules.kotlin.views.ViewDefinitionBuilder

fun ViewDefinitionBuilder<*>.UseCSSProps() {}
