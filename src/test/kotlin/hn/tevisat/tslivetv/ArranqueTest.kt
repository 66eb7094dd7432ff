package hn.tevisat.tslivetv

import org.junit.Assert.assertEquals
import org.junit.Test

class ArranqueTest : Base() {
  @Test fun humo() {
    arrancar()
    assertEquals(2, caja("cajaSistemaVersion"))
    assertEquals(true, vlc("vlcCarga"))
  }
}
