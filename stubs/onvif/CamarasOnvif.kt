// Stand-in de las cámaras ONVIF de una red: recibe el Probe de WS-Discovery en 127.0.0.1 y cada
// cámara contesta con su ProbeMatch desde su propia dirección de loopback (127.0.0.2, 127.0.0.3 …).
// Nada sale de esta máquina.
package stubs.onvif

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.net.URLEncoder
import java.util.UUID

class CamarasOnvif(vararg nombres: String) : AutoCloseable {
  private val entrada = DatagramSocket(InetSocketAddress("127.0.0.1", 0))

  /** El puerto de 127.0.0.1 donde escuchan el Probe. */
  val puerto: Int = entrada.localPort

  private val camaras = nombres.mapIndexed { i, nombre -> Camara(i, nombre) }

  @Volatile private var abierta = true

  init {
    Thread({ escuchar() }, "camaras-onvif").apply { isDaemon = true; start() }
  }

  private fun escuchar() {
    val buffer = ByteArray(65535)
    while (abierta) {
      val paquete = DatagramPacket(buffer, buffer.size)
      try { entrada.receive(paquete) } catch (e: Exception) { break } // cerrado
      val xml = String(paquete.data, 0, paquete.length, Charsets.UTF_8)
      // Only Types is checked: any Scopes in the Probe are ignored, whereas WS-Discovery devices
      // answer only when their scopes match too.
      val paraCamaras = !xml.contains("Types") || xml.contains("NetworkVideoTransmitter")
      if (!xml.contains("Probe") || !paraCamaras) continue
      val id = Regex("<[^>]*MessageID[^>]*>(.*?)</", RegexOption.DOT_MATCHES_ALL)
        .find(xml)?.groupValues?.get(1)?.trim() ?: ""
      camaras.forEach { it.responder(id, paquete.socketAddress) }
    }
  }

  override fun close() {
    abierta = false
    entrada.close()
    camaras.forEach { it.socket.close() }
  }

  // Una cámara: contesta desde 127.0.0.(i+2) con su ProbeMatch.
  private class Camara(i: Int, nombre: String) {
    val ip = "127.0.0.${i + 2}"
    val socket = DatagramSocket(InetSocketAddress(ip, 0))
    val uuid: UUID = UUID.nameUUIDFromBytes("camara-$i-$nombre".toByteArray())
    val nombreUrl: String = URLEncoder.encode(nombre, "UTF-8").replace("+", "%20")

    fun responder(relacionado: String, a: SocketAddress) {
      val datos = coincidencia(relacionado).toByteArray(Charsets.UTF_8)
      try { socket.send(DatagramPacket(datos, datos.size, a)) } catch (e: Exception) {}
    }

    private fun coincidencia(relacionado: String) = """<?xml version="1.0" encoding="UTF-8"?>
<SOAP-ENV:Envelope xmlns:SOAP-ENV="http://www.w3.org/2003/05/soap-envelope" xmlns:wsa="http://schemas.xmlsoap.org/ws/2004/08/addressing" xmlns:d="http://schemas.xmlsoap.org/ws/2005/04/discovery" xmlns:dn="http://www.onvif.org/ver10/network/wsdl">
<SOAP-ENV:Header><wsa:MessageID>uuid:${UUID.randomUUID()}</wsa:MessageID><wsa:RelatesTo>$relacionado</wsa:RelatesTo><wsa:To>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</wsa:To><wsa:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/ProbeMatches</wsa:Action></SOAP-ENV:Header>
<SOAP-ENV:Body><d:ProbeMatches><d:ProbeMatch>
<wsa:EndpointReference><wsa:Address>urn:uuid:$uuid</wsa:Address></wsa:EndpointReference>
<d:Types>dn:NetworkVideoTransmitter</d:Types>
<d:Scopes>onvif://www.onvif.org/type/video_encoder onvif://www.onvif.org/name/$nombreUrl</d:Scopes>
<d:XAddrs>http://$ip/onvif/device_service</d:XAddrs>
<d:MetadataVersion>1</d:MetadataVersion>
</d:ProbeMatch></d:ProbeMatches></SOAP-ENV:Body></SOAP-ENV:Envelope>"""
  }
}
