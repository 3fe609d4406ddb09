/*
 * Opens the launch activity named in the manifest, follows each screen that finishes at once to
 * the one it started, and prints the texts where it lands. main starts the local backend, sets its
 * address and any credentials as system properties, then runs this class through JUnit.
 */
package com.dormerex.pilotplugin

import android.app.Activity
import android.content.Intent
import backend.BackendStandIn
import java.io.File
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app in its host, Robolectric, against the backend stand-in, and prints what each
 * screen shows; given an email and a password, signs in. Not part of the test run; asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        var screen = open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        // A screen that finishes at once, such as the list without a session, is followed to the
        // activity it started.
        while (screen.isFinishing) screen = open(shadowOf(screen).nextStartedActivity)
        show(screen)
        val email = System.getProperty("email") ?: return
        screen.field("Email").setText(email)
        screen.field("Password").setText(System.getProperty("password"))
        screen.tap("Sign in")
        val login = screen
        idleUntil { login.isFinishing || "Sign in" in login.texts() }
        // A refused sign-in prints the sign-in screen with its message and ends.
        if (!login.isFinishing) return show(login)
        screen = open(shadowOf(login).nextStartedActivity)
        // Waits for the loading line to go before printing the list.
        idleUntil { "Loading missions…" !in screen.texts() }
        show(screen)
    }

    @Suppress("UNCHECKED_CAST")
    private fun open(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    private fun show(a: Activity) {
        println("== ${a.javaClass.simpleName}")
        a.texts().filter { it.isNotBlank() }.forEach { println("  $it") }
    }
}

/** `main [email password]`: the backend stand-in serves stubs/backend/backend-data.json. */
fun main(args: Array<String>) {
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    // The address must be set before JUnit starts Robolectric, whose App.onCreate reads api.url.
    System.setProperty("api.url", BackendStandIn(File("stubs/backend/backend-data.json")).start())
    if (args.size >= 2) { System.setProperty("email", args[0]); System.setProperty("password", args[1]) }
    val result = JUnitCore.runClasses(AppStart::class.java)
    result.failures.forEach { println(it.trace) }
    System.exit(if (result.wasSuccessful()) 0 else 1)
}
