/*
 * Holds a recorded audio file with its duration and MIME type, which defaults to "audio/mp4".
 */
package com.welrovel.app.audio

import java.io.File

data class RecordedVoice(
    val file: File,
    val durationMs: Long,
    val mime: String = "audio/mp4",
)
