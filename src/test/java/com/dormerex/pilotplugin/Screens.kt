package com.dormerex.pilotplugin

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import backend.BackendStandIn
import com.dormerex.pilotplugin.data.PilotMap
import com.dormerex.pilotplugin.ui.LoginActivity
import com.dormerex.pilotplugin.ui.MainActivity
import dji.open.pilot.client.manager.ui.MapWidgetManager
import java.io.File
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Runs the main looper until [done] holds, letting work on other threads finish (10 s at most). */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(5)
    }
}

/** The texts a screen shows, top to bottom. */
fun View.texts(): List<String> = when {
    visibility != View.VISIBLE -> emptyList()
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    this is TextView -> listOf(text.toString())
    else -> emptyList()
}

fun Activity.texts() = window.decorView.texts()

private fun View.find(match: (View) -> Boolean): View? = when {
    visibility != View.VISIBLE -> null
    match(this) -> this
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(match) }
    else -> null
}

/** The user taps what reads [text] (or is described so). */
fun Activity.tap(text: String) {
    var v: View? = window.decorView.find { (it as? TextView)?.text?.toString() == text || it.contentDescription == text }
        ?: error("nothing reads \"$text\" on ${javaClass.simpleName}: ${texts()}")
    while (v != null && !v.isClickable) v = v.parent as? View
    v!!.performClick()
}

fun Activity.field(hint: String) = window.decorView.find { (it as? EditText)?.hint == hint } as EditText

/** The app as Robolectric starts it from the manifest, with the backend stand-in on this machine. */
@RunWith(RobolectricTestRunner::class)
abstract class AppScenario {
    companion object {
        lateinit var backend: BackendStandIn

        @BeforeClass @JvmStatic
        fun startBackend() {
            backend = BackendStandIn(File("stubs/backend/backend-data.json"))
            System.setProperty("api.url", backend.start())
        }

        @AfterClass @JvmStatic
        fun stopBackend() {
            backend.stop()
        }
    }

    val app get() = App.instance
    val map: MapWidgetManager get() = MapWidgetManager.getInstance()
    val shapes get() = map.mapWidgets.filter { it.name!!.startsWith(PilotMap.PREFIX) }

    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup()

    /** Fills in the sign-in screen and waits for its answer. */
    fun signIn(email: String, password: String): LoginActivity {
        val login = start(LoginActivity::class.java).get()
        login.field("Email").setText(email)
        login.field("Password").setText(password)
        login.tap("Sign in")
        idleUntil { login.isFinishing || "Sign in" in login.texts() }
        return login
    }

    /** Signs the pilot in and shows the mission list once loaded. */
    fun missionList(): ActivityController<MainActivity> {
        check(signIn("pilot@wilco.example", "fly-safe").isFinishing)
        return start(MainActivity::class.java).also { c -> idleUntil { "Next 24 hours" in c.get().texts() } }
    }

    fun Activity.tapAndWait(text: String, done: () -> Boolean) {
        tap(text)
        idleUntil(done)
    }

    /** The screen comes back to the front. */
    fun <T : Activity> ActivityController<T>.refront() = pause().stop().restart().start().resume()

    fun startedAfter(a: Activity): String? = shadowOf(a).nextStartedActivity?.component?.className
}
