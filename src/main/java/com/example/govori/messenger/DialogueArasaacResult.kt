/*
 * Holds one picture search result: numeric id, image URL and label.
 */
package com.example.govori.messenger

data class DialogueArasaacResult(val id: Int, val imageUrl: String, val label: String)
