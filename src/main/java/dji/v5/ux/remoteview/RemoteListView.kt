package dji.v5.ux.remoteview

import dji.open.pilot.base.ui.model.DividerConfig
import dji.open.pilot.base.ui.model.ListItemData
import dji.open.pilot.base.ui.model.ListItemOperation
import dji.open.pilot.base.ui.model.ListScrollMode
import dji.open.pilot.base.ui.model.OperationResult
import dji.open.pilot.base.ui.model.RemoteViewProperty
import dji.open.pilot.base.ui.model.ViewType
import dji.open.pilot.base.ui.model.WidgetLayoutParam
import dji.v5.utils.common.JsonUtil

/**
 * List operations are sent at once through helper.updateView, not stored in propertyMap.
 */
class RemoteListView(helper: RemoteViewHelper) : RemoteViewProvider(helper, ViewType.VERTICAL_LIST_VIEW) {

    /**
     * Kept so updateTextByResId can rebuild the items and resolve their strings again.
     */
    private var itemsBuilder: (() -> List<ListItemData>)? = null
    private var onItemClickListener: OnItemClickListener? = null

    companion object {
        /**
         * Enforced only by setItems; insertItem does not count against it.
         */
        const val MAX_ITEM_COUNT = 1000
    }

    init {
        // The listener field is read when each event arrives, so a later setOnItemClickListener
        // call takes effect without registering again.
        remoteView.setOnItemSelectedListener { position, id ->
            onItemClickListener?.onItemClick(position, id!!)
        }
    }

    /**
     * Same root attachment as RemoteLayout.addToRoot, since this class is not a RemoteLayout.
     */
    fun addToRoot(params: WidgetLayoutParam? = null) {
        helper.addViewToParent(remoteView, "parent", params)
        syncToRemote()
    }

    /**
     * Set the data list for the list view.
     * @param items The list of items to display
     * @return OperationResult indicating success or failure
     * @throws IllegalArgumentException if items count exceeds 1000
     */
    fun setItems(items: List<ListItemData>): OperationResult {
        // 1000 items are accepted and 1001 throws; this throws instead of returning a failed
        // OperationResult.
        if (items.size > MAX_ITEM_COUNT) {
            throw IllegalArgumentException("List item count exceeds maximum limit of $MAX_ITEM_COUNT")
        }
        return helper.updateView(remoteView.id, RemoteViewProperty.LIST_DATA, JsonUtil.toJson(items))
    }

    /**
     * Set a builder that produces the list items; the items are applied now and rebuilt when texts are refreshed.
     * @param builder Builder function to generate the list of items
     * @throws IllegalArgumentException if items count exceeds 1000
     */
    fun setItemsBuilder(builder: () -> List<ListItemData>) {
        // Stored before invoking, so the builder stays set even if its result exceeds the limit
        // and setItems throws.
        this.itemsBuilder = builder
        setItems(builder.invoke())
    }

    /**
     * Insert an item at the specified position.
     * @param position The index where to insert the item (0-based)
     * @param item The item to insert
     * @return OperationResult indicating success or failure
     */
    fun insertItem(position: Int, item: ListItemData): OperationResult {
        val operation = ListItemOperation(position, item)
        return helper.updateView(remoteView.id, RemoteViewProperty.LIST_INSERT_ITEM, JsonUtil.toJson(operation))
    }

    /**
     * Remove an item at the specified position.
     * @param position The index of the item to remove (0-based)
     * @return OperationResult indicating success or failure
     */
    fun removeItem(position: Int): OperationResult {
        // The position is sent as a plain decimal string and is not range-checked here.
        return helper.updateView(remoteView.id, RemoteViewProperty.LIST_REMOVE_ITEM, "$position")
    }

    /**
     * Update an item at the specified position.
     * @param position The index of the item to update (0-based)
     * @param item The new item data
     * @return OperationResult indicating success or failure
     */
    fun updateItem(position: Int, item: ListItemData): OperationResult {
        val operation = ListItemOperation(position, item)
        return helper.updateView(remoteView.id, RemoteViewProperty.LIST_UPDATE_ITEM, JsonUtil.toJson(operation))
    }

    /**
     * Set divider configuration for the list.
     * @param config The divider configuration
     * @return OperationResult indicating success or failure
     */
    fun setDividerConfig(config: DividerConfig): OperationResult {
        return helper.updateView(remoteView.id, RemoteViewProperty.LIST_DIVIDER_CONFIG, JsonUtil.toJson(config))
    }

    /**
     * Enable or disable item click functionality.
     * @param enabled Whether item click is enabled
     * @return OperationResult indicating success or failure
     */
    fun setItemClickEnabled(enabled: Boolean): OperationResult {
        return helper.updateView(remoteView.id, RemoteViewProperty.LIST_ITEM_CLICK_ENABLED, "$enabled")
    }

    /**
     * Set scroll mode for the list.
     * @param mode The scroll mode
     * @return OperationResult indicating success or failure
     */
    fun setScrollMode(mode: ListScrollMode): OperationResult {
        return helper.updateView(remoteView.id, RemoteViewProperty.LIST_SCROLL_MODE, "${mode.value}")
    }

    /**
     * Register item click listener.
     */
    fun setOnItemClickListener(listener: OnItemClickListener?) {
        onItemClickListener = listener
    }

    /**
     * Wraps the lambda and replaces any previously set listener.
     */
    fun setOnItemClickListener(listener: (Int, String) -> Unit) {
        onItemClickListener = object : OnItemClickListener {
            override fun onItemClick(position: Int, itemId: String) {
                listener(position, itemId)
            }
        }
    }

    /**
     * Interface for item click callback.
     */
    interface OnItemClickListener {
        fun onItemClick(position: Int, itemId: String)
    }

    /**
     * Rebuilds the items from the builder when one is set, so that resource strings are resolved again;
     * otherwise falls back to the default handling.
     */
    override fun updateTextByResId() {
        // Copied to a local so the null check and the call use the same builder.
        val builder = itemsBuilder
        if (builder != null) {
            // Returns early, so super's text handling is skipped while a builder is set.
            setItems(builder.invoke())
            return
        }
        super.updateTextByResId()
    }

    /**
     * Also drops the builder, so a later text refresh falls back to super.updateTextByResId.
     */
    override fun clearResIds() {
        super.clearResIds()
        itemsBuilder = null
    }

}
