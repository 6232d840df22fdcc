/*
 * Draws the join form that connects this phone to a game as a controller. The screen holds no
 * state of its own: the field text, the failed-link status and any form error all come from ui,
 * and every user action goes back out through a callback. The caller must therefore build a new
 * UiState from what onServerChange and onCodeChange report, or typing will not appear in the
 * fields. Joining starts from the Join button or from the Go key on the code field, and both call
 * the same onJoin. Scanning is offered only when scannerAvailable is true; otherwise a notice
 * points the user to manual entry.
 */
package com.renratro.controller.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renratro.controller.LinkState
import com.renratro.controller.R
import com.renratro.controller.UiState

@Composable
fun JoinScreen(
    ui: UiState,
    scannerAvailable: Boolean,
    onServerChange: (String) -> Unit,
    onCodeChange: (String) -> Unit,
    onJoin: () -> Unit,
    onScan: () -> Unit,
) {
    // The background comes before safeDrawingPadding, so the colour fills the area behind the
    // system bars while the content stays clear of them. imePadding then shrinks the box when the
    // soft keyboard opens.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Palette.bg)
            .safeDrawingPadding()
            .imePadding(),
        contentAlignment = Alignment.Center,
    ) {
        // widthIn comes before fillMaxWidth, so the column fills narrow screens but stops at 460dp
        // on wide ones. For example, it is 360dp wide on a 360dp phone and 460dp on an 800dp
        // tablet. verticalScroll lets the form scroll once imePadding has shrunk the box, and the
        // padding sits inside the scrolled content.
        Column(
            modifier = Modifier
                .widthIn(max = 460.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                buildAnnotatedString {
                    append("Tilt")
                    // Only the second half of the title gets the accent colour; the first half
                    // keeps Palette.text from the enclosing Text.
                    withStyle(SpanStyle(color = Palette.red)) { append("Racer") }
                },
                color = Palette.text,
                fontSize = 44.sp,
                fontStyle = FontStyle.Italic,
                fontWeight = FontWeight.Black,
            )
            Text(
                "Turn this phone into a steering wheel. Open the game in a " +
                    "browser, press Connect controller, then scan the code.",
                color = Palette.muted,
                fontSize = 15.sp,
            )

            // The status pill appears only for a Failed link and is given the whole UiState; other
            // link states show nothing here.
            if (ui.link is LinkState.Failed) StatusPill(ui)

            Button(
                onClick = onScan,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(58.dp),
                enabled = scannerAvailable,
                shape = RoundedCornerShape(14.dp),
            ) {
                // The description is null because the button's own text already labels it.
                Icon(Icons.Filled.QrCodeScanner, contentDescription = null)
                // The leading spaces give a small gap after the icon.
                Text(
                    "  Scan QR code",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            // The scan button above stays visible but disabled in this case; this text explains
            // why.
            if (!scannerAvailable) {
                Text(
                    "QR scanning needs Google Play services. Enter the details below instead.",
                    color = Palette.muted,
                    fontSize = 13.sp,
                )
            }

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Both dividers take weight(1f), so they split the width left over by the label
                // equally and the label sits centred.
                HorizontalDivider(modifier = Modifier.weight(1f), color = Palette.line)
                Text("or enter it", color = Palette.muted, fontSize = 13.sp)
                HorizontalDivider(modifier = Modifier.weight(1f), color = Palette.line)
            }

            // ImeAction.Next has no keyboardActions here, so the default behaviour moves focus on
            // to the code field.
            OutlinedTextField(
                value = ui.serverInput,
                onValueChange = onServerChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.field_server)) },
                placeholder = { Text("192.168.1.20:8080") },
                supportingText = { Text(stringResource(R.string.field_server_hint)) },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Uri,
                    imeAction = ImeAction.Next,
                    autoCorrectEnabled = false,
                ),
                singleLine = true,
            )

            // Characters capitalization only asks the keyboard for capitals and does not force
            // them, so any normalising has to happen in onCodeChange. The monospace font and 8sp
            // letter spacing keep the code's characters evenly spaced. The Go key calls onJoin
            // just like the button.
            OutlinedTextField(
                value = ui.codeInput,
                onValueChange = onCodeChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(
                    fontFamily = FontFamily.Monospace,
                    fontSize = 28.sp,
                    letterSpacing = 8.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Start,
                ),
                label = { Text(stringResource(R.string.field_code)) },
                placeholder = { Text("ABCD") },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Ascii,
                    capitalization = KeyboardCapitalization.Characters,
                    imeAction = ImeAction.Go,
                    autoCorrectEnabled = false,
                ),
                keyboardActions = KeyboardActions(onGo = { onJoin() }),
                singleLine = true,
            )

            // The error shows only when formError is non-null, between the code field and the Join
            // button.
            ui.formError?.let {
                Text(it, color = Palette.bad, fontSize = 14.sp)
            }

            // This button is never disabled, so onJoin itself must handle empty or invalid input,
            // for example by setting formError.
            OutlinedButton(
                onClick = onJoin,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = Palette.text,
                ),
            ) {
                Text(
                    "Join",
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            // This adds to the column's 14dp spacing, giving an 18dp gap before the footer note.
            Spacer(Modifier.height(4.dp))
            Text(
                "Phone and computer must be on the same Wi-Fi when the relay runs locally.",
                color = Palette.muted,
                fontSize = 13.sp,
            )
        }
    }
}
