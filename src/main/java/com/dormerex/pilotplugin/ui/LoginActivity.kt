/*
 * Builds the sign-in screen in code as a scrolling column with a logo, title, two fields, a hidden
 * error line and a button. The button runs submit, which calls app.api.login and then
 * app.api.access with the returned user id, inside lifecycleScope. The outcome either opens
 * MainActivity or shows a message. The screen reads and writes shared state on App:
 * sessionExpired, heldFor and session.
 */
package com.dormerex.pilotplugin.ui

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.dormerex.pilotplugin.App
import com.dormerex.pilotplugin.R
import com.dormerex.pilotplugin.data.Access
import com.dormerex.pilotplugin.data.CallOutcome
import kotlinx.coroutines.launch

/**
 * Sign-in screen: email, password and one button.
 */
class LoginActivity : AppCompatActivity() {

    /**
     * A getter, so App.instance is read again on each use rather than being captured once.
     */
    private val app get() = App.instance

    /**
     * These lateinit views are only assigned in onCreate, so submit, show and busy must not run
     * before it.
     */
    private lateinit var email: EditText
    private lateinit var password: EditText
    private lateinit var error: TextView
    private lateinit var signIn: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val column = column(24).apply { gravity = Gravity.CENTER_HORIZONTAL
            setBackgroundColor(Ui.BG) }

        column.add(ImageView(this).apply {
            setImageResource(R.drawable.rpas_logo); adjustViewBounds = true; maxHeight = dp(64)
        }, 8)

        column.add(text("Sign in with your RPAS WILCO account", 18f, bold = true)
            .apply { gravity = Gravity.CENTER })

        // Tells the user why they were sent back to the sign-in screen.
        if (app.sessionExpired.value) {
            column.add(text("Your session expired. Sign in again.", 14f, color = 0xFFF2A900.toInt())
                .apply { gravity = Gravity.CENTER })
        }

        email = field("Email", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        password = field("Password", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        column.add(email, 6)
        column.add(password, 6)

        // Starts empty and hidden. show fills it and makes it visible, and busy(true) hides it
        // again.
        error = text("", 14f, color = 0xFFFF6B6B.toInt()).apply { visibility = View.GONE }
        column.add(error, 4)

        signIn = button("Sign in") { submit() }
        column.add(signIn, 6)

        // The ScrollView lets the column scroll when it is taller than the screen.
        setContentView(ScrollView(this).apply { setBackgroundColor(Ui.BG); addView(column) })
    }

    private fun field(hint: String, type: Int): EditText = EditText(this).apply {
        this.hint = hint
        isSingleLine = true
        inputType = type
        setTextColor(Ui.TEXT); setHintTextColor(Ui.MUTED)
        textSize = 18f; typeface = Typeface.DEFAULT
        background = rounded(Ui.CARD, 8)
        setPadding(dp(12), dp(12), dp(12), dp(12))
    }

    private fun submit() {
        // A spaces-only email counts as missing because of isNullOrBlank, but a spaces-only
        // password passes, since only emptiness is checked.
        if (email.text.isNullOrBlank() || password.text.isEmpty()) { show("Enter your email and password"); return }
        // Disabling the button keeps another tap from starting a second login while this one runs.
        busy(true)
        // lifecycleScope cancels this coroutine if the activity is destroyed.
        lifecycleScope.launch {
            when (val login = app.api.login(email.text.toString(), password.text.toString())) {
                is CallOutcome.Failed -> { busy(false); show(login.message) }
                CallOutcome.Offline -> { busy(false); show("No network") }
                is CallOutcome.Ok -> {
                    val id = login.value.userId
                    // A different account signed in: sign the previous one out first.
                    if (app.heldFor != id) app.signedOut()
                    // Set after the comparison so the next login compares against this account.
                    // With heldFor "a" and id "b", signedOut runs and heldFor becomes "b". With
                    // the same id, nothing is signed out.
                    app.heldFor = id

                    // The session is stored before the access check. Every outcome other than
                    // ALLOW goes through refuse, which clears it again.
                    app.session = login.value

                    when (val access = app.api.access(id)) {
                        is CallOutcome.Ok -> when (access.value) {
                            Access.ALLOW -> enter()
                            Access.NOT_PILOT -> refuse("Your account is not set up as a pilot. Ask your administrator.")
                            Access.NO_DEPARTMENT -> refuse("Your organization has not placed you in a department yet. Ask your administrator.")
                        }
                        // Offline and every other non-Ok result refuse, so the session stored
                        // above is dropped.
                        CallOutcome.Offline -> refuse("No network")
                        else -> refuse("Could not check your access. Try again.")
                    }
                }
                else -> { busy(false); show("Sign-in failed") }
            }
        }
    }

    /**
     * Clearing sessionExpired keeps the expiry notice from showing on a later sign-in. finish
     * removes this screen after MainActivity starts.
     */
    private fun enter() {
        app.sessionExpired.value = false
        startActivity(Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }

    private fun refuse(message: String) {
        // Drop the session of an account that may not use this screen.
        app.session = null
        busy(false); show(message)
    }

    private fun show(message: String) { error.text = message; error.visibility = View.VISIBLE }

    /**
     * The error is hidden only when turning busy on, so callers must call busy(false) before show.
     */
    private fun busy(on: Boolean) {
        signIn.isEnabled = !on
        signIn.text = if (on) "Signing in\u2026" else "Sign in"
        if (on) error.visibility = View.GONE
    }
}
