/*
 * Resolves UI text by key from Resources built for one language tag, and keeps the chosen tag in
 * MMKV settings.
 */
package com.belvetec.ang.ui.main

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList
import com.belvetec.ang.handler.MmkvManager
import java.util.Locale

class CustomerStrings(context: Context, val tag: String) {
    val locale: Locale = Locale.forLanguageTag(tag)
    private val resources: Resources = context.createConfigurationContext(Configuration(context.resources.configuration).also { it.setLocales(LocaleList(locale)) }).resources
    /**
     * A key missing from customerStringIds is returned unchanged.
     */
    operator fun invoke(key: String): String = customerStringIds[key]?.let { resources.getString(it) } ?: key
    /**
     * Each {n} is replaced by args[n]: "{0} of {1}" with (2, 5) gives "2 of 5". An index past the
     * end of args throws.
     */
    fun format(key: String, vararg args: Any): String = placeholder.replace(invoke(key)) { args[it.groupValues[1].toInt()].toString() }

    companion object {
        private val placeholder = Regex("""\{(\d+)\}""")
        fun saved(context: Context) = CustomerStrings(context, savedTag())
        fun savedTag() = MmkvManager.decodeSettingsString(languageSetting)?.takeIf(customerLanguages::containsKey) ?: "ru"
        /**
         * An unknown tag gives false and nothing is written.
         */
        fun save(tag: String) = tag in customerLanguages && MmkvManager.encodeSettings(languageSetting, tag)
    }
}
