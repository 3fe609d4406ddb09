// Stand-in for DJI Pilot 2 and its SDK (not served by any registry): only what this app calls.
package dji.open.pilot.base.ui.model

import dji.v5.utils.common.JsonUtil

/** The kinds of widget a DJI Pilot page can hold. */
enum class ViewType {
    TEXT_VIEW, BUTTON, IMAGE_VIEW, EDIT_TEXT, SWITCH, CHECK_BOX, WEB_VIEW, PROGRESS_BAR,
    CIRCULAR_PROGRESS_BAR, SPINNER, TOGGLE_BUTTON, LINEAR_LAYOUT_VERTICAL, LINEAR_LAYOUT_HORIZONTAL,
    CONSTRAINT_LAYOUT, VERTICAL_LIST_VIEW,
}

/** The pages a plug-in can fill: Pilot's floating box over the map, or a whole page. */
enum class ViewPageType { FLOATING_BOX, ACTIVITY }

enum class OperationResult { SUCCESS, EXECUTION_FAILED }

/** The properties a widget's updateView can set; every value travels as text. */
enum class RemoteViewProperty {
    TEXT, RICH_TEXT, TEXT_SIZE, TEXT_COLOR, FONT_STYLE_TYPE, GRAVITY, VERTICAL_SCROLLABLE, MAX_LINES,
    ELLIPSIZE, SINGLE_LINE, LINE_SPACING, TEXT_DECORATION, LETTER_SPACING, BACKGROUND_COLOR,
    BACKGROUND_SHAPE, VISIBILITY, ENABLED, PADDING, ALPHA, MIN_SIZE, CHECKED, CHECKBOX_TINT,
    SWITCH_THUMB_COLOR, SWITCH_TRACK_COLOR, SPINNER_ITEMS, SPINNER_SELECTED_INDEX,
    SPINNER_DROPDOWN_BG_COLOR, SPINNER_DROPDOWN_TEXT_COLOR, SPINNER_SELECTED_TEXT_COLOR,
    SPINNER_ICON_COLOR, EDIT_TEXT_HINT, EDIT_TEXT_CURSOR_POSITION, EDIT_TEXT_GROUPING, INPUT_TYPE,
    MAX_LENGTH, HINT_TEXT_COLOR, PROGRESS, PROGRESS_MAX, PROGRESS_COLOR, PROGRESS_TEXT_SIZE,
    PROGRESS_STATUS, LIST_DATA, LIST_INSERT_ITEM, LIST_REMOVE_ITEM, LIST_UPDATE_ITEM,
    LIST_DIVIDER_CONFIG, LIST_ITEM_CLICK_ENABLED, LIST_SCROLL_MODE,
}

enum class VisibilityType(val value: Int) { VISIBLE(0), GONE(8) }

enum class FontStyleType(val value: Int) { NORMAL(0), BOLD(1) }

enum class GravityType(val value: Int) { START(0), CENTER(1), END(2) }

enum class EllipsizeType(val value: Int) { START(0), MIDDLE(1), END(2) }

enum class TextDecorationType(val value: Int) { NONE(0), UNDERLINE(1), STRIKE_THROUGH(2) }

enum class InputType(val value: Int) { TEXT(0), NUMBER(1), PASSWORD(2) }

enum class ListScrollMode(val value: Int) { VERTICAL(0), NONE(1) }

enum class ProgressStatusType(val value: Int) { NORMAL(0), ERROR(1) }

enum class ViewSide { LEFT, TOP, RIGHT, BOTTOM }

/** The page's own height. */
class LayoutParam(val height: Int)

/** Where a widget sits in its parent: weight and margins. */
class WidgetLayoutParam {
    var weight = 0f
    var marginLeft = 0
    var marginTop = 0
    var marginRight = 0
    var marginBottom = 0

    fun setMargin(left: Int, top: Int, right: Int, bottom: Int) {
        marginLeft = left; marginTop = top; marginRight = right; marginBottom = bottom
    }
}

/** A rounded, filled background, sent as JSON. */
class ShapeDescriptor private constructor(val fillColor: Int, val cornerRadius: Float) {
    fun toJson(): String = JsonUtil.toJson(this)

    class Builder {
        private var fillColor = 0
        private var cornerRadius = 0f
        fun fillColor(color: Int) = apply { fillColor = color }
        fun cornerRadius(radius: Float) = apply { cornerRadius = radius }
        fun build() = ShapeDescriptor(fillColor, cornerRadius)
    }
}

/** One row of a list widget. */
class ListItemData(val id: String, val text: String)

class ListItemOperation(val position: Int, val item: ListItemData)

class DividerConfig(val color: Int, val height: Int)
