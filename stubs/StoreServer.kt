// Stand-in for the Appside store backend, used by the tests.
package build.appside

import com.sun.net.httpserver.HttpServer
import java.math.BigInteger
import java.net.InetSocketAddress
import java.security.SecureRandom
import org.json.JSONObject

class StoreServer {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}"
    init {
        server.createContext("/v1/sdk/launch") { x ->
            val body = JSONObject(x.requestBody.bufferedReader().readText())
            val state = "%064x".format(BigInteger(256, SecureRandom()))
            val sku = body.opt("sku")?.let { "&sku=$it" } ?: ""
            val out = JSONObject().put("url", "$url/store/${body.getString("storeId")}?state=$state$sku").toString().toByteArray()
            if (body.getString("playerToken").isEmpty()) x.sendResponseHeaders(401, -1)
            else { x.sendResponseHeaders(200, out.size.toLong()); x.responseBody.write(out) }
            x.close()
        }
        server.start()
    }
    fun close() = server.stop(0)
}
