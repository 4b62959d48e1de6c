/*
 * Checks RouteSelection.firstWorking and the per-network memory of a chosen route in
 * SharedPreferences. firstWorking probes choices in order until one succeeds. probe logs each call
 * as the choice followed by the attempt flag, in a thread-safe queue, so the tests assert the
 * order of calls as well as the result.
 */
package com.belvetec.ang.ui.main

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RouteSelectionTest {
    @Test // preferred first, 2nd attempt flagged, exception fails, duplicates once, null if none
    fun firstWorking() = runBlocking {
        val calls = ConcurrentLinkedQueue<String>()
        // "a" throws on its first attempt and succeeds on the second; every other choice fails
        // both times.
        val probe = { choice: String, second: Boolean ->
            calls += "$choice$second"
            if (choice == "a" && !second) error("down")
            choice == "a"
        }
        assertEquals("a", RouteSelection.firstWorking(listOf("b", "a", "c"), "c", 60_000L, probe))
        // The preferred "c" is tried first though it is listed last. Each choice gets a first and
        // a second attempt, and a's throw counts as a failed first attempt.
        assertEquals(listOf("cfalse", "ctrue", "bfalse", "btrue", "afalse", "atrue"), calls.toList())
        calls.clear()
        assertNull(RouteSelection.firstWorking(listOf("b", "c", "b"), null, 60_000L, probe))
        // The duplicate "b" is probed once; with no preferred choice the list order is kept, and
        // the result is null.
        assertEquals(listOf("bfalse", "btrue", "cfalse", "ctrue"), calls.toList())
    }

    @Test // kept per network, "" as auto, unnamed network keeps nothing
    fun rememberedPerNetwork() {
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("t", 0)
        RouteSelection.remember(prefs, "wifi", "", "g1")
        RouteSelection.remember(prefs, null, "FI", "g2")
        // An empty selection is stored under "auto", and the null network wrote nothing.
        assertEquals(mapOf("route-selection.wifi.auto" to "g1"), prefs.all)
        assertEquals("g1", RouteSelection.preferred(prefs, "wifi", ""))
        // The stored guid is read back only for the same network.
        assertNull(RouteSelection.preferred(prefs, "cell", ""))
    }
}
