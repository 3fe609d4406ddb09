package com.dormerex.pilotplugin.data

/** Stroke colour of the entry as an ARGB int. */
internal val MapColor.stroke: Int
    get() = when (this) {
        // All four strokes are fully opaque; toInt() keeps the low 32 bits of these Long literals,
        // giving negative Ints.
        MapColor.GREEN -> 0xFF2E9E44.toInt()
        MapColor.AMBER -> 0xFFF2A900.toInt()
        MapColor.RED   -> 0xFFE02424.toInt()
        MapColor.BLUE  -> 0xFF1E6FE0.toInt()
    }

/** Fill colour: the stroke hue at 0x40 alpha. */
internal val MapColor.fill: Int
    get() = (stroke and 0x00FFFFFF) or (0x40 shl 24)
