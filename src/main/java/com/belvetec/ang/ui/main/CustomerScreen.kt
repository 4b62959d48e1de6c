/*
 * Builds the customer screen as one composable whose remembered states hold the session token, the
 * account answer, the routes per country and the current page, and hands them to the page
 * composables and helpers below. The stored token decides between the sign-in form and the pages.
 * A change of token starts the periodic check, and a non-zero pending order starts its own check.
 * Connecting picks a working route of the chosen country, records it, and then either sends a
 * request to the view model or starts the VPN. The page string picks a sub-page, and null means
 * the connection page.
 */
package com.belvetec.ang.ui.main

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import com.belvetec.ang.core.CoreConfigManager
import com.belvetec.ang.core.CoreNativeManager
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.service.RecoveryCandidates
import com.belvetec.ang.util.JsonUtil
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The customer screen: sign-in, connection, account, help and about pages. */
@Composable
fun CustomerScreen(vm: MainViewModel, installed: Long, startVpn: () -> Unit, onLanguage: (String) -> Unit) {
    val context = LocalContext.current
    val strings = LocalCustomerStrings.current
    val scope = rememberCoroutineScope()
    val prefs = remember { context.getSharedPreferences("vpnbox", Context.MODE_PRIVATE) }
    // Starts from the "vpnbox" preferences, so a stored session skips the sign-in form; an empty
    // string means signed out.
    val token = remember { mutableStateOf(prefs.getString("token", null).orEmpty()) }
    val account = remember { mutableStateOf<JSONObject?>(null) }
    // Holds the running route search. While it is non-null, the connection page disables its
    // connect button.
    val checking = remember { mutableStateOf<Job?>(null) }
    val available = remember { mutableStateOf<Map<String, List<String>>>(emptyMap()) }
    val importing = remember { mutableStateOf(false) }
    val country = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    // A value of 0 means no pending order; any other value, with a token present, starts the order
    // check in the effect below.
    val pendingOrder = remember { mutableIntStateOf(prefs.getInt("pendingOrder", 0)) }
    val sent = remember { mutableStateOf(false) }
    val register = remember { mutableStateOf(false) }
    // null shows the connection page; "account", "help", "apps" and "about" pick the other
    // branches of the when below.
    val page = remember { mutableStateOf<String?>(null) }
    val asking = remember { mutableStateOf(false) }
    val signingOut = remember { mutableStateOf(false) }
    // Keeps the previous token so the token effect can tell that a session went from present to
    // empty.
    val lastToken = remember { mutableStateOf(token.value) }

    // Picks the first working route of the chosen country (all for automatic) and connects to it.
    fun connect() {
        // A new connect cancels a route search that is still running, so only one job writes
        // checking and message at a time.
        checking.value?.cancel()
        checking.value = scope.launch {
            try {
                val code = country.value.orEmpty()
                // An empty code (automatic) joins every country's routes in map order. A code
                // missing from the map gives an empty list.
                val choices = if (code.isEmpty()) available.value.values.flatten() else available.value[code].orEmpty()
                val network = RouteSelection.networkKey(context)
                // The test callback counts a route as working only when its speed-test config
                // builds with status true and the measured delay is 0 or more. The second lambda
                // argument only picks the delay test URL.
                val guid = RouteSelection.firstWorking(choices, RouteSelection.preferred(prefs, network, code)) { guid, second ->
                    val config = CoreConfigManager.getV2rayConfig4Speedtest(context, guid)
                    config.status && CoreNativeManager.measureOutboundDelay(config.content, SettingsManager.getDelayTestUrl(second)) >= 0
                }
                // No working route leaves the current selection and connection untouched and only
                // shows the message.
                if (guid == null) {
                    message.value = "Нет доступных серверов"
                    return@launch
                }
                // Selects the route, remembers it for this network and country, and stores the
                // whole choice list as JSON under RecoveryCandidates.PINNED_KEY.
                MmkvManager.setSelectServer(guid)
                RouteSelection.remember(prefs, network, code, guid)
                MmkvManager.encodeSettings(RecoveryCandidates.PINNED_KEY, JsonUtil.toJson(choices))
                CustomerAppRouting.applyForNextConnection()
                // A running tunnel gets request 5 from the view model; otherwise the VPN is
                // started.
                if (vm.running.value) vm.send(5) else startVpn()
            } catch (e: CancellationException) {
                throw e
            } catch (e: IllegalStateException) {
                message.value = e.message
            } finally {
                // Clears the field only if it still points to this job. Without the identity
                // check, the finally of a cancelled earlier search would null out a newer search
                // and re-enable the connect button while that search is still running.
                if (checking.value === coroutineContext.job) checking.value = null
            }
        }
    }
    // While the tunnel runs, the button sends request 4; otherwise it starts a route search.
    val toggle: () -> Unit = { if (vm.running.value) vm.send(4) else connect() }
    fun run(block: suspend () -> Unit) {
        scope.job(busy, message, vm, toggle, prefs, checking, pendingOrder, available, token, account, sent, register, page, block)
    }
    // The token is written to preferences before the state changes, and the sign-in dialog is
    // dismissed.
    fun signedIn(value: String) {
        prefs.edit().putString("token", value).apply()
        asking.value = false
        token.value = value
    }

    // Keyed on Unit, so this runs once each time the screen enters composition.
    LaunchedEffect(Unit) { reportFirstOpen(prefs, installed) }
    // Runs on every token change. For example, a token going from "abc" to "" while signingOut is
    // false opens the sign-in dialog.
    LaunchedEffect(token.value) {
        // A session that ends without the customer signing out is asked for again in a dialog.
        if (lastToken.value.isNotEmpty() && token.value.isEmpty() && !signingOut.value) asking.value = true
        lastToken.value = token.value
        // The flag is cleared once used, so a later unexpected loss of the session asks again.
        signingOut.value = false
        if (token.value.isNotEmpty()) {
            periodicCheck(scope, prefs, vm, toggle, installed, token, account, checking, available, importing, country, busy, message, pendingOrder, sent, register, page)
        }
    }
    // Keyed on both values, so the order check restarts when either the order number or the token
    // changes.
    LaunchedEffect(pendingOrder.intValue, token.value) {
        if (pendingOrder.intValue != 0 && token.value.isNotEmpty()) {
            runPendingOrderCheck(prefs, pendingOrder, token, vm, toggle, installed, account, checking, available, importing, country, message)
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        (message.value ?: vm.error.value)?.let { CustomerText(it) }
        val info = account.value
        // A missing subscription becomes an empty object, so subscriptionLabel always gets a
        // JSONObject.
        val subscription = info?.optJSONObject("subscription") ?: JSONObject()
        when {
            // While the sign-in dialog is open, the inline form is hidden, so the form never shows
            // twice.
            token.value.isEmpty() -> if (!asking.value) SignInForm(false, register, sent, message, ::run, ::signedIn)
            page.value == "account" -> {
                Text(subscriptionLabel(subscription, strings))
                info?.optJSONArray("plans")?.let { plans ->
                    for (i in 0 until plans.length()) {
                        val plan = plans.getJSONObject(i)
                        // Each plan becomes one action labelled "title · price", disabled while
                        // another request is busy.
                        TvAction(plan.optString("title") + " · " + plan.optString("price"), { run { orderPlan(plan, context, prefs, token, pendingOrder) } }, enabled = !busy.value)
                    }
                }
                Button(onClick = { run { refresh(prefs, vm, toggle, installed, token, account, checking, available, importing, country) } }, content = checkSubscriptionButtonContent)
                // signingOut is set before the token is cleared, so the token effect treats the
                // drop as intended and does not ask again.
                Button(onClick = {
                    signingOut.value = true
                    signOut(vm, toggle, prefs, checking, pendingOrder, available, token, account, sent, register, page)
                }, content = signOutButtonContent)
                Button(onClick = { page.value = null }, content = toConnectionButtonContent)
            }
            page.value == "help" -> {
                Button(onClick = { vm.send(90020) }, content = connectionHelpButtonContent)
                // The stored recovery status text is shown as it is, and only if present.
                MmkvManager.decodeSettingsString(CoreServiceManager.RECOVERY_STATUS_KEY)?.let { Text(it) }
                Button(onClick = { open(context, info?.optString("support")) }, content = contactSupportButtonContent)
                Button(onClick = { page.value = null }, content = toConnectionButtonContent)
            }
            page.value == "apps" -> AppExceptions { page.value = null }
            page.value == "about" -> {
                // versionName may be null, in which case only the app name and a space are shown.
                val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
                Text(context.getString(R.string.app_name) + " " + version)
                info?.optString("license")?.let { Text(it) }
                Button(onClick = { page.value = null }, content = toConnectionButtonContent)
            }
            else -> ConnectionPage(vm, installed, info, subscription, available.value, country, checking, importing, page, toggle, ::connect, onLanguage)
        }
    }
    // The dialog is shown only while signed out, and signing in closes it through signedIn.
    if (asking.value && token.value.isEmpty()) {
        AlertDialog(
            onDismissRequest = { asking.value = false },
            confirmButton = { TextButton(onClick = { asking.value = false }, content = ComposableSingletonsCustomerLanguage.closeButtonContent) },
            text = { Column { SignInForm(true, register, sent, message, ::run, ::signedIn) } },
        )
    }
}

/**
 * Main page: subscription, connect toggle, country choice, connection test, update, language, app
 * exceptions, help, share and about.
 */
@Composable
private fun ConnectionPage(
    vm: MainViewModel,
    installed: Long,
    info: JSONObject?,
    subscription: JSONObject,
    available: Map<String, List<String>>,
    country: MutableState<String?>,
    checking: MutableState<Job?>,
    importing: MutableState<Boolean>,
    page: MutableState<String?>,
    toggle: () -> Unit,
    connect: () -> Unit,
    onLanguage: (String) -> Unit,
) {
    val context = LocalContext.current
    val strings = LocalCustomerStrings.current
    val choosing = remember { mutableStateOf(false) }
    TvAction(subscriptionLabel(subscription, strings), { page.value = "account" })
    // Disabled while a route search or import runs, and when no routes are known.
    TvAction(
        strings(if (vm.running.value) "Отключить" else "Подключить"),
        toggle,
        enabled = checking.value == null && !importing.value && available.isNotEmpty(),
        primary = true,
    )
    Button(onClick = { choosing.value = true }) {
        countrySelectionLabel()
        // Shows the name of the chosen country in the current locale, or the translated word for
        // automatic when none is chosen.
        Text(": " + (country.value?.let { catalogCountryName(it, strings.locale) } ?: strings("Автоматически")) + " ")
        countrySelectionChevron()
    }
    Button(onClick = { vm.send(6) }, content = checkConnectionButtonContent)
    vm.testResult.value?.let {
        // A delay of 0 or more shows milliseconds; a negative delay shows that there is no
        // connection.
        CustomerText(if (it.delay >= 0) strings.format("Задержка: {0} мс", it.delay) else "Нет соединения")
    }
    // optLong gives 0 when latestBuild is missing, so the update button appears only when the
    // server reports a build number above installed.
    if (info != null && info.optLong("latestBuild") > installed) {
        Button(onClick = { open(context, info.optString("latestUrl")) }, content = updateAvailableButtonContent)
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        ComposableSingletonsCustomerLanguage.languageIcon()
        ComposableSingletonsCustomerLanguage.languageLabel()
        CustomerLanguageButton(onLanguage)
    }
    ListItem(
        headlineContent = ComposableSingletonsCustomerAppRouting.appExceptionsItemHeadline,
        trailingContent = ComposableSingletonsCustomerAppRouting.appExceptionsItemChevron,
        modifier = Modifier.clickable { page.value = "apps" },
    )
    Card(onClick = { page.value = "help" }, content = helpCardContent)
    // Shares the latest URL as plain text through a chooser; the new-task flag lets startActivity
    // work from any context.
    Card(onClick = {
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, info?.optString("latestUrl"))
        context.startActivity(Intent.createChooser(share, strings("Поделиться VPNBox")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }, content = shareCardContent)
    Button(onClick = { page.value = "about" }, content = aboutButtonContent)

    if (choosing.value) {
        AlertDialog(
            onDismissRequest = { choosing.value = false },
            confirmButton = { TextButton(onClick = { choosing.value = false }, content = ComposableSingletonsCustomerLanguage.closeButtonContent) },
            title = countrySelectionLabel,
            text = {
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    // null comes first as the automatic entry, followed by the country codes
                    // sorted by CountryNameComparator.
                    items(listOf<String?>(null) + available.keys.sortedWith(CountryNameComparator(strings))) { code ->
                        TvAction(
                            code?.let { catalogCountryName(it, strings.locale) } ?: strings("Автоматически"),
                            {
                                // Choosing an entry closes the dialog and connects straight away
                                // with the new country.
                                choosing.value = false
                                country.value = code
                                connect()
                            },
                            selected = country.value == code,
                        )
                    }
                }
            },
        )
    }
}

/** The login form, or the e-mail form (a code is sent, then entered); [dialog] picks the dialog's labels. */
@Composable
private fun SignInForm(
    dialog: Boolean,
    register: MutableState<Boolean>,
    sent: MutableState<Boolean>,
    message: MutableState<String?>,
    run: (suspend () -> Unit) -> Unit,
    signedIn: (String) -> Unit,
) {
    // Field values live only in this composition, so reopening the form starts it empty.
    val login = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    // An empty field is refused here and never sent.
    fun filled(vararg fields: MutableState<String>) = fields.all { it.value.isNotBlank() }.also {
        // Any blank field sets the message and returns false, so no request is made.
        if (!it) message.value = "Заполните все поля"
    }
    // The empty token means no Authorization header is sent. sent becomes true only after the call
    // returns without throwing.
    fun sendCode() = run { call("auth/email", "", JSONObject().put("email", email.value.trim())); sent.value = true }
    if (!register.value) {
        Field(login, if (dialog) dialogLoginFieldLabel else loginFieldLabel)
        Field(password, if (dialog) dialogPasswordFieldLabel else passwordFieldLabel, secret = true)
        Button(onClick = {
            if (filled(login, password)) run {
                // The login is trimmed but the password is sent exactly as typed.
                signedIn(call("auth/login", "", JSONObject().put("login", login.value.trim()).put("password", password.value)).getString("token"))
            }
        }, content = loginSignInButtonContent)
        TextButton(onClick = { register.value = true }, content = emailSignInButtonContent)
    } else {
        Field(email, if (dialog) dialogEmailFieldLabel else emailFieldLabel)
        // The code field appears only once a code has been requested.
        if (sent.value) Field(code, if (dialog) dialogEmailCodeFieldLabel else emailCodeFieldLabel)
        Button(onClick = {
            if (!sent.value) {
                if (filled(email)) sendCode()
            } else if (filled(email, code)) run {
                signedIn(call("auth/email/verify", "", JSONObject().put("email", email.value.trim()).put("code", code.value.trim())).getString("token"))
            }
        }, content = emailSignInButtonContent)
        if (sent.value) TextButton(onClick = { if (filled(email)) sendCode() }, content = requestNewCodeButtonContent)
        // Going back to login also resets sent, so returning to the e-mail form asks for a new
        // code first.
        TextButton(onClick = { register.value = false; sent.value = false }, content = loginSignInButtonContent)
    }
}

@Composable
private fun Field(value: MutableState<String>, label: @Composable () -> Unit, secret: Boolean = false) = OutlinedTextField(
    value = value.value,
    onValueChange = { value.value = it },
    label = label,
    singleLine = true,
    visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
    modifier = Modifier.tvFieldNavigation(),
)

/** Installed apps to keep out of the VPN, as a page of its own; saved for the next connection. */
@Composable
private fun AppExceptions(onClose: () -> Unit) {
    val context = LocalContext.current
    // Computed once per composition: the app's own package is left out, and the list is sorted by
    // lower-cased label.
    val apps = remember {
        context.packageManager.getInstalledApplications(0).filter { it.packageName != context.packageName }
            .map { it.packageName to it.loadLabel(context.packageManager).toString() }.sortedBy { it.second.lowercase() }
    }
    // Starts from the saved choice; edits stay local until Save is pressed.
    val chosen = remember { mutableStateOf(CustomerAppRouting.requested()) }
    val search = remember { mutableStateOf("") }
    ComposableSingletonsCustomerAppRouting.appExceptionsTitle()
    Field(search, ComposableSingletonsCustomerAppRouting.appSearchFieldLabel)
    // A blank query shows every app. Otherwise the trimmed query must appear, ignoring case, in
    // either the package name or the label.
    apps.filter { (name, label) -> search.value.isBlank() || listOf(name, label).any { it.contains(search.value.trim(), true) } }.forEach { (name, label) ->
        Row(
            Modifier.toggleable(name in chosen.value) { on -> chosen.value = if (on) chosen.value + name else chosen.value - name },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null callback makes the checkbox display-only, so clicks reach the row's toggle.
            Checkbox(checked = name in chosen.value, onCheckedChange = null)
            Text(label)
        }
    }
    // Clears only the local choice; nothing is stored until Save.
    TextButton(onClick = { chosen.value = emptySet() }, content = ComposableSingletonsCustomerAppRouting.clearExceptionsButtonContent)
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        TextButton(onClick = onClose, content = ComposableSingletonsCustomerAppRouting.cancelButtonContent)
        // Saves before closing; Cancel closes without saving.
        Button(onClick = { CustomerAppRouting.save(chosen.value); onClose() }, content = ComposableSingletonsCustomerAppRouting.saveButtonContent)
    }
}

private fun open(context: Context, link: String?) {
    // A null or blank link is ignored, so nothing is launched.
    if (link.isNullOrBlank()) return
    // The new-task flag is added because the link is started from the given context rather than
    // from an activity's own call.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
