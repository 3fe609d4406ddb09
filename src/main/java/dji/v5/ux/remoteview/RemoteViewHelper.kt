/*
 * Builds and manages remote UI pages for one page type. There are two lazily created instances,
 * one for the floating box and one for the activity page. Factory methods create providers bound
 * to this helper and track them. The first tracked provider registers a language observer with
 * RemoteServerConfigManager, and on each language change every tracked provider re-resolves its
 * resource-ID text and syncs it. Page operations forward to RemoteViewPageManager with this
 * helper's pageType. Both clearLayout variants drop the observer, the tracking list and each
 * provider's resource IDs, so only providers created after a clear follow later language changes.
 * pushImageFile shares one upload cache across both instances.
 */
package dji.v5.ux.remoteview

import dji.open.pilot.base.ui.RemoteView
import dji.open.pilot.base.ui.model.LayoutParam
import dji.open.pilot.base.ui.model.OperationResult
import dji.open.pilot.base.ui.model.RemoteViewProperty
import dji.open.pilot.base.ui.model.ViewPageType
import dji.open.pilot.base.ui.model.ViewSide
import dji.open.pilot.base.ui.model.ViewType
import dji.open.pilot.base.ui.model.WidgetLayoutParam
import dji.open.pilot.client.manager.RemoteServerConfigManager
import dji.open.pilot.client.manager.callback.IRemoteLanguageChangeListener
import dji.open.pilot.client.manager.file.FileTransferManager
import dji.open.pilot.client.manager.ui.RemoteViewPageManager
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.utils.common.LogUtils
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * 运控远程界面构建工具。
 *
 * 使用方式:
 * ```kotlin
 * val rv = RemoteViewHelper.obtain(ViewPageType.ACTIVITY)
 * val text = rv.createText().apply { setText("Hello") }
 * rv.addToRoot(text.remoteView)
 * // ... 其他操作
 * rv.clearLayout()
 * ```
 *
 * 构造函数设为 private：只能通过 [obtain] / [floatingBoxHelper] / [activityHelper] 获取实例。
 */
class RemoteViewHelper private constructor(val pageType: ViewPageType) {

    companion object {
        private const val TAG = "RemoteViewHelper"

        /**
         * 已上传的文件名集合。供 [RemoteViewHelper.pushImageFile] 使用，避免重复上传。
         */
        internal val uploadedFiles: MutableSet<String> = ConcurrentHashMap.newKeySet()

        /**
         * Kotlin's default lazy is synchronized, so each page type gets exactly one instance,
         * created on first access even when several threads race.
         */
        private val floatingBoxHelperDelegate = lazy { RemoteViewHelper(ViewPageType.FLOATING_BOX) }
        private val activityHelperDelegate = lazy { RemoteViewHelper(ViewPageType.ACTIVITY) }

        @JvmStatic
        val floatingBoxHelper: RemoteViewHelper
            get() = floatingBoxHelperDelegate.value

        @JvmStatic
        val activityHelper: RemoteViewHelper
            get() = activityHelperDelegate.value

        /**
         * 获取指定页面类型的 Helper 实例。
         */
        @JvmStatic
        fun obtain(pageType: ViewPageType): RemoteViewHelper = when (pageType) {
            // Each page type maps to its own singleton.
            ViewPageType.FLOATING_BOX -> floatingBoxHelper
            ViewPageType.ACTIVITY -> activityHelper
            else -> {
                // Any other page type, for example a third enum value, gets the same instance as
                // floatingBoxHelper, so its calls act on the FLOATING_BOX page.
                floatingBoxHelper // 默认返回 FLOATING_BOX
            }
        }

        /**
         * 清除已上传文件缓存。
         */
        @JvmStatic
        fun clearUploadCache() {
            // After this call, the next pushImageFile for a name that was already uploaded
            // transfers the file again.
            uploadedFiles.clear()
        }
    }

    /** 当前 Helper 实例创建的所有 Provider，供语言变化时统一刷新文本。 */
    private val providers = ArrayList<RemoteViewProvider>()
    /** 语言变化监听注册 ID，当尚未注册时为 -1。 */
    private var languageListenerId = -1
    /** 语言变化时只刷新当前 Helper 跟踪的 Provider。 */
    private val languageListener = IRemoteLanguageChangeListener { language ->
        for (provider in providers) {
            LogUtils.i(TAG, "onLanguageChanged: $language, providers.")
            // Each provider re-resolves its cached resource IDs in the current language and
            // immediately sends them through updateView, one call per pending property.
            provider.updateTextByResId()
        }
    }

    /**
     * 记录创建的 Provider，并在首次使用时注册语言变化监听。
     */
    private fun trackProvider(provider: RemoteViewProvider) {
        // The provider stays referenced here until a clearLayout empties the list.
        providers.add(provider)
        // The -1 sentinel ensures the observer is registered only once per helper, however many
        // providers are created.
        if (languageListenerId == -1) {
            // The returned ID is the only handle used later to remove the observer.
            languageListenerId =
                RemoteServerConfigManager.getInstance()
                    .addLanguageObserver(languageListener)
        }
    }

    /**
     * 取消语言变化监听注册并清空 Provider 跟踪列表。
     */
    private fun unregisterLanguageListener() {
        if (languageListenerId != -1) {
            RemoteServerConfigManager.getInstance()
                .removeLanguageObserver(languageListenerId)
            // Resetting the ID to the sentinel lets the next trackProvider register a fresh
            // observer.
            languageListenerId = -1
        }
        for (provider in providers) {
            // Clearing the bindings stops a provider that is still in use from overwriting its
            // text on a later refresh.
            provider.clearResIds()
        }
        providers.clear()
    }

    // ===== 组件工厂方法 =====

    fun createButton(): RemoteButton = RemoteButton(this).also { trackProvider(it) }

    /**
     * Every factory passes this helper, so the provider's syncToRemote updates views on this
     * helper's page type.
     */
    fun createText(): RemoteText = RemoteText(this).also { trackProvider(it) }

    fun createImage(): RemoteImage = RemoteImage(this).also { trackProvider(it) }

    fun createEditText(): RemoteEditText = RemoteEditText(this).also { trackProvider(it) }

    fun createSwitch(): RemoteSwitch = RemoteSwitch(this).also { trackProvider(it) }

    fun createCheckBox(): RemoteCheckBox = RemoteCheckBox(this).also { trackProvider(it) }

    fun createWebView(): RemoteWebView = RemoteWebView(this).also { trackProvider(it) }

    fun createProgressBar(): RemoteProgressBar = RemoteProgressBar(this).also { trackProvider(it) }

    fun createCircleProgressBar(): RemoteCircleProgressBar =
        RemoteCircleProgressBar(this).also { trackProvider(it) }

    fun createSpinner(): RemoteSpinner = RemoteSpinner(this).also { trackProvider(it) }

    fun createToggleButton(): RemoteToggleButton =
        RemoteToggleButton(this).also { trackProvider(it) }

    /** 创建垂直布局容器。 */
    fun createLinearLayoutVertical(): RemoteLinearLayout =
        RemoteLinearLayout(this, ViewType.LINEAR_LAYOUT_VERTICAL)
            .also { trackProvider(it) }

    /** 创建水平布局容器。 */
    fun createLinearLayoutHorizontal(): RemoteLinearLayout =
        RemoteLinearLayout(this, ViewType.LINEAR_LAYOUT_HORIZONTAL)
            .also { trackProvider(it) }

    /** 创建约束布局容器。 */
    fun createConstraintLayout(): RemoteConstraintLayout =
        RemoteConstraintLayout(this).also { trackProvider(it) }

    /** 创建列表容器。 */
    fun createListView(): RemoteListView =
        RemoteListView(this).also { trackProvider(it) }

    // ===== 布局参数构建快捷方式 =====

    /**
     * 构建外边距参数。
     */
    fun margin(
        top: Int = 0,
        bottom: Int = 0,
        left: Int = 0,
        right: Int = 0
    ): WidgetLayoutParam = WidgetLayoutParam().apply {
        // Any side left at its default gets a margin of 0, e.g. margin(top = 8) gives 8, 0, 0, 0.
        marginTop = top
        marginBottom = bottom
        marginLeft = left
        marginRight = right
    }

    /**
     * 构建四个方向相同的外边距参数。
     */
    fun margin(all: Int): WidgetLayoutParam = WidgetLayoutParam().apply {
        marginTop = all
        marginBottom = all
        marginLeft = all
        marginRight = all
    }

    /**
     * 将视图添加到页面根节点。
     */
    fun addToRoot(view: RemoteView) {
        // The view is attached to the root of this helper's page; where it goes in the page is
        // left to the manager.
        RemoteViewPageManager.getInstance()
            .addView(pageType, view)
    }

    /**
     * 将视图添加到指定父节点，并传入控件布局参数。
     */
    fun addViewToParent(
        view: RemoteView,
        parentId: String,
        params: WidgetLayoutParam?
    ) {
        // A null params value is passed through unchanged to the manager.
        RemoteViewPageManager.getInstance()
            .addView(pageType, view, parentId, params)
    }

    /**
     * 更新单个远程界面属性。
     */
    fun updateView(
        viewId: String,
        property: RemoteViewProperty,
        value: String
    ): OperationResult {
        // Provider.syncToRemote treats any result other than SUCCESS as a failure.
        return RemoteViewPageManager.getInstance()
            .updateView(pageType, viewId, property, value)
    }

    /**
     * 为控件设置相对摆放约束。
     * viewDirection 是 viewId 自身被约束的边，targetDirection 是 targetId 的参照边。
     */
    fun setConstraints(
        layoutId: String,
        viewId: String, targetId: String,
        viewDirection: ViewSide,
        targetDirection: ViewSide,
        margin: Int = 0
    ): OperationResult {
        // With margin 0 by default, the constrained edge sits directly on the target edge.
        return RemoteViewPageManager.getInstance().setConstraints(
            pageType,
            layoutId,
            viewId,
            targetId,
            viewDirection,
            targetDirection,
            margin
        )
    }

    /**
     * 清除页面中的所有控件，并注销语言变化监听。
     */
    fun clearLayout() {
        // The observer and tracking are dropped before the page is cleared, so no later language
        // change refreshes providers whose views are being removed.
        unregisterLanguageListener()
        RemoteViewPageManager.getInstance().clearLayout(pageType)
    }

    /**
     * 清除指定布局 `layoutId` 下的控件，并注销语言变化监听。
     */
    fun clearLayout(layoutId: String) {
        // Even when only layoutId is cleared, tracking is dropped for every provider of this
        // helper, including those outside that layout.
        unregisterLanguageListener()
        RemoteViewPageManager.getInstance()
            .clearLayout(pageType, layoutId)
    }

    /**
     * 设置页面级高度。
     */
    fun setPageLayoutParam(height: Int) {
        // Only the height is set at page level; no width is passed.
        val param = LayoutParam(height)
        RemoteViewPageManager.getInstance()
            .setPageLayoutParam(pageType, param)
    }

    /**
     * 设置页面高度为自适应内容（-2）。
     */
    fun setPageLayoutParamWrapContent() {
        // -2 is the same wrap-content value that providers use as their default width and height.
        setPageLayoutParam(-2)
    }

    /**
     * 上传图片到基座，若同名文件已上传则跳过。
     */
    fun pushImageFile(
        filePath: String,
        callback: CommonCallbacks.CompletionCallbackWithProgress<Double>?
    ) {
        // The cache key is only the file name, so /a/x.png and /b/x.png count as the same upload.
        val fileName = File(filePath).name
        if (uploadedFiles.contains(fileName)) {
            // A cached name reports success at once, with no progress callbacks.
            callback?.onSuccess()
            return
        }
        FileTransferManager.getInstance()
            .pushFileToRemote(filePath, object : CommonCallbacks.CompletionCallbackWithProgress<Double> {
                override fun onProgressUpdate(progress: Double) {
                    callback?.onProgressUpdate(progress)
                }

                // The name is recorded only on success, so a failed upload is retried on the next
                // call.
                override fun onSuccess() {
                    // 上传成功后记录文件名，后续同名文件不再重复上传
                    uploadedFiles.add(fileName)
                    callback?.onSuccess()
                }

                override fun onFailure(error: IDJIError) {
                    callback?.onFailure(error)
                }
            })
    }
}
