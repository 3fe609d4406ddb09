/*
 * Exercises the activity-page remote-view helper under Robolectric. Widgets are created, attached
 * under a root and read back from the page manager's ACTIVITY views. The first case checks that
 * every view type arrives with its properties, and that resource texts follow language changes
 * until plain text replaces them. The second checks image pushes against the upload cache.
 */
package dji.v5.ux.remoteview

import android.app.Application
import dji.open.pilot.base.manager.RemoteLanguage
import dji.open.pilot.base.ui.model.RemoteViewProperty
import dji.open.pilot.base.ui.model.ViewPageType
import dji.open.pilot.base.ui.model.ViewType
import dji.open.pilot.client.manager.RemoteServerConfigManager
import dji.open.pilot.client.manager.ui.RemoteViewPageManager
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.ux.util.RemoteLangUtils
import java.io.File
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 8: the remote-view toolkit against DJI Pilot's floating box and pages. */
@RunWith(RobolectricTestRunner::class)
class RemoteViewJobTest {
    /**
     * A singleton shared by every helper call, so the views read from it reflect all earlier
     * steps.
     */
    private val page = RemoteViewPageManager.getInstance()

    @Test
    fun everyWidgetReachesThePageAndFollowsPilotsLanguage() {
        val pilot = RemoteServerConfigManager.getInstance()
        // English is set first so resource texts resolve to "Cancel".
        pilot.changeLanguage(RemoteLanguage("en", Locale.ENGLISH))
        RemoteLangUtils.init(RuntimeEnvironment.getApplication())
        val helper = RemoteViewHelper.activityHelper
        // Starts from an empty layout, so the view list below holds only these widgets.
        helper.clearLayout()
        val root = helper.createConstraintLayout().apply { setBackground(7) }
        root.addToRoot(helper.margin(4))
        val widgets = listOf(
            helper.createButton(), helper.createText(), helper.createImage(), helper.createEditText(),
            helper.createSwitch(), helper.createCheckBox(), helper.createWebView(), helper.createProgressBar(),
            helper.createCircleProgressBar(), helper.createSpinner(), helper.createToggleButton(),
            helper.createLinearLayoutVertical(), helper.createLinearLayoutHorizontal(),
        )
        widgets.forEach { it.setAlpha(0.5f); root.addToRemote(it) }
        val list = helper.createListView().apply { setEnabled(false) }
        list.addToRoot()
        val cancel = helper.createText().apply { setTextByResId(android.R.string.cancel) }
        root.addToRemote(cancel)

        val views = page.views(ViewPageType.ACTIVITY)
        assertEquals(ViewType.values().toSet(), views.map { it.view.type }.toSet())
        // The root, created first, is listed first and carries its background 7 as text.
        assertEquals("7", views.first().properties[RemoteViewProperty.BACKGROUND_COLOR])
        // cancel is filtered out because it got no alpha; every other widget under root reports
        // "0.5".
        assertEquals(widgets.map { "0.5" }, views.filter { it.parentId == root.id && it.view !== cancel.remoteView }
            .map { it.properties[RemoteViewProperty.ALPHA] })
        assertEquals("false", views.single { it.view === list.remoteView }.properties[RemoteViewProperty.ENABLED])
        val text = { views.single { it.view === cancel.remoteView }.properties[RemoteViewProperty.TEXT] }
        assertEquals("Cancel", text())

        pilot.changeLanguage(RemoteLanguage("fr", Locale.FRENCH))
        assertEquals("Annuler", text())
        // Text set directly replaces the resource id, so switching back to English keeps "Stop".
        cancel.setText("Stop")
        cancel.syncToRemote()
        pilot.changeLanguage(RemoteLanguage("en", Locale.ENGLISH))
        assertEquals("Stop", text())
    }

    @Test
    fun anImageFileIsPushedOnce() {
        val file = File.createTempFile("icon", ".png")
        val results = mutableListOf<String>()
        val callback = object : CommonCallbacks.CompletionCallbackWithProgress<Double> {
            override fun onProgressUpdate(progress: Double) {}
            override fun onSuccess() { results += "ok" }
            override fun onFailure(error: IDJIError) { results += "failed" }
        }
        // Clearing the cache first makes the push of the real file a real upload.
        RemoteViewHelper.clearUploadCache()
        RemoteViewHelper.activityHelper.pushImageFile(file.path + ".missing", callback)
        RemoteViewHelper.activityHelper.pushImageFile(file.path, callback)
        file.delete()
        // Pilot holds it already: the second push sends nothing, so the deleted file is no matter.
        RemoteViewHelper.activityHelper.pushImageFile(file.path, callback)
        assertEquals(listOf("failed", "ok", "ok"), results)
    }
}
