/*
 * Builds the single Compose screen from state held in remembered variables, which one launched
 * effect fills from the repository. The effect reads telemetry and the DND state first. It then
 * loads the installed apps and derives the pinned set from them before it publishes the list, so
 * the library already knows its pins on its first render. User actions call the repository and
 * then write back the state they change, and Compose redraws from that. Pins are package names, so
 * the library filters the full list by membership and keeps its order.
 */
package com.tortavex.voxgameos

import android.provider.Settings
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * The main screen: telemetry, quick controls, the pinned game library and every launchable app.
 */
@Composable
fun App() {
    val context = LocalContext.current
    // remember keeps one repository for as long as the composable stays in the tree, so
    // recomposition does not build a new one.
    val repository = remember { GameOsRepository(context) }
    // Null means the list is not loaded yet. An empty list is different: it shows the headings
    // with no rows.
    var apps by remember { mutableStateOf<List<GameAppItem>?>(null) }
    var pinned by remember { mutableStateOf(emptySet<String>()) }
    var telemetry by remember { mutableStateOf(TelemetryState()) }
    var dndEnabled by remember { mutableStateOf(false) }
    // Null hides the freed line until the first boost or Play.
    var freedMb by remember { mutableStateOf<Long?>(null) }

    // The Unit key runs this once when the screen enters composition. Later recompositions do not
    // reload anything.
    LaunchedEffect(Unit) {
        telemetry = repository.getTelemetry()
        dndEnabled = repository.isDndEnabled()
        val loaded = repository.loadInstalledApps()
        // The pins are assigned before apps becomes non-null, so the first library render never
        // shows an unfiltered or empty pin set.
        pinned = repository.getPinnedLibrary(loaded)
        apps = loaded
    }

    // A boost or a turbo launch shows what it freed and reads telemetry again.
    fun showFreed(mb: Long) {
        freedMb = mb
        telemetry = repository.getTelemetry()
    }

    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            Column(
                Modifier.safeDrawingPadding().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("RAM free: ${telemetry.freeRamMb} / ${telemetry.totalRamMb} MB")
                Text("Battery: ${telemetry.batteryPct}%" + if (telemetry.isCharging) " (charging)" else "")
                Text("Temperature: ${telemetry.tempCelsius} °C")
                // The tile opens Wi-Fi settings whether or not Wi-Fi is connected.
                Card(Modifier.clickable { repository.openSettings(Settings.ACTION_WIFI_SETTINGS) }) {
                    Text(
                        "Wi-Fi: " + if (telemetry.wifiConnected) "connected" else "not connected",
                        Modifier.padding(12.dp)
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { showFreed(repository.boostRam()) }) { Text("Boost") }
                    Button(onClick = { repository.openPlayStoreGames() }) { Text("Store") }
                    // The label is read back from the repository rather than flipped locally,
                    // because without policy access the toggle opens settings and the filter stays
                    // unchanged.
                    Button(onClick = {
                        repository.toggleDnd()
                        dndEnabled = repository.isDndEnabled()
                    }) { Text("DND " + if (dndEnabled) "on" else "off") }
                }
                freedMb?.let { Text("Freed $it MB") }

                Text("Game library", style = MaterialTheme.typography.titleLarge)
                // Copying to a local val lets the null check smart-cast the delegated state.
                val loaded = apps
                if (loaded == null) {
                    Text("Loading apps…")
                } else {
                    // Pinned packages that are not in the loaded list produce no row.
                    loaded.filter { it.packageName in pinned }.forEach { app ->
                        AppRow(app, "Play") { showFreed(repository.launchGameWithTurbo(app.packageName)) }
                    }
                    Text("All apps", style = MaterialTheme.typography.titleLarge)
                    loaded.forEach { app ->
                        val isPinned = app.packageName in pinned
                        AppRow(app, if (isPinned) "Unpin" else "Pin") {
                            // Each tap builds a new immutable set and assigns it, so Compose sees
                            // the change; for example {zombies} plus chess becomes {zombies,
                            // chess}, and that set is then saved.
                            pinned = if (isPinned) pinned - app.packageName else pinned + app.packageName
                            repository.savePinnedLibrary(pinned)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun AppRow(app: GameAppItem, action: String, onAction: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The label beside the icon already names the app, so the icon has no content description.
        Image(bitmap = app.icon, contentDescription = null, modifier = Modifier.size(40.dp))
        // Weight 1f makes the label take the spare width, which pushes the action button to the
        // row's end.
        Text(app.label, Modifier.weight(1f).padding(horizontal = 8.dp))
        TextButton(onClick = onAction) { Text(action) }
    }
}
