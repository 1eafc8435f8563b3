/*
 * Allowed voice recording length bounds, in milliseconds: three to thirty seconds.
 */
package com.welrovel.app.data

const val VOICE_MIN_DURATION_MS = 3_000

const val VOICE_MAX_DURATION_MS = 30_000
