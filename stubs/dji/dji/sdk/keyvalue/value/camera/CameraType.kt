// Stand-in for DJI Pilot 2 and its SDK (not served by any registry): only what this app calls.
package dji.sdk.keyvalue.value.camera

/** The aircraft's main camera. */
enum class CameraType { UNKNOWN, M4E, M4T }
