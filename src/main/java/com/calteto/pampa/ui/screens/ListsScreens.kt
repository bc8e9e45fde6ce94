/*
 * Builds the Compose screens reached from the app's menu: news, patron festivals, schedule,
 * advertising and contact. The news and festival screens pick one of several states from three
 * inputs: the post list, a loading flag and an optional error message. A non-empty list always
 * wins over loading and error, so refreshed data replaces old data without blanking the screen.
 * The news screen also keeps a category filter in local Compose state. The caller owns fetching,
 * and receives refresh, back and post-click events through callbacks.
 */
package com.calteto.pampa.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Chat
import androidx.compose.material.icons.rounded.Newspaper
import androidx.compose.material.icons.rounded.Phone
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calteto.pampa.domain.models.BloggerPost
import com.calteto.pampa.ui.components.ContactButton
import com.calteto.pampa.ui.components.EventCard
import com.calteto.pampa.ui.components.NativeBaseScreen
import com.calteto.pampa.ui.components.ProgramCard
import com.calteto.pampa.ui.theme.primaryBrand

/**
 * Shows Blogger posts as cards, with a category chip bar, a refresh button and a status line. The
 * caller must pass a new list (and a new isLoading) for anything to change, because the screen
 * never fetches data itself.
 */
@Composable
fun NoticiasScreen(
    posts: List<BloggerPost>,
    isLoading: Boolean = false,
    errorMessage: String? = null,
    onRefresh: () -> Unit = {},
    onBack: () -> Unit,
    onPostClick: (BloggerPost) -> Unit
) {
    // The selected chip survives recomposition but not leaving the screen. It starts at the
    // "Todas" sentinel, which means no filter.
    var selectedCategory by remember { mutableStateOf("Todas") }
    // "Todas" first, then every distinct non-blank category of the posts
    val categories = remember(posts) {
        // Example: categories "Cultura", " ", "Deportes " and "Cultura" give ["Todas", "Cultura",
        // "Deportes"]. Blanks are dropped, trailing spaces are trimmed and repeats collapse.
        // Distinct is case-sensitive here.
        listOf("Todas") + posts.map { it.category.trim() }.filter { it.isNotEmpty() }.distinct()
    }
    // This is keyed on both the list and the selection, so it is recomputed when either one
    // changes.
    val filteredPosts = remember(posts, selectedCategory) {
        // The sentinel returns the original list unfiltered. Any other value keeps posts whose
        // category, trimmed like the chips, matches it, ignoring case.
        if (selectedCategory == "Todas") posts
        else posts.filter { it.category.trim().equals(selectedCategory, ignoreCase = true) }
    }

    // Everything below scrolls as one column, so all cards are composed at once rather than
    // lazily.
    NativeBaseScreen("NOTICIAS YAUYOS", onBack) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 18.dp, vertical = 14.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Header row: the status text on the left and the refresh action on the right.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The count is of filtered posts, not all posts. Example: 10 posts with 4 in the
                // selected category show "4 noticias…". The fallback text appears only while the
                // list is empty.
                Text(
                    if (posts.isNotEmpty()) "${filteredPosts.size} noticias sincronizadas con la web"
                    else "Sincronizando con noticias.example",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                )
                // Disabled while loading, so repeated taps cannot fire onRefresh again until the
                // caller clears isLoading.
                TextButton(
                    onClick = onRefresh,
                    enabled = !isLoading,
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
                ) {
                    NoticiasRefreshButtonContent(isLoading)
                }
            }

            // The bar is hidden when only "Todas" exists, that is, when no post has a non-blank
            // category.
            if (categories.size > 1) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    categories.forEach { category ->
                        val selected = category.equals(selectedCategory, ignoreCase = true)
                        // The selected chip is filled with the brand color and has no border.
                        // Unselected chips use the surface color with a faint gray outline.
                        // Tapping a chip writes selectedCategory, which refilters the list.
                        Surface(
                            modifier = Modifier.clickable { selectedCategory = category },
                            shape = RoundedCornerShape(20.dp),
                            color = if (selected) primaryBrand else MaterialTheme.colorScheme.surface,
                            border = if (selected) null else BorderStroke(
                                1.dp,
                                Color.LightGray.copy(alpha = 0.6f)
                            )
                        ) {
                            NoticiasCategoryLabel(selected, category)
                        }
                    }
                }
            }

            when {
                // Branch order matters. The spinner appears only on a first load with nothing to
                // show yet. With posts present, loading falls through to the list.
                isLoading && posts.isEmpty() -> {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 48.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        CircularProgressIndicator(color = primaryBrand)
                        Text(
                            "Cargando noticias de la página web...\nEsto puede tardar unos segundos si el servidor está iniciando.",
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }

                // An error is shown only when there are no posts at all. If older posts exist, the
                // error message is not displayed and the list remains.
                posts.isEmpty() && errorMessage != null -> {
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 12.dp),
                        shape = RoundedCornerShape(16.dp),
                        color = Color(0xFFFFF3E0)
                    ) {
                        NoticiasEmptyState(onRefresh)
                    }
                }

                // Reached when posts exist but none match the selected category, or when the list
                // is empty without loading or an error.
                filteredPosts.isEmpty() -> {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 40.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Icon(
                            Icons.Rounded.Newspaper,
                            null,
                            Modifier.size(44.dp),
                            tint = primaryBrand.copy(alpha = 0.5f)
                        )
                        Text(
                            "No hay noticias publicadas en esta categoría.",
                            color = Color.Gray,
                            fontSize = 13.sp
                        )
                    }
                }

                else -> {
                    // Each card reports its own post through onPostClick. The isFeatured flag is
                    // passed only on this screen.
                    filteredPosts.forEach { post ->
                        EventCard(
                            post.title,
                            post.date,
                            post.imageUrl,
                            post.category,
                            post.summary,
                            post.isFeatured
                        ) { onPostClick(post) }
                    }
                }
            }
            // Bottom space after the last item.
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * Lists festival posts using the same state precedence as the news screen. It has no category
 * filter, no header and no featured flag on cards.
 */
@Composable
fun FiestasScreen(
    posts: List<BloggerPost>,
    isLoading: Boolean = false,
    errorMessage: String? = null,
    onRefresh: () -> Unit = {},
    onBack: () -> Unit,
    onPostClick: (BloggerPost) -> Unit
) {
    NativeBaseScreen("FIESTAS PATRONALES", onBack) {
        Column(
            Modifier
                .padding(20.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(15.dp)
        ) {
            // The first matching branch wins: spinner, then error with retry, then empty text,
            // then cards.
            when {
                // The spinner shows only while loading with an empty list. A reload over existing
                // posts keeps the cards visible.
                isLoading && posts.isEmpty() -> {
                    Box(Modifier.fillMaxWidth().padding(vertical = 40.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = primaryBrand)
                    }
                }
                // The retry button just calls onRefresh. Whether loading restarts is up to the
                // caller.
                posts.isEmpty() && errorMessage != null -> {
                    Column(
                        Modifier.fillMaxWidth().padding(vertical = 24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Text("No se pudieron cargar las fiestas.", color = Color.Gray, fontSize = 13.sp)
                        Button(onClick = onRefresh, colors = ButtonDefaults.buttonColors(containerColor = primaryBrand)) {
                            RetryButtonContent()
                        }
                    }
                }
                // Empty, not loading and no error: shown as a plain message.
                posts.isEmpty() -> Text("No hay fiestas patronales próximas.", color = Color.Gray, fontSize = 13.sp)
                else -> posts.forEach { post ->
                    EventCard(
                        post.title,
                        post.date,
                        post.imageUrl,
                        post.category,
                        post.summary
                    ) { onPostClick(post) }
                }
            }
        }
    }
}

/**
 * Renders each post as a program card: the post date as its first argument, the title as its
 * second, and a fixed third string. There is no loading flag, so an empty list always shows the
 * loading text.
 */
@Composable
fun ProgramacionScreen(posts: List<BloggerPost>, onBack: () -> Unit) {
    NativeBaseScreen("PROGRAMACIÓN", onBack) {
        Column(
            Modifier
                .padding(20.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // An empty list cannot be told apart from a fetch in progress or a failed one; all
            // three show this text.
            if (posts.isEmpty()) Text("Cargando programación...", color = Color.Gray)
            else posts.forEach { post ->
                ProgramCard(post.date, post.title, "Escucha en Onda Sur")
            }
        }
    }
}

/**
 * A thin wrapper that puts PublicidadContent inside the shared base screen under its title.
 */
@Composable
fun PublicidadScreen(onBack: () -> Unit) {
    NativeBaseScreen("PUBLICIDAD", onBack) {
        PublicidadContent()
    }
}

/**
 * Shows two buttons that hand off to other apps through intents. The context is read once per
 * composition and captured by the click lambdas.
 */
@Composable
fun ContactoScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    NativeBaseScreen("CONTACTO", onBack) {
        Column(
            modifier = Modifier.padding(30.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // ACTION_DIAL opens the dialer with the number filled in and does not place the call,
            // so no call permission is used.
            ContactButton("Llamar a Cabina", Icons.Rounded.Phone, Color(0xFF1E88E5)) {
                context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:555010203")))
            }
            // ACTION_VIEW on an https link lets the system pick a handler, either the WhatsApp app
            // or a browser.
            ContactButton("WhatsApp Directo", Icons.Rounded.Chat, Color(0xFF43A047)) {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/51555010203")))
            }
        }
    }
}
