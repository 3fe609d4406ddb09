/*
 * Declares four outcomes, whose order fixes their ordinals from GO at 0 to UNKNOWN at 3.
 */
package com.dormerex.pilotplugin.domain

enum class Verdict { GO, WARNING, STOP, UNKNOWN }
