/*
 * App language options: SYSTEM plus the ZH and EN values.
 */
package com.welrovel.app.data

enum class AppLanguage {
    SYSTEM,
    ZH,
    EN,
}
