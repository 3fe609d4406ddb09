// Stand-in for DJI Pilot 2 and its SDK (not served by any registry): only what this app calls.
package dji.open.pilot.base.ui

fun interface IRemoteViewOnClickListener {
    fun onClick()
}

fun interface IRemoteViewOnCheckedChangeListener {
    fun onCheckedChanged(checked: Boolean)
}

fun interface IRemoteViewOnItemSelectedListener {
    fun onItemSelected(position: Int, id: String?)
}

fun interface IRemoteViewTextWatcher {
    fun onTextChanged(text: String)
}
