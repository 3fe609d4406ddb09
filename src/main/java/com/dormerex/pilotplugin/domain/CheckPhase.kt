/*
 * Lists four check states: not yet checked, checking, done, or ended in error.
 */
package com.dormerex.pilotplugin.domain

enum class CheckPhase { NOT_CHECKED, CHECKING, DONE, ERROR }
