/*
 * Runs the proxy core inside the VPN service: it starts the native core loop on the selected
 * server, reloads it or switches server while the tunnel stays up, and stops it. Each start takes
 * a token from sessionGate and a new SupervisorJob. The recovery loop, the network monitor and
 * their callbacks all carry that token, and they drop their work once stopCoreLoop invalidates the
 * gate. TunnelRecovery probes the live session, candidate servers and the payload, and calls
 * reloadCore to reload or switch. NetworkMonitor sends settled network changes into the same
 * reload path through VerifiedHandover, with isReloading letting only one reload run at a time. A
 * broadcast receiver relays UI commands and screen state, and on Android 10 and later a process
 * finder maps connections to the UIDs that own them.
 */
package com.belvetec.ang.core

import android.app.Activity
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.system.OsConstants
import android.util.Log

import androidx.core.content.ContextCompat

import com.belvetec.ang.contracts.IDialerService
import com.belvetec.ang.contracts.ServiceControl
import com.belvetec.ang.dto.ConnectionTestResult
import com.belvetec.ang.dto.OutboundTrafficStat
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.BrowserDialerMode
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.extension.isNotNullEmpty
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.NotificationManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.handler.SpeedtestManager
import com.belvetec.ang.helper.MessageHelper
import com.belvetec.ang.service.BulkProbe
import com.belvetec.ang.service.CandidateProfile
import com.belvetec.ang.service.DialerNativeService
import com.belvetec.ang.service.DialerWebviewService
import com.belvetec.ang.service.NetworkMonitor
import com.belvetec.ang.service.ProbeOutcome
import com.belvetec.ang.service.ProbeRoute
import com.belvetec.ang.service.ProbeSafety
import com.belvetec.ang.service.RecoveryAction
import com.belvetec.ang.service.RecoveryCandidates
import com.belvetec.ang.service.RecoveryReport
import com.belvetec.ang.service.SessionGate
import com.belvetec.ang.service.TunnelRecovery
import com.belvetec.ang.service.VerifiedHandover
import com.belvetec.ang.ui.main.CUSTOMER_LANGUAGE_CHANGED
import com.belvetec.ang.ui.main.RouteSelection
import com.belvetec.ang.util.JsonUtil
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.Utils

import java.lang.ref.SoftReference
import java.net.InetSocketAddress
import java.util.HashSet
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.ProcessFinder

object CoreServiceManager {
    /**
     * Settings key under which publishRecovery stores the latest recovery report as JSON.
     */
    const val RECOVERY_STATUS_KEY = "vpnbox_recovery_status"

    /**
     * Monitor of the current session. It is created in startNetworkMonitor and unregistered and
     * cleared in stopCoreLoop. monitorCurrent compares against it by identity to detect a replaced
     * monitor.
     */
    @Volatile
    internal var networkMonitor: NetworkMonitor? = null
    /**
     * Profile last passed to launchCore, which supplies the server name and the notification
     * content; stopCoreLoop leaves it as it is.
     */
    private var currentConfig: ProfileItem? = null
    /**
     * Supervisor job of the running session. The recovery and monitoring scope is built on it, and
     * launchCore checks it before allowing a fallback start.
     */
    private var sessionJob: Job? = null
    /**
     * Assigned only while it is still null, so the core gets a process finder at most once.
     */
    private var processFinder: XrayProcessFinder? = null
    /**
     * Recovery loop of the current session. It is replaced in startRecovery and stopped and
     * cleared in stopCoreLoop.
     */
    @Volatile
    internal var recovery: TunnelRecovery? = null
    /**
     * Server the core is actually running, set only after startLoop succeeds in launchCore. During
     * a switch it can differ from the stored selection, so payload publishing and health updates
     * compare against this value.
     */
    @Volatile
    internal var activeGuid: String? = null

    /**
     * One receiver instance, registered on each start and unregistered on stop.
     */
    private val mMsgReceive = ReceiveMessageHandler()
    /**
     * Held true for the whole of a reload. reloadCore uses it to admit one reload at a time, the
     * probes return SKIPPED while it is set, and the settle wait polls it.
     */
    internal val isReloading = AtomicBoolean(false)
    /**
     * Scope independent of any session, used for stopping the loop and measuring delay, so those
     * jobs are not cancelled along with sessionJob.
     */
    private val managerScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Generation gates bound to one VPN start. */
    internal val sessionGate = SessionGate()

    /**
     * Written by the receiver on screen on and screen off, read by the recovery loop through its
     * screenOn lambda, and true until the first screen-off event.
     */
    @Volatile
    private var screenOn = true

    var serviceControl: SoftReference<ServiceControl>? = null
        set(value) {
            // Each assignment reinitialises the core environment with the new service, which is
            // null when the reference is cleared or has been collected.
            field = value
            val service = value?.get()?.getService()
            CoreNativeManager.initCoreEnv(service)
            // The finder needs getConnectionOwnerUid, so it is only created on Android 10 and
            // later and only when a service is present.
            if (service != null && processFinder == null
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            ) {
                val finder = XrayProcessFinder(service)
                processFinder = finder
                coreController.registerProcessFinder(finder)
            }
        }

    /**
     * Single controller created with the object; every start, stop, delay measurement and traffic
     * query goes through it.
     */
    internal val coreController: CoreController =
        CoreNativeManager.newCoreController(CoreCallback())

    /**
     * Config the live loop was started with. Written in launchCore only after the
     * loop is running, nulled in stopCoreLoop.
     */
    @Volatile
    internal var runningConfigJson: String? = null
    /**
     * Tunnel descriptor of the current session, kept so that reloads can relaunch the core on the
     * same interface.
     */
    private var currentVpnInterface: ParcelFileDescriptor? = null
    /**
     * Dialer started for the running server; each launch stops it and replaces it.
     */
    private var browserDialer: IDialerService? = null

    fun isRunning() = coreController.isRunning

    fun getRunningServerName() = currentConfig?.remarks.orEmpty()

    /**
     * Returns false without doing anything when the core already runs or no service is attached.
     * Any exception from setup is logged, sent to the UI under code 32 with its text, and the
     * notification is cancelled.
     */
    fun startCoreLoop(vpnInterface: ParcelFileDescriptor?): Boolean {
        if (isRunning()) {
            LogUtil.w("app.vpnbox.tv", "StartCore-Manager: Core already running")
            return false
        }

        val service = getService()
        if (service == null) {
            LogUtil.e("app.vpnbox.tv", "StartCore-Manager: Service is null")
            return false
        }

        return try {
            doStartCoreLoop(service, vpnInterface)
            true
        } catch (e: Exception) {
            // A null or blank message falls back to the exception's simple class name, so the UI
            // gets something more than an empty string.
            val errorMessage = e.message
                ?.takeIf { it.isNotBlank() }
                ?: e.javaClass.simpleName
            LogUtil.e("app.vpnbox.tv", "StartCore-Manager: $errorMessage", e)
            MessageHelper.sendMsg2UI(
                service,
                32,
                errorMessage
            )
            NotificationManager.cancelNotification()
            false
        }
    }

    private fun doStartCoreLoop(service: Service, vpnInterface: ParcelFileDescriptor?) {
        // The receiver covers service commands and screen events. It is registered before the core
        // starts, so commands that arrive during startup already reach it.
        val mFilter = IntentFilter(MessageHelper.ACTION_SERVICE)
        mFilter.addAction(Intent.ACTION_SCREEN_ON)
        mFilter.addAction(Intent.ACTION_SCREEN_OFF)
        mFilter.addAction(Intent.ACTION_USER_PRESENT)
        ContextCompat.registerReceiver(service, mMsgReceive, mFilter, Utils.receiverFlags())

        currentVpnInterface = vpnInterface
        // New token for this session. Every callback set up below checks it, so once stopCoreLoop
        // invalidates the gate, work from this session is ignored.
        val token = sessionGate.begin()
        val jobController = SupervisorJob()
        // Assigned before launchCore, so the fallback start in launchCore sees this job as the
        // current session.
        sessionJob = jobController
        launchCore(service, vpnInterface)

        // Recovery and monitoring run under the session job, so cancelling sessionJob in
        // stopCoreLoop ends them and also closes the handover through the completion handler.
        val scope = CoroutineScope(jobController + Dispatchers.IO)
        val handover = VerifiedHandover(SystemClock::elapsedRealtime)
        jobController.invokeOnCompletion { handover.close() }
        startRecovery(service, scope, token, handover)
        startNetworkMonitor(service, scope, token, handover)
    }

    private fun launchCore(
        service: Service,
        vpnInterface: ParcelFileDescriptor?,
        isReload: Boolean = false
    ) {
        // The server is read from storage, so reloadAttempt must write the selection before
        // calling this. A missing selection, an undecodable config or a failed config build throws
        // before any shared state is touched.
        val guid = MmkvManager.getSelectServer()
            ?: throw IllegalStateException("No server selected")
        val config = MmkvManager.decodeServerConfig(guid)
            ?: throw IllegalStateException("Failed to decode server config")

        LogUtil.i("app.vpnbox.tv", "StartCore-Manager: Starting core loop for ${config.remarks}")

        val result = CoreConfigManager.getV2rayConfig(service, guid)
        if (!result.status) {
            throw IllegalStateException(
                result.errorMessage?.takeIf { it.isNotBlank() }
                    ?: "Failed to get V2Ray config"
            )
        }

        currentConfig = config
        val sessionJobSnapshot = sessionJob
        // In VPN mode, servers whose remarks map to a country run a config rewritten by
        // BulkProbe.pin; all others run the generated content unchanged.
        val effectiveConfig = if (SettingsManager.isVpnMode() &&
            RecoveryCandidates.countryOf(config.remarks) != null
        ) {
            BulkProbe.pin(result.content)
        } else {
            result.content
        }
        // Cleared before the start, so probes see no running config until startLoop has succeeded.
        // The health entry is reset to checking for this server.
        runningConfigJson = null
        MmkvManager.encodeSettings(
            "vpnbox_payload_health",
            "checking:$guid"
        )

        // Without an interface the descriptor is 0. With hev tun the core also gets 0, so the
        // interface descriptor reaches the core only when hev tun is off.
        val mFd = vpnInterface?.fd ?: 0
        val browserDialerMode = BrowserDialerMode.from(config.browserDialerMode)
        var browserDialerServer = ""
        if (browserDialerMode != null) {
            browserDialerServer = "127.0.0.1:${Utils.findRandomFreePort()}"
        }
        val tunFd = if (SettingsManager.isUsingHevTun()) 0 else mFd

        NotificationManager.showNotification(currentConfig)
        if (browserDialerServer.isNotNullEmpty()) {
            CoreNativeManager.reconcileBrowserDialer(browserDialerServer)
        }

        // If the pinned config fails to start, there is one retry with the unpinned content. The
        // retry happens only when the two configs differ, the core is not running, and the session
        // job snapshot is still active and still the current job. In every other case the original
        // exception propagates.
        try {
            coreController.startLoop(effectiveConfig, tunFd)
            if (!isRunning()) {
                throw IllegalStateException("Core failed to start")
            }
            // Recorded only after the loop is confirmed running, and set to whichever of the two
            // configs actually started.
            runningConfigJson = effectiveConfig
        } catch (e: Exception) {
            if (effectiveConfig == result.content ||
                isRunning() ||
                sessionJobSnapshot == null ||
                !sessionJobSnapshot.isActive ||
                sessionJobSnapshot !== sessionJob
            ) {
                throw e
            }
            coreController.startLoop(result.content, tunFd)
            if (!isRunning()) {
                throw IllegalStateException("Core failed to start")
            }
            runningConfigJson = result.content
        }
        activeGuid = guid
        // The dialer of the previous launch is stopped before a new one is started for this
        // server's mode; modes other than OKHTTP and WEBVIEW leave no dialer.
        browserDialer?.stop()
        browserDialer = null
        when (browserDialerMode) {
            BrowserDialerMode.OKHTTP -> {
                browserDialer = DialerNativeService().apply {
                    start(service, browserDialerServer)
                }
            }
            BrowserDialerMode.WEBVIEW -> {
                browserDialer = DialerWebviewService().apply {
                    start(service, browserDialerServer)
                }
            }
            else -> Unit
        }

        // A first start sends UI code 31; reloads skip it.
        if (!isReload) {
            MessageHelper.sendMsg2UI(service, 31, "")
        }
        NotificationManager.startSpeedNotification()
        LogUtil.i("app.vpnbox.tv", "StartCore-Manager: Core started successfully")
    }

    /**
     * Returns false only when no service is attached. The gate is invalidated first, so callbacks
     * already in flight see a stale token. Recovery, the monitor and the session job are then torn
     * down and the shared state is cleared.
     */
    fun stopCoreLoop(): Boolean {
        val service = getService() ?: return false
        sessionGate.invalidate()
        recovery?.stop()
        recovery = null
        networkMonitor?.unregister()
        networkMonitor = null
        sessionJob?.cancel()
        sessionJob = null
        currentVpnInterface = null
        runningConfigJson = null
        activeGuid = null

        // The native stop runs on managerScope rather than on the calling thread, and a failure
        // there is only logged.
        if (isRunning()) {
            managerScope.launch {
                try {
                    coreController.stopLoop()
                } catch (e: Exception) {
                    LogUtil.e("app.vpnbox.tv", "StartCore-Manager: Failed to stop V2Ray loop", e)
                }
            }
        }
        stopBrowserDialer()

        MessageHelper.sendMsg2UI(service, 41, "")
        NotificationManager.cancelNotification()

        // unregisterReceiver throws when the receiver is not registered, for example when stop
        // runs twice. That is logged, and stop still returns true.
        try {
            service.unregisterReceiver(mMsgReceive)
        } catch (e: Exception) {
            LogUtil.e("app.vpnbox.tv", "StartCore-Manager: Failed to unregister receiver", e)
        }

        return true
    }

    /**
     * Resets the native dialer address and stops the dialer object. Used by stop and by the reload
     * paths that abandon a launch.
     */
    private fun stopBrowserDialer() {
        CoreNativeManager.reconcileBrowserDialer("")
        browserDialer?.stop()
        browserDialer = null
    }

    private fun startNetworkMonitor(
        service: Service,
        scope: CoroutineScope,
        token: Long,
        handover: VerifiedHandover
    ) {
        // One monitor per session. A call while a monitor exists does nothing, and no monitor is
        // created without a ConnectivityManager.
        if (networkMonitor != null) return
        val cm = service.getSystemService(Context.CONNECTIVITY_SERVICE)
            as? ConnectivityManager ?: return

        networkMonitor = NetworkMonitor(
            cm = cm,
            scope = scope,
            onAvailableSet = { networks ->
                if (sessionGate.isCurrent(token)) {
                    val network = networks?.singleOrNull()
                    val key = network?.let { cm.getNetworkCapabilities(it) }
                        ?.let { RouteSelection.networkKey(service, it) }
                    val physicalChanged = handover.observe(network, key)
                    serviceControl?.get()?.setUnderlyingNetworks(networks)
                    if (physicalChanged) recovery?.onFirstPhysicalNetwork()
                }
            },
            onSettled = { monitor, network ->
                val calm = withTimeoutOrNull(4_000) {
                    while (isReloading.get() && monitorCurrent(monitor, token, network)) {
                        delay(40)
                    }
                    monitorCurrent(monitor, token, network)
                }
                if (calm == true && monitorCurrent(monitor, token, network)) {
                    // The handover's preferred server is used only when a scope exists and that
                    // server's subscription matches the scope's group. If it is already active,
                    // null is passed and reloadCore reloads the current server in place.
                    val handoverScope = handoverScope()
                    val candidate = handover.preferred(network, handoverScope)
                        ?.takeIf { guid ->
                            handoverScope != null &&
                                MmkvManager.decodeServerConfig(guid)
                                    ?.subscriptionId == handoverScope.group
                        }
                    val success = reloadCore(
                        token,
                        candidate?.takeIf { it != activeGuid }
                    )
                    // Recovery hears the outcome only if this network is still the monitor's
                    // current one and the session is current. It counts as a successful handover
                    // only when a candidate existed and the reload succeeded.
                    monitor.finishIfCurrent(network) {
                        if (sessionGate.isCurrent(token)) {
                            recovery?.onHandoverFinished(
                                candidate != null && success
                            )
                        }
                    }
                } else {
                    // A timeout or a failed currency check ends the handover as unsuccessful
                    // without reloading.
                    monitor.finishIfCurrent(network) {
                        if (sessionGate.isCurrent(token)) {
                            recovery?.onHandoverFinished(false)
                        }
                    }
                }
            },
            onUpstreamLost = {
                if (sessionGate.isCurrent(token)) recovery?.onUpstreamLost()
            }
        )
        networkMonitor?.register()
    }

    /**
     * True only when the monitor is still the installed one, the token is current and the network
     * is still the monitor's current network.
     */
    private fun monitorCurrent(
        monitor: NetworkMonitor,
        token: Long,
        network: Network
    ): Boolean = networkMonitor === monitor &&
        sessionGate.isCurrent(token) &&
        monitor.isCurrent(network)

    /**
     * Returns null when there is no active server, its subscription id is missing or blank, no
     * pinned list parses, or the active server is not in that list. Otherwise the scope pairs the
     * group with the pinned list.
     */
    internal fun handoverScope(): VerifiedHandover.Scope? {
        val guid = activeGuid ?: return null
        val group = MmkvManager.decodeServerConfig(guid)
            ?.subscriptionId
            ?.takeIf { it.isNotBlank() }
            ?: return null
        val pinned = RecoveryCandidates.parsePinned(
            MmkvManager.decodeSettingsString(RecoveryCandidates.PINNED_KEY)
        )?.takeIf { guid in it } ?: return null
        return VerifiedHandover.Scope(group, pinned)
    }

    private fun startRecovery(
        service: Service,
        scope: CoroutineScope,
        token: Long,
        handover: VerifiedHandover
    ) {
        // The previous recovery is stopped before a new one is built, and all probes and actions
        // of the new one are bound to this session's token.
        recovery?.stop()
        recovery = TunnelRecovery(
            scope = scope,
            liveProbe = { probeLiveSession(token) },
            serverProbe = { guid -> probeServerIsolated(service, guid) },
            payloadProbe = {
                val config = runningConfigJson
                if (config == null || isReloading.get() || !sessionGate.isCurrent(token)) {
                    // Skipped when nothing is running, a reload is under way or the session ended.
                    ProbeOutcome.SKIPPED
                } else {
                    val originGuid = activeGuid
                    val scopeSnapshot = handoverScope()
                    // Opens a ticket for the current scope. When a scope exists but no ticket is
                    // issued and the handover is still waiting for its first bearer, the payload
                    // is not probed.
                    val ticket = handover.begin(scopeSnapshot)
                    val outcome = if (scopeSnapshot != null && ticket == null &&
                        handover.awaitingFirstBearer()
                    ) {
                        ProbeOutcome.SKIPPED
                    } else {
                        BulkProbe.probe(config)
                    }
                    // The outcome is discarded if the running config is no longer the same
                    // reference captured before probing, a reload started, the core stopped or the
                    // session ended.
                    if (runningConfigJson !== config ||
                        isReloading.get() ||
                        !isRunning() ||
                        !sessionGate.isCurrent(token)
                    ) {
                        ProbeOutcome.SKIPPED
                    } else {
                        val afterScope = handoverScope()
                        // Beginning again with the scope as it is now must give the same ticket; a
                        // different ticket means the handover state moved during the probe.
                        if (ticket != handover.begin(afterScope)) {
                            ProbeOutcome.SKIPPED
                        } else {
                            // Publish only while the server that opened the ticket is still active.
                            if (originGuid != null && originGuid == activeGuid) {
                                handover.complete(ticket, afterScope, originGuid, outcome)
                            }
                            outcome
                        }
                    }
                }
            },
            payloadHealth = { guid, status ->
                if (sessionGate.isCurrent(token) && activeGuid == guid) {
                    val health = "$status:$guid"
                    if (MmkvManager.decodeSettingsString("vpnbox_payload_health") != health) {
                        MmkvManager.encodeSettings("vpnbox_payload_health", health)
                        Log.i("VPNBoxHealth", "Payload status: $status")
                    }
                }
            },
            isRunning = ::isRunning,
            activeGuid = { activeGuid },
            candidates = { recoveryCandidates() },
            reloadCurrent = { reloadCore(token) },
            reloadServer = { guid -> reloadCore(token, guid) },
            screenOn = { screenOn },
            publishReport = { report -> publishRecovery(token, report) }
        ).also { it.start() }
    }

    /**
     * Measures delay through the running core itself. Skipped while a reload is in
     * progress, after the session ended, or when the running config is not safe to probe.
     */
    private fun probeLiveSession(token: Long): ProbeOutcome {
        if (!sessionGate.isCurrent(token) || isReloading.get() || !isRunning()) {
            return ProbeOutcome.SKIPPED
        }
        val config = runningConfigJson ?: return ProbeOutcome.SKIPPED
        val liveSafety = ProbeSafety.liveProbeSafe(config, ProbeRoute.TARGETS, ProbeRoute.PORT)
        // The verdict is logged once per session token; the field tracking this starts at 0.
        if (liveVerdictLoggedFor != token) {
            liveVerdictLoggedFor = token
            LogUtil.i(
                "app.vpnbox.tv",
                "Recovery: phase=live operation=verdict safe=${liveSafety.safe} " +
                    "reason=${liveSafety.reason}"
            )
        }
        if (!liveSafety.safe) {
            LogUtil.w("app.vpnbox.tv", "Recovery: phase=live operation=skip reason=${liveSafety.reason}")
            return ProbeOutcome.SKIPPED
        }
        // URLs are tried in order, and the first non-negative delay counts as OK. An exception
        // counts as -1, and the next URL is tried.
        for (url in ProbeRoute.URLS) {
            val delay = try {
                coreController.measureDelay(url)
            } catch (e: Exception) {
                LogUtil.w(
                    "app.vpnbox.tv",
                    "Recovery: phase=live operation=measure url=$url failed: ${e.message}"
                )
                -1L
            }
            if (delay >= 0) return ProbeOutcome.OK
        }
        return if (sessionGate.isCurrent(token) && !isReloading.get() && isRunning()) {
            // A reload or stop during the probe is not reported as a failure.
            ProbeOutcome.FAIL
        } else {
            ProbeOutcome.SKIPPED
        }
    }

    /**
     * Probes a candidate server through its own speedtest config, separate from the
     * running loop. Skipped when the config's first outbound is not its proxy.
     */
    private fun probeServerIsolated(service: Service, guid: String): ProbeOutcome {
        val config = MmkvManager.decodeServerConfig(guid) ?: return ProbeOutcome.SKIPPED
        if (config.configType == EConfigType.CUSTOM) {
            // Custom configs are not probed.
            return ProbeOutcome.SKIPPED
        }
        // The speedtest config is built on its own, so this probe leaves the running loop alone. A
        // failed build is reported as SKIPPED rather than FAIL.
        val result = CoreConfigManager.getV2rayConfig4Speedtest(service, guid)
        if (!result.status) return ProbeOutcome.SKIPPED
        val safety = ProbeSafety.firstOutboundIsProxy(result.content)
        if (!safety.safe) {
            LogUtil.w(
                "app.vpnbox.tv",
                "Recovery: phase=server operation=skip guid=$guid reason=${safety.reason}"
            )
            return ProbeOutcome.SKIPPED
        }
        // OK as soon as any URL gives a non-negative delay. FAIL only when every URL fails,
        // without rechecking the session.
        for (url in ProbeRoute.URLS) {
            if (CoreNativeManager.measureOutboundDelay(result.content, url) >= 0) {
                return ProbeOutcome.OK
            }
        }
        return ProbeOutcome.FAIL
    }

    /** Servers of the active subscription (with their -alt variants) plus the active one. */
    private fun recoveryCandidates(): List<String> {
        // With no active server there are no candidates; if its config cannot be decoded, only the
        // active guid is returned.
        val current = activeGuid ?: return emptyList()
        val currentConfig = MmkvManager.decodeServerConfig(current)
            ?: return listOf(current)
        val profiles = mutableListOf<CandidateProfile>()
        // seen drops duplicates, so the active server added last appears only if the subscription
        // list did not already contain it.
        val seen = HashSet<String>()
        fun add(guid: String, profile: ProfileItem) {
            if (seen.add(guid)) {
                profiles += CandidateProfile(
                    guid,
                    profile.remarks,
                    profile.network,
                    profile.security,
                    profile.serverPort
                )
            }
        }
        MmkvManager.decodeServerList(currentConfig.subscriptionId).forEach { guid ->
            MmkvManager.decodeServerConfig(guid)?.let { add(guid, it) }
            // Alternative variants are stored under <guid>-alt.
            MmkvManager.decodeServerConfig("$guid-alt")?.let { add("$guid-alt", it) }
        }
        add(current, currentConfig)
        val pinned = RecoveryCandidates.parsePinned(
            MmkvManager.decodeSettingsString(RecoveryCandidates.PINNED_KEY)
        )
        // Ordering and filtering are left to RecoveryCandidates.build, which receives the active
        // guid, the collected profiles and the pinned list (possibly null).
        return RecoveryCandidates.build(current, profiles, pinned)
    }

    private fun publishRecovery(token: Long, report: RecoveryReport) {
        // Reports from an ended session are dropped. The stored JSON holds the time in whole
        // seconds (12345 ms becomes 12), enum names for the results, and the failure state.
        if (!sessionGate.isCurrent(token)) return
        LogUtil.i(
            "app.vpnbox.tv",
            "Recovery: phase=report guid=${report.guid} live=${report.live} " +
                "server=${report.server} action=${report.action} " +
                "switchedTo=${report.switchedTo}"
        )
        MmkvManager.encodeSettings(
            RECOVERY_STATUS_KEY,
            JsonUtil.toJson(
                linkedMapOf(
                    "at" to System.currentTimeMillis() / 1000,
                    "guid" to report.guid,
                    "live" to report.live.name,
                    "server" to report.server?.name,
                    "action" to report.action.name,
                    "switchedTo" to report.switchedTo,
                    "failures" to report.state.failures,
                    "exhausted" to report.state.exhausted
                )
            )
        )
        // A delay measurement follows only a switch or a reload of the current server, so the UI
        // gets results for the new state.
        if (report.switchedTo != null || report.action == RecoveryAction.RELOAD_CURRENT) {
            measureV2rayDelay()
        }
    }

    /**
     * Restarts the core loop in place, optionally switching to another server, while the
     * VPN service and its interface keep running. On a failed switch the previous server
     * is restored.
     */
    internal fun reloadCore(token: Long, switchTo: String? = null): Boolean {
        if (!sessionGate.isCurrent(token)) return false
        val service = getService() ?: return false
        // A reload needs either a running core or a kept interface to relaunch on.
        if (!isRunning() && currentVpnInterface == null) return false
        // Only one reload at a time; a concurrent caller gets false at once instead of waiting.
        if (!isReloading.compareAndSet(false, true)) return false
        // Read before any switch so that reloadAttempt can restore it.
        val originalGuid = MmkvManager.getSelectServer()
        return try {
            reloadAttempt(service, token, switchTo, originalGuid)
        } finally {
            isReloading.set(false)
        }
    }

    private fun reloadAttempt(
        service: Service,
        token: Long,
        switchTo: String?,
        originalGuid: String?
    ): Boolean {
        try {
            val vpnInterface = currentVpnInterface
            LogUtil.i("app.vpnbox.tv", "StartCore-Manager: Core reload start, switchTo=$switchTo")
            // The selection is written first because launchCore reads the server from storage.
            if (switchTo != null) MmkvManager.setSelectServer(switchTo)
            // The old loop is stopped before relaunching. The token is checked again because
            // stopCoreLoop may have run in the meantime.
            if (isRunning()) coreController.stopLoop()
            if (!sessionGate.isCurrent(token)) return false
            launchCore(service, vpnInterface, isReload = true)
            // If the session ended during launch, the loop and browser dialer that were just
            // started are stopped and the notification removed.
            if (!sessionGate.isCurrent(token)) {
                coreController.stopLoop()
                stopBrowserDialer()
                NotificationManager.cancelNotification()
                return false
            }
            LogUtil.i("app.vpnbox.tv", "StartCore-Manager: Core reload finished")
            return true
        } catch (error: Exception) {
            val message = error.message?.takeIf { it.isNotBlank() } ?: error.javaClass.simpleName
            LogUtil.e(
                "app.vpnbox.tv",
                "StartCore-Manager: mode=shared phase=reload operation=launch " +
                    "guid=${switchTo ?: originalGuid} failed: $message",
                error
            )
            // Only a failed switch restores the previous selection. A successful restore still
            // returns false. If the restore throws, it is logged and the code falls through to the
            // UI message below.
            if (switchTo != null && originalGuid != null) {
                MmkvManager.setSelectServer(originalGuid)
                if (sessionGate.isCurrent(token)) {
                    try {
                        // Relaunches only when the failed attempt left no loop running.
                        if (!isRunning()) launchCore(service, currentVpnInterface, isReload = true)
                        if (!sessionGate.isCurrent(token)) {
                            coreController.stopLoop()
                            stopBrowserDialer()
                            NotificationManager.cancelNotification()
                        }
                        return false
                    } catch (restoreError: Exception) {
                        LogUtil.e(
                            "app.vpnbox.tv",
                            "StartCore-Manager: mode=shared phase=reload " +
                                "operation=restore guid=$originalGuid failed",
                            restoreError
                        )
                    }
                }
            }
            MessageHelper.sendMsg2UI(service, 32, message)
            return false
        }
    }

    /**
     * Entries are split on semicolons and fields on commas, into at most three parts, and the
     * third part must parse as a Long. For example "a,b,512" gives a stat with 512 download bytes,
     * while "a,b" and "a,b,1,2" (third part "1,2") are dropped.
     */
    fun queryAllOutboundTrafficStats(): List<OutboundTrafficStat> {
        if (!isRunning()) {
            return emptyList()
        }
        return coreController.queryAllOutboundTrafficStats()
            .split(';')
            .mapNotNull { entry ->
                if (entry.isBlank()) {
                    return@mapNotNull null
                }
                val parts = entry.split(',', limit = 3)
                val downloadBytes = parts.getOrNull(2)
                    ?.toLongOrNull()
                    ?: return@mapNotNull null
                OutboundTrafficStat(parts[0], parts[1], downloadBytes)
            }
    }

    /**
     * Runs on managerScope and sends the result to the UI under code 61. The primary URL is tried
     * first, and the alternate only when the result is -1.
     */
    private fun measureV2rayDelay() {
        if (!isRunning()) {
            return
        }

        managerScope.launch {
            val service = getService() ?: return@launch
            var result: Long
            var error = ""
            try {
                // Use the configured primary delay-check endpoint first.
                result = coreController.measureDelay(SettingsManager.getDelayTestUrl())
            } catch (e: Exception) {
                LogUtil.e("app.vpnbox.tv", "StartCore-Manager: Failed to measure delay", e)
                result = -1
                // Keeps only the text after the first quote-colon pair, so x":timeout becomes
                // timeout; a message without that pair is kept whole.
                error = e.message?.substringAfter("\":") ?: ""
            }

            try {
                if (result == -1L) {
                    result = coreController.measureDelay(SettingsManager.getDelayTestUrl(true))
                }
            } catch (e: Exception) {
                LogUtil.e("app.vpnbox.tv", "StartCore-Manager: Failed to measure delay", e)
                error = e.message?.substringAfter("\":") ?: ""
            }

            // Remote IP details are fetched only after a successful measurement; otherwise country
            // and ip stay null.
            val ipInfo = if (result >= 0) SpeedtestManager.getRemoteIPInfo() else null
            val connectionTestResult = ConnectionTestResult(
                delay = result,
                error = error,
                country = ipInfo?.country,
                ip = ipInfo?.ipAddress
            )
            MessageHelper.sendMsg2UI(service, 61, connectionTestResult)
        }
    }

    internal fun getService(): Service? = serviceControl?.get()?.getService()

    /**
     * Token of the session whose live-probe verdict was last logged.
     */
    @Volatile
    private var liveVerdictLoggedFor: Long = 0

    /**
     * Native core callbacks are only logged, and each returns 0.
     */
    private class CoreCallback : CoreCallbackHandler {
        override fun startup(): Long {
            LogUtil.i("app.vpnbox.tv", "StartCore-Manager: CoreCallback startup")
            return 0
        }

        override fun shutdown(): Long {
            LogUtil.i("app.vpnbox.tv", "StartCore-Manager: CoreCallback shutdown")
            return 0
        }

        override fun onEmitStatus(status: Long, message: String?): Long {
            LogUtil.i("app.vpnbox.tv", "StartCore-Manager: CoreCallback onEmitStatus $message")
            return 0
        }
    }

    /**
     * Each intent goes through both switches: the integer "key" extra selects a command, and the
     * action updates screen state. Keys 2 and 3 are accepted and do nothing.
     */
    private class ReceiveMessageHandler : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            val serviceControl = serviceControl?.get() ?: return
            when (intent?.getIntExtra("key", 0)) {
                1 -> {
                    if (isRunning()) {
                        MessageHelper.sendMsg2UI(
                            serviceControl.getService(),
                            11,
                            ""
                        )
                    } else {
                        MessageHelper.sendMsg2UI(
                            serviceControl.getService(),
                            12,
                            ""
                        )
                    }
                }

                2 -> {
                }

                3 -> {
                }

                4 -> {
                    LogUtil.i("app.vpnbox.tv", "StartCore-Manager: Stop service")
                    serviceControl.stopService()
                }

                5 -> {
                    LogUtil.i("app.vpnbox.tv", "StartCore-Manager: Restart service")
                    // For an ordered broadcast the result code is set first. goAsync keeps the
                    // broadcast pending while restartService runs on Dispatchers.Default and
                    // receives the PendingResult.
                    if (isOrderedBroadcast) {
                        resultCode = Activity.RESULT_OK
                    }
                    val pendingResult = goAsync()
                    CoroutineScope(Dispatchers.Default).launch {
                        serviceControl.restartService(pendingResult)
                    }
                }

                6 -> {
                    measureV2rayDelay()
                }

                CUSTOMER_LANGUAGE_CHANGED -> {
                    if (isRunning()) {
                        NotificationManager.showNotification(null)
                    }
                }

                90020 -> recovery?.requestPayloadCheck()
            }

            when (intent?.action) {
                // Screen on restarts the speed notification and kicks recovery. Screen off only
                // stops the notification, and recovery reads the flag through its screenOn lambda.
                Intent.ACTION_SCREEN_ON -> {
                    LogUtil.i("app.vpnbox.tv", "StartCore-Manager: Screen on")
                    screenOn = true
                    NotificationManager.startSpeedNotification()
                    recovery?.kick()
                }
                Intent.ACTION_SCREEN_OFF -> {
                    LogUtil.i("app.vpnbox.tv", "StartCore-Manager: Screen off")
                    screenOn = false
                    NotificationManager.stopSpeedNotification()
                }
            }
        }
    }
    /**
     * Maps a connection reported by the core to the UID that owns it via getConnectionOwnerUid. It
     * returns -1 below Android 10, without a ConnectivityManager, for a network other than tcp or
     * udp, for a blank destination or destination port 0, or when the lookup throws.
     */
    private class XrayProcessFinder(context: Context) : ProcessFinder {
        private val cm = context.getSystemService(ConnectivityManager::class.java)

        override fun findProcessByConnection(
            network: String,
            srcIP: String,
            srcPort: Long,
            destIP: String,
            destPort: Long
        ): Long {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return -1

            val manager = cm ?: return -1
            val protocol = when (network) {
                "tcp" -> OsConstants.IPPROTO_TCP
                "udp" -> OsConstants.IPPROTO_UDP
                else -> return -1
            }

            if (destIP.isBlank() || destPort == 0L) {
                LogUtil.d("app.vpnbox.tv", "ProcessFinder: Find $network connection from $srcIP:$srcPort to :$destPort, (no dest)")
                return -1
            }

            // A port outside 0 to 65535 makes InetSocketAddress throw, and the catch turns that
            // into -1 like any other lookup failure.
            return try {
                // local=src, remote=dest
                val uid = manager.getConnectionOwnerUid(
                    protocol,
                    InetSocketAddress(srcIP, srcPort.toInt()),
                    InetSocketAddress(destIP, destPort.toInt())
                ).toLong()

                LogUtil.d("app.vpnbox.tv", "ProcessFinder: Find $network connection from $srcIP:$srcPort to $destIP:$destPort, uid=$uid")
                uid
            } catch (_: Exception) {
                -1
            }
        }
    }
}
