/*
 * Stand-in for the app's REST back end: the ten calls of the app's RPMEndpointInterface over HTTP
 * on 127.0.0.1 (port 18080 unless told otherwise), answered from an RpmStore. Answers carry the
 * "status" that the app's ResponseHandler reads; an unknown program or call is an HTTP 404, a call
 * without the member's x-guid or the X-IBM-Client-Id header an HTTP 401.
 * Start it alone with: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=rpmserver.RpmServerKt
 */
package rpmserver

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

class RpmServer(val store: RpmStore = RpmStore.fromFile(), port: Int = 18080) {
    // Further calls (the device-cloud upload) are mounted on it with server.createContext.
    val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    /** The headers of the last call, as the app sent them. */
    @Volatile var lastHeaders: Headers? = null

    init {
        server.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimEnd('/')
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val body = exchange.requestBody.bufferedReader().readText()
            .let { if (it.isBlank()) JsonObject() else JsonParser.parseString(it).asJsonObject }
        val method = exchange.requestMethod
        lastHeaders = exchange.requestHeaders
        // Every call names the member and the calling client.
        if (exchange.requestHeaders.getFirst("x-guid").isNullOrEmpty() || exchange.requestHeaders.getFirst("X-IBM-Client-Id").isNullOrEmpty()) {
            exchange.sendResponseHeaders(401, -1)
            return
        }
        val program = Regex("^/region/[^/]+/member/programs/(\\d+)(/.*)$").find(path)
        val answer: JsonObject? = if (program == null) {
            when {
                method == "GET" && path.matches(Regex("^/region/[^/]+/user/info$")) -> store.user()
                method == "PUT" && path.matches(Regex("^/region/[^/]+/user/locale$")) -> store.setLocale(body["locale"]?.asString ?: "en_US")
                method == "GET" && path.matches(Regex("^/region/[^/]+/member/programs$")) -> store.programs()
                else -> null
            }
        } else {
            val id = program.groupValues[1].toInt()
            val start = query["startDate"]?.toLongOrNull() ?: 0L
            when (method + " " + program.groupValues[2]) {
                "GET /content/patientConsent" -> store.consent(id)
                "GET /measurements" -> store.measurements(id, start, query["endDate"]?.toLongOrNull() ?: Long.MAX_VALUE)
                "GET /graph" -> store.graph(id, start, query["processBy"] ?: "day", query["measurementType"])
                "GET /graph/snapshot" -> store.snapshot(id, start)
                "PUT /source" -> store.setSource(id, body["measurement_type_name"]?.asString, body["source_name"]?.asString)
                "POST /enroll" -> store.enroll(id)
                "POST /unenroll" -> store.unenroll(id, body["reason"]?.asString)
                else -> null
            }
        }
        val bytes = (answer ?: RpmStore.status(404, "Not found")).toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(if (answer == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}

/** Starts the server with the seed file given as the first argument (or the default one). */
fun main(args: Array<String>) {
    val server = RpmServer(if (args.isEmpty()) RpmStore.fromFile() else RpmStore.fromFile(args[0])).start()
    println("back-end replacement server on http://127.0.0.1:18080/ (Ctrl-C stops it)")
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
}
