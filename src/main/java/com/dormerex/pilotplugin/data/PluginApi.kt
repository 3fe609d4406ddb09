package com.dormerex.pilotplugin.data

/**
 * Names code 103 as no organization; visible only within this file.
 */
private const val CODE_NO_ORGANIZATION = 103
