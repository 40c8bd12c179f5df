/*
 * Two possible origins of spoken output, stored in SpeechPlayback.source.
 */
package com.example.govori.utils

enum class SpeechSource { LOCAL_TTS, BACKEND_AUDIO }
