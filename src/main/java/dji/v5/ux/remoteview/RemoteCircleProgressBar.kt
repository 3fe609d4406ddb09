package dji.v5.ux.remoteview

import dji.open.pilot.base.ui.model.ProgressStatusType
import dji.open.pilot.base.ui.model.RemoteViewProperty
import dji.open.pilot.base.ui.model.ViewType

/**
 * Progress is always clamped to 0-100, independent of any value passed to setMax.
 */
class RemoteCircleProgressBar(helper: RemoteViewHelper) : RemoteViewProvider(helper, ViewType.CIRCULAR_PROGRESS_BAR) {

    /**
     * Set the progress value.
     * Range: 0-100, values outside this range are clamped into it.
     * Only integer values are supported.
     *
     * @param progress Progress value, range 0-100
     */
    fun setProgress(progress: Int) {
        // Out-of-range input is clamped, not rejected: 150 becomes 100 and -5 becomes 0.
        val validProgress = progress.coerceIn(0, 100)
        propertyMap[RemoteViewProperty.PROGRESS] = validProgress.toString()
    }

    /**
     * Set the maximum value for the progress bar
     *
     * @param max Maximum value
     */
    fun setMax(max: Int) {
        // The max is stored as given, with no range check.
        propertyMap[RemoteViewProperty.PROGRESS_MAX] = max.toString()
    }

    /**
     * Set the progress color, supports directly setting an integer color value in ARGB format.
     * Eg. 0xFFFF0000 (ARGB) means bright red, Color.WHITE.
     *
     * @param color Color value in ARGB format
     */
    fun setProgressColor(color: Int) {
        propertyMap[RemoteViewProperty.PROGRESS_COLOR] = "$color"
    }

    /**
     * Set the text on the progress bar
     *
     * @param text Text content
     */
    override fun setText(text: String) {
        // Unlike the other views, this does not call super.setText and only stores TEXT.
        resIdMap.remove(RemoteViewProperty.TEXT)
        propertyMap[RemoteViewProperty.TEXT] = text
    }

    /**
     * Set the text color, supports direct integer setting in ARGB format, such as 0xFFFF0000 (ARGB) for bright red
     * Eg. Color.WHITE
     *
     * @param color Color value in ARGB format
     */
    fun setTextColor(color: Int) {
        propertyMap[RemoteViewProperty.TEXT_COLOR] = "$color"
    }

    /**
     * Set text size
     *
     * @param size Text size
     */
    fun setTextSize(size: Float) {
        // Uses PROGRESS_TEXT_SIZE rather than TEXT_SIZE, and truncates, so 18.6f is stored as
        // "18".
        propertyMap[RemoteViewProperty.PROGRESS_TEXT_SIZE] = size.toInt().toString()
    }

    /**
     * Set progress bar status
     *
     * @param status Status enum value
     */
    fun setStatus(status: ProgressStatusType) {
        propertyMap[RemoteViewProperty.PROGRESS_STATUS] = "${status.value}"
    }
}
