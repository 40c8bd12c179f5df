/*
 * Five file-private constants; only code in this file can use them.
 */
package com.example.govori.ui.screens

private enum class CardImageSource {
    FILE,
    ARASAAC,
    UNSPLASH,
    YANDEX,
    PREVIEW,
}
