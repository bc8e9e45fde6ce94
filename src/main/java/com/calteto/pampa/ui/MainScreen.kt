/*
 * Builds the app's single top-level screen: a modal navigation drawer around whichever content
 * screen the remembered currentScreen value selects. Navigation is plain Compose state rather than
 * a navigation library. Drawer items, back presses and each screen's onBack or onPostClick
 * callbacks reassign currentScreen, and the when block swaps the content. The three view models
 * are observed as StateFlows through collectAsState. RadioViewModel supplies the feed lists and is
 * asked to refresh when a list screen is entered, while SocialViewModel and ReporterViewModel are
 * handed on to the screens that use them. Playback state and the play toggle come from the caller,
 * so this code never touches the player directly.
 */
package com.calteto.pampa.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Campaign
import androidx.compose.material.icons.rounded.Celebration
import androidx.compose.material.icons.rounded.CellTower
import androidx.compose.material.icons.rounded.ContactPhone
import androidx.compose.material.icons.rounded.HowToVote
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Newspaper
import androidx.compose.material.icons.rounded.PhotoLibrary
import androidx.compose.material.icons.rounded.Radio
import androidx.compose.material.icons.rounded.Security
import androidx.compose.material3.Divider
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calteto.pampa.R
import com.calteto.pampa.domain.models.BloggerPost
import com.calteto.pampa.domain.models.BroadcastState
import com.calteto.pampa.domain.models.Screen
import com.calteto.pampa.presentation.RadioViewModel
import com.calteto.pampa.presentation.ReporterViewModel
import com.calteto.pampa.presentation.SocialViewModel
import com.calteto.pampa.ui.screens.DetailScreen
import com.calteto.pampa.ui.screens.GaleriaComunidadScreen
import com.calteto.pampa.ui.screens.HomeScreen
import com.calteto.pampa.ui.screens.LegalScreen
import com.calteto.pampa.ui.screens.MicrofonoAbiertoScreen
import com.calteto.pampa.ui.screens.NoticiasScreen
import com.calteto.pampa.ui.screens.FiestasScreen
import com.calteto.pampa.ui.screens.ProgramacionScreen
import com.calteto.pampa.ui.screens.PublicidadScreen
import com.calteto.pampa.ui.screens.ContactoScreen
import com.calteto.pampa.ui.screens.ReporteCiudadanoScreen
import com.calteto.pampa.ui.screens.ReporterScreen
import com.calteto.pampa.ui.screens.VotacionScreen
import com.calteto.pampa.ui.theme.liveRed
import com.calteto.pampa.ui.theme.primaryBrand

import kotlinx.coroutines.launch

// ═════ PANTALLA PRINCIPAL ═════
@Composable
fun MainScreen(
    radioViewModel: RadioViewModel,
    socialViewModel: SocialViewModel,
    reporterViewModel: ReporterViewModel,
    exoPlayerIsPlaying: Boolean,
    onPlayToggle: (Boolean) -> Unit
) {
    // Holds whether the drawer is open or closed. open() and close() are suspend functions that
    // animate, which is why every call to them goes through scope.
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    // Scope tied to this composition. It launches the drawer animations from click callbacks,
    // which are not coroutines themselves.
    val scope = rememberCoroutineScope()

    // Estado de transmisión del reportero, mostrado en el menú lateral
    val reporterState by reporterViewModel.broadcastState.collectAsState()

    // Single source of truth for the visible content. It starts at Home and is held with remember
    // rather than rememberSaveable, so it returns to Home when the activity is recreated, for
    // example after a rotation.
    var currentScreen by remember { mutableStateOf(Screen.Home) }
    // Post opened from Noticias or Fiestas, shared by both detail screens. onPostClick sets it
    // before switching screens, so DetailScreen sees it in the same recomposition. It is never
    // cleared, so it is null only until the first post is opened.
    var selectedBloggerPost by remember { mutableStateOf<BloggerPost?>(null) }

    // Each collected value recomposes MainScreen when it changes, even when the screen that uses
    // it is not the one shown.
    val songTitle by radioViewModel.songTitle.collectAsState()
    val albumArtUrl by radioViewModel.albumArtUrl.collectAsState()
    val publicidadList by radioViewModel.publicidad.collectAsState()
    val noticiasList by radioViewModel.noticias.collectAsState()
    val isLoadingNoticias by radioViewModel.isLoadingNoticias.collectAsState()
    val noticiasError by radioViewModel.noticiasError.collectAsState()
    val fiestasList by radioViewModel.fiestas.collectAsState()
    val isLoadingFiestas by radioViewModel.isLoadingFiestas.collectAsState()
    val fiestasError by radioViewModel.fiestasError.collectAsState()
    val programacionList by radioViewModel.programacion.collectAsState()

    // Keyed on currentScreen, so the effect reruns on every screen change and refreshes the feed
    // of the list screen just entered. Returning from a detail screen to Noticias therefore also
    // calls refreshNoticias. These calls pass no force flag, unlike the refresh callbacks below,
    // which pass force = true.
    LaunchedEffect(currentScreen) {
        when (currentScreen) {
            Screen.Noticias -> radioViewModel.refreshNoticias()
            Screen.Fiestas -> radioViewModel.refreshFiestas()
            Screen.Programacion -> radioViewModel.refreshProgramacion()
            else -> {}
        }
    }

    // Intercepts back only away from Home. On Home it is disabled, so the press falls through to
    // the activity's default handling.
    BackHandler(enabled = currentScreen != Screen.Home) {
        // Detail screens step back to their list, for example FiestaDetail goes to Fiestas. Every
        // other screen goes straight to Home, which matches each screen's own onBack.
        currentScreen = when (currentScreen) {
            Screen.NoticiaDetail -> Screen.Noticias
            Screen.FiestaDetail -> Screen.Fiestas
            else -> Screen.Home
        }
    }

    // ─── MENÚ LATERAL ───
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            RadioDrawerContent(
                isReporterOnAir = reporterState.state == BroadcastState.ON_AIR,
                onItemClick = { screen ->
                    scope.launch {
                        // close() suspends until the closing animation ends, so the content swaps
                        // only after the drawer is gone. Reversing these two lines would change
                        // the screen behind a drawer that is still visible.
                        drawerState.close()
                        currentScreen = screen
                    }
                }
            )
        }
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            when (currentScreen) {
                Screen.Home -> {
                    // Only Home receives a callback that opens the drawer. The other screens get
                    // only onBack, which leaves them the swipe gesture that ModalNavigationDrawer
                    // enables by default.
                    HomeScreen(
                        isPlaying = exoPlayerIsPlaying,
                        onTogglePlay = onPlayToggle,
                        songTitle = songTitle,
                        albumArtUrl = albumArtUrl,
                        onMenuClick = { scope.launch { drawerState.open() } },
                        publicidad = publicidadList
                    )
                }
                Screen.Noticias -> {
                    // Both list screens store the tapped post in shared state and then switch to
                    // their own detail value. That detail value is what later decides which list
                    // back returns to.
                    NoticiasScreen(
                        posts = noticiasList,
                        isLoading = isLoadingNoticias,
                        errorMessage = noticiasError,
                        onRefresh = { radioViewModel.refreshNoticias(force = true) },
                        onBack = { currentScreen = Screen.Home },
                        onPostClick = { post -> selectedBloggerPost = post; currentScreen = Screen.NoticiaDetail }
                    )
                }
                Screen.Fiestas -> {
                    FiestasScreen(
                        posts = fiestasList,
                        isLoading = isLoadingFiestas,
                        errorMessage = fiestasError,
                        onRefresh = { radioViewModel.refreshFiestas(force = true) },
                        onBack = { currentScreen = Screen.Home },
                        onPostClick = { post -> selectedBloggerPost = post; currentScreen = Screen.FiestaDetail }
                    )
                }
                // Programacion has no loading, error or manual refresh wiring here. It is
                // refreshed only by the LaunchedEffect above, each time the screen is entered.
                Screen.Programacion -> {
                    ProgramacionScreen(
                        posts = programacionList,
                        onBack = { currentScreen = Screen.Home }
                    )
                }
                Screen.Publicidad -> {
                    PublicidadScreen(onBack = { currentScreen = Screen.Home })
                }
                Screen.Contacto -> {
                    ContactoScreen(onBack = { currentScreen = Screen.Home })
                }
                Screen.ReporteCiudadano -> {
                    ReporteCiudadanoScreen(vm = socialViewModel, onBack = { currentScreen = Screen.Home })
                }
                Screen.MicrofonoAbierto -> {
                    MicrofonoAbiertoScreen(vm = socialViewModel, isRadioPlaying = exoPlayerIsPlaying, onBack = { currentScreen = Screen.Home })
                }
                Screen.GaleriaComunidad -> {
                    GaleriaComunidadScreen(vm = socialViewModel, onBack = { currentScreen = Screen.Home })
                }
                Screen.Votacion -> {
                    VotacionScreen(viewModel = socialViewModel, onBack = { currentScreen = Screen.Home })
                }
                // Both detail branches render the same composable. They differ only in the type
                // label string and in their onBack target.
                Screen.NoticiaDetail -> {
                    DetailScreen(post = selectedBloggerPost, type = "NOTICIA", onBack = { currentScreen = Screen.Noticias })
                }
                Screen.FiestaDetail -> {
                    DetailScreen(post = selectedBloggerPost, type = "FIESTA PATRONAL", onBack = { currentScreen = Screen.Fiestas })
                }
                Screen.TerminosPrivacidad -> {
                    LegalScreen(onBack = { currentScreen = Screen.Home })
                }
                Screen.ZonaReporteros -> {
                    // onMuteOyentes passes false to the caller's play toggle, the same callback
                    // HomeScreen uses. This lets the reporter screen turn listener playback off
                    // without holding the player.
                    ReporterScreen(
                        vm = reporterViewModel, 
                        onMuteOyentes = { onPlayToggle(false) }, 
                        onBack = { currentScreen = Screen.Home }
                    )
                }
            }
        }
    }
}

/**
 * Drawer body with no state of its own. The on-air flag comes from MainScreen, and every item
 * reports its target Screen through onItemClick, which closes the drawer before navigating.
 */
@Composable
fun RadioDrawerContent(
    isReporterOnAir: Boolean = false,
    onItemClick: (Screen) -> Unit
) {
    // Fixed 280 dp width. The column scrolls so the header and all twelve entries stay reachable
    // on short or landscape screens. statusBarsPadding keeps the logo below the status bar.
    Surface(modifier = Modifier.fillMaxHeight().width(280.dp), color = MaterialTheme.colorScheme.surface) {
        Column(
            modifier = Modifier
                .statusBarsPadding()
                .padding(horizontal = 20.dp, vertical = 24.dp)
                .verticalScroll(rememberScrollState())
        ) {
            // The logo is decorative, so contentDescription is null and accessibility services
            // skip it.
            Image(painter = painterResource(R.drawable.radio_logo_new), contentDescription = null, modifier = Modifier.size(70.dp).clip(CircleShape))
            Spacer(Modifier.height(20.dp))
            Text("RADIO LIDER", color = primaryBrand, fontSize = 20.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(30.dp))
            // Radio en Vivo maps to Home, the screen that shows playback. Every entry passes
            // selected = false, so the drawer never highlights the current screen.
            DrawerItemSimple(Icons.Rounded.Radio, "Radio en Vivo", Screen.Home, onItemClick)
            DrawerItemSimple(Icons.Rounded.Newspaper, "Noticias Yauyos", Screen.Noticias, onItemClick)
            DrawerItemSimple(Icons.Rounded.Campaign, "Reporte Ciudadano", Screen.ReporteCiudadano, onItemClick)
            DrawerItemSimple(Icons.Rounded.Mic, "Micrófono Abierto", Screen.MicrofonoAbierto, onItemClick)
            DrawerItemSimple(Icons.Rounded.PhotoLibrary, "Galería Comunidad", Screen.GaleriaComunidad, onItemClick)
            DrawerItemSimple(Icons.Rounded.HowToVote, "Votación Música", Screen.Votacion, onItemClick)
            DrawerItemSimple(Icons.Rounded.Celebration, "Fiestas Patronales", Screen.Fiestas, onItemClick)
            DrawerItemSimple(Icons.Rounded.CalendarMonth, "Programación", Screen.Programacion, onItemClick)
            DrawerItemSimple(Icons.Rounded.Campaign, "Publicidad", Screen.Publicidad, onItemClick)
            DrawerItemSimple(Icons.Rounded.ContactPhone, "Contacto", Screen.Contacto, onItemClick)

            Divider(modifier = Modifier.padding(vertical = 12.dp), color = Color.LightGray.copy(alpha = 0.5f))
            // Built inline instead of with DrawerItemSimple because this entry changes while the
            // reporter broadcast state is ON_AIR. Its label gains the AL AIRE suffix, and both the
            // label colour and the icon tint switch to liveRed.
            NavigationDrawerItem(
                label = { 
                    Text(if (isReporterOnAir) "Zona Reporteros · AL AIRE" else "Zona Reporteros", 
                         color = if (isReporterOnAir) liveRed else MaterialTheme.colorScheme.onSurface,
                         fontSize = 14.sp, fontWeight = FontWeight.Bold) 
                },
                selected = false, 
                onClick = { onItemClick(Screen.ZonaReporteros) },
                icon = { Icon(Icons.Rounded.CellTower, null, tint = if (isReporterOnAir) liveRed else primaryBrand) },
                colors = NavigationDrawerItemDefaults.colors(unselectedContainerColor = Color.Transparent)
            )
            DrawerItemSimple(Icons.Rounded.Security, "Términos y Privacidad", Screen.TerminosPrivacidad, onItemClick)
            Spacer(Modifier.height(20.dp))
        }
    }
}

/**
 * Shared look for the plain drawer entries: a bold 14 sp label, a primaryBrand icon tint and a
 * transparent background. A click forwards the bound screen to onClick.
 */
@Composable
fun DrawerItemSimple(icon: ImageVector, label: String, screen: Screen, onClick: (Screen) -> Unit) {
    NavigationDrawerItem(
        label = { Text(label, fontSize = 14.sp, fontWeight = FontWeight.Bold) },
        selected = false,
        onClick = { onClick(screen) },
        icon = { Icon(icon, null, tint = primaryBrand) },
        colors = NavigationDrawerItemDefaults.colors(unselectedContainerColor = Color.Transparent)
    )
}
