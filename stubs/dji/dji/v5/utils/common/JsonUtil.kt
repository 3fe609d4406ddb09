// Stand-in for DJI Pilot 2 and its SDK (not served by any registry): only what this app calls.
package dji.v5.utils.common

import com.google.gson.Gson

object JsonUtil {
    private val gson = Gson()

    @JvmStatic fun toJson(value: Any?): String = gson.toJson(value)
}
