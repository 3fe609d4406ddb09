package dji.v5.ux.remoteview

import dji.open.pilot.base.ui.model.ViewType

/**
 * A container whose children are placed by constraints (RemoteViewHelper.setConstraints).
 */
class RemoteConstraintLayout(helper: RemoteViewHelper) : RemoteLayout(helper, ViewType.CONSTRAINT_LAYOUT)
