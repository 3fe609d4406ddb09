/*
 * Builds a check box whose settings are kept as strings in the inherited propertyMap, keyed by
 * RemoteViewProperty. Enums are stored by their value, text and tint colors as the decimal form of
 * the ARGB int, and the checked flag as "true" or "false". Only the check-change listener skips
 * the map and goes straight to remoteView.
 */
package dji.v5.ux.remoteview

import dji.open.pilot.base.ui.IRemoteViewOnCheckedChangeListener
import dji.open.pilot.base.ui.model.FontStyleType
import dji.open.pilot.base.ui.model.GravityType
import dji.open.pilot.base.ui.model.RemoteViewProperty
import dji.open.pilot.base.ui.model.ViewType

class RemoteCheckBox(helper: RemoteViewHelper) : RemoteViewProvider(helper, ViewType.CHECK_BOX) {

    override fun setText(text: String) {
        super.setText(text)
        propertyMap[RemoteViewProperty.TEXT] = text
    }

    fun setTextSize(size: Float) {
        // The size is truncated toward zero, so 14.7f is stored as "14".
        propertyMap[RemoteViewProperty.TEXT_SIZE] = size.toInt().toString()
    }

    /**
     * Set text color (ARGB format, e.g. Color.WHITE)
     */
    fun setTextColor(color: Int) {
        // The signed Int is written as is, so Color.WHITE (0xFFFFFFFF) is stored as "-1".
        propertyMap[RemoteViewProperty.TEXT_COLOR] = "$color"
    }

    /**
     * Set text gravity
     */
    fun setGravity(gravity: GravityType) {
        propertyMap[RemoteViewProperty.GRAVITY] = "${gravity.value}"
    }

    /**
     * Set font style
     */
    fun setFontStyle(style: FontStyleType) {
        propertyMap[RemoteViewProperty.FONT_STYLE_TYPE] = "${style.value}"
    }

    fun setChecked(checked: Boolean) {
        propertyMap[RemoteViewProperty.CHECKED] = checked.toString()
    }

    /**
     * Set checkbox state change callback
     * @param listener Callback listener
     */
    fun setOnCheckChangeListener(listener: IRemoteViewOnCheckedChangeListener) {
        remoteView.setOnCheckChangeListener(listener)
    }

    /**
     * Set checkbox tint color
     */
    fun setCheckBoxTint(color: Int) {
        propertyMap[RemoteViewProperty.CHECKBOX_TINT] = "$color"
    }
}
