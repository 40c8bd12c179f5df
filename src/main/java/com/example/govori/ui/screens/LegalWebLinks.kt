package com.example.govori.ui.screens

/** Ссылки на страницы политики конфиденциальности и условий использования. */
internal object LegalWebLinks {
    /**
     * As const vals, these are inlined at every use site.
     */
    const val PRIVACY_URL = "https://legal-pages.example/privacy"
    const val TERMS_URL = "https://legal-pages.example/terms"
}
