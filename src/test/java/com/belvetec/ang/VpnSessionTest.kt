/*
 * Runs CoreVpnService under Robolectric with the VPN builder shadowed, on two loopback server
 * sockets imported as routes of country FI. setUp builds a catalog of two vless links to those
 * ports and imports it through catalogLinks and profileOf, as refresh does. It then creates the
 * ViewModel, selects the first route, stores both routes as recovery candidates and starts the
 * service. Tests step the main looper through awaitThat to watch a key-driven stop, a failover to
 * the second route and a core reload on a new network. tearDown stops the service and waits for it
 * before closing the sockets.
 */
package com.belvetec.ang

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.service.CoreVpnService
import com.belvetec.ang.stub.AccountServer
import com.belvetec.ang.stub.ShadowVpnBuilder
import com.belvetec.ang.ui.main.CUSTOMER_GROUP
import com.belvetec.ang.ui.main.CUSTOMER_LANGUAGE_CHANGED
import com.belvetec.ang.ui.main.MainViewModel
import com.belvetec.ang.ui.main.catalogLinks
import com.belvetec.ang.ui.main.profileOf
import com.belvetec.ang.ui.main.routes
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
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
    /**
     * Port 0 lets the system pick a free port, with a backlog of 50, bound to loopback only. No
     * accept is ever called on either socket.
     */
    private val routeA = ServerSocket(0, 50, loopback)
    private val routeB = ServerSocket(0, 50, loopback)
    private lateinit var vm: MainViewModel
    private lateinit var routes: List<String>

    @Before
    fun setUp() {
        val catalog = JSONArray()
        for (route in listOf(routeA, routeB)) {
            // Both links name FI and differ only in port, so the two routes form one country.
            catalog.put(
                JSONObject().put("country", "FI")
                    .put("uri", "vless://123e4567-e89b-12d3-a456-426614174000@127.0.0.1:${route.localPort}?type=tcp&security=reality&sni=a.example&pbk=key")
            )
        }
        // The catalog as the account hands it over, imported as the screen's refresh does.
        catalogLinks(JSONObject().put("routeCatalog", catalog))!!.forEach { MmkvManager.encodeServerConfig(profileOf(it)) }
        // Created after the import and before the service starts, so the receiver registered in
        // its init sees the service's state broadcasts.
        vm = MainViewModel(app)
        // routes maps each country to its server ids in the group. getValue throws if FI is
        // absent.
        routes = routes(CUSTOMER_GROUP).getValue("FI")
        MmkvManager.setSelectServer(routes[0])
        // Both routes are stored as a JSON array string under vpnbox_recovery_candidates.
        MmkvManager.encodeSettings("vpnbox_recovery_candidates", JSONArray(routes).toString())
        // Delivers one start command with flags 0 and start id 1.
        Robolectric.buildService(CoreVpnService::class.java).create().startCommand(0, 1)
        idle()
    }

    @After
    fun tearDown() {
        CoreServiceManager.getService()?.let { (it as CoreVpnService).stopService() }
        // Waits for the service to stop before the route sockets close.
        awaitThat { !CoreServiceManager.isRunning() }
        routeA.close()
        routeB.close()
    }

    @Test
    fun startsTestsDelayAndStopsOnKey4() {
        assertTrue(CoreServiceManager.isRunning())
        assertTrue(vm.running.value)
        val shown = shadowOf(CoreServiceManager.getService()).lastForegroundNotification
        assertNotNull(shown)
        // A language change asks the running service to draw its notification again.
        vm.send(CUSTOMER_LANGUAGE_CHANGED)
        idle()
        // An identity check, so a new notification object is required, not just a different one.
        assertNotSame(shown, shadowOf(CoreServiceManager.getService()).lastForegroundNotification)
        vm.send(6)
        awaitThat { vm.testResult.value != null }
        assertTrue(vm.testResult.value!!.delay >= 0)
        assertEquals("FI", vm.testResult.value!!.country)
        // Key 4 must stop the service and clear vm.running.
        vm.send(4)
        awaitThat { !CoreServiceManager.isRunning() && !vm.running.value }
    }

    @Test
    fun failingRouteSwitchesToTheOtherOfItsCountry() {
        // Closing the first route's socket makes connections to it fail.
        routeA.close()
        // Time passes and the screen wakes the checks, until the other route carries the session.
        awaitThat({
            // Each attempt moves the shadow clock by 1 s and broadcasts screen on, up to 150
            // attempts.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
            app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        }) { MmkvManager.getSelectServer() == routes[1] }
        assertTrue(CoreServiceManager.isRunning())
        // The recovery report is JSON stored under RECOVERY_STATUS_KEY, and its guid must be one
        // of the two routes.
        assertTrue(report()!!.getString("guid") in routes)
    }

    @Test
    fun newPhysicalNetworkReloadsTheCore() {
        val before = CoreServiceManager.runningConfigJson
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // A network with id 7 is registered with Wi-Fi transport, then every registered callback
        // is told directly that it is available.
        val network = ShadowNetwork.newInstance(7)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(network, capabilities)
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network) }
        // An identity check, so a newly built config string counts as a reload even if its text
        // equals the old one.
        awaitThat { CoreServiceManager.runningConfigJson.let { it != null && it !== before } }
        assertTrue(CoreServiceManager.isRunning())
    }

    companion object {
        init {
            // Runs once when the class loads and points vpnbox.ipinfo.url at the server's /ip path
            // before any test.
            System.setProperty("vpnbox.ipinfo.url", AccountServer().start().origin + "/ip")
        }
    }

    private fun report() = MmkvManager.decodeSettingsString(CoreServiceManager.RECOVERY_STATUS_KEY)?.let(::JSONObject)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Runs step, idles the main looper, then checks the condition, up to 150 times with 100 ms
     * sleeps between tries. A final check after that fails the test with the message.
     */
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
