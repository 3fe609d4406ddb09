// Stand-in for DJI Pilot 2 and its SDK (not served by any registry): only what this app calls.
package dji.open.pilot.client.manager.ui

import dji.open.pilot.base.ui.RemoteView
import dji.open.pilot.base.ui.model.LayoutParam
import dji.open.pilot.base.ui.model.OperationResult
import dji.open.pilot.base.ui.model.RemoteViewProperty
import dji.open.pilot.base.ui.model.ViewPageType
import dji.open.pilot.base.ui.model.ViewSide
import dji.open.pilot.base.ui.model.WidgetLayoutParam

/** The widgets the plug-in shows on DJI Pilot's pages, kept as Pilot would lay them out. */
class RemoteViewPageManager private constructor() {

    /** One widget on a page: where it hangs and the properties it was given. */
    class Node(val view: RemoteView, val parentId: String?, val params: WidgetLayoutParam?) {
        val properties = LinkedHashMap<RemoteViewProperty, String>()
        val text: String? get() = properties[RemoteViewProperty.TEXT] ?: view.text
    }

    private val pages = HashMap<ViewPageType, LinkedHashMap<String, Node>>()
    private val pageParams = HashMap<ViewPageType, LayoutParam>()

    @Synchronized
    private fun page(type: ViewPageType) = pages.getOrPut(type) { LinkedHashMap() }

    fun addView(type: ViewPageType, view: RemoteView) = addView(type, view, null, null)

    @Synchronized
    fun addView(type: ViewPageType, view: RemoteView, parentId: String?, params: WidgetLayoutParam?) {
        page(type)[view.id] = Node(view, parentId, params)
    }

    /** A view id that is not on the page fails. */
    @Synchronized
    fun updateView(type: ViewPageType, viewId: String, property: RemoteViewProperty, value: String): OperationResult {
        val node = page(type)[viewId] ?: return OperationResult.EXECUTION_FAILED
        node.properties[property] = value
        return OperationResult.SUCCESS
    }

    @Synchronized
    fun setConstraints(
        type: ViewPageType, layoutId: String, viewId: String, targetId: String,
        viewSide: ViewSide, targetSide: ViewSide, margin: Int,
    ): OperationResult {
        val known = { id: String -> id == ROOT || id in page(type) }
        return if (known(layoutId) && known(viewId) && known(targetId)) OperationResult.SUCCESS
        else OperationResult.EXECUTION_FAILED
    }

    @Synchronized
    fun clearLayout(type: ViewPageType) = page(type).clear()

    /** Empties one layout: every widget under it goes. */
    @Synchronized
    fun clearLayout(type: ViewPageType, layoutId: String) {
        val nodes = page(type)
        var gone = setOf(layoutId)
        while (true) {
            val under = nodes.filterValues { it.parentId in gone }.keys
            if (under.isEmpty()) break
            nodes.keys.removeAll(under)
            gone = under
        }
    }

    @Synchronized
    fun setPageLayoutParam(type: ViewPageType, param: LayoutParam) {
        pageParams[type] = param
    }

    // ---- what DJI Pilot shows, and its user's taps ----

    @Synchronized
    fun views(type: ViewPageType): List<Node> = page(type).values.toList()

    /** A widget shows unless it or a layout above it is GONE. */
    @Synchronized
    fun isShown(type: ViewPageType, node: Node): Boolean {
        var n: Node? = node
        while (n != null) {
            if (n.properties[RemoteViewProperty.VISIBILITY] == GONE) return false
            n = page(type)[n.parentId ?: return true]
        }
        return true
    }

    /** Pilot's user taps the shown widget that reads [text]. */
    fun tap(type: ViewPageType, text: String) {
        val node = views(type).firstOrNull { it.text == text && isShown(type, it) }
            ?: throw NoSuchElementException("no widget reads \"$text\" on $type")
        node.view.onClickListener?.onClick()
    }

    companion object {
        private const val ROOT = "parent"
        private const val GONE = "8"
        private val instance = RemoteViewPageManager()
        @JvmStatic fun getInstance() = instance
    }
}
