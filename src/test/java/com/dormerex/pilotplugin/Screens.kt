package com.dormerex.pilotplugin

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Shadows.shadowOf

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
