/*
 * Configures a remote text view by storing text, font, color, layout and line settings as strings
 * in the inherited propertyMap. Numbers keep different forms: size is truncated to an integer,
 * letter spacing stays a float, and line spacing becomes a small JSON object. Rich HTML text
 * bypasses the map here and goes to the base applyRichHtml methods.
 */
package dji.v5.ux.remoteview

import dji.open.pilot.base.ui.model.EllipsizeType
import dji.open.pilot.base.ui.model.FontStyleType
import dji.open.pilot.base.ui.model.GravityType
import dji.open.pilot.base.ui.model.RemoteViewProperty
import dji.open.pilot.base.ui.model.TextDecorationType
import dji.open.pilot.base.ui.model.ViewType

/**
 * 远程视图文本组件
 * 支持文本、字体、颜色、滚动和富文本等属性配置
 */
class RemoteText(helper: RemoteViewHelper) : RemoteViewProvider(helper, ViewType.TEXT_VIEW) {

    /**
     * The base setText runs first; TEXT is then written with the same value, so it reflects this
     * call.
     */
    override fun setText(text: String) {
        super.setText(text)
        propertyMap[RemoteViewProperty.TEXT] = text
    }

    fun setTextSize(size: Float) {
        // The size is truncated, not rounded: 12.9f becomes "12".
        propertyMap[RemoteViewProperty.TEXT_SIZE] = size.toInt().toString()
    }

    fun setTextColor(color: Int) {
        propertyMap[RemoteViewProperty.TEXT_COLOR] = color.toString()
    }

    fun setGravity(gravity: GravityType) {
        propertyMap[RemoteViewProperty.GRAVITY] = gravity.value.toString()
    }

    fun setFontStyle(style: FontStyleType) {
        propertyMap[RemoteViewProperty.FONT_STYLE_TYPE] = style.value.toString()
    }

    fun setVerticalScrollable(scrollable : Boolean) {
        propertyMap[RemoteViewProperty.VERTICAL_SCROLLABLE] = scrollable.toString()
    }

    /**
     * 设置最大显示行数
     * @param maxLines 最大行数
     */
    fun setMaxLines(maxLines: Int) {
        propertyMap[RemoteViewProperty.MAX_LINES] = maxLines.toString()
    }

    /**
     * 设置文本省略方式
     * @param ellipsizeType 省略方式
     */
    fun setEllipsize(ellipsizeType: EllipsizeType) {
        propertyMap[RemoteViewProperty.ELLIPSIZE] = ellipsizeType.value.toString()
    }

    /**
     * 设置是否单行显示
     * @param singleLine true 单行，false 允许多行
     */
    fun setSingleLine(singleLine: Boolean) {
        propertyMap[RemoteViewProperty.SINGLE_LINE] = singleLine.toString()
    }

    /**
     * 设置行间距
     * @param extra 额外行间距
     * @param multiplier 行间距倍数
     */
    fun setLineSpacing(extra: Float, multiplier: Float) {
        // Both values go into one entry, so extra 4.0f and multiplier 1.2f give
        // {"extra":4.0,"multiplier":1.2}.
        propertyMap[RemoteViewProperty.LINE_SPACING] = """{"extra":$extra,"multiplier":$multiplier}"""
    }

    /**
     * 设置文本装饰效果
     * @param decorationType 装饰类型
     */
    fun setTextDecoration(decorationType: TextDecorationType) {
        propertyMap[RemoteViewProperty.TEXT_DECORATION] = decorationType.value.toString()
    }

    /**
     * 设置字符间距
     * @param spacing 字符间距值
     */
    fun setLetterSpacing(spacing: Float) {
        // Unlike TEXT_SIZE, the fraction is kept, so 0.05f is stored as "0.05".
        propertyMap[RemoteViewProperty.LETTER_SPACING] = spacing.toString()
    }

    fun setRichText(html: String) {
        // Writes no propertyMap entry in this class and relies entirely on the inherited
        // applyRichHtml.
        applyRichHtml(html)
    }

    fun setRichTextByResId(htmlResId: Int, vararg args: Any) {
        // The resource ID and format arguments are passed to the base applyRichHtmlByResId
        // unchanged.
        applyRichHtmlByResId(htmlResId, args)
    }

}
