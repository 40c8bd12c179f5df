/*
 * Four stages a speech event passes through, stored in SpeechPlayback.stage.
 */
package com.example.govori.utils

enum class SpeechStage { REQUESTED, STARTED, COMPLETED, FAILED }
