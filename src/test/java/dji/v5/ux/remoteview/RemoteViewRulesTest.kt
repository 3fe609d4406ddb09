/*
 * Checks the floating-box helper in two ways. A sync reports failure before the view is attached
 * and sends each set property once it is. A language change re-sends texts given by resource id.
 */
package dji.v5.ux.remoteview

import dji.open.pilot.base.manager.RemoteLanguage
import dji.open.pilot.base.ui.model.ListItemData
import dji.open.pilot.base.ui.model.OperationResult
import dji.open.pilot.base.ui.model.RemoteViewProperty
import dji.open.pilot.base.ui.model.ViewPageType
import dji.open.pilot.client.manager.RemoteServerConfigManager
import dji.open.pilot.client.manager.ui.RemoteViewPageManager
import dji.v5.ux.util.RemoteLangUtils
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RemoteViewRulesTest {
    private val helper = RemoteViewHelper.floatingBoxHelper
    private val language = RemoteServerConfigManager.getInstance()
    /**
     * Properties the page manager holds for p's remote view; single fails the case unless p
     * appears exactly once.
     */
    private fun sent(p: RemoteViewProvider) =
        RemoteViewPageManager.getInstance().views(ViewPageType.FLOATING_BOX).single { it.view === p.remoteView }.properties

    @Test
    fun syncSendsEveryPropertyAndReportsAFailure() {
        helper.clearLayout()
        val button = helper.createButton().apply { setText("Go"); setTextSize(14.7f); setTextColor(-1) }
        // The button is not yet on the page, so the sync fails.
        assertEquals(OperationResult.EXECUTION_FAILED, button.syncToRemote())
        val root = helper.createLinearLayoutVertical()
        root.addToRoot()
        button.setText("Go"); button.setTextSize(14.7f); button.setTextColor(-1)
        root.addToRemote(button, helper.margin(2))
        // Once attached, exactly the three set properties are sent, and text size 14.7 arrives as
        // "14", cut to a whole number.
        assertEquals(mapOf(RemoteViewProperty.TEXT to "Go", RemoteViewProperty.TEXT_SIZE to "14", RemoteViewProperty.TEXT_COLOR to "-1"),
            sent(button).toMap())
        assertEquals(OperationResult.SUCCESS, button.syncToRemote())
    }

    @Test
    fun aLanguageChangeResendsResourceTexts() {
        RemoteLangUtils.init(RuntimeEnvironment.getApplication())
        language.changeLanguage(RemoteLanguage("en", Locale.ENGLISH))
        helper.clearLayout()
        val root = helper.createLinearLayoutVertical().apply { addToRoot() }
        val spinner = helper.createSpinner().apply { setItemsByResIds(listOf(android.R.string.ok, android.R.string.cancel)) }
        val list = helper.createListView()
        list.addToRoot()
        list.setItemsBuilder { listOf(ListItemData("copy", RemoteLangUtils.getString(android.R.string.copy))) }
        val hint = helper.createEditText().apply { setHintByResId(android.R.string.cancel) }
        root.addToRemote(spinner)
        root.addToRemote(hint)

        language.changeLanguage(RemoteLanguage("fr", Locale.FRENCH))
        assertEquals("OK\u0001Annuler", sent(spinner)[RemoteViewProperty.SPINNER_ITEMS])
        assertEquals("""[{"id":"copy","text":"Copier"}]""", sent(list)[RemoteViewProperty.LIST_DATA])
        assertEquals("Annuler", sent(hint)[RemoteViewProperty.EDIT_TEXT_HINT])
    }
}
