// Stand-in for DJI Pilot 2 and its SDK (not served by any registry): only what this app calls.
package dji.open.pilot.client.manager.file

import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.DJICommonError
import java.io.File

/** Hands files (images the plug-in's widgets show) to DJI Pilot. */
class FileTransferManager private constructor() {
    /** The names of the files Pilot holds. */
    val pushedFiles: MutableSet<String> = mutableSetOf()

    fun pushFileToRemote(filePath: String, callback: CommonCallbacks.CompletionCallbackWithProgress<Double>) {
        val file = File(filePath)
        if (!file.isFile) return callback.onFailure(DJICommonError("no such file: $filePath"))
        callback.onProgressUpdate(1.0)
        pushedFiles.add(file.name)
        callback.onSuccess()
    }

    companion object {
        private val instance = FileTransferManager()
        @JvmStatic fun getInstance() = instance
    }
}
