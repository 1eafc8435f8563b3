/*
 * Selectable theme styles; KIDS is the fallback when reading settings.
 */
package com.welrovel.app.data

enum class ThemeMode {
    SIMPLE,
    CANDY,
    KIDS,
}
