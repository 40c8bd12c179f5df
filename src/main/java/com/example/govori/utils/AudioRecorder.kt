package com.example.govori.utils

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

/**
 * Records the microphone with MediaRecorder into an AAC file in an MPEG-4 container (.m4a), one
 * recording at a time.
 */
class AudioRecorder(private val context: Context) {

    /**
     * These start as null, so reading them before any recording is safe. Null means no recorder
     * or file is held.
     */
    private var recorder: MediaRecorder? = null
    private var recordingFile: File? = null

    /** Starts recording into [file]; false when the microphone could not be opened. */
    fun start(file: File): Boolean {
        val started = runCatching {
            val mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                @Suppress("DEPRECATION")
                MediaRecorder()
            }
            mediaRecorder.apply {
                // MediaRecorder requires this order: source, then format, then encoder and output
                // file, then prepare and start. Reordering makes it throw, and the mic error is
                // shown.
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }
        }.getOrNull()
        if (started != null) {
            recorder = started
            recordingFile = file
        }
        return started != null
    }

    /** Stops the recording and returns its file; null when nothing was being recorded. */
    fun stop(): File? {
        val file = recordingFile
        val currentRecorder = recorder
        // stop() can throw when almost nothing was captured, so each call is wrapped and
        // release() still runs.
        runCatching { currentRecorder?.stop() }
        runCatching { currentRecorder?.release() }
        recorder = null
        recordingFile = null
        return file
    }
}
