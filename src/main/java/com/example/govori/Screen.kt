/*
 * A closed set of screen identifiers, one constant per screen, from Main through Auth.
 */
package com.example.govori

enum class Screen {
    Main,
    Admin,
    Card,
    CardForm,
    Cropper,
    Settings,
    ArasaacSearch,
    CardSettings,
    CategoryForm,
    PatternLock,
    ChangePattern,
    UnsplashSearch,
    YandexSearch,
    SetForm,
    SetCategories,
    SetView,
    Account,
    Auth
}
