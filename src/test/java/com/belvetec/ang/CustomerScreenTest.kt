/*
 * Drives the customer screen through MainActivity in a Russian landscape television configuration,
 * with the VPN builder shadowed, against one AccountServer shared by all tests. Most tests sign in
 * over HTTP first, store the token in the "vpnbox" preferences and then launch. They wait on
 * visible Russian texts with a 10 s limit. startConsentedService plays through the system consent,
 * answers OK and builds CoreVpnService from the recorded intent by hand, because Robolectric
 * records started services without running them. tearDown stops any running service so that the
 * next test starts without one.
 */
package com.belvetec.ang

import android.app.Activity
import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.service.CoreVpnService
import com.belvetec.ang.stub.AccountServer
import com.belvetec.ang.stub.ShadowVpnBuilder
import com.belvetec.ang.ui.main.CustomerAppRouting
import com.belvetec.ang.ui.main.CustomerStrings
import com.belvetec.ang.ui.main.MainActivity
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The customer screen as the activity starts it, against the account server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class], qualifiers = "ru-w960dp-h540dp-land-television")
class CustomerScreenTest {
    companion object {
        /** Orders expire after a second here, so the polling can see the end. */
        val server = AccountServer(
            File.createTempFile("account", ".json").apply {
                // Copies stubs/host/account.json with orderTtlSeconds set to 1 into a temp file,
                // which the server is built from.
                writeText(JSONObject(File("stubs/host/account.json").readText()).put("orderTtlSeconds", 1).toString())
            }
        ).start().apply { useAsOrigins() }
    }

    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun tearDown() {
        (CoreServiceManager.getService() as? CoreVpnService)?.stopService()
    }

    private fun launch(signedIn: Boolean = true): ActivityScenario<MainActivity> {
        if (signedIn) {
            // The token goes under the "token" key, the same key signOut removes.
            app.getSharedPreferences("vpnbox", 0).edit().putString("token", signIn()).commit()
        }
        return ActivityScenario.launch(MainActivity::class.java)
    }

    private fun signIn(): String {
        // POSTs the demo login as JSON to /auth/login and returns the answer's token field. An
        // error status makes inputStream throw, which fails the test.
        val answer = java.net.URL(server.origin + "/auth/login").openConnection() as java.net.HttpURLConnection
        answer.requestMethod = "POST"
        answer.doOutput = true
        answer.outputStream.use { it.write("""{"login":"demo","password":"demo"}""".toByteArray()) }
        return JSONObject(answer.inputStream.reader().readText()).getString("token")
    }

    /** The system asks the customer to allow the VPN; the answer is yes, and the service starts. */
    private fun startConsentedService(scenario: ActivityScenario<MainActivity>) {
        // Consent arrives as a started activity. peek waits without consuming it, and
        // nextStartedActivity then takes it.
        compose.waitUntil(10_000) { shadowOf(app).peekNextStartedActivity() != null }
        val consent = shadowOf(app).nextStartedActivity
        // Delivering RESULT_OK to the activity runs its launcher callback, which starts the VPN
        // service.
        scenario.onActivity { shadowOf(it).receiveResult(consent, Activity.RESULT_OK, null) }
        compose.waitUntil(10_000) { shadowOf(app).peekNextStartedService() != null }
        val intent = shadowOf(app).nextStartedService
        assertEquals(CoreVpnService::class.java.name, intent.component!!.className)
        // Creates the service from the recorded intent and delivers one start command with flags 0
        // and start id 1.
        Robolectric.buildService(CoreVpnService::class.java, intent).create().startCommand(0, 1)
        await("Отключить")
    }

    /**
     * The substring match lets longer labels count. waitUntil fails the test after 10 s.
     */
    private fun await(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun signsInByLoginAndRefusesAnEmptyField() {
        // The first click with both fields empty must show the error instead of signing in.
        launch(signedIn = false)
        compose.onNodeWithText("Войти по логину").performClick()
        compose.onNodeWithText("Заполните все поля").assertExists()
        compose.onNodeWithText("Email или логин").performTextInput("demo")
        compose.onNodeWithText("Пароль VPNBox").performTextInput("demo")
        compose.onNodeWithText("Войти по логину").performClick()
        await("Подписка активна до")
    }

    @Test
    fun refreshFillsTheCountries() {
        launch()
        await("Подключить")
        // Matched as a substring because the button's label holds more than this text.
        compose.onNodeWithText("Выбор страны", substring = true).performClick()
        compose.onNodeWithText("Финляндия").assertExists()
        compose.onNodeWithText("Германия").assertExists()
    }

    @Test
    fun countryChoiceConnectsAndTheCheckShowsADelay() {
        val scenario = launch()
        await("Подключить")
        compose.onNodeWithText("Выбор страны", substring = true).performClick()
        compose.onNodeWithText("Германия").performClick()
        startConsentedService(scenario)
        // The selected server's remarks must resolve to DE through RecoveryCandidates.countryOf.
        assertEquals("DE", com.belvetec.ang.service.RecoveryCandidates.countryOf(MmkvManager.decodeServerConfig(MmkvManager.getSelectServer()!!)!!.remarks))
        compose.onNodeWithText("Проверить связь").performClick()
        await("Задержка:")
    }

    @Test
    fun orderOpensTheCheckoutAndPollingEndsOnExpiry() {
        launch()
        await("Подписка активна до")
        compose.onNodeWithText("Подписка активна до", substring = true).performClick()
        compose.onNodeWithText("1 месяц", substring = true).performClick()
        compose.waitUntil(10_000) { shadowOf(app).peekNextStartedActivity() != null }
        // The checkout link is opened as an activity, and its host must be t.me.
        val checkout = shadowOf(app).nextStartedActivity.data!!
        assertEquals("t.me", checkout.host)
        // The real-time sleep lets the 1 s order lifetime pass on the server. The 13 s advance
        // moves only the Compose clock, so the screen's polling delays elapse.
        Thread.sleep(1_100)
        compose.mainClock.advanceTimeBy(13_000)
        await("Срок счёта истёк")
        // Expiry must also clear pendingOrder in the preferences, which is read with a default of
        // 0.
        assertEquals(0, app.getSharedPreferences("vpnbox", 0).getInt("pendingOrder", 0))
    }

    @Test
    fun languageChangeRerendersAndAsksTheServiceToRedraw() {
        launch()
        await("Подключить")
        // The language button's content description names the current language.
        compose.onNodeWithContentDescription("Язык · Русский").performClick()
        compose.onNodeWithText("العربية").performScrollTo().performClick()
        compose.onNodeWithContentDescription("· العربية", substring = true).assertExists()
        compose.onNodeWithText("اتصال").assertExists()
        assertEquals("ar", CustomerStrings.savedTag())
        // Among all broadcasts sent, at least one must carry key 90018.
        assertTrue(shadowOf(app).broadcastIntents.any { it.getIntExtra("key", 0) == 90018 })
    }

    @Test
    fun appExceptionsAreSavedAndAppliedOnTheNextConnection() {
        // Installs a package labelled Browser so that the app list shows it.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "org.example.browser"
            applicationInfo = ApplicationInfo().apply { packageName = "org.example.browser"; nonLocalizedLabel = "Browser" }
        })
        // Saved before, since uninstalled.
        CustomerAppRouting.save(setOf("org.example.gone"))
        val scenario = launch()
        await("Подключить")
        compose.onNodeWithText("Приложения вне VPN").performClick()
        compose.onNodeWithText("Browser").performClick()
        compose.onNodeWithText("Сохранить").performClick()
        // The saved set keeps the uninstalled package next to the newly chosen one.
        assertEquals(setOf("org.example.browser", "org.example.gone"), CustomerAppRouting.requested())
        compose.onNodeWithText("Подключить").performClick()
        startConsentedService(scenario)
        // activeExceptions still lists both packages, but the builder on the next line disallowed
        // only the installed one.
        assertEquals(listOf("org.example.browser", "org.example.gone"), CustomerAppRouting.activeExceptions())
        assertTrue(CoreServiceManager.isRunning())
        assertEquals(listOf("org.example.browser"), ShadowVpnBuilder.disallowedApplications)
    }
}
