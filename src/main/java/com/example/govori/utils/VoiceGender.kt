/*
 * Three voice gender values, with UNKNOWN as the value besides male and female.
 */
package com.example.govori.utils

enum class VoiceGender {
    MALE,
    FEMALE,
    UNKNOWN
}
