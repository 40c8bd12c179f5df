package com.example.govori.network

/**
 * Прогресс синхронизации группы для UI: фаза, счётчики применённого, байтовый
 * прогресс скачивания и число так и не скачанных медиа ([mediaFailed]).
 */
data class SyncProgress(
    val stage: Stage = Stage.IDLE,
    val groupId: Int? = null,
    val bytesRead: Long = 0,
    val bytesTotal: Long = 0,
    val applied: Map<Kind, Applied> = emptyMap(),
    val error: String? = null,
    /**
     * Сколько вложений так и не скачалось. Отдельно от [error]: метаданные при этом
     * могут быть применены.
     */
    val mediaFailed: Int = 0,
) {
    /**
     * Only DOWNLOADING and APPLYING count as running; DONE and FAILED are terminal states.
     */
    enum class Stage { IDLE, DOWNLOADING, APPLYING, DONE, FAILED }

    /** Счётчик применённых «N/M». */
    data class Applied(val done: Int, val total: Int)

    /** Категория синхронизируемых данных. */
    enum class Kind { CARDS, CATEGORIES, SETS, HISTORY }

    /** Идёт ли активная синхронизация (скачивание или применение). */
    val isRunning: Boolean get() = stage == Stage.DOWNLOADING || stage == Stage.APPLYING

    /** Прогресс относится к группе на экране (иначе — IDLE, чтобы не показать чужой). */
    fun forGroup(groupId: Int): SyncProgress = if (this.groupId == groupId) this else SyncProgress()

    /** Доля скачивания [0..1] либо null, когда размер неизвестен. */
    val downloadFraction: Float?
        get() = if (bytesTotal > 0) (bytesRead.toFloat() / bytesTotal).coerceIn(0f, 1f) else null
}
