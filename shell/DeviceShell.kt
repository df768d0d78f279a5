// The device shell (the start, `bash run.sh shell`): launches MainActivity on the Robolectric host and
// plays the phone's part, one command a line on standard input, printing after each the texts on
// screen, any new toast and the clipboard. Robolectric creates no started service and connects no
// binding by itself, so Phone does that as Android would. The tests drive the app through Phone too.
package shell

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import android.provider.Settings
import androidx.activity.compose.defaultCoroutineContext
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.pelrora.uniclip.MainActivity
import com.pelrora.uniclip.SendToMacActivity
import com.pelrora.uniclip.network.NsdDiscoveryHelper
import com.pelrora.uniclip.service.BleProximityManager
import com.pelrora.uniclip.service.ClipSyncForegroundService
import com.pelrora.uniclip.service.ClipboardAccessibilityService
import com.pelrora.uniclip.service.SendClipTileService
import device.AndroidKeyStoreProvider
import device.CameraFeed
import java.io.File
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The phone around the app: its services, activities, clipboard, camera, network and Bluetooth. */
class Phone {
    val app: Application = RuntimeEnvironment.getApplication()
    val clipboard: ClipboardManager = app.getSystemService(ClipboardManager::class.java)!!
    /**
     * Set only by launch; texts and close check isInitialized so they work before it, while tap,
     * type, resume and shot need it.
     */
    lateinit var activity: ActivityController<MainActivity>
        private set
    /**
     * Controllers for the services this phone creates, so close can destroy them; the tile service
     * built in tile is not kept.
     */
    private val services = mutableListOf<org.robolectric.android.controller.ServiceController<*>>()
    /**
     * Read from the service's static instance each time, so it finds a service created here as
     * well as one made for a started intent.
     */
    val service: ClipSyncForegroundService? get() = ClipSyncForegroundService.getInstance()
    private var beaconOn = false
    /**
     * Running total of toasts already reported, so report prints a toast only when ShadowToast's
     * count has grown.
     */
    private var toastsSeen = 0
    /**
     * Counts start commands as Android numbers them, so the first start gets 1 and each later one
     * the next number.
     */
    private var startId = 0

    init {
        // Installed in init so it is in place before launch creates any activity or service.
        AndroidKeyStoreProvider.install()
        // The activity's compose coroutines run on Dispatchers.Main, which settle drives by idling
        // the main looper.
        defaultCoroutineContext = Dispatchers.Main
        // Granted up front so no runtime permission prompt blocks the app.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        // Bluetooth starts enabled so BLE scans can run.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    }

    /** Opens the app; binding to the sync service creates it first, as BIND_AUTO_CREATE does. */
    fun launch(): Phone {
        // Reuses a running service, so launching after a start command does not create a second
        // instance.
        val created = service ?: createSyncService()
        // Robolectric hands this binder to any bindService for the component, which is how
        // MainActivity's connection receives the service.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ClipSyncForegroundService::class.java), created.getBinder())
        // setup runs the activity through create, start, resume and visible; its onCreate binds
        // the service.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Settling lets the bind callback and the first compose frames run before anything reads
        // the screen.
        settle()
        return this
    }

    /**
     * The controller is recorded so close destroys the service too.
     */
    private fun createSyncService() =
        Robolectric.buildService(ClipSyncForegroundService::class.java).also { services += it }.create().get()

    /** Closes the app and stops its services, as the end of a test. */
    fun close() {
        // The activity is destroyed first, so it unbinds before the services go away.
        if (::activity.isInitialized) activity.pause().stop().destroy()
        services.forEach { it.destroy() }
        // Drops any file left by camera, so nothing carries into the next run.
        CameraFeed.hold(null)
    }

    /** Runs the phone until [condition] holds, failing after [ms]. */
    fun until(ms: Long = 15_000, condition: () -> Boolean) {
        // Wall-clock deadline: with the 15 000 ms default the loop gives up after about 15 real
        // seconds.
        val end = System.currentTimeMillis() + ms
        while (!condition()) {
            // On timeout the failure message carries the screen texts, to show where the app
            // stopped.
            check(System.currentTimeMillis() < end) { "timed out; screen: ${texts()}" }
            settle(100)
        }
    }

    /** Runs the phone for [ms]: main-thread tasks and their clock, started services and activities, frames. */
    fun settle(ms: Long = 400) {
        // Wall-clock loop; the do-while makes even settle(0) run one full pass.
        val end = System.currentTimeMillis() + ms
        do {
            // While the beacon is on, every pass delivers a fresh sighting, so the app keeps
            // seeing it.
            if (beaconOn) {
                // Straight to the running scans: the shadow's addScanResult would keep the sighting for later scans.
                val sighting = beaconSighting()
                shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).scanCallbacks
                    .forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, sighting) }
            }
            // Started intents are handled before idling, so work they post runs in the same pass.
            startServicesAndActivities()
            // Moves the looper's clock 25 ms a pass and runs whatever comes due, so delayed tasks
            // fire as the shell runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
            if (::activity.isInitialized) activity.get().composeHost?.render(3)
            // A real sleep gives background threads time to progress between passes.
            Thread.sleep(25)
        } while (System.currentTimeMillis() < end)
    }

    /**
     * Each loop drains its queue; every started intent is taken once.
     */
    private fun startServicesAndActivities() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            // Only the sync service is handled; other started services are dropped.
            if (intent.component?.className == ClipSyncForegroundService::class.java.name) {
                val running = service ?: createSyncService()
                // onStartCommand is called directly, as Robolectric runs no started service, with
                // the next start id.
                running.onStartCommand(intent, 0, ++startId)
            }
        }
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            // Only SendToMacActivity is built; other activities, such as a view of the purchase
            // page or the accessibility settings, are just printed.
            if (intent.component?.className == SendToMacActivity::class.java.name) {
                Robolectric.buildActivity(SendToMacActivity::class.java, intent).setup()
            } else {
                println("opened: ${intent.action} ${intent.dataString.orEmpty()}")
            }
        }
    }

    private fun beaconSighting(): ScanResult {
        val uuid = UUID.fromString(BleProximityManager.UNICLIP_BLE_SERVICE_UUID)
        // 18 bytes: a length byte of 17, then the type byte and 16 UUID bytes, written low half
        // first so the whole UUID ends up little-endian.
        val advertisement = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN)
            .put(17).put(0x07).putLong(uuid.leastSignificantBits).putLong(uuid.mostSignificantBits).array()
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        @Suppress("DEPRECATION")
        return ScanResult(device, ScanRecord.parseFromBytes(advertisement), -50, System.nanoTime())
    }

    /**
     * The merged tree puts a button's label on the clickable node itself.
     */
    private fun nodes(): List<SemanticsNode> = activity.get().composeHost?.allNodes(merged = true).orEmpty()

    /**
     * A node's labels are its texts plus its content descriptions, so icon buttons match by
     * description.
     */
    private fun labels(node: SemanticsNode) =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /**
     * Empty before launch, so report works at any point.
     */
    fun texts(): List<String> = if (::activity.isInitialized) activity.get().composeHost?.texts().orEmpty() else emptyList()

    /** Taps the control labelled [label] (its text or content description), exact matches first. */
    fun tap(label: String) {
        val all = nodes()
        // lastOrNull prefers nodes later in the tree, so a dialog's button wins over one with the
        // same label behind it; a substring match is the fallback, e.g. "tap Send" reaches a
        // button whose text contains Send when none is exactly Send.
        val node = all.lastOrNull { n -> labels(n).any { it == label } } ?: all.lastOrNull { n -> labels(n).any { label in it } }
            ?: error("nothing labelled '$label' on screen")
        val onClick = node.config.getOrNull(SemanticsActions.OnClick)?.action
        // Nodes without a click action get a click at the centre of their bounds.
        if (onClick != null) onClick() else activity.get().composeHost!!.click(node.boundsInRoot.center)
        settle()
    }

    /** Types [text] into the text field on screen (the one in the topmost dialog first). */
    fun type(text: String) {
        // The last field in the tree, which is the one in the topmost dialog when one is open.
        val field = nodes().lastOrNull { it.config.getOrNull(SemanticsActions.SetText) != null } ?: error("no text field on screen")
        // SetText replaces the field's whole content instead of appending.
        field.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        settle()
    }

    fun copy(text: String) {
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text))
        settle()
    }

    /**
     * Null when there is no clip or it has no items; the text is read as stored, without the
     * coercion the app's clipboardText does.
     */
    fun clipboardText(): String? = clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString()

    private fun sendIntent(intent: Intent) {
        // Resolves the activity of this app that handles the intent, throwing when there is none;
        // naming it explicitly lets startServicesAndActivities build SendToMacActivity.
        val target = app.packageManager.queryIntentActivities(intent, 0).first { it.activityInfo.packageName == app.packageName }
        intent.setClassName(target.activityInfo.packageName, target.activityInfo.name)
        // NEW_TASK is needed because the application context starts the activity.
        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        settle()
    }

    fun share(text: String) = sendIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text))

    fun select(text: String) = sendIntent(Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, text))

    /** Taps the action titled [title] of the service's foreground notification. */
    fun notificationAction(title: String) {
        // Fails while no service runs; otherwise uses the notification last given to
        // startForeground.
        val notification = shadowOf(service ?: error("the sync service is not running")).lastForegroundNotification
        // The title must match exactly; first throws when no action has it.
        notification.actions.first { it.title.toString() == title }.actionIntent.send()
        settle()
    }

    fun tile() {
        // A new tile service for each tap, not kept in services, so close does not destroy it.
        Robolectric.buildService(SendClipTileService::class.java).create().get().onClick()
        settle()
    }

    /** Turns the accessibility service on: the system records it as enabled and connects it. */
    fun accessibilityOn() {
        val component = ComponentName(app, ClipboardAccessibilityService::class.java)
        // Recorded first, so code reading the setting finds the service listed as enabled when it
        // connects.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, component.flattenToString())
        val a11y = Robolectric.buildService(ClipboardAccessibilityService::class.java).also { services += it }.create().get()
        // onServiceConnected is not public, so reflection calls it as the system would on
        // connecting.
        ClipboardAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(a11y)
        settle()
    }

    /** Leaves the app and comes back to it. */
    fun resume() {
        // Pausing and stopping, then starting and resuming, runs onResume again, which checks and
        // syncs the current clipboard.
        activity.pause().stop()
        settle()
        activity.start().resume()
        settle()
    }

    /** The desktop's mDNS service appears on the network at [host]:[port]. */
    fun mdns(host: String, port: Int) {
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        val found = NsdServiceInfo().apply { serviceName = "Desktop"; serviceType = NsdDiscoveryHelper.SERVICE_TYPE }
        // The !! fails when no discovery for the service type is running.
        nsd.getDiscoveryListeners(NsdDiscoveryHelper.SERVICE_TYPE)!!.forEach { it.onServiceFound(found) }
        val resolved = NsdServiceInfo().apply {
            serviceName = found.serviceName
            serviceType = found.serviceType
            this.port = port
            @Suppress("DEPRECATION")
            this.host = InetAddress.getByName(host)
        }
        // The resolve listeners exist only after onServiceFound asked for resolution, so the found
        // step must come first.
        nsd.getResolveListeners(found)!!.forEach { it.onServiceResolved(resolved) }
        settle()
    }

    /** The desktop's BLE beacon is seen, or goes quiet (the phone's clock runs past the 30 s timeout). */
    fun beacon(on: Boolean) {
        beaconOn = on
        // Looper time jumps 31 s, past the 30 s timeout, so the pending timeout tasks run at once.
        if (!on) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        settle()
    }

    fun camera(file: File?) {
        CameraFeed.hold(file)
        // A longer settle gives the code reading camera frames time to see the file.
        settle(1000)
    }

    fun report() {
        println("screen: " + texts().joinToString(" | "))
        // A toast prints once; later reports stay quiet until a new one appears.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount()
            println("toast: " + ShadowToast.getTextOfLatestToast())
        }
        println("clipboard: " + clipboardText().orEmpty())
    }

    /** Runs one shell command; false on quit. */
    fun command(line: String): Boolean {
        // "clip hello world" gives word "clip" and rest "hello world"; a line with no space gives
        // an empty rest.
        val word = line.substringBefore(' ').trim()
        val rest = line.substringAfter(' ', "").trim()
        when (word) {
            "" -> return true
            "quit" -> return false
            "tap" -> tap(rest)
            "type" -> type(rest)
            "clip" -> copy(rest)
            "camera" -> camera(rest.ifEmpty { null }?.let(::File))
            "share" -> share(rest)
            "select" -> select(rest)
            "action" -> notificationAction(rest)
            "tile" -> tile()
            "accessibility" -> if (rest == "on") accessibilityOn() else error("only 'accessibility on'")
            "resume" -> resume()
            "mdns" -> mdns(rest.substringBefore(' '), rest.substringAfter(' ').trim().toInt())
            "ble" -> beacon(rest == "on")
            "wait" -> settle(rest.toLong())
            "shot" -> println("saved: " + activity.get().composeHost!!.savePng(File(rest), frames = 30).path)
            else -> error("unknown command '$word'")
        }
        // Every command but quit and a blank line settles in its own method before returning.
        return true
    }
}

/**
 * Runs as a Robolectric test, so Android classes work; the qualifiers fix the screen's size and
 * density.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class DeviceShell {
    @Test
    fun run() {
        val phone = Phone().launch()
        phone.report()
        while (true) {
            // Ends at the end of standard input, just as quit does.
            val line = readlnOrNull() ?: break
            println("> $line")
            try {
                if (!phone.command(line)) break
            } catch (e: Exception) {
                println("error: ${e.message}")
            }
            phone.report()
        }
    }
}

fun main() {
    // JUnitCore runs the shell test; failures print their traces and the exit code is 0 only when
    // it passed.
    val result = JUnitCore.runClasses(DeviceShell::class.java)
    result.failures.forEach { println(it.trace) }
    System.exit(if (result.wasSuccessful()) 0 else 1)
}
