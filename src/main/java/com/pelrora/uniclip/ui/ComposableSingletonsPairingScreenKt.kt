/*
 * Holds fixed composable lambdas for the pairing screen: button labels, the manual dialog title,
 * the payload placeholder and the scanner close icon. Each lambda is created once, when the object
 * initializes, and takes no parameters, so callers reuse the same instance every time they pass it
 * into a slot. The three RowScope-receiver lambdas can only be invoked inside a RowScope, such as
 * a material3 button's content slot. The receiverless ones suit plain slots like a dialog title, a
 * text field placeholder or an icon button.
 */
package com.pelrora.uniclip.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelrora.uniclip.ui.theme.UniPrimary
import com.pelrora.uniclip.ui.theme.UniTextPrimary
import com.pelrora.uniclip.ui.theme.UniTextSecondary

/**
 * Being an object, its vals are set up on first access and then shared. Being internal, it is
 * visible only within this module. The paste content leaves its icon's contentDescription null, so
 * screen readers skip the icon and announce only the adjacent text. The placeholder shows the
 * expected JSON shape, with ip, port and secret keys, in monospace at half the secondary colour's
 * alpha.
 */
internal object ComposableSingletonsPairingScreenKt {
  // Label of the pair button
  val pairMacLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "Pair Mac",
                fontWeight = FontWeight.Bold,
            )
    }

  // Label of the cancel button
  val cancelLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "Cancel",
                color = UniTextSecondary,
            )
    }

  // Title of the manual payload dialog
  val manualDialogTitle: @Composable () -> Unit = {
            Text(
                text = "Enter pairing payload",
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
    }

  // Placeholder showing the expected payload format
  val payloadPlaceholder: @Composable () -> Unit = {
            Text(
                text = "{\"ip\":\"192.168.1.x\",\"port\":8765,\"secret\":\"...\"}",
                color = UniTextSecondary.copy(alpha = 0.5f),
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
            )
    }

  // Icon of the close-scanner button
  val closeScannerIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Close scanner",
                modifier = Modifier.size(20.dp),
                tint = UniTextPrimary,
            )
    }

  // Content of the manual paste button
  val pasteManuallyLabel: @Composable RowScope.() -> Unit = {
            Icon(
                imageVector = Icons.Default.ContentPaste,
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = UniPrimary,
            )
            Spacer(modifier = Modifier.width(8.dp))

            Text(
                text = "PASTE PAIRING CODE MANUALLY",
                color = UniTextPrimary,
                style = MaterialTheme.typography.labelMedium,
            )
    }
}
