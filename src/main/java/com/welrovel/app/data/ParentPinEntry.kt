/*
 * Salted PIN hash stored for one parent account, with update time.
 */
package com.welrovel.app.data

data class ParentPinEntry(
    val accountId: String,
    val salt: String,
    val hash: String,
    val updatedAt: Long = 0,
)
