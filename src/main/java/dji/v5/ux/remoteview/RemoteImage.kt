package dji.v5.ux.remoteview

import dji.open.pilot.base.ui.model.ViewType

/**
 * An image widget; its file is set with setImageFileName.
 */
class RemoteImage(helper: RemoteViewHelper) : RemoteViewProvider(helper, ViewType.IMAGE_VIEW)
