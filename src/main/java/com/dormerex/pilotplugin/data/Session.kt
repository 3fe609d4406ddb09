/*
 * Signed-in state from login: bearer token, user id and normalised email.
 */
package com.dormerex.pilotplugin.data

data class Session(val token: String, val userId: String, val email: String)
