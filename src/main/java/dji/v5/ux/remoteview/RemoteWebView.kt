package dji.v5.ux.remoteview

import dji.open.pilot.base.ui.model.ViewType

/**
 * A web page widget.
 */
class RemoteWebView(helper: RemoteViewHelper) : RemoteViewProvider(helper, ViewType.WEB_VIEW)
