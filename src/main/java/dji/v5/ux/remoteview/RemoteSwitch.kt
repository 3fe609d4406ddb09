/*
 * Configures a remote switch by writing text, styling, checked state and thumb and track colors as
 * strings into the inherited propertyMap. The check-change listener goes straight to remoteView.
 * setText runs the base version first and then also stores the same text under TEXT.
 */
package dji.v5.ux.remoteview

import dji.open.pilot.base.ui.IRemoteViewOnCheckedChangeListener
import dji.open.pilot.base.ui.model.FontStyleType
import dji.open.pilot.base.ui.model.GravityType
import dji.open.pilot.base.ui.model.RemoteViewProperty
import dji.open.pilot.base.ui.model.ViewType

/**
 * 远程视图开关组件
 * 支持文本、字体、颜色和开关状态等属性配置
 */
class RemoteSwitch(helper: RemoteViewHelper) : RemoteViewProvider(helper, ViewType.SWITCH) {

    /**
     * Because the TEXT entry is written after the base call, it always holds the value passed to
     * this method.
     */
    override fun setText(text: String) {
        super.setText(text)
        propertyMap[RemoteViewProperty.TEXT] = text
    }

    fun setTextSize(size: Float) {
        // The fraction is dropped by toInt, so 14.7f is stored as "14".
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
        // Stored as the literal "true" or "false".
        propertyMap[RemoteViewProperty.CHECKED] = checked.toString()
    }

    fun setOnCheckChangeListener(listener: IRemoteViewOnCheckedChangeListener) {
        remoteView.setOnCheckChangeListener(listener)
    }

    /**
     * 设置开关滑块（thumb）颜色
     * @param color 颜色值
     */
    fun setThumbColor(color: Int) {
        propertyMap[RemoteViewProperty.SWITCH_THUMB_COLOR] = color.toString()
    }

    /**
     * 设置开关轨道（track）颜色
     * @param color 颜色值
     */
    fun setTrackColor(color: Int) {
        propertyMap[RemoteViewProperty.SWITCH_TRACK_COLOR] = color.toString()
    }
}
