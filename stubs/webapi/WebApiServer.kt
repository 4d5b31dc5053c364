// Stand-in for the music service's accounts and Web API servers, on loopback: tokens, catalogue.json and its media.
package webapi

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.Collections
import java.util.UUID

class WebApiServer(clientId: String, clientSecret: String) {
    private val dir = File("stubs/webapi")
    private val credentials = "Basic " + Base64.getEncoder().encodeToString("$clientId:$clientSecret".toByteArray())
    private val tokens = Collections.synchronizedSet(HashSet<String>())
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url = "http://${server.address.hostString}:${server.address.port}"
    private val catalogue = JSONObject(File(dir, "catalogue.json").readText().replace("{server}", url))

    init {
        server.createContext("/api/token") { exchange ->
            val form = exchange.requestBody.bufferedReader().readText()
            if (exchange.requestHeaders.getFirst("Authorization") != credentials || form != "grant_type=client_credentials")
                return@createContext exchange.send(401, """{"error":"invalid_client","error_description":"Invalid client"}""")
            val token = UUID.randomUUID().toString()
            // Tokens here never expire, though the reply says 3600 seconds; the real service
            // rejects them after that.
            tokens.add(token)
            exchange.send(200, """{"access_token":"$token","token_type":"Bearer","expires_in":3600}""")
        }
        server.createContext("/v1/tracks/") { exchange ->
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val track = catalogue.optJSONObject(exchange.requestURI.path.removePrefix("/v1/tracks/"))
            when {
                // A missing header also gets "Invalid access token" here, where Spotify answers
                // "No token provided".
                token !in tokens -> exchange.send(401, """{"error":{"status":401,"message":"Invalid access token"}}""")
                track == null -> exchange.send(404, """{"error":{"status":404,"message":"Non existing id"}}""")
                else -> exchange.send(200, track)
            }
        }
        server.createContext("/media/") { exchange ->
            val file = File(dir, exchange.requestURI.path.removePrefix("/media/"))
            if (file.isFile) exchange.send(200, file.readBytes()) else exchange.send(404, "")
        }
        server.start()
    }

    private fun HttpExchange.send(status: Int, body: Any) {
        val bytes = body as? ByteArray ?: body.toString().toByteArray()
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }
}
