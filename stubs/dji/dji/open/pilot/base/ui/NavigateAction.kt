// Stand-in for DJI Pilot 2 and its SDK (not served by any registry): only what this app calls.
package dji.open.pilot.base.ui

/** A page of DJI Pilot, or one of the plug-in's own activities (SELF_DEFINE, by class name). */
class NavigateAction(val value: Value, val param: String) {
    enum class Value { SELF_DEFINE, PILOT_DEFAULT, PILOT_MAP }
}
