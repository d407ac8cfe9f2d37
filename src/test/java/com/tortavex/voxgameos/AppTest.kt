/*
 * These Robolectric UI tests start MainActivity through ActivityScenario and check the screen
 * against a seeded fake device. Before each test, seed() installs two launcher apps, one of them
 * in the game category, and sets 1024 MB free of 4096 and a charging battery. The helpers find
 * nodes by text, scroll to and click the first match, and read the next activity the shadow
 * context recorded. Each test therefore checks either the rendered text or the intent an action
 * started. A few tests call GameOsRepository directly to cover game detection, the battery
 * fallback and a package with no launch intent.
 */
package com.tortavex.voxgameos

import android.app.ActivityManager
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.os.BatteryManager
import android.provider.Settings
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * The rule is empty because ActivityScenario, not the rule, launches the activity.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val activityManager = shadowOf(context.getSystemService(ActivityManager::class.java))
    private val notificationManager = context.getSystemService(NotificationManager::class.java)!!

    private fun install(packageName: String, label: String, category: Int = -1, flags: Int = 0) {
        // The default category of -1 is ApplicationInfo.CATEGORY_UNDEFINED, so such an app is a
        // game only by its flags or other signs.
        val app = ApplicationInfo().also { it.packageName = packageName; it.nonLocalizedLabel = label; it.category = category; it.flags = flags }
        val pm = shadowOf(context.packageManager)
        pm.installPackage(PackageInfo().also { it.packageName = packageName; it.applicationInfo = app })
        // The MAIN/LAUNCHER filter makes the package appear as a launchable app.
        val activity = ComponentName(packageName, "$packageName.Main").also { pm.addActivityIfNotPresent(it) }
        pm.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /**
     * shl 20 turns MB into bytes, so 1024 becomes 1073741824. Total RAM always stays at 4096 MB.
     */
    private fun setFreeRam(mb: Long) = activityManager.setMemoryInfo(ActivityManager.MemoryInfo().also { it.availMem = mb shl 20; it.totalMem = 4096L shl 20 })

    /**
     * A scale of 50 doubles the shown percent, so level 45 reads as 90%. Temperature is in tenths
     * of a degree, so 385 reads as 38.5 °C. The broadcast is sticky so the repository can read it
     * later.
     */
    private fun setBattery(level: Int) = context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 50)
        .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING).putExtra(BatteryManager.EXTRA_TEMPERATURE, 385))

    @Before
    fun seed() {
        install("com.example.chess", "Chess")
        install("com.example.zombies", "Zombies", category = ApplicationInfo.CATEGORY_GAME)
        setFreeRam(1024)
        setBattery(45)
    }

    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also {
        // "All apps" appears only after the app list loads, so this waits out the loading state.
        compose.waitUntil(5000) { count("All apps") == 1 }
    }

    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    /**
     * Labels such as Pin repeat, so the first match is taken; performScrollTo is needed because
     * the column scrolls.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text)[0].performScrollTo().performClick()

    /**
     * This returns and consumes the next recorded start, or null when nothing was started.
     */
    private fun started() = shadowOf(context).nextStartedActivity

    @Test
    fun startsEdgeToEdgeOnTheMainScreen() {
        launch().onActivity { assertEquals(Color.TRANSPARENT, it.window.statusBarColor) }
        compose.onRoot().printToLog("App")
    }

    @Test
    fun listsLaunchableAppsGamesFirstWithoutItself() {
        launch()
        // Zombies is pinned, so it appears in both the library and the full list; last() takes the
        // full-list row to compare with Chess, which appears once.
        val zombies = compose.onAllNodesWithText("Zombies").fetchSemanticsNodes().last().positionInRoot.y
        assertTrue(zombies < compose.onNodeWithText("Chess").fetchSemanticsNode().positionInRoot.y)
        assertEquals(0, compose.onAllNodesWithText("voxgameos", substring = true).fetchSemanticsNodes().size)
    }

    @Test
    fun librarySeedsGamesOnceAndKeepsEdits() {
        val first = launch()
        // On the first run only the game category app is pinned. Pinning Chess gives two Play
        // rows, and two unpins give none. After a relaunch both rows still show Pin, so the empty
        // set is kept and not seeded again.
        assertEquals(1, count("Play"))
        click("Pin")
        assertEquals(2, count("Play"))
        repeat(2) { click("Unpin") }
        assertEquals(0, count("Play"))
        first.close()
        launch()
        assertEquals(2, count("Pin"))
    }

    @Test
    fun showsTelemetry() {
        launch()
        listOf("RAM free: 1024 / 4096 MB", "Battery: 90% (charging)", "Temperature: 38.5 °C", "Wi-Fi: not connected")
            .forEach { compose.onNodeWithText(it).assertExists() }
    }

    @Test
    fun boostShowsFreedRamAndRereadsTelemetry() {
        launch()
        // Free RAM is raised after the first read, so the 2048 line proves that telemetry is read
        // again after the boost.
        setFreeRam(2048)
        click("Boost")
        compose.onNodeWithText("Freed 0 MB").assertExists()
        compose.onNodeWithText("RAM free: 2048 / 4096 MB").assertExists()
    }

    @Test
    fun playBoostsSparingTheGameAndStartsIt() {
        launch()
        click("Play")
        assertEquals("com.example.zombies", started().component?.packageName)
        // Chess is the package sent to the background kill, while Zombies, the game being
        // launched, is spared.
        assertEquals("com.example.chess", activityManager.backgroundPackage)
        compose.onNodeWithText("Freed 0 MB").assertExists()
    }

    @Test
    fun storeOpensOnlyWhereInstalled() {
        launch()
        click("Store")
        // No store package is installed yet, so nothing may be started.
        assertNull(started())
        install("com.android.vending", "Store")
        click("Store")
        assertEquals("com.android.vending", started().component?.packageName)
    }

    @Test
    fun wifiTileOpensWifiSettings() {
        launch()
        click("Wi-Fi: not connected")
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started().action)
    }

    @Test
    fun dndTogglesOnlyWithPolicyAccess() {
        launch()
        click("DND off")
        // Without policy access, the toggle opens the access settings screen instead of changing
        // the filter.
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, started().action)
        shadowOf(notificationManager).setNotificationPolicyAccessGranted(true)
        click("DND off")
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notificationManager.currentInterruptionFilter)
        click("DND on")
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notificationManager.currentInterruptionFilter)
    }

    @Test
    fun detectsGamesByFlagOrKeywordAndSortsByLabel() {
        // Arcade counts as a game through FLAG_IS_GAME and Clash through its package name. Games
        // come first, ordered case-insensitively (arcade, Clash, Zombies), then the other apps.
        install("com.example.arcade", "arcade", flags = ApplicationInfo.FLAG_IS_GAME)
        install("com.supercell.clash", "Clash")
        val apps = runBlocking { GameOsRepository(context).loadInstalledApps() }
        assertEquals(listOf("arcade", "Clash", "Zombies", "Chess"), apps.map { it.label })
        assertEquals(listOf(true, true, true, false), apps.map { it.isDetectedGame })
    }

    @Test
    fun unknownBatteryLevelReadsFull() {
        // A level of -1 means the level is unknown, and the repository then reports 100%.
        setBattery(-1)
        assertEquals(100, GameOsRepository(context).getTelemetry().batteryPct)
    }

    @Test
    fun launchWithoutLaunchIntentStartsNothing() {
        // The package is not installed, so there is no launch intent and nothing may start.
        GameOsRepository(context).launchGameWithTurbo("com.example.missing")
        assertNull(started())
    }
}
