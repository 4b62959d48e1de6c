// A plain stand-in for the VPNBox account API (not the real server): on loopback, it answers
// the app's account paths from the data file account.json and from what was asked.
package com.belvetec.ang.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.*
import java.security.SecureRandom
import java.util.*
import java.util.concurrent.*
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.json.*

class AccountServer(dataFile: File = File(System.getProperty("vpnbox.account.data", "stubs/host/account.json"))) {
    private class Fail(val code: Int, text: String) : Exception(text)

    private val data = JSONObject(dataFile.readText())
    private val users = data.getJSONArray("users").let { a -> MutableList(a.length()) { a.getJSONObject(it) } }
    private val tokens = ConcurrentHashMap<String, JSONObject>()
    private val codes = ConcurrentHashMap<String, String>()
    private val orders = ConcurrentHashMap<Int, Long>() // id -> expiry time
    private val lastOrder = AtomicInteger()
    private val routes = mutableListOf<ServerSocket>()
    private val executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
    private lateinit var http: HttpServer

    val firstOpens: MutableList<JSONObject> = Collections.synchronizedList(mutableListOf())
    val routePorts: List<Int> get() = routes.map { it.localPort }
    val origin: String get() = "http://127.0.0.1:${http.address.port}"

    init {
        require(Regex("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}").matches(data.getString("uuid")))
    }

    fun start(): AccountServer {
        val loopback = InetAddress.getLoopbackAddress()
        repeat(data.getJSONArray("routes").length()) {
            val socket = ServerSocket(0, 50, loopback)
            // Each route listener closes every connection as soon as it accepts it, with no VLESS
            // or REALITY handshake, so a client can reach the port but gets no proxy service from
            // it, unlike a real VLESS server, which relays traffic.
            thread(isDaemon = true) { while (!socket.isClosed) runCatching { socket.accept().close() } }
            routes += socket
        }
        http = HttpServer.create(InetSocketAddress(loopback, System.getProperty("vpnbox.account.port")?.toInt() ?: 0), 0)
        http.executor = executor
        http.createContext("/", ::handle)
        http.start()
        return this
    }

    fun stop() {
        http.stop(0)
        executor.shutdownNow()
        routes.forEach { it.close() }
    }

    fun useAsOrigins() {
        System.setProperty("vpnbox.origin.primary", origin)
        System.setProperty("vpnbox.origin.direct", origin)
        System.setProperty("vpnbox.ipinfo.url", "$origin/ip")
    }

    /** Makes the route at [index] fail: its listener is closed. */
    fun closeRoute(index: Int) = routes[index].close()

    fun lastCode(email: String): String? = codes[email]

    private fun handle(exchange: HttpExchange) {
        val (code, answer) = try {
            200 to answer(exchange)
        } catch (e: Fail) {
            e.code to JSONObject().put("error", e.message)
        } catch (e: JSONException) {
            400 to JSONObject().put("error", "Неверный запрос")
        }
        val bytes = answer.toString().toByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun answer(exchange: HttpExchange): JSONObject {
        val path = exchange.requestURI.path.trim('/')
        val route = "${exchange.requestMethod} $path"
        val body by lazy { JSONObject(exchange.requestBody.use { String(it.readBytes()) }) }
        return when {
            route == "POST auth/login" -> {
                val login = body.getString("login")
                val password = body.getString("password")
                session(user { (it.optString("login") == login || it.optString("email") == login) &&
                    it.optString("password", null) == password } ?: throw Fail(403, "Неверный логин или пароль"))
            }
            route == "POST auth/email" -> {
                val email = body.getString("email")
                synchronized(users) {
                    if (user { it.optString("email") == email } == null) users += JSONObject().put("login", email)
                        .put("email", email).put("subscription", JSONObject().put("active", false).put("trial", false))
                }
                val code = "%06d".format(SecureRandom().nextInt(1_000_000))
                codes[email] = code
                println("AccountServer: code for $email is $code")
                JSONObject().put("sent", true)
            }
            route == "POST auth/email/verify" -> {
                val email = body.getString("email")
                if (codes[email] != body.getString("code")) throw Fail(403, "Неверный код")
                session(user { it.optString("email") == email }!!)
            }
            route == "GET account" -> {
                val user = signedIn(exchange)
                val catalog = JSONArray(routePorts.mapIndexed { i, port -> JSONObject()
                    .put("country", data.getJSONArray("routes").getJSONObject(i).getString("country"))
                    .put("uri", "vless://${data["uuid"]}@127.0.0.1:$port?type=tcp&security=reality" +
                        "&sni=${data["sni"]}&pbk=${data["pbk"]}&fp=chrome") })
                JSONObject(data, arrayOf("plans", "latestBuild", "latestUrl", "support", "license"))
                    .put("subscription", user.getJSONObject("subscription")).put("routeCatalog", catalog)
            }
            route == "POST order" -> {
                signedIn(exchange)
                body.getInt("plan")
                val id = lastOrder.incrementAndGet()
                orders[id] = System.currentTimeMillis() + data.getLong("orderTtlSeconds") * 1000
                JSONObject().put("orderId", id).put("checkout", "https://t.me/${data["bot"]}?start=order$id")
            }
            route.startsWith("GET order/") -> {
                signedIn(exchange)
                val expires = orders[path.removePrefix("order/").toIntOrNull()] ?: throw Fail(404, "Заказ не найден")
                JSONObject().put("state", if (System.currentTimeMillis() >= expires) "expired" else "pending")
            }
            route == "POST first-open" -> {
                firstOpens += body
                JSONObject().put("ok", true)
            }
            route == "GET ip" -> JSONObject().put("ip", exchange.remoteAddress.address.hostAddress)
                .put("country_code", data["exitCountry"])
            else -> throw Fail(404, "Не найдено")
        }
    }

    private fun user(match: (JSONObject) -> Boolean) = synchronized(users) { users.firstOrNull(match) }

    private fun session(user: JSONObject) = JSONObject().put("token", UUID.randomUUID().toString().also { tokens[it] = user })

    private fun signedIn(exchange: HttpExchange): JSONObject {
        val header = exchange.requestHeaders.getFirst("Authorization").orEmpty()
        return tokens[header.removePrefix("Bearer ")]?.takeIf { header.startsWith("Bearer ") } ?: throw Fail(401, "Сессия истекла")
    }
}

/** Runs it by hand: starts, points the app's origins here, prints the origin and blocks. */
fun main() {
    val server = AccountServer().start()
    server.useAsOrigins()
    println(server.origin)
    Thread.currentThread().join()
}
