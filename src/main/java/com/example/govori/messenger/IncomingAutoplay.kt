package com.example.govori.messenger

/** Autoplay mode for incoming messages; [wire] is its stored value, unknown values fall back to [TTS]. */
enum class IncomingAutoplay(val wire: String) {
  OFF("off"),
  TTS("tts"),
  ORIGINAL("original");

  /**
   * Both TTS and ORIGINAL count as enabled.
   */
  val isEnabled: Boolean get() = this != OFF

  companion object {
    /**
     * Null, blank-padded or unknown values yield TTS, so autoplay stays enabled by default.
     */
    fun fromWire(value: String?): IncomingAutoplay =
      IncomingAutoplay.entries.find { it.wire == value?.trim() } ?: TTS
  }
}
