// Stand-in for DJI Pilot 2 and its SDK (not served by any registry): only what this app calls.
package dji.v5.common.register

enum class DJISDKInitEvent { START_TO_INITIALIZE, INITIALIZE_COMPLETE }

/** How the SDK links: REMOTE_PILOT is a plug-in inside DJI Pilot. */
enum class SDKLinKMode { REMOTE_PILOT }
