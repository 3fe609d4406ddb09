/*
 * Layouts place themselves under the root, and children under themselves, through the helper, and
 * each newly attached view is synced right after it is added.
 */
package dji.v5.ux.remoteview

import dji.open.pilot.base.ui.model.GravityType
import dji.open.pilot.base.ui.model.RemoteViewProperty
import dji.open.pilot.base.ui.model.ViewType
import dji.open.pilot.base.ui.model.WidgetLayoutParam

abstract class RemoteLayout(helper: RemoteViewHelper, viewType: ViewType) : RemoteViewProvider(helper, viewType) {

    fun setGravity(gravity: GravityType) {
        propertyMap[RemoteViewProperty.GRAVITY] = "${gravity.value}"
    }

    fun addToRoot(params: WidgetLayoutParam? = null) {
        helper.addViewToParent(remoteView, "parent", params)
        syncToRemote()
    }

    fun addToRemote(child: RemoteViewProvider) {
        addToRemote(child, null)
    }

    fun addToRemote(child: RemoteViewProvider, params: WidgetLayoutParam?) {
        // The child is parented by this layout's id, and then the child, not this layout, is
        // synced; params may be null.
        helper.addViewToParent(child.remoteView, this.remoteView.id, params)
        child.syncToRemote()
    }
}
