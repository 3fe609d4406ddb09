/*
 * Serves as the base for remote controls. Each instance holds a RemoteView configuration object
 * and a map of pending property writes, which syncToRemote sends through the helper's updateView
 * and then empties. Text set by resource ID is kept in resIdMap, and rich HTML is kept as a
 * template ID plus its arguments. This lets updateTextByResId, which the helper's language
 * observer calls, resolve the text in the current language and resync it. Some setters only change
 * the RemoteView object, while others only queue a property until the next sync.
 */
package dji.v5.ux.remoteview

import dji.open.pilot.base.ui.IRemoteViewOnClickListener
import dji.open.pilot.base.ui.RemoteView
import dji.open.pilot.base.ui.model.OperationResult
import dji.open.pilot.base.ui.model.RemoteViewProperty
import dji.open.pilot.base.ui.model.ShapeDescriptor
import dji.open.pilot.base.ui.model.ViewType
import dji.open.pilot.base.ui.model.VisibilityType
import dji.v5.utils.common.LogPath
import dji.v5.utils.common.LogUtils
import dji.v5.ux.util.RemoteLangUtils

/**
 * 远程界面控件基类。
 *
 * 缓存运控基座的控件配置，包括文本、样式等。
 * 对于字符串，支持按照 resId 缓存，可在运控基座切换语言后更新。
 */
abstract class RemoteViewProvider protected constructor(
    protected val helper: RemoteViewHelper,
    type: ViewType
) {

    /** 对应的运控基座远程界面普通属性配置对象，宽高默认为自适应内容（-2）。 */
    internal val remoteView = RemoteView(type, "", -2, -2, 0, "")

    /** 普通属性缓存，新增配置会覆盖相同属性的旧值。 */
    protected val propertyMap = mutableMapOf<RemoteViewProperty, String>()
    /** 文本类资源 ID 缓存，运控基座切换语言后会重新解析并下发文本。 */
    protected val resIdMap = mutableMapOf<RemoteViewProperty, Int>()
    /** 富文本格式化参数缓存；为空表示当前富文本是普通 HTML 文本。 */
    private var richHtmlResId: Int? = null
    /**
     * These two fields are set together and cleared together.
     */
    private var richHtmlArgs: Array<out Any>? = null

    /**
     * The ID is read from remoteView each time, so it reflects whatever that object currently
     * holds.
     */
    open val id: String get() = remoteView.id

    // ===== 属性设置方法 =====

    /**
     * 设置远程控件文本。
     *
     * 如需随运控基座语言切换更新文本，请使用 [setTextByResId]。
     *
     * @see setTextByResId
     */
    open fun setText(text: String) {
        remoteView.setText(text)
        // Drops a TEXT resource ID set earlier, so a language change keeps this text.
        resIdMap.remove(RemoteViewProperty.TEXT)
        // The text is sent on the next syncToRemote.
        propertyMap[RemoteViewProperty.TEXT] = text
    }

    open fun setWidth(width: Int) {
        // Width and height change only the RemoteView object and are not queued for syncToRemote.
        remoteView.width = width
    }

    open fun setHeight(height: Int) {
        remoteView.height = height
    }

    open fun setBackground(color: Int) {
        remoteView.background = color
        // The color is queued as a signed decimal string, e.g. 0xFF000000 becomes "-16777216".
        propertyMap[RemoteViewProperty.BACKGROUND_COLOR] = color.toString()
    }

    open fun setImageFileName(imageFileName: String) {
        remoteView.setImage(imageFileName)
    }

    /**
     * 设置远程控件的点击事件回调。
     *
     * @param listener 点击事件回调。
     */
    open fun setOnClickListener(listener: IRemoteViewOnClickListener) {
        remoteView.setOnClickListener(listener)
    }

    /**
     * 设置控件可见性。
     */
    open fun setVisibility(visibility: VisibilityType) {
        // Visibility is sent as the type's numeric value, not its name.
        propertyMap[RemoteViewProperty.VISIBILITY] = visibility.value.toString()
    }

    /**
     * 设置控件是否可用。
     */
    open fun setEnabled(enabled: Boolean) {
        propertyMap[RemoteViewProperty.ENABLED] = enabled.toString()
    }

    /**
     * 设置控件内边距。
     */
    open fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        // The values are sent in left, top, right, bottom order, e.g. setPadding(1, 2, 3, 4) sends
        // "1,2,3,4".
        propertyMap[RemoteViewProperty.PADDING] = "$left,$top,$right,$bottom"
    }

    /**
     * 设置控件背景形状。
     */
    open fun setBackgroundShape(shape: ShapeDescriptor) {
        propertyMap[RemoteViewProperty.BACKGROUND_SHAPE] = shape.toJson()
    }

    /**
     * 设置控件透明度。
     */
    open fun setAlpha(alpha: Float) {
        propertyMap[RemoteViewProperty.ALPHA] = alpha.toString()
    }

    /**
     * 设置控件最小尺寸。
     */
    open fun setMinSize(minWidth: Int, minHeight: Int) {
        propertyMap[RemoteViewProperty.MIN_SIZE] = "$minWidth,$minHeight"
    }

    /**
     * 同步本地更新到运控基座。
     */
    open fun syncToRemote(): OperationResult {
        // A single failed property turns the overall result into EXECUTION_FAILED, but the loop
        // still sends the rest.
        var result = OperationResult.SUCCESS
        for ((key, value) in propertyMap) {
            val propertyResult = helper.updateView(remoteView.id, key, value)
            if (propertyResult != OperationResult.SUCCESS) {
                result = OperationResult.EXECUTION_FAILED
            }
            LogUtils.i(LogPath.SAMPLE, "syncToRemote: id=${remoteView.id}, property=$key, value=$value, result=$propertyResult")
        }
        // The map is cleared even after failures, so failed properties are not resent; with an
        // empty map, the method makes no calls and returns SUCCESS.
        propertyMap.clear()
        return result
    }

    /**
     * 按属性缓存语言资源 ID，供语言变化后批量刷新使用。
     */
    fun setResId(property: RemoteViewProperty, resId: Int) {
        // This only records the binding; the text is resolved at the next updateTextByResId.
        resIdMap[property] = resId
    }

    /**
     * 设置基于资源 ID 的文本，运控基座切换语言时会自动更新。
     *
     * resId 会缓存到 [resIdMap]，并以当前语言的文本写入 [propertyMap]。
     *
     * @param resId 语言资源 ID，用于多语言刷新。
     * @see setText
     */
    open fun setTextByResId(resId: Int) {
        // Unlike setText, this leaves remoteView's own text untouched and only queues the resolved
        // string.
        resIdMap[RemoteViewProperty.TEXT] = resId
        propertyMap[RemoteViewProperty.TEXT] = RemoteLangUtils.getString(resId)
    }

    /**
     * 使用当前语言刷新所有缓存的资源 ID，并立即同步到运控基座。
     *
     * 该方法会同时重建由 [applyRichHtmlByResId] 设置的富文本属性 [RemoteViewProperty.RICH_TEXT]，
     * 确保在远程语言切换事件中，有格式化参数的富文本不会回退为原始 HTML。
     */
    open fun updateTextByResId() {
        // Rich text is rebuilt first so the re-formatted RICH_TEXT is in the map before any sync.
        val rebuiltRichText = rebuildRichHtml()
        // With no resource IDs, a sync happens only when rich text was rebuilt, so unbound
        // providers make no remote calls.
        if (resIdMap.isEmpty()) {
            if (rebuiltRichText) {
                syncToRemote()
            }
            return
        }
        for ((property, resId) in resIdMap) {
            // Each bound property is overwritten with its current-language string; the sync that
            // follows also sends any other pending properties.
            propertyMap[property] = RemoteLangUtils.getString(resId)
        }
        syncToRemote()
    }

    /**
     * 清空此 Provider 上所有绑定的语言资源 ID，供 [RemoteViewHelper] 在清页时使用。
     */
    open fun clearResIds() {
        resIdMap.clear()
        richHtmlResId = null
        richHtmlArgs = null
    }

    /**
     * 当前 Provider 是否包含需要随语言切换重新解析的资源 ID 绑定。
     */
    fun hasResIds(): Boolean = resIdMap.isNotEmpty()

    /**
     * 设置纯 HTML 文本，属性值会原样下发到运控基座。
     */
    protected fun applyRichHtml(html: String) {
        // Dropping the template keeps a later language change from replacing this literal HTML.
        richHtmlResId = null
        richHtmlArgs = null
        propertyMap[RemoteViewProperty.RICH_TEXT] = html
    }

    /**
     * 设置带格式化参数的多语言 HTML 文本，
     * 语言切换时以当前语言的 HTML 模板重新格式化 args。
     * @param htmlResId HTML 资源 ID。
     * @param args 格式化参数。
     */
    protected fun applyRichHtmlByResId(htmlResId: Int, args: Array<out Any>) {
        richHtmlResId = htmlResId
        richHtmlArgs = args
        propertyMap[RemoteViewProperty.RICH_TEXT] = formatRichHtml(htmlResId, args)
    }

    private fun formatRichHtml(htmlResId: Int, args: Array<out Any>): String {
        val template = RemoteLangUtils.getString(htmlResId)
        // With no args, the template is sent as is; otherwise it is formatted, e.g. "%1$d m" with
        // [5] gives "5 m".
        return if (args.isEmpty()) template else String.format(template, *args)
    }

    /**
     * 语言切换时重建富文本属性缓存。
     *
     * 由 [applyRichHtmlByResId] 设置的带格式化参数的富文本在此处用当前语言模板重新格式化，
     * 保证 [updateTextByResId] 路径不会把有占位符的原始 HTML 回写到运控基座。
     *
     * @return true 表示曾通过 [applyRichHtmlByResId] 设置过基于资源 ID 的富文本；
     *         false 表示从未设置过，调用方可跳过冗余重同步。
     */
    private fun rebuildRichHtml(): Boolean {
        val resId = richHtmlResId ?: return false
        // Missing args are treated as empty, so the template is sent without formatting.
        propertyMap[RemoteViewProperty.RICH_TEXT] = formatRichHtml(resId, richHtmlArgs ?: emptyArray())
        return true
    }
}
