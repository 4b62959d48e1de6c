/*
 * Checks CustomerStrings and subscriptionLabel under Robolectric with the ru qualifier.
 * CustomerStrings looks up a Russian source text as the key and returns that text for one language
 * tag. subscriptionLabel builds the status line from a subscription JSON. The last test walks
 * every offered language except ru and fails, naming the tag and the keys, when a Russian key
 * comes back unchanged.
 */
package com.belvetec.ang.ui.main

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru")
class CustomerStringsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val ru = CustomerStrings(context, "ru")

    @Test // resource text, unknown keys unchanged, placeholders by index
    fun lookupAndFormat() {
        assertEquals("Пробный доступ", ru("Пробный доступ"))
        // An unknown key comes back unchanged, which is also how the last test spots missing
        // translations.
        assertEquals("nope", ru("nope"))
        // Placeholders go by argument index, so {1} takes 5, the second argument.
        assertEquals("5 of 3", ru.format("{1} of {0}", 3, 5))
    }

    @Test // inactive, trial vs active, unparseable date shown raw
    fun subscriptionLabel() {
        val label = { json: String -> subscriptionLabel(JSONObject(json), ru) }
        // Without active, both trial and expires are ignored.
        assertEquals("Выберите подписку", label("""{"trial":true,"expires":"2030-01-02"}"""))
        // An expiry that does not parse as a date is shown as given.
        assertEquals("Пробный доступ до soon", label("""{"active":true,"trial":true,"expires":"soon"}"""))
        assertEquals("Подписка активна", label("""{"active":true}"""))
        // A parsed date is reformatted, so the ISO "-01-" must be gone; the exact format is not
        // checked.
        assertTrue(label("""{"active":true,"expires":"2030-01-02"}""").run { startsWith("Подписка активна до ") && "-01-" !in this })
    }

    @Test // every offered language translates every Russian text (names and symbols aside)
    fun everyLanguageTranslatesEveryText() {
        // Only keys with at least one Cyrillic letter are checked; Latin-only keys such as names
        // and symbols are skipped.
        val russian = customerStringIds.keys.filter { key -> key.any { it in 'а'..'я' || it in 'А'..'Я' } }
        for (tag in customerLanguages.keys - "ru") {
            // values/ holds the Russian lookup text itself.
            val strings = CustomerStrings(context, tag)
            // A translation identical to the Russian key counts as missing.
            val missing = russian.filter { strings(it) == it }
            assertTrue("$tag: $missing", missing.isEmpty())
        }
    }
}
