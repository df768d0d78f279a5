/*
 * Composable item renderer for a lazy list that draws the string at a row index as one line of
 * text.
 */
package com.pelrora.uniclip

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

/** Shows one log line of the list as small green monospace text. */
class ItemsItemContent(
    private val items: List<String>
) {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        Text(
            items[index],
            color = Color.Green,
            fontSize = 10.sp,
            fontFamily = FontFamily.Monospace,
            lineHeight = 12.sp
        )
    }
}
