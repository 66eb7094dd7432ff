package expo.modules.vlcplayer

import android.content.Context
import android.net.wifi.WifiManager
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.net.URLDecoder
import java.util.UUID

/**
 * Búsqueda de cámaras ONVIF con WS-Discovery: manda un Probe al grupo
 * multicast y junta las respuestas (ProbeMatch) durante el tiempo pedido.
 */
object Onvif {
  // Adónde va el Probe (grupo y puerto de WS-Discovery); las pruebas lo apuntan a loopback.
  var destino = InetSocketAddress("239.255.255.250", 3702)

  private const val PREFIJO_NOMBRE = "onvif://www.onvif.org/name/"

  /** Una entrada por cámara, en el orden en que contestaron: direccion, xaddrs y nombre (si lo hay). */
  fun buscar(ctx: Context?, espera: Int): List<Map<String, Any>> {
    // Sin este candado el wifi de Android suele descartar el multicast.
    val candado = try {
      val wifi = ctx?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as? WifiManager
      wifi?.createMulticastLock("onvif")?.apply { setReferenceCounted(false); acquire() }
    } catch (e: Exception) {
      null
    }
    try {
      DatagramSocket().use { socket ->
        val probe = sondeo().toByteArray(Charsets.UTF_8)
        socket.send(DatagramPacket(probe, probe.size, destino))
        val camaras = LinkedHashMap<String, Map<String, Any>>()
        val fin = System.currentTimeMillis() + espera
        val buffer = ByteArray(65535)
        while (true) {
          val resta = fin - System.currentTimeMillis()
          if (resta <= 0) break
          socket.soTimeout = resta.toInt()
          val paquete = DatagramPacket(buffer, buffer.size)
          try {
            socket.receive(paquete)
          } catch (e: SocketTimeoutException) {
            break
          }
          val xml = String(paquete.data, paquete.offset, paquete.length, Charsets.UTF_8)
          val coincidencia = texto(xml, "ProbeMatch") ?: continue // no es un ProbeMatch
          val direccion = paquete.address.hostAddress ?: continue
          val clave = texto(texto(coincidencia, "EndpointReference") ?: "", "Address") ?: direccion
          if (camaras.containsKey(clave)) continue
          val camara = mutableMapOf<String, Any>(
            "direccion" to direccion,
            "xaddrs" to (texto(coincidencia, "XAddrs") ?: "")
          )
          nombre(texto(coincidencia, "Scopes"))?.let { camara["nombre"] = it }
          camaras[clave] = camara
        }
        return camaras.values.toList()
      }
    } finally {
      try { candado?.release() } catch (e: Exception) {}
    }
  }

  // El texto del primer elemento con ese nombre, con cualquier prefijo de espacio de nombres.
  private fun texto(xml: String, elemento: String): String? =
    Regex("<(?:[\\w.-]+:)?$elemento(?:\\s[^>]*)?>(.*?)</(?:[\\w.-]+:)?$elemento\\s*>", RegexOption.DOT_MATCHES_ALL)
      .find(xml)?.groupValues?.get(1)?.trim()

  // El nombre sale del ámbito onvif://www.onvif.org/name/<nombre>, que viene codificado como URL.
  private fun nombre(ambitos: String?): String? {
    val crudo = ambitos?.split(Regex("\\s+"))?.firstOrNull { it.startsWith(PREFIJO_NOMBRE) }
      ?.removePrefix(PREFIJO_NOMBRE) ?: return null
    return try { URLDecoder.decode(crudo, "UTF-8") } catch (e: Exception) { crudo }
  }

  // El Probe de WS-Discovery (SOAP 1.2) que pide los NetworkVideoTransmitter de ONVIF.
  private fun sondeo(): String = """<?xml version="1.0" encoding="UTF-8"?>
<s:Envelope xmlns:s="http://www.w3.org/2003/05/soap-envelope" xmlns:wsa="http://schemas.xmlsoap.org/ws/2004/08/addressing" xmlns:d="http://schemas.xmlsoap.org/ws/2005/04/discovery" xmlns:dn="http://www.onvif.org/ver10/network/wsdl">
<s:Header><wsa:MessageID>uuid:${UUID.randomUUID()}</wsa:MessageID><wsa:To>urn:schemas-xmlsoap-org:ws:2005:04:discovery</wsa:To><wsa:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</wsa:Action></s:Header>
<s:Body><d:Probe><d:Types>dn:NetworkVideoTransmitter</d:Types></d:Probe></s:Body>
</s:Envelope>"""
}
