package dji.v5.ux.remoteview

import dji.open.pilot.base.ui.model.EllipsizeType
import dji.open.pilot.base.ui.model.FontStyleType
import dji.open.pilot.base.ui.model.GravityType
import dji.open.pilot.base.ui.model.RemoteViewProperty
import dji.open.pilot.base.ui.model.TextDecorationType
import dji.open.pilot.base.ui.model.ViewType

/**
 * Each property setter here only records a string value in propertyMap under its
 * RemoteViewProperty key.
 */
class RemoteButton(helper: RemoteViewHelper) : RemoteViewProvider(helper, ViewType.BUTTON) {

    /**
     * Calls super first, then also stores the literal text under TEXT.
     */
    override fun setText(text: String) {
        super.setText(text)
        propertyMap[RemoteViewProperty.TEXT] = text
    }

    fun setTextSize(size: Float) {
        // The size is truncated to a whole number, so 14.7f is stored as "14".
        propertyMap[RemoteViewProperty.TEXT_SIZE] = size.toInt().toString()
    }

    /**
     * Writes the same FONT_STYLE_TYPE key as setFontStyle, so whichever is called last wins.
     */
    fun setFontStyleType(style: FontStyleType) {
        propertyMap[RemoteViewProperty.FONT_STYLE_TYPE] = style.value.toString()
    }

    /**
     * Set text color (ARGB format, e.g. Color.WHITE)
     */
    fun setTextColor(color: Int) {
        // Stored as a signed decimal, so Color.WHITE (0xFFFFFFFF) becomes "-1".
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
     * Set single line mode
     */
    fun setSingleLine(singleLine: Boolean) {
        propertyMap[RemoteViewProperty.SINGLE_LINE] = singleLine.toString()
    }

    /**
     * Set line spacing
     * @param extra Additional line spacing
     * @param multiplier Line spacing multiplier
     */
    fun setLineSpacing(extra: Float, multiplier: Float) {
        // Builds the JSON by hand; extra 2.0 and multiplier 1.5 give
        // {"extra":2.0,"multiplier":1.5}.
        propertyMap[RemoteViewProperty.LINE_SPACING] = """{"extra":$extra,"multiplier":$multiplier}"""
    }

    /**
     * Set text decoration
     */
    fun setTextDecoration(decorationType: TextDecorationType) {
        propertyMap[RemoteViewProperty.TEXT_DECORATION] = "${decorationType.value}"
    }

    /**
     * Set letter spacing
     * @param spacing Letter spacing value
     */
    fun setLetterSpacing(spacing: Float) {
        propertyMap[RemoteViewProperty.LETTER_SPACING] = "$spacing"
    }

    /**
     * Set rich text content (Button supports rich text)
     * @param html HTML formatted text
     */
    fun setRichText(html: String) = applyRichHtml(html)

    /**
     * Set rich text content by string resource ID
     * @param htmlResId String resource ID for HTML formatted text
     */
    fun setRichTextByResId(htmlResId: Int, vararg args: Any) = applyRichHtmlByResId(htmlResId, args)
}
