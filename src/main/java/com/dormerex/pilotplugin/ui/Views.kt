/*
 * Builds Android views in code as Context extension functions, so screens can lay themselves out
 * without XML and share the Ui colour tokens. Every size argument is in dp and goes through dp()
 * before use. rounded() makes the GradientDrawable backgrounds that button, iconButton, chip, card
 * and stripeCard share. add() then attaches a finished view to its parent, choosing layout params
 * from the parent's orientation.
 */
package com.dormerex.pilotplugin.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

// ---- programmatic-layout helpers shared by the screens ----

fun Context.dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

fun Context.column(padding: Int = 0) = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    // The padding argument is in dp and applies to all four sides; column(16) at density 2.0 gives
    // 32 px per side.
    val p = dp(padding); setPadding(p, p, p, p)
}

fun Context.row() = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
}

fun Context.text(s: CharSequence, size: Float = 16f, color: Int = Ui.TEXT, bold: Boolean = false) =
    TextView(this).apply {
        text = s; textSize = size; setTextColor(color)
        // Bold uses the medium-weight sans-serif family rather than Typeface.BOLD.
        if (bold) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        val vp = dp(2); setPadding(0, vp, 0, vp)
    }

fun Context.button(label: String, color: Int = Ui.PRIMARY, icon: Int? = null, onClick: () -> Unit) =
    Button(this).apply {
        text = label; isAllCaps = false; textSize = 16f
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        setTextColor(Color.WHITE); minHeight = dp(52)
        stateListAnimator = null
        background = rounded(color, 10)
        // Padding is set after the background because assigning a background can replace the
        // view's padding with the drawable's own.
        setPadding(dp(18), 0, dp(18), 0)
        if (icon != null) {
            // The icon goes on the start edge, which is the left in left-to-right layouts; the
            // zeros leave the other sides empty.
            setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0)
            compoundDrawablePadding = dp(8)
        }
        setOnClickListener { onClick() }
    }

fun Context.iconButton(icon: Int, description: String, onClick: () -> Unit) =
    ImageButton(this).apply {
        setImageResource(icon)
        contentDescription = description
        background = rounded(Ui.CARD_RAISED, 24)
        imageTintList = ColorStateList.valueOf(Ui.TEXT)
        minimumWidth = dp(48); minimumHeight = dp(48)
        setPadding(dp(12), dp(12), dp(12), dp(12))
        setOnClickListener { onClick() }
    }

/**
 * Reuses text(), then replaces its 2dp vertical padding with wider pill padding.
 */
fun Context.chip(label: String, color: Int) = text(label, size = 13f, color = Color.WHITE, bold = true).apply {
    background = rounded(color, 14)
    setPadding(dp(12), dp(4), dp(12), dp(4))
}

fun Context.dot(color: Int) = View(this).apply {
    background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color) }
    layoutParams = LinearLayout.LayoutParams(dp(10), dp(10))
}

fun Context.card(color: Int = Ui.CARD) = column(16).apply {
    background = rounded(color, 14)
}

/** A card row with a coloured stripe along its leading edge. */
fun Context.stripeCard(stripe: Int) = row().apply {
    background = rounded(Ui.CARD, 14)
    // Clipping to the rounded background's outline trims the square stripe to the card's 14dp
    // corners.
    clipToOutline = true
    // Overrides row()'s vertical centring so children align to the top.
    gravity = Gravity.NO_GRAVITY
    addView(
        View(this@stripeCard).apply { setBackgroundColor(stripe) },
        LinearLayout.LayoutParams(dp(6), ViewGroup.LayoutParams.MATCH_PARENT)
    )
}

/**
 * An empty view; added with a weight, it takes up the leftover space in a row.
 */
fun Context.spacer() = View(this)

fun Context.image(res: Int, heightDp: Int) = ImageView(this).apply {
    setImageResource(res)
    adjustViewBounds = true
    maxHeight = dp(heightDp)
}

fun Context.rounded(color: Int, radiusDp: Int) = GradientDrawable().apply {
    setColor(color); cornerRadius = dp(radiusDp).toFloat()
}

/** Append [v] to this container with [marginDp] margins; [weight] makes it a
 *  flexible child of a horizontal row. */
fun ViewGroup.add(v: View, marginDp: Int = 0, weight: Float = 0f): View {
    val m = context.dp(marginDp)
    // In a horizontal row, a weighted child gets zero width so the weight alone sets its share;
    // any other parent gets a full-width child.
    val lp: LinearLayout.LayoutParams = if (this is LinearLayout && orientation == LinearLayout.HORIZONTAL) {
        LinearLayout.LayoutParams(
            if (weight > 0f) 0 else ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, weight
        )
    } else {
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
    (v.layoutParams as? LinearLayout.LayoutParams)?.let { lp.width = it.width; lp.height = it.height }
    lp.setMargins(m, m, m, m)
    addView(v, lp)
    return v
}
