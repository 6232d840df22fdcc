package com.renratro.controller

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.RelayStub

/** MainActivity as the launcher starts it, beside the relay stand-in on 127.0.0.1 holding room ABCD. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    protected val relay = RelayStub()
    protected lateinit var server: String
    protected lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun startRelay() {
        // The factory that makes AndroidViewModels keeps the first Application it is given, which
        // under Robolectric is an earlier test's.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        server = relay.open()
        relay.setHost("ABCD", true)
    }

    @After fun stopAll() {
        if (::scenario.isInitialized) scenario.close()
        relay.stop(1000)
    }

    protected fun launch(intent: Intent? = null) {
        scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
    }

    protected val vm: ControllerViewModel
        get() {
            lateinit var found: ControllerViewModel
            scenario.onActivity { found = ViewModelProvider(it)[ControllerViewModel::class.java] }
            return found
        }

    /** Lets real time pass, the main looper's clock in step, until [done] holds (10 s at most). */
    protected fun until(done: () -> Boolean) {
        val start = System.currentTimeMillis()
        var synced = start
        while (!done()) {
            check(synced - start < 10_000) { "timed out" }
            Thread.sleep(10)
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - synced))
            synced = now
        }
    }

    /** Lets [ms] of real time pass with the main looper in step. */
    protected fun pass(ms: Long) {
        val end = System.currentTimeMillis() + ms
        until { System.currentTimeMillis() >= end }
    }

    /** Types the relay address and room code into the join form. */
    protected fun fillForm(code: String = "ABCD", address: String = server) {
        compose.onNodeWithText("Relay address").performTextInput(address)
        compose.onNodeWithText("Room code").performTextInput(code)
    }

    protected fun joinByForm(code: String = "ABCD", address: String = server) {
        fillForm(code, address)
        join()
    }

    /** Taps the join screen's Join button, scrolled into view. */
    protected fun join() = compose.onNodeWithText("Join").performScrollTo().performClick()

    protected fun joined() {
        until { vm.ui.value.link == LinkState.Connected(true) }
        compose.waitForIdle()
    }
}
