/*
 * Linear layout that can pin itself to the root through the helper's constraint call.
 */
package dji.v5.ux.remoteview

import dji.open.pilot.base.ui.model.ViewSide
import dji.open.pilot.base.ui.model.ViewType

class RemoteLinearLayout(helper: RemoteViewHelper, viewType: ViewType) : RemoteLayout(helper, viewType) {

    fun setConstraintsOnRoot(viewDirection: ViewSide, targetDirection: ViewSide, margin: Int = 0) {
        // Both the container and the target are "parent", and the margin defaults to 0.
        helper.setConstraints("parent", this.remoteView.id, "parent", viewDirection, targetDirection, margin)
    }
}
