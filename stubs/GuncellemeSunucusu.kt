/*
 * Stand-in for the update server https://update.example, which can't be had here. It serves
 * /ajax/mobil_surum.php as JSON (ok, kod, ad, notlar, zorunlu, url) computed from the release it
 * is given, and that release's APK at the url it names, with its Content-Length. HTTPS on port
 * 443 of this machine, with the key made at build time (target/update.p12, the JVM's trust store);
 * the JVM's jdk.net.hosts.file points update.example here (pom.xml).
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class GuncellemeSunucusu(apk: File, kod: Int, ad: String, notlar: String, zorunlu: Boolean) {

    val sunucu: HttpsServer = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0)

    init {
        val parola = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val anahtarlar = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { anahtarlar.load(it, parola) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(anahtarlar, parola)
        val tls = SSLContext.getInstance("TLS")
        tls.init(kmf.keyManagers, null, null)
        sunucu.httpsConfigurator = HttpsConfigurator(tls)

        val yol = "/indir/" + apk.name
        sunucu.createContext("/ajax/mobil_surum.php") {
            val json = JSONObject().put("ok", true).put("kod", kod).put("ad", ad).put("notlar", notlar)
                .put("zorunlu", zorunlu).put("url", "https://update.example$yol")
            gonder(it, json.toString().toByteArray())
        }
        sunucu.createContext(yol) { gonder(it, apk.readBytes()) }
        sunucu.start()
    }

    private fun gonder(istek: HttpExchange, veri: ByteArray) {
        istek.sendResponseHeaders(200, veri.size.toLong())
        istek.responseBody.use { it.write(veri) }
    }

    fun durdur() = sunucu.stop(0)
}
