package com.belvetec.ang

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.service.CoreVpnService
import com.belvetec.ang.ui.main.MainViewModel
import com.belvetec.ang.ui.main.refresh
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock

/** The VPN side as the app joins it: a catalog imported from the account, then the service. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class VpnSessionTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val loopback = InetAddress.getLoopbackAddress()
    private val routeA = ServerSocket(0, 50, loopback)
    private val routeB = ServerSocket(0, 50, loopback)
    private lateinit var vm: MainViewModel
    private lateinit var routes: List<String>

    @Before
    fun setUp() {
        val catalog = JSONArray()
        for (route in listOf(routeA, routeB)) {
            catalog.put(
                JSONObject().put("country", "FI")
                    .put("uri", "vless://123e4567-e89b-12d3-a456-426614174000@127.0.0.1:${route.localPort}?type=tcp&security=reality&sni=a.example&pbk=key")
            )
        }
        answers["/account"] = JSONObject().put("subscription", JSONObject().put("active", true)).put("routeCatalog", catalog)
        vm = MainViewModel(app)
        val available = mutableStateOf<Map<String, List<String>>>(emptyMap())
        runBlocking {
            refresh(
                app.getSharedPreferences("ui", 0), vm, {}, 1, mutableStateOf("token"), mutableStateOf(null),
                mutableStateOf<Job?>(null), available, mutableStateOf(false), mutableStateOf(null)
            )
        }
        routes = available.value.getValue("FI")
        MmkvManager.setSelectServer(routes[0])
        MmkvManager.encodeSettings("vpnbox_recovery_candidates", JSONArray(routes).toString())
        Robolectric.buildService(CoreVpnService::class.java).create().startCommand(0, 1)
        idle()
    }

    @After
    fun tearDown() {
        CoreServiceManager.getService()?.let { (it as CoreVpnService).stopService() }
        awaitThat { !CoreServiceManager.isRunning() }
        routeA.close()
        routeB.close()
    }

    @Test
    fun startsTestsDelayAndStopsOnKey4() {
        assertTrue(CoreServiceManager.isRunning())
        assertTrue(vm.running.value)
        assertNotNull(shadowOf(CoreServiceManager.getService()).lastForegroundNotification)
        vm.send(6)
        awaitThat { vm.testResult.value != null }
        assertTrue(vm.testResult.value!!.delay >= 0)
        assertEquals("FI", vm.testResult.value!!.country)
        vm.send(4)
        awaitThat { !CoreServiceManager.isRunning() && !vm.running.value }
    }

    @Test
    fun failingRouteSwitchesToTheOtherOfItsCountry() {
        routeA.close()
        // Time passes and the screen wakes the checks, until the other route carries the session.
        awaitThat({
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
            app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        }) { MmkvManager.getSelectServer() == routes[1] }
        assertTrue(CoreServiceManager.isRunning())
        assertTrue(report()!!.getString("guid") in routes)
    }

    @Test
    fun newPhysicalNetworkReloadsTheCore() {
        val before = CoreServiceManager.runningConfigJson
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val network = ShadowNetwork.newInstance(7)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(network, capabilities)
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network) }
        awaitThat { CoreServiceManager.runningConfigJson.let { it != null && it !== before } }
        assertTrue(CoreServiceManager.isRunning())
    }

    companion object {
        private val answers = mutableMapOf("/ip" to JSONObject().put("ip", "127.0.0.1").put("country_code", "FI"))

        /** The account API and the IP lookup, on loopback, for the whole class (origins are read once). */
        init {
            val api = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            api.createContext("/") { exchange ->
                val body = answers.getValue(exchange.requestURI.path).toString().toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            api.start()
            val origin = "http://127.0.0.1:${api.address.port}"
            System.setProperty("vpnbox.origin.primary", origin)
            System.setProperty("vpnbox.origin.direct", origin)
            System.setProperty("vpnbox.ipinfo.url", "$origin/ip")
        }
    }

    private fun report() = MmkvManager.decodeSettingsString(CoreServiceManager.RECOVERY_STATUS_KEY)?.let(::JSONObject)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun awaitThat(step: () -> Unit = {}, condition: () -> Boolean) {
        repeat(150) {
            step()
            idle()
            if (condition()) return
            Thread.sleep(100)
        }
        assertTrue("condition not met in time", condition())
    }
}
