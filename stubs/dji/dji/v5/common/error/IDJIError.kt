// Stand-in for DJI Pilot 2 and its SDK (not served by any registry): only what this app calls.
package dji.v5.common.error

interface IDJIError

/** An error that DJI Pilot or the SDK reports, with what went wrong. */
class DJICommonError(private val description: String) : IDJIError {
    override fun toString() = description
}
