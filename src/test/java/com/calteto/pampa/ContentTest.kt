package com.calteto.pampa

import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.calteto.pampa.domain.models.BloggerPost
import com.calteto.pampa.domain.repository.IRadioRepository
import com.calteto.pampa.presentation.RadioViewModel
import com.calteto.pampa.ui.screens.FiestasScreen
import com.calteto.pampa.ui.screens.NoticiasScreen
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J3 Noticias, J4 Fiestas, J5 Programación against the content stand-in; RadioViewModel's refresh and error rules. */
@RunWith(RobolectricTestRunner::class)
class ContentTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(Host).around(compose)

    private fun has(t: String, part: Boolean = false) = compose.onAllNodes(hasText(t, part)).fetchSemanticsNodes().isNotEmpty()
    private fun open(label: String) {
        compose.onNodeWithContentDescription("Menú").performClick()
        compose.onNodeWithText(label).performScrollTo().performClick(); compose.waitForIdle()
    }
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun show(content: @Composable () -> Unit) = compose.runOnUiThread { compose.activity.setContent(content = content) }

    /** Answers noticias and fiestas with [posts], or fails while it is null; [gate] holds a fetch open. */
    private class Fake(var posts: List<BloggerPost>?) : IRadioRepository {
        var calls = 0
        var gate: CompletableDeferred<Unit>? = null
        private suspend fun answer(): Result<List<BloggerPost>> {
            gate?.await()
            return posts?.let { Result.success(it) } ?: Result.failure(IOException("sin señal"))
        }
        override suspend fun fetchNoticiasResult() = answer().also { calls++ }
        override suspend fun fetchFiestasResult() = answer()
        override suspend fun getNoticias() = emptyList<BloggerPost>()
        override suspend fun getFiestas() = emptyList<BloggerPost>()
        override suspend fun getProgramacion() = emptyList<BloggerPost>()
        override suspend fun getPublicidad() = emptyList<BloggerPost>()
        override suspend fun searchAlbumArtUrl(songTitle: String): String? = null
    }
    private fun post(title: String, cat: String) = BloggerPost(title = title, date = "", imageUrl = null, category = cat)

    @Test fun noticiasListFilterDetailAndBack() {
        open("Noticias Yauyos")
        Host.await("noticias") { has("Inauguran puente peatonal entre Huancaya y Vilca") }
        assertFalse("unpublished left out", has("Borrador: asamblea comunal de Tupe"))
        assertTrue("UTC shown in Lima time", has("28 nov. 2026 · 10:30", true) && has("27 nov. 2026 · 9:15", true))
        compose.onNodeWithText("Deportes").performScrollTo().performClick()
        Host.await("filtered") { !has("Inauguran puente peatonal entre Huancaya y Vilca") }
        assertTrue(has("20 nov. 2026"))
        val title = "Final del campeonato interdistrital de fútbol"
        compose.onNodeWithText(title).performClick()
        Host.await("detail") { has("NOTICIA") && has(title) }
        assertTrue(has("Lugar: Ayaviri, Catahuasi") && has("Los equipos de Ayaviri y Catahuasi disputarán", true))
        back()
        Host.await("list again") { has("NOTICIAS YAUYOS") }
    }

    @Test fun fiestasListDetailAndBack() {
        open("Fiestas Patronales")
        Host.await("fiestas") { has("Santiago en Huantán, Omas y Quinches") }
        assertFalse(has("Aniversario de Azángaro (por confirmar)"))
        compose.onNodeWithText("Santiago en Huantán, Omas y Quinches").performScrollTo().performClick()
        Host.await("detail") { has("FIESTA PATRONAL") }
        assertTrue("three districts", has("Lugar: Provincia de Yauyos") && has("La herranza de Santiago", true))
        back()
        Host.await("list again") { has("FIESTAS PATRONALES") }
    }

    @Test fun programacionShowsTimeRanges() {
        open("Programación")
        Host.await("programas") { has("Amanecer Andino") }
        assertTrue(has("05:00 - 07:00") && has("07:00 - 08:30") && has("Sábados 15:00 - 18:00"))
    }

    @Test fun noticiasRefreshWhenEmptyOrForcedButOneAtATime() {
        val repo = Fake(emptyList())
        val vm = RadioViewModel(repo); idle()
        repo.posts = listOf(post("Feria de Tanta", "Agro"))
        vm.refreshNoticias(); idle()
        assertEquals("empty list fetched again", 2, repo.calls)
        vm.refreshNoticias(); idle()
        assertEquals("fresh list kept", 2, repo.calls)
        vm.refreshNoticias(force = true); idle()
        assertEquals(3, repo.calls)
        val gate = CompletableDeferred<Unit>().also { repo.gate = it }
        vm.refreshNoticias(force = true); vm.refreshNoticias(force = true); gate.complete(Unit); idle()
        assertEquals("dropped while in flight", 4, repo.calls)
    }

    @Test fun failedLoadsOfferRetryAndUnmatchedCategoryShowsEmptyText() {
        val repo = Fake(null)
        val vm = RadioViewModel(repo)
        show {
            FiestasScreen(vm.fiestas.collectAsState().value, vm.isLoadingFiestas.collectAsState().value,
                vm.fiestasError.collectAsState().value, { vm.refreshFiestas(force = true) }, {}, {})
        }
        Host.await("fiestas error") { has("No se pudieron cargar las fiestas.") }
        repo.posts = listOf(post("Feria de Tanta", "Agro "), post("Clásico en Vitis", "Deportes"))
        compose.onNodeWithText("Reintentar").performClick()
        Host.await("fiestas") { has("Feria de Tanta") }

        show {
            NoticiasScreen(vm.noticias.collectAsState().value, vm.isLoadingNoticias.collectAsState().value,
                vm.noticiasError.collectAsState().value, { vm.refreshNoticias(force = true) }, {}, {})
        }
        Host.await("noticias error") { has("No se pudieron cargar las noticias todavía") }
        compose.onNodeWithText("Intentar de nuevo").performClick()
        Host.await("noticias") { has("Clásico en Vitis") }
        compose.onNodeWithText("Agro").performClick()
        Host.await("filtered") { !has("Clásico en Vitis") }
        repo.posts = null
        compose.onNodeWithText("Actualizar").performClick()
        Host.await("failed refresh") { repo.calls == 3 && !vm.isLoadingNoticias.value }
        assertTrue("list kept, no error", has("Feria de Tanta") && !has("No se pudieron cargar las noticias todavía"))
        repo.posts = listOf(post("Clásico en Vitis", "Deportes"))
        compose.onNodeWithText("Actualizar").performClick()
        Host.await("empty category") { has("No hay noticias publicadas en esta categoría.") }
    }
}
