/*
 * A piece of text with its start and end offsets.
 */
package com.example.govori.messenger

data class DialogueToken(
  val text: String,
  val start: Int,
  val end: Int,
)
