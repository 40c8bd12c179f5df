package com.example.govori.data.demo

/**
 * Сидер дефолтного demo-набора.
 */
interface DemoSeeder {

    /**
     * Создаёт demo-набор для группы [groupId].
     *
     * @return строковый ключ созданного набора; null — если набор не создан.
     */
    suspend fun seed(groupId: Int): String?

    companion object {
        /** Пустая реализация: ничего не создаёт и всегда возвращает null. */
        val None = object : DemoSeeder {
            // Returns null without touching groupId, so callers treat this the same as a seeding
            // attempt that created no set.
            override suspend fun seed(groupId: Int): String? = null
        }
    }
}
