/*
 * Configures a remote toggle button by storing text, font, color, gravity and checked state as
 * strings in the inherited propertyMap. The check-change listener is forwarded to remoteView.
 */
package dji.v5.ux.remoteview

import dji.open.pilot.base.ui.IRemoteViewOnCheckedChangeListener
import dji.open.pilot.base.ui.model.FontStyleType
import dji.open.pilot.base.ui.model.GravityType
import dji.open.pilot.base.ui.model.RemoteViewProperty
import dji.open.pilot.base.ui.model.ViewType

/**
 * 远程视图切换按钮组件
 * 支持文本、字体、颜色和选中状态等属性配置
 */
class RemoteToggleButton(helper: RemoteViewHelper) : RemoteViewProvider(helper, ViewType.TOGGLE_BUTTON) {

    override fun setText(text: String) {
        // Stores TEXT after the base setText, using the same string.
        super.setText(text)
        propertyMap[RemoteViewProperty.TEXT] = text
    }

    fun setTextSize(size: Float) {
        // toInt drops the fraction, so 15.5f is stored as "15".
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

    fun setChecked(checked: Boolean) {
        // Stored as "true" or "false".
        propertyMap[RemoteViewProperty.CHECKED] = checked.toString()
    }

    fun setOnCheckChangeListener(listener: IRemoteViewOnCheckedChangeListener) {
        remoteView.setOnCheckChangeListener(listener)
    }
}
