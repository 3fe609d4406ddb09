package dji.v5.ux.remoteview

import dji.open.pilot.base.ui.IRemoteViewTextWatcher
import dji.open.pilot.base.ui.model.EllipsizeType
import dji.open.pilot.base.ui.model.FontStyleType
import dji.open.pilot.base.ui.model.GravityType
import dji.open.pilot.base.ui.model.InputType
import dji.open.pilot.base.ui.model.RemoteViewProperty
import dji.open.pilot.base.ui.model.ViewType
import dji.v5.ux.util.RemoteLangUtils

/**
 * Setters record string values in propertyMap; the text watcher is attached to remoteView
 * directly.
 */
class RemoteEditText(helper: RemoteViewHelper) : RemoteViewProvider(helper, ViewType.EDIT_TEXT) {

    override fun setText(text: String) {
        super.setText(text)
        propertyMap[RemoteViewProperty.TEXT] = text
    }

    fun setTextSize(size: Float) {
        // The size is truncated to a whole number, so 16.5f is stored as "16".
        propertyMap[RemoteViewProperty.TEXT_SIZE] = size.toInt().toString()
    }

    /**
     * Set text color (ARGB format, e.g. Color.WHITE)
     */
    fun setTextColor(color: Int) {
        // Signed decimal, so Color.WHITE is stored as "-1".
        propertyMap[RemoteViewProperty.TEXT_COLOR] = "$color"
    }

    /**
     * Set text gravity
     * @param gravity Gravity type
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

    /**
     * Set vertical scrollable
     */
    fun setVerticalScrollable(scrollable: Boolean) {
        propertyMap[RemoteViewProperty.VERTICAL_SCROLLABLE] = scrollable.toString()
    }

    /**
     * EditText-specific attribute: set hint (hint text)
     * @param hint Input hint
     */
    fun setHint(hint: String) {
        // Stores only the literal hint; no resource id is recorded by this call.
        propertyMap[RemoteViewProperty.EDIT_TEXT_HINT] = hint
    }

    fun setHintByResId(resId: Int) {
        // Records the resource id for the hint key, then stores the string resolved now, so the
        // hint has a value before any later re-resolution.
        setResId(RemoteViewProperty.EDIT_TEXT_HINT, resId)
        propertyMap[RemoteViewProperty.EDIT_TEXT_HINT] = RemoteLangUtils.getString(resId)
    }

    /**
     * EditText-specific attribute: set cursor position
     * @param position Cursor position
     */
    fun setCursorPosition(position: Int) {
        // The position is stored as given; it is not checked against the text length here.
        propertyMap[RemoteViewProperty.EDIT_TEXT_CURSOR_POSITION] = position.toString()
    }

    /**
     * EditText-specific attribute: set grouping
     * @param grouping Grouping string
     */
    fun setGrouping(grouping: String) {
        // The grouping string is passed through unchanged and may be empty.
        propertyMap[RemoteViewProperty.EDIT_TEXT_GROUPING] = grouping
    }

    /**
     * EditText-specific attribute: set input type
     * @param inputType Input type
     */
    fun setInputType(inputType: InputType) {
        propertyMap[RemoteViewProperty.INPUT_TYPE] = "${inputType.value}"
    }

    /**
     * EditText-specific attribute: set max length
     * @param maxLength Maximum input length
     */
    fun setMaxLength(maxLength: Int) {
        propertyMap[RemoteViewProperty.MAX_LENGTH] = "$maxLength"
    }

    /**
     * Set max lines
     */
    fun setMaxLines(maxLines: Int) {
        propertyMap[RemoteViewProperty.MAX_LINES] = "$maxLines"
    }

    /**
     * Set ellipsize type
     */
    fun setEllipsize(ellipsizeType: EllipsizeType) {
        propertyMap[RemoteViewProperty.ELLIPSIZE] = "${ellipsizeType.value}"
    }

    /**
     * Set text change callback
     * @param listener Callback listener
     */
    fun setOnTextChangeListener(listener: IRemoteViewTextWatcher) {
        // Registered directly on remoteView, not through propertyMap.
        remoteView.setOnTextChangeListener(listener)
    }

    /**
     * Set single line mode
     */
    fun setSingleLine(singleLine: Boolean) {
        propertyMap[RemoteViewProperty.SINGLE_LINE] = singleLine.toString()
    }

    /**
     * Set hint text color
     * @param color Hint text color (ARGB format, e.g. Color.GRAY)
     */
    fun setHintTextColor(color: Int) {
        // Signed decimal, like the other color setters.
        propertyMap[RemoteViewProperty.HINT_TEXT_COLOR] = "$color"
    }
}
