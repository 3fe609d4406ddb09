// Stand-in for DJI Pilot 2 and its SDK (not served by any registry): only what this app calls.
package dji.v5.common.callback

import dji.v5.common.error.IDJIError

class CommonCallbacks {
    interface CompletionCallback {
        fun onSuccess()
        fun onFailure(error: IDJIError)
    }

    interface CompletionCallbackWithParam<T> {
        fun onSuccess(t: T?)
        fun onFailure(error: IDJIError)
    }

    interface CompletionCallbackWithProgress<T> {
        fun onProgressUpdate(progress: T)
        fun onSuccess()
        fun onFailure(error: IDJIError)
    }
}
