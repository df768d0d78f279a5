/*
 * Holds fixed pieces of Compose UI (button labels, dialog titles and bodies, icons and two help
 * lists) as lambdas stored in properties of a single object, so each one is created once and the
 * same instance can be passed to any slot. The receiver type of each lambda decides where it fits:
 * RowScope ones suit Material3 button content slots, plain ones suit dialog title, text and icon
 * slots, and the one with an AnimatedVisibilityScope receiver must run as AnimatedVisibility
 * content. None of them read state or take parameters, so their output changes only with the theme
 * colors they reference. There is no shared mutable state and no call order to respect.
 */
package com.pelrora.uniclip

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelrora.uniclip.ui.theme.UniError
import com.pelrora.uniclip.ui.theme.UniPrimary
import com.pelrora.uniclip.ui.theme.UniSurfaceBorder
import com.pelrora.uniclip.ui.theme.UniTextPrimary
import com.pelrora.uniclip.ui.theme.UniTextSecondary

// Shared composable lambdas used by the MainActivity screens and dialogs.
object ComposableSingletonsMainActivityKt {
  internal val openSettingsLabel: @Composable RowScope.() -> Unit = {
    Text("Open Settings")
  }

  /**
   * This is one of four separate "Cancel" labels with identical content (here, unpair, license and
   * deactivate), so restyling one leaves the others unchanged.
   */
  internal val autoSyncCancelLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel", color = UniTextSecondary)
  }

  internal val autoSyncTitle: @Composable () -> Unit = {
    Text("Enable automatic background sync?")
  }

  /**
   * The "\n\n" sequences split one Text into three paragraphs. A lineHeight of 18.sp against a
   * 13.sp font adds 5sp of leading per line.
   */
  internal val autoSyncText: @Composable () -> Unit = {
    Text("This automatically sends text to your Mac whenever you copy in any app.\n\nAndroid requires Accessibility access for this feature and displays a warning about device control.\n\nIf you prefer not to grant this permission, you can still send text anytime using 'Send to Mac' in text selection, the share sheet, or the Quick Settings tile.", fontSize = 13.sp, lineHeight = 18.sp)
  }

  /**
   * Only the wording differs from unpairTitle. The action itself is wired by whichever button
   * receives this label.
   */
  internal val disconnectLabel: @Composable RowScope.() -> Unit = {
    Text("Disconnect")
  }

  internal val unpairCancelLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel", color = UniTextSecondary)
  }

  internal val unpairTitle: @Composable () -> Unit = {
    Text("Disconnect Mac?")
  }

  internal val unpairText: @Composable () -> Unit = {
    Text("This removes the encryption keys and disconnects your phone from your Mac. You will need to scan the pairing QR code again to reconnect.", fontSize = 13.sp)
  }

  internal val helpIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.HelpOutline, "Connection Guide", tint = UniTextSecondary)
  }

  internal val settingsIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Settings, "Settings", tint = UniTextSecondary)
  }

  /**
   * The inner Row repeats the centered alignment, so the 14dp icon and the 12sp text line up
   * vertically whatever arrangement the enclosing button uses.
   */
  internal val reconnectLabel: @Composable RowScope.() -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
      // A null content description marks the icon as decorative, so accessibility services
      // announce only the "Reconnect" text.
      Icon(Icons.Default.Refresh, null, tint = UniTextPrimary, modifier = Modifier.size(14.dp))
      Spacer(Modifier.width(6.dp))
      Text("Reconnect", color = UniTextPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
  }

  internal val sendClipboardLabel: @Composable RowScope.() -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
      // Positional arguments here are image, content description and modifier. With no tint given,
      // Icon uses its default tint instead of the theme text color that reconnectLabel sets.
      Icon(Icons.AutoMirrored.Filled.Send, null, Modifier.size(14.dp))
      Spacer(Modifier.width(6.dp))
      Text("Send clipboard to Mac", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
  }

  internal val clearHistoryLabel: @Composable RowScope.() -> Unit = {
    Text("Clear", color = UniTextSecondary, fontSize = 11.sp)
  }

  /**
   * Padding of 12dp on top plus 12dp spacing means the first divider sits 12dp below whatever
   * precedes the list. Dividers come before each of the three items, so there is none after the
   * last one.
   */
  internal val otherWaysList: @Composable AnimatedVisibilityScope.() -> Unit = {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.padding(top = 12.dp)) {
      HorizontalDivider(color = UniSurfaceBorder.copy(alpha = 0.5f))
      // SyncShortcutItem is called with an icon, a title and a description. Keep that order if
      // entries are added.
      SyncShortcutItem(Icons.Default.TouchApp, "Text selection menu", "Highlight text in any app and tap 'Send to Mac'.")
      HorizontalDivider(color = UniSurfaceBorder.copy(alpha = 0.5f))
      SyncShortcutItem(Icons.Default.Share, "Share sheet", "Share text or links to UniClip from the Android share sheet.")
      HorizontalDivider(color = UniSurfaceBorder.copy(alpha = 0.5f))
      SyncShortcutItem(Icons.Default.Notifications, "Quick Settings tile", "Swipe down from the top of your screen to send your clipboard anytime.")
    }
  }

  internal val copyLogsLabel: @Composable RowScope.() -> Unit = {
    Text("Copy Logs", fontSize = 10.sp)
  }

  internal val activateLabel: @Composable RowScope.() -> Unit = {
    Text("Activate")
  }

  internal val licenseCancelLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel", color = UniTextSecondary)
  }

  internal val licenseKeyTitle: @Composable () -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
      // The fourth positional argument is the tint. It is a literal color rather than a theme
      // value, so theme changes don't reach this icon.
      Icon(Icons.Default.Check, null, Modifier.size(20.dp), Color(0xFFF59E0B))
      Spacer(Modifier.width(8.dp))
      Text("Enter Pro License Key")
    }
  }

  /**
   * This is display-only hint text shown while the field is empty. It does not check the entered
   * key against its prefix.
   */
  internal val licenseKeyPlaceholder: @Composable () -> Unit = {
    Text("UC1.ey...", fontSize = 12.sp)
  }

  internal val pasteKeyLabel: @Composable RowScope.() -> Unit = {
    Text("Paste from Clipboard", fontSize = 12.sp)
  }

  internal val deactivateLabel: @Composable RowScope.() -> Unit = {
    Text("Deactivate")
  }

  internal val deactivateCancelLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel", color = UniTextSecondary)
  }

  internal val deactivateTitle: @Composable () -> Unit = {
    Text("Deactivate Pro License?")
  }

  internal val deactivateText: @Composable () -> Unit = {
    Text("This will remove the license from this device and return to the Free tier. You can re-activate anytime.", fontSize = 13.sp)
  }

  internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = UniTextPrimary)
  }

  /**
   * Fractional sizes such as 11.5.sp are allowed because the sp extension accepts a Double.
   */
  internal val deactivateLicenseLabel: @Composable RowScope.() -> Unit = {
    Text("Deactivate License…", color = UniTextSecondary, fontSize = 11.5.sp)
  }

  /**
   * The price is fixed inside the label string and appears again in the "Free vs. Pro devices"
   * help text, so both must be edited together.
   */
  internal val getProLabel: @Composable RowScope.() -> Unit = {
    Text("Get Pro ($19)", fontSize = 12.5.sp)
  }

  internal val enterKeyLabel: @Composable RowScope.() -> Unit = {
    Text("Enter Key", color = UniTextPrimary, fontSize = 12.5.sp)
  }

  internal val scanAgainLabel: @Composable RowScope.() -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Icon(Icons.Default.Refresh, null, tint = UniTextPrimary, modifier = Modifier.size(16.dp))
      Spacer(Modifier.width(6.dp))
      Text("Scan QR code again", color = UniTextPrimary, fontSize = 13.sp)
    }
  }

  /**
   * Both the icon and the text take UniError, which marks this as the destructive action. Its icon
   * is 16dp, against 14dp in reconnectLabel.
   */
  internal val unpairLabel: @Composable RowScope.() -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Icon(Icons.Default.LinkOff, null, tint = UniError, modifier = Modifier.size(16.dp))
      Spacer(Modifier.width(6.dp))
      Text("Unpair Mac", color = UniError, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
  }

  /**
   * Unlike the icons inside labeled rows, this one carries a content description, which is what
   * accessibility services announce for it when it is a button's only content.
   */
  internal val retryIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Refresh, "Retry sending", Modifier.size(17.dp), UniPrimary)
  }

  internal val closeLabel: @Composable RowScope.() -> Unit = {
    Text("Close", color = UniPrimary, fontWeight = FontWeight.Bold)
  }

  /**
   * The 24dp icon and the 18sp bold text make this title larger than the other dialog titles here,
   * which are plain Text.
   */
  internal val helpTitle: @Composable () -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Icon(Icons.AutoMirrored.Filled.HelpOutline, null, Modifier.size(24.dp), UniPrimary)
      Spacer(Modifier.width(10.dp))
      Text("How UniClip works", fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
  }

  /**
   * verticalScroll with rememberScrollState lets the eight entries scroll inside the dialog's text
   * slot when they exceed the available height. The scroll position lasts only as long as this
   * content stays in composition.
   */
  internal val helpText: @Composable () -> Unit = {
    Column(
      modifier = Modifier.verticalScroll(rememberScrollState()),
      verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
      // HelpItem takes a title and then a body. Entries render top to bottom in call order, 14dp
      // apart.
      HelpItem(
        "Same Wi-Fi network",
        "Your Mac and Android phone must be connected to the same Wi-Fi network.",
      )
      HelpItem(
        "Pairing with QR code",
        "Click 'Pair new device' in the Mac menu bar and scan the QR code with your phone.",
      )
      HelpItem(
        "Wi-Fi is the primary connection",
        "Text syncs directly over Wi-Fi. Mac Bluetooth is not required for syncing—it is only used if you turn on proximity pausing.",
      )
      HelpItem(
        "Send without background permissions",
        "You can send text at any time by highlighting text and tapping 'Send to Mac', sharing to UniClip, or tapping the Quick Settings tile.",
      )
      HelpItem(
        "Automatic background sync",
        "If you want copied text to sync automatically without manual taps, turn on Accessibility in Settings. Android will display its standard system notice.",
      )
      HelpItem(
        "Automatic network discovery",
        "If your Mac's IP address changes, UniClip locates it automatically using Bonjour / mDNS.",
      )
      HelpItem(
        "Free vs. Pro devices",
        "UniClip Free supports 1 phone connected to your Mac at a time. UniClip Pro ($19 lifetime) unlocks unlimited simultaneous devices, syncing your license automatically over P2P.",
      )
      // Unlike the other entries, the body text here includes a contact line. Changing it means
      // editing this string directly.
      HelpItem(
        "Customer Support",
        "Need help or have questions? Email our team directly at support@mail.example.",
      )
    }
  }
}
