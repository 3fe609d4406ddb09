/*
 * Describes a remote dropdown spinner by storing each setting as a string in the inherited
 * propertyMap under a RemoteViewProperty key. Options travel as one string joined by U+0001. When
 * options are given as resource IDs, they are translated through RemoteLangUtils and the IDs are
 * cached, so updateTextByResId can translate them again, store them and call syncToRemote before
 * the base update runs. The other public setters only write map entries, and the selection
 * listener is passed to remoteView.
 */
package dji.v5.ux.remoteview

import dji.open.pilot.base.ui.IRemoteViewOnItemSelectedListener
import dji.open.pilot.base.ui.model.FontStyleType
import dji.open.pilot.base.ui.model.GravityType
import dji.open.pilot.base.ui.model.RemoteViewProperty
import dji.open.pilot.base.ui.model.ViewType
import dji.v5.ux.util.RemoteLangUtils

/**
 * 远程视图Spinner组件
 * 支持下拉选项列表、文本国际化以及自定义下拉样式
 */
class RemoteSpinner(helper: RemoteViewHelper) : RemoteViewProvider(helper, ViewType.SPINNER) {

    /**
     * 原始多语言资源ID列表，用于语言切换时重新设置选项
     */
    private var itemResIds: List<Int>? = null

    /**
     * 设置下拉选项列表（原始文本）
     * @param items 选项文本列表，内部以控制字符U+0001分隔传输
     */
    fun setItems(items: List<String>) {
        propertyMap[RemoteViewProperty.SPINNER_ITEMS] =
            items.joinToString("\u0001")
    }

    /**
     * 通过资源ID设置下拉选项列表（多语言）
     * 内部缓存原始资源ID列表，以便语言切换时重新翻译
     * @param resIds 选项文本的资源ID列表
     */
    fun setItemsByResIds(resIds: List<Int>) {
        // The IDs are cached before translation, and a later plain setItems call does not clear
        // them, so a language update rebuilds the list from these IDs.
        itemResIds = resIds
        val translatedItems = resIds.map { RemoteLangUtils.getString(it) }
        setItems(translatedItems)
    }

    /**
     * If no resource IDs were cached, only the base update runs; otherwise the items are rebuilt
     * and synced first.
     */
    override fun updateTextByResId() {
        itemResIds?.let { ids ->
            val translatedItems = ids.map { RemoteLangUtils.getString(it) }
            setItems(translatedItems)
            // The shown setters only write to propertyMap; this is the one place here that calls
            // syncToRemote directly.
            syncToRemote()
        }
        super.updateTextByResId()
    }

    /**
     * 设置当前选中项索引
     * @param index 选中项的索引
     */
    fun setSelectedIndex(index: Int) {
        // Stored as decimal text, for example 2 becomes "2"; the index is not checked against the
        // item count here.
        propertyMap[RemoteViewProperty.SPINNER_SELECTED_INDEX] = index.toString()
    }

    /**
     * 设置下拉面板背景色
     * @param color 颜色值
     */
    fun setDropdownBackgroundColor(color: Int) {
        // The Int is written in signed decimal, so opaque red 0xFFFF0000 is stored as "-65536".
        propertyMap[RemoteViewProperty.SPINNER_DROPDOWN_BG_COLOR] = color.toString()
    }

    /**
     * 设置下拉选项文本颜色
     * @param color 颜色值
     */
    fun setDropdownTextColor(color: Int) {
        propertyMap[RemoteViewProperty.SPINNER_DROPDOWN_TEXT_COLOR] = color.toString()
    }

    /**
     * 设置选中项文本颜色
     * @param color 颜色值
     */
    fun setSelectedTextColor(color: Int) {
        propertyMap[RemoteViewProperty.SPINNER_SELECTED_TEXT_COLOR] = color.toString()
    }

    /**
     * 设置下拉图标颜色
     * @param color 颜色值
     */
    fun setSpinnerIconColor(color: Int) {
        propertyMap[RemoteViewProperty.SPINNER_ICON_COLOR] = color.toString()
    }

    private fun setTextSize(size: Float) {
        propertyMap[RemoteViewProperty.TEXT_SIZE] = size.toInt().toString()
    }

    private fun setTextColor(color: Int) {
        propertyMap[RemoteViewProperty.TEXT_COLOR] = color.toString()
    }

    fun setGravity(gravity: GravityType) {
        propertyMap[RemoteViewProperty.GRAVITY] = gravity.value.toString()
    }

    private fun setFontStyle(style: FontStyleType) {
        propertyMap[RemoteViewProperty.FONT_STYLE_TYPE] = style.value.toString()
    }

    /**
     * 设置下拉选择监听器
     * 当用户从下拉列表中选择了某一项时回调
     */
    fun setOnItemSelectedListener(listener: IRemoteViewOnItemSelectedListener) {
        // The listener goes to remoteView and is not stored in propertyMap.
        remoteView.setOnItemSelectedListener(listener)
    }
}
