/*
 * Holds a fixed list of voice entries, each built from four strings: a lowercase key, a display
 * name, a locale tag and a short greeting in that language. It also maps a stored voice value back
 * to its label. Entries for the same locale sit next to each other.
 */
package com.example.govori.ui.screens

/**
 * List order is the order any consumer sees: the ru-RU voices come first, then en-US, de-DE, he-IL
 * and kk-KZ.
 */
val yandexVoiceOptions = listOf(
    YandexVoiceOption("filipp", "Филипп", "ru-RU", "Привет! Это демо озвучивания."),
    YandexVoiceOption("alena", "Алёна", "ru-RU", "Привет! Это демо озвучивания."),
    YandexVoiceOption("ermil", "Ермил", "ru-RU", "Привет! Это демо озвучивания."),
    YandexVoiceOption("jane", "Джейн", "ru-RU", "Привет! Это демо озвучивания."),
    YandexVoiceOption("madirus", "Мадирус", "ru-RU", "Привет! Это демо озвучивания."),
    YandexVoiceOption("omazh", "Омаж", "ru-RU", "Привет! Это демо озвучивания."),
    YandexVoiceOption("zahar", "Захар", "ru-RU", "Привет! Это демо озвучивания."),
    YandexVoiceOption("dasha", "Даша", "ru-RU", "Привет! Это демо озвучивания."),
    YandexVoiceOption("julia", "Юлия", "ru-RU", "Привет! Это демо озвучивания."),
    YandexVoiceOption("lera", "Лера", "ru-RU", "Привет! Это демо озвучивания."),
    YandexVoiceOption("masha", "Маша", "ru-RU", "Привет! Это демо озвучивания."),
    YandexVoiceOption("marina", "Марина", "ru-RU", "Привет! Это демо озвучивания."),
    YandexVoiceOption("alexander", "Александр", "ru-RU", "Привет! Это демо озвучивания."),
    YandexVoiceOption("kirill", "Кирилл", "ru-RU", "Привет! Это демо озвучивания."),
    YandexVoiceOption("anton", "Антон", "ru-RU", "Привет! Это демо озвучивания."),
    YandexVoiceOption("john", "John", "en-US", "Hello! This is a voice preview."),
    YandexVoiceOption("lea", "Lea", "de-DE", "Hallo! Das ist eine Stimmprobe."),
    YandexVoiceOption("naomi", "Наоми", "he-IL", "שלום! זו הדגמת קול."),
    YandexVoiceOption("amira", "Амира", "kk-KZ", "Сәлем! Бұл дауыс үлгісі."),
    YandexVoiceOption("madi", "Мади", "kk-KZ", "Сәлем! Бұл дауыс үлгісі."),
)

/**
 * This is a linear search on value, and the first match wins if two entries share a value. An
 * unknown id falls through the elvis and comes back unchanged, so yandexVoiceLabel("zz") yields
 * "zz" rather than null or an exception.
 */
fun yandexVoiceLabel(voiceId: String): String =
    yandexVoiceOptions.firstOrNull { it.value == voiceId }?.label ?: voiceId
