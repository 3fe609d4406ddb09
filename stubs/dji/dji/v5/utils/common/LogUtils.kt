// Stand-in for DJI Pilot 2 and its SDK (not served by any registry): only what this app calls.
package dji.v5.utils.common

import android.util.Log

object LogPath {
    const val SAMPLE = "Sample"
}

object LogUtils {
    @JvmStatic fun d(tag: String, message: String) { Log.d(tag, message) }
    @JvmStatic fun i(tag: String, message: String) { Log.i(tag, message) }
    @JvmStatic fun e(tag: String, message: String) { Log.e(tag, message) }
}
