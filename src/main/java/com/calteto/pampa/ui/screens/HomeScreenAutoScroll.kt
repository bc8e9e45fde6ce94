/*
 * Moves a pager forward every six seconds, looping back to the first page, until the calling
 * coroutine is cancelled.
 */
package com.calteto.pampa.ui.screens

import androidx.compose.foundation.pager.PagerState
import com.calteto.pampa.domain.models.BloggerPost
import kotlinx.coroutines.delay

suspend fun autoScrollAds(
    pagerState: PagerState,
    displayAds: List<BloggerPost>
) {
    while (true) {
        delay(6000)
        // With 3 ads on page 2, (2 + 1) % 3 gives 0. An empty list makes this modulo throw.
        val nextPage = (pagerState.currentPage + 1) % displayAds.size
        pagerState.animateScrollToPage(nextPage)
    }
}
