/*
 * Computes default sizes in dp for grid tiles and the selected-cards strip from the portrait
 * width, plus derived widths for admin and dialogue-panel tiles, and holds the bounds for these
 * sizes. The two default calculators scale by a slack factor and floor the result before clamping.
 */
package com.example.govori.utils

import kotlin.math.floor

/**
 * Размеры плиток и сетки коммуникатора.
 */
object CommunicatorGeometry {
    const val MIN_GRID_COLUMNS = 3

    /** Минимум выбранных карточек, которые должны помещаться в ряду. */
    const val MIN_SELECTED_ROW_CARDS = 3

    /** Чипы клавиатуры + Очистить. */
    const val SELECTED_ROW_BUTTONS = 2

    /**
     * Five slots: three cards plus two buttons.
     */
    const val MIN_SELECTED_ITEMS: Int = MIN_SELECTED_ROW_CARDS + SELECTED_ROW_BUTTONS

    const val ITEM_SIZE_MIN_DP = 50f
    const val ITEM_SIZE_DEFAULT_DP = 150f
    const val ITEM_SIZE_MAX_DP = 300f

    const val SELECTED_SIZE_MIN_DP = 50f
    const val SELECTED_SIZE_DEFAULT_DP = 80f
    const val SELECTED_SIZE_TABLET_DEFAULT_DP = 100f
    const val SELECTED_SIZE_MAX_DP = 150f

    const val SPACING_MIN_DP = 0f
    const val SPACING_MAX_DP = 50f

    /** sw600dp. */
    const val TABLET_SMALLEST_WIDTH_DP = 600

    /** Минимум dp на плитку вокруг изображения и зазоров. */
    private const val BUTTON_EXTRA_DP = 4f

    /** Запас от округления сетки и погрешности View.measuredHeight. */
    private const val FIT_SLACK = 0.92f

    /** Портретная ширина / 3 за вычетом зазоров. */
    fun defaultItemSizeDp(portraitWidthDp: Float, spacingDp: Float): Float {
        // Example: width 360, spacing 8 gives 344, minus 32 gives 312, divided by 3 is 104, slack
        // gives 95.68, floored to 95, which stays inside [50, 150].
        val legacyPortraitWidth = portraitWidthDp - 2f * spacingDp
        val growthAllowance = spacingDp * (MIN_GRID_COLUMNS + 1)
        return floorWithSlack((legacyPortraitWidth - growthAllowance) / MIN_GRID_COLUMNS)
            .coerceIn(ITEM_SIZE_MIN_DP, ITEM_SIZE_DEFAULT_DP)
    }

    /**
     * Шаблон: 3 карточки + 2 кнопки в одну строку, портретная ширина, зазор ~8%.
     */
    fun defaultSelectedSizeDp(portraitWidthDp: Float): Float {
        val horizontalPadding = PANEL_SIDE_PADDING_DP * 2
        val stripSpacing = 8f
        val availableWidth = portraitWidthDp - horizontalPadding
        // Each of the six gaps counts as 8% of a tile, so the strip holds 5.48 tile widths. For
        // width 360: (328 - 8) / 5.48 ≈ 58.4, slack gives 53.7, floored to 53; the upper clamp is
        // the tablet default of 100.
        val columns = MIN_SELECTED_ITEMS + (MIN_SELECTED_ITEMS + 1) * PANEL_GAP_SHARE
        return floorWithSlack((availableWidth - stripSpacing) / columns)
            .coerceIn(SELECTED_SIZE_MIN_DP, SELECTED_SIZE_TABLET_DEFAULT_DP)
    }

    private fun floorWithSlack(value: Float): Float = floor(value * FIT_SLACK)

    private const val PANEL_GAP_SHARE = 0.08f
    private const val PANEL_SIDE_PADDING_DP = 16f

    private const val ADMIN_TILE_DIVIDER = 1.5f
    private const val ADMIN_TILE_MAX_DP = 120f
    private const val ADMIN_TILE_SCALE = 0.75f

    private const val DIALOGUE_PANEL_TILE_SCALE = 0.6f
    private const val DIALOGUE_PANEL_TILE_MIN_DP = 70f
    private const val DIALOGUE_PANEL_TILE_MAX_DP = 120f

    /**
     * 150 / 1.5 = 100, under the 120 cap, times 0.75 gives 75.
     */
    fun adminTileWidthDp(): Float =
        (ITEM_SIZE_DEFAULT_DP / ADMIN_TILE_DIVIDER).coerceAtMost(ADMIN_TILE_MAX_DP) * ADMIN_TILE_SCALE

    /**
     * A configured 150 gives 90; 100 gives 60, raised to the 70 minimum.
     */
    fun dialoguePanelTileWidthDp(configuredDp: Float): Float =
        (configuredDp * DIALOGUE_PANEL_TILE_SCALE).coerceIn(DIALOGUE_PANEL_TILE_MIN_DP, DIALOGUE_PANEL_TILE_MAX_DP)

}
