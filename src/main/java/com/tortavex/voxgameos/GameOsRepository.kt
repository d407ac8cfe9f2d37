/*
 * Collects launchable apps and flags likely games, keeps a pinned set of package names in shared
 * preferences, reads device telemetry, frees memory, launches apps and toggles Do Not Disturb. The
 * list from loadInstalledApps is what getPinnedLibrary uses to seed the pinned set the first time,
 * and savePinnedLibrary then overwrites that set. launchGameWithTurbo runs boostRam before
 * starting the target app, and toggleDnd reads the current state through isDndEnabled. Failed
 * activity starts and failed process kills are swallowed by runCatching, not thrown to callers.
 */
package com.tortavex.voxgameos

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.provider.Settings
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val PREFS_NAME = "vox_game_os_prefs"
/**
 * Pinned package names are stored as one comma-joined string, so the split in getPinnedLibrary has
 * to match the separator used in savePinnedLibrary.
 */
private const val PIN_KEY = "pinned_games"

class GameOsRepository(private val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Each entry is matched as a plain substring of the lowercased package name, so broad entries
     * like "game" also match a package such as "com.example.gamehub".
     */
    private val knownGameKeywords = listOf(
        "roblox", "freefire", "dts.", "pubg", "krafton", "tencent.ig", "minecraft", "mojang", "supercell", 
        "garena", "gameloft", "activision", "callofduty", "ea.", "epicgames", "konami", "riotgames", 
        "mihoyo", "king.", "miniclip", "kiloo", "sybo", "outfit7", "innersloth", "stumble", "ppsspp", 
        "retroarch", "dolphin", "aethersx2", "drastic", "duckstation", "myboy", "game", "playgames"
    )

    /**
     * Runs on the IO dispatcher because loading labels and icons goes through PackageManager for
     * every launcher entry.
     */
    suspend fun loadInstalledApps(): List<GameAppItem> = withContext(Dispatchers.IO) {
        val pm = context.packageManager
        val mainIntent = Intent(Intent.ACTION_MAIN, null).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        }

        // One package can own several launcher activities, so the same package may appear more
        // than once here.
        val resolved: List<ResolveInfo> = pm.queryIntentActivities(
            mainIntent,
            PackageManager.MATCH_ALL
        )

        val out = mutableListOf<GameAppItem>()
        val seenPackages = HashSet<String>()

        for (ri in resolved) {
            val activityInfo = ri.activityInfo ?: continue
            val packageName = activityInfo.packageName ?: continue
            if (packageName == context.packageName) continue
            // HashSet.add returns false for a repeat, so only the first launcher entry of each
            // package is kept.
            if (!seenPackages.add(packageName)) continue

            // A blank or whitespace-only label falls back to the package name.
            val label = ri.loadLabel(pm).toString().trim().ifEmpty { packageName }
            val appInfo = activityInfo.applicationInfo
            
            // Any one of the three signals below is enough to mark the app as a detected game.
            val isAndroidGame = appInfo?.category == ApplicationInfo.CATEGORY_GAME
            val isGameFlag = ((appInfo?.flags ?: 0) and ApplicationInfo.FLAG_IS_GAME) != 0
            val isKnownGame = knownGameKeywords.any { packageName.lowercase().contains(it) }

            // If the icon fails to load, the whole app is left out of the result, not shown
            // without an icon.
            val icon = runCatching { ri.loadIcon(pm) }.getOrNull() ?: continue

            out += GameAppItem(
                packageName = packageName,
                label = label,
                icon = drawableToBitmap(icon, 144),
                isDetectedGame = isAndroidGame || isGameFlag || isKnownGame
            )
        }

        // Descending on the Boolean puts detected games first (true sorts after false), then
        // ordered case-insensitively by label.
        out.sortedWith(
            compareByDescending<GameAppItem> { it.isDetectedGame }
                .thenBy { it.label.lowercase() }
        )
    }

    /**
     * On the first call, with nothing stored, the detected games become the pinned set and are
     * saved right away; after that the stored value wins and allApps is ignored.
     */
    fun getPinnedLibrary(allApps: List<GameAppItem>): Set<String> {
        val existing = prefs.getString(PIN_KEY, null)
        if (existing != null) {
            // An empty saved set is stored as an empty string, which splits to one blank piece;
            // the filter drops it, so the result is an empty set.
            return existing.split(",").filter { it.isNotBlank() }.toSet()
        }
        val initialPackages = allApps.filter { it.isDetectedGame }.map { it.packageName }.toSet()
        savePinnedLibrary(initialPackages)
        return initialPackages
    }

    fun savePinnedLibrary(packages: Set<String>) {
        prefs.edit()
            .putString(PIN_KEY, packages.joinToString(","))
            .apply()
    }

    /**
     * Takes a one-off snapshot. Megabytes come from integer division, so for example 3,221,225,472
     * available bytes give 3072.
     */
    fun getTelemetry(): TelemetryState {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memInfo = ActivityManager.MemoryInfo()
        am.getMemoryInfo(memInfo)
        val freeMb = memInfo.availMem / (1024 * 1024)
        val totalMb = memInfo.totalMem / (1024 * 1024)

        // Passing a null receiver returns the sticky battery intent without registering anything;
        // if it is null, the defaults below are used.
        val batteryStatus = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val status = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        // For example, level 45 with scale 50 gives 90; a missing level or a zero scale reports
        // 100.
        val pct = if (level >= 0 && scale > 0) (level * 100 / scale) else 100
        // A full battery counts as charging.
        val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL

        val temperatureTenths = batteryStatus?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 320) ?: 320
        // The extra is in tenths of a degree, so the 320 fallback becomes 32.0.
        val tempC = temperatureTenths / 10f

        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetwork
        val caps = activeNetwork?.let { cm.getNetworkCapabilities(it) }
        // False when there is no active network or no capabilities for it.
        val isWifi = caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true

        return TelemetryState(freeMb, totalMb, pct, isCharging, tempC, isWifi)
    }

    /**
     * Returns the rise in available memory, in megabytes, after asking the system to kill
     * background processes of every non-system app except this one and excludePackage.
     */
    fun boostRam(excludePackage: String? = null): Long {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val beforeInfo = ActivityManager.MemoryInfo()
        am.getMemoryInfo(beforeInfo)
        val beforeAvail = beforeInfo.availMem

        val apps: List<ApplicationInfo> = context.packageManager.getInstalledApplications(0)
        for (app in apps) {
            val pkg = app.packageName
            if (pkg == context.packageName || pkg == excludePackage) continue
            if ((app.flags and ApplicationInfo.FLAG_SYSTEM) == 0) {
                // A failure for one package is ignored so the loop goes on with the rest.
                runCatching { am.killBackgroundProcesses(pkg) }
            }
        }
        System.gc()

        val afterInfo = ActivityManager.MemoryInfo()
        am.getMemoryInfo(afterInfo)
        val afterAvail = afterInfo.availMem
        // Available memory can fall meanwhile, for example from 2000 MB to 1900 MB, which gives
        // -100 and is clamped to 0.
        return ((afterAvail - beforeAvail) / (1024 * 1024)).coerceAtLeast(0)
    }

    fun launchGameWithTurbo(packageName: String): Long {
        // The target is excluded so its own background process is not killed just before launch;
        // the freed amount is returned even if the launch below does nothing.
        val freed = boostRam(excludePackage = packageName)
        val launch = context.packageManager.getLaunchIntentForPackage(packageName)
        if (launch != null) {
            // NEW_TASK is needed because context need not be an Activity.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            runCatching { context.startActivity(launch) }
        }
        return freed
    }

    fun openPlayStoreGames() {
        // Does nothing if that package has no launch intent.
        val vending = context.packageManager.getLaunchIntentForPackage("com.android.vending")
        if (vending != null) {
            vending.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            runCatching { context.startActivity(vending) }
        }
    }

    fun openSettings(action: String) {
        val intent = Intent(action).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Fails silently when no activity handles the action.
        runCatching { context.startActivity(intent) }
    }

    fun isDndEnabled(): Boolean {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Any filter other than ALL counts as enabled.
        return nm.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL
    }

    /**
     * Without policy access it opens the access settings and returns false with nothing changed;
     * otherwise it switches between PRIORITY and ALL and returns the new state.
     */
    fun toggleDnd(): Boolean {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (!nm.isNotificationPolicyAccessGranted) {
            openSettings(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
            return false
        }
        val next = !isDndEnabled()
        nm.setInterruptionFilter(
            if (next) NotificationManager.INTERRUPTION_FILTER_PRIORITY
            else NotificationManager.INTERRUPTION_FILTER_ALL
        )
        return next
    }

    // Small bitmap icons are reused as is; anything else is drawn onto a square bitmap of sizePx.
    private fun drawableToBitmap(drawable: Drawable, sizePx: Int): ImageBitmap {
        if (drawable is BitmapDrawable && drawable.bitmap != null) {
            val bitmap = drawable.bitmap
            // The limit is twice sizePx, so with 144 a 192-pixel bitmap is reused unscaled while a
            // 512-pixel one is redrawn at 144.
            if (bitmap.width <= sizePx * 2 && bitmap.height <= sizePx * 2) {
                return bitmap.asImageBitmap()
            }
        }
        val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        // The drawable is stretched to the full square, so a non-square source loses its aspect
        // ratio.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bmp.asImageBitmap()
    }
}
