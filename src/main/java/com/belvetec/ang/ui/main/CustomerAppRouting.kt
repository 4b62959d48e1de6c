/*
 * Keeps two newline-separated package lists in settings: a requested set, which save writes
 * sorted, and an active set, which applyForNextConnection copies from it.
 */
package com.belvetec.ang.ui.main

import com.belvetec.ang.handler.MmkvManager

object CustomerAppRouting {
    const val ACTIVE = "vpnbox_active_bypass_packages"
    private const val REQUESTED = "vpnbox_requested_bypass_packages"

    fun requested(): Set<String> =
        MmkvManager.decodeSettingsString(REQUESTED).orEmpty().lineSequence().filter { it.isNotBlank() }.toSet()

    fun save(packages: Set<String>) = MmkvManager.encodeSettings(REQUESTED, packages.sorted().joinToString("\n"))

    /**
     * Null when the active list was never stored, which differs from an empty list.
     */
    fun activeExceptions(): List<String>? =
        MmkvManager.decodeSettingsString(ACTIVE)?.lineSequence()?.filter { it.isNotBlank() }?.distinct()?.toList()

    fun applyForNextConnection() {
        // Nothing is copied if no request was saved; a failed write throws IllegalStateException.
        val requested = MmkvManager.decodeSettingsString(REQUESTED) ?: return
        check(MmkvManager.encodeSettings(ACTIVE, requested)) { "Не удалось применить настройки приложений" }
    }
}
