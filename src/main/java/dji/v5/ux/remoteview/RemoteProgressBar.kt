package dji.v5.ux.remoteview

import dji.open.pilot.base.ui.model.ViewType

/**
 * A linear progress bar widget.
 */
class RemoteProgressBar(helper: RemoteViewHelper) : RemoteViewProvider(helper, ViewType.PROGRESS_BAR)
