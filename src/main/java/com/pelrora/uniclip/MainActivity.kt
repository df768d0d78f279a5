/*
 * Hosts the app's Compose UI and ties it to ClipSyncForegroundService: onCreate binds the service,
 * and the bound instance is kept in Compose state, so the screens recompose when the connection
 * arrives or drops. UniClipApp reads the pairing and theme mode from PairingRepository and shows
 * the pairing scanner, settings or main screen. MainScreen reads connection state and history from
 * the service's flows and forwards button presses to the service. SettingsScreen changes theme,
 * proximity gating, licence and pairing by launching actions in a remembered coroutine scope.
 * Service log lines reach the screen through onLog, which appends them to a state list on the UI
 * thread.
 */
package com.pelrora.uniclip

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrora.uniclip.ComposableSingletonsMainActivityKt as Lambdas
import com.pelrora.uniclip.data.PairingRepository
import com.pelrora.uniclip.license.LicenseManager
import com.pelrora.uniclip.service.ClipStatus
import com.pelrora.uniclip.service.ClipSyncForegroundService
import com.pelrora.uniclip.service.HistoryItem
import com.pelrora.uniclip.ui.PairingScreen
import com.pelrora.uniclip.ui.theme.DarkUniPalette
import com.pelrora.uniclip.ui.theme.LightUniPalette
import com.pelrora.uniclip.ui.theme.LocalUniColors
import com.pelrora.uniclip.ui.theme.ThemeMode
import com.pelrora.uniclip.ui.theme.UniBg
import com.pelrora.uniclip.ui.theme.UniError
import com.pelrora.uniclip.ui.theme.UniMonoBg
import com.pelrora.uniclip.ui.theme.UniPrimary
import com.pelrora.uniclip.ui.theme.UniSurface
import com.pelrora.uniclip.ui.theme.UniTextPrimary
import com.pelrora.uniclip.ui.theme.UniTextSecondary
import kotlinx.coroutines.launch

/** Placeholder address of the page that sells Pro keys. */
private const val PURCHASE_URL = "https://uniclip.example/pro"

/**
 * The activity owns the service binding and the repository; every composable below reaches them
 * through the activity or service parameters.
 */
class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate before setContent, because UniClipApp reads it on its first
     * composition.
     */
    lateinit var pairingRepository: PairingRepository
        private set

    /**
     * Compose state, so the connection callbacks assigning it recompose the setContent tree with
     * the new service or with null.
     */
    private var service by mutableStateOf<ClipSyncForegroundService?>(null)
    /**
     * A snapshot list, so each appended line shows in the log pane; lines are only ever added, and
     * always on the main thread.
     */
    private val logs = mutableStateListOf<String>()

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // Any binder that is not the service's LocalBinder is ignored, which leaves service
            // null and the UI in its unbound state.
            val bound = (binder as? ClipSyncForegroundService.LocalBinder)?.getService() ?: return
            // runOnUiThread moves the append to the main thread, so the state list changes there
            // whichever thread the service logs from.
            bound.onLog = { line -> runOnUiThread { logs.add(line) } }
            service = bound
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pairingRepository = PairingRepository(applicationContext)
        // BIND_AUTO_CREATE creates the service if none is running; the connection callback later
        // fills service.
        bindService(Intent(this, ClipSyncForegroundService::class.java), connection, Context.BIND_AUTO_CREATE)
        setContent { UniClipApp(this, service, logs) }
    }

    override fun onResume() {
        super.onResume()
        // Does nothing until the connection has arrived, so a resume before binding completes
        // skips the clipboard check.
        service?.checkAndSyncCurrentClipboard()
    }

    override fun onDestroy() {
        // Cleared before unbinding so the service keeps no callback into this destroyed activity.
        service?.onLog = null
        unbindService(connection)
        super.onDestroy()
    }

    /**
     * Android expects a service started this way to call startForeground within a short time.
     */
    fun startForegroundSyncService() {
        startForegroundService(Intent(this, ClipSyncForegroundService::class.java))
    }

    fun stopForegroundSyncService() {
        stopService(Intent(this, ClipSyncForegroundService::class.java))
    }
}

@Composable
private fun UniClipApp(activity: MainActivity, service: ClipSyncForegroundService?, logs: List<String>) {
    // The first frame sees null, so PairingScreen shows until the stored pairing is read.
    val pairingInfo = activity.pairingRepository.pairingInfo.collectAsState(initial = null)
    val themeMode by activity.pairingRepository.themeMode.collectAsState(initial = ThemeMode.AUTO)
    val dark = when (themeMode) {
        // The infix and binds tighter than ==, so this tests whether the night-mode bits of uiMode
        // equal UI_MODE_NIGHT_YES.
        ThemeMode.AUTO -> activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    // Keyed on the pairing value, so the effect is cancelled and restarted each time the stored
    // pairing changes.
    LaunchedEffect(pairingInfo.value, block = PairingSyncEffect(pairingInfo, activity))

    // remember keeps both flags across recompositions; scanAgain forces the pairing screen even
    // while paired, and it is checked before showSettings.
    var scanAgain by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    val palette = if (dark) DarkUniPalette else LightUniPalette
    // The stock scheme for the mode is overridden with the palette's colours, so Material
    // components such as buttons and dialogs match the app's own colours.
    val colors = if (dark) darkColorScheme() else lightColorScheme()
    CompositionLocalProvider(LocalUniColors provides palette) {
        MaterialTheme(
            colorScheme = colors.copy(
                primary = palette.primary,
                onPrimary = palette.onPrimaryContainer,
                background = palette.bg,
                surface = palette.surface,
                surfaceContainerHigh = palette.surfaceContainerHigh,
                onSurface = palette.textPrimary,
                onSurfaceVariant = palette.textSecondary,
                error = palette.error,
            ),
        ) {
            Column(Modifier.fillMaxSize().background(UniBg)) {
                when {
                    // Order matters: no pairing or a rescan wins over settings, and settings win
                    // over the main screen.
                    pairingInfo.value == null || scanAgain -> PairingScreen(
                        onPairingResult = { ip, port, secret ->
                            scanAgain = false
                            scope.launch(block = SavePairingAction(activity, ip ?: "", port ?: 0, secret))
                        },
                        onCancel = if (pairingInfo.value != null) ({ scanAgain = false }) else null,
                    )
                    showSettings -> SettingsScreen(
                        activity,
                        service,
                        themeMode,
                        onBack = { showSettings = false },
                        onScanAgain = { scanAgain = true; showSettings = false },
                        onUnpair = { showSettings = false; scope.launch(block = ClearPairingAction(activity)) },
                    )
                    else -> MainScreen(activity, service, logs, onSettings = { showSettings = true })
                }
            }
        }
    }
}

@Composable
private fun MainScreen(activity: MainActivity, service: ClipSyncForegroundService?, logs: List<String>, onSettings: () -> Unit) {
    // False both while unbound and while the service reports it is disconnected.
    val connected = service?.isConnected?.collectAsState()?.value == true
    // Empty while unbound, so the list below shows no rows.
    val history = service?.clipHistory?.collectAsState()?.value.orEmpty()
    var showHelp by remember { mutableStateOf(false) }
    var showAutoSync by remember { mutableStateOf(false) }
    var showOtherWays by remember { mutableStateOf(false) }
    val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("UniClip", color = UniTextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(onClick = { showHelp = true }, content = Lambdas.helpIcon)
            IconButton(onClick = onSettings, content = Lambdas.settingsIcon)
        }

        Row(
            Modifier.fillMaxWidth().background(UniSurface, RoundedCornerShape(12.dp)).padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                if (connected) "Connected to Mac" else "Disconnected",
                color = if (connected) UniPrimary else UniError,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            if (!connected) {
                OutlinedButton(onClick = { service?.reconnect() }, content = Lambdas.reconnectLabel)
            }
        }

        // Sends nothing when the clip is missing or empty, or while no service is bound.
        Button(
            onClick = {
                val text = activity.clipboardText()
                if (!text.isNullOrEmpty()) service?.sendExplicitClip(text)
            },
            modifier = Modifier.fillMaxWidth(),
            content = Lambdas.sendClipboardLabel,
        )

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Recent clips", color = UniTextPrimary, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            TextButton(onClick = { service?.clearHistory() }, content = Lambdas.clearHistoryLabel)
        }
        // Each row's key is the clip's text, so rows follow their clip when the history shifts;
        // LazyColumn needs those keys to differ.
        val historyKey = ItemsKeyIndex({ (it as HistoryItem).content }, history)
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 240.dp)) {
            // Every row gets the null content type, so all rows share one type.
            items(history.size, key = { historyKey(it)!! }, contentType = ItemsContentTypeIndex(ItemsNullContentType, history)) { index ->
                val item = history[index]
                Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Arrow direction shows whether the clip was received or sent, and the content
                    // description says the same for screen readers.
                    Icon(
                        if (item.isIncoming) Icons.Default.ArrowDownward else Icons.Default.ArrowUpward,
                        if (item.isIncoming) "Received" else "Sent",
                        Modifier.size(16.dp),
                        if (item.status == ClipStatus.FAILED) UniError else UniPrimary,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(item.content, color = UniTextPrimary, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                    // Only failed clips get a retry, which sends the same text again as a new
                    // explicit clip.
                    if (item.status == ClipStatus.FAILED) {
                        IconButton(onClick = { service?.sendExplicitClip(item.content) }, content = Lambdas.retryIcon)
                    }
                }
            }
        }

        // Opens a dialog that explains the step before it leaves the app for the system's
        // accessibility settings.
        TextButton(onClick = { showAutoSync = true }) {
            Text("Enable automatic sync", color = UniPrimary)
        }
        Column {
            // The whole title row toggles the list, so it opens and closes with an animation.
            Text(
                "Other ways to send",
                color = UniTextPrimary,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.fillMaxWidth().clickable { showOtherWays = !showOtherWays }.padding(vertical = 8.dp),
            )
            AnimatedVisibility(visible = showOtherWays, content = Lambdas.otherWaysList)
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Logs", color = UniTextPrimary, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // Copies every log line joined by newlines as one plain-text clip, for example three
            // lines become a single text with two newlines.
            TextButton(
                onClick = { clipboard.setPrimaryClip(ClipData.newPlainText("UniClip logs", logs.joinToString("\n"))) },
                content = Lambdas.copyLogsLabel,
            )
        }
        LazyColumn(Modifier.fillMaxWidth().height(140.dp).background(UniMonoBg, RoundedCornerShape(8.dp)).padding(8.dp)) {
            val content = ItemsItemContent(logs)
            // The log pane has a fixed 140 dp height, so longer logs scroll inside it while the
            // page scrolls around it.
            items(logs.size, contentType = ItemsContentTypeIndex(ItemsNullContentType, logs)) { index -> content.invoke(this, index) }
        }
    }

    // The dialogs sit after the page Column, so they draw above it while their flag is set.
    if (showHelp) {
        AlertDialog(
            onDismissRequest = { showHelp = false },
            confirmButton = { TextButton(onClick = { showHelp = false }, content = Lambdas.closeLabel) },
            title = Lambdas.helpTitle,
            text = Lambdas.helpText,
        )
    }
    if (showAutoSync) {
        AlertDialog(
            onDismissRequest = { showAutoSync = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showAutoSync = false
                        activity.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
                    },
                    content = Lambdas.openSettingsLabel,
                )
            },
            dismissButton = { TextButton(onClick = { showAutoSync = false }, content = Lambdas.autoSyncCancelLabel) },
            title = Lambdas.autoSyncTitle,
            text = Lambdas.autoSyncText,
        )
    }
}

@Composable
private fun SettingsScreen(
    activity: MainActivity,
    service: ClipSyncForegroundService?,
    themeMode: ThemeMode,
    onBack: () -> Unit,
    onScanAgain: () -> Unit,
    onUnpair: () -> Unit,
) {
    // remember keeps the instance from getInstance for as long as this screen stays composed.
    val licenseManager = remember { LicenseManager.getInstance(activity) }
    val isPro by licenseManager.isPro.collectAsState()
    // False while unbound, while the service has no proximity manager, and while gating is off.
    val gating = service?.bleProximityManager?.isGatingEnabled?.collectAsState()?.value == true
    var showUnpair by remember { mutableStateOf(false) }
    var showLicense by remember { mutableStateOf(false) }
    var showDeactivate by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = Lambdas.backIcon)
            Text("Settings", color = UniTextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }

        Text("Theme", color = UniTextPrimary, fontWeight = FontWeight.SemiBold)
        Row(verticalAlignment = Alignment.CenterVertically) {
            for (mode in ThemeMode.entries) {
                Row(
                    Modifier.selectable(mode == themeMode) { scope.launch(block = SetThemeModeAction(activity, mode)) }.padding(end = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onClick is null so the whole Row, through selectable, is the single tap
                    // target.
                    RadioButton(selected = mode == themeMode, onClick = null)
                    // Enum names become labels: AUTO shows as Auto, DARK as Dark.
                    Text(mode.name.lowercase().replaceFirstChar { it.uppercase() }, color = UniTextPrimary)
                }
            }
        }

        Row(
            Modifier.toggleable(gating) { service?.bleProximityManager?.setGatingEnabled(it) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("Proximity pausing", color = UniTextPrimary, fontWeight = FontWeight.SemiBold)
                Text("Pause sync while the Mac's Bluetooth beacon is out of range", color = UniTextSecondary, fontSize = 12.sp)
            }
            // No handler of its own, so the toggleable row handles the tap.
            Switch(checked = gating, onCheckedChange = null)
        }

        Text(if (isPro) "License: UniClip Pro" else "License: UniClip Free", color = UniTextPrimary, fontWeight = FontWeight.SemiBold)
        // Pro users only get deactivation; free users get the purchase page and key entry instead.
        if (isPro) {
            TextButton(onClick = { showDeactivate = true }, content = Lambdas.deactivateLicenseLabel)
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(PURCHASE_URL))) },
                    content = Lambdas.getProLabel,
                )
                OutlinedButton(onClick = { showLicense = true }, content = Lambdas.enterKeyLabel)
            }
        }

        Text("Pairing", color = UniTextPrimary, fontWeight = FontWeight.SemiBold)
        OutlinedButton(onClick = onScanAgain, modifier = Modifier.fillMaxWidth(), content = Lambdas.scanAgainLabel)
        OutlinedButton(onClick = { showUnpair = true }, modifier = Modifier.fillMaxWidth(), content = Lambdas.unpairLabel)
    }

    if (showUnpair) {
        AlertDialog(
            onDismissRequest = { showUnpair = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showUnpair = false
                        onUnpair()
                    },
                    content = Lambdas.disconnectLabel,
                )
            },
            dismissButton = { TextButton(onClick = { showUnpair = false }, content = Lambdas.unpairCancelLabel) },
            title = Lambdas.unpairTitle,
            text = Lambdas.unpairText,
        )
    }
    if (showLicense) {
        LicenseKeyDialog(activity, licenseManager, onClose = { showLicense = false })
    }
    // Deactivation asks first; the launch only happens from the confirm button.
    if (showDeactivate) {
        AlertDialog(
            onDismissRequest = { showDeactivate = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDeactivate = false
                        scope.launch(block = DeactivateLicenseAction(licenseManager))
                    },
                    content = Lambdas.deactivateLabel,
                )
            },
            dismissButton = { TextButton(onClick = { showDeactivate = false }, content = Lambdas.deactivateCancelLabel) },
            title = Lambdas.deactivateTitle,
            text = Lambdas.deactivateText,
        )
    }
}

@Composable
private fun LicenseKeyDialog(activity: MainActivity, licenseManager: LicenseManager, onClose: () -> Unit) {
    // Both values live only as long as the dialog is composed, so a reopened dialog starts empty.
    var key by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            Button(
                onClick = {
                    scope.launch(block = ActivateLicenseAction(licenseManager, key) { ok, message ->
                        if (ok) onClose() else error = message ?: "Activation failed"
                    })
                },
                content = Lambdas.activateLabel,
            )
        },
        dismissButton = { TextButton(onClick = onClose, content = Lambdas.licenseCancelLabel) },
        title = Lambdas.licenseKeyTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = key,
                    onValueChange = { key = it; error = null },
                    placeholder = Lambdas.licenseKeyPlaceholder,
                    isError = error != null,
                    modifier = Modifier.fillMaxWidth(),
                )
                TextButton(
                    onClick = {
                        key = activity.clipboardText().orEmpty()
                        error = null
                    },
                    content = Lambdas.pasteKeyLabel,
                )
                // Shown only while an error is set.
                error?.let { Text(it, color = UniError, fontSize = 12.sp) }
            }
        },
    )
}

/** The text of the phone's current clip, if any. */
internal fun Context.clipboardText(): String? =
    (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
        ?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this)?.toString()

/**
 * A decorative row: the icon has no content description, so screen readers read only the two
 * texts.
 */
@Composable
internal fun SyncShortcutItem(icon: ImageVector, title: String, description: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(20.dp), UniPrimary)
        Spacer(Modifier.width(12.dp))
        Column {
            Text(title, color = UniTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Text(description, color = UniTextSecondary, fontSize = 12.sp)
        }
    }
}

/**
 * A title over a smaller secondary description; the fixed line height keeps wrapped descriptions
 * evenly spaced.
 */
@Composable
internal fun HelpItem(title: String, description: String) {
    Column {
        Text(title, color = UniTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Text(description, color = UniTextSecondary, fontSize = 12.5.sp, lineHeight = 17.sp)
    }
}
