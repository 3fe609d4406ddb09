package com.dormerex.pilotplugin.data

/**
 * Outcome of an authenticated call.
 */
sealed class CallOutcome<out T> {
    /**
     * Because T is declared out, the Nothing-typed cases fit any CallOutcome<T>.
     */
    data class Ok<T>(val value: T) : CallOutcome<T>()

    /** No internet connection. */
    object Offline : CallOutcome<Nothing>()

    object SessionExpired : CallOutcome<Nothing>()

    object Gone : CallOutcome<Nothing>()

    data class Failed(val message: String) : CallOutcome<Nothing>()
}
