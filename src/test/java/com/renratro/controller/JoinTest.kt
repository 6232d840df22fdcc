package com.renratro.controller

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test

class JoinTest : AppTest() {

    @Test fun launchFillsInTheLastRelayAddress() {
        // A separate ViewModel joins and leaves, and the relay address it stored is what the next
        // launch fills in, in its display form.
        ControllerViewModel(ApplicationProvider.getApplicationContext()).apply {
            joinFromText("renratro://join?server=$server&room=ABCD")
            leave()
        }
        launch()
        compose.onNodeWithText(server).assertExists()
        compose.onNodeWithText("Join").assertExists()
    }

    @Test fun formChecksAddressAndCodeThenJoins() {
        launch()
        join()
        compose.onNodeWithText("Enter the relay address", substring = true).assertExists()
        compose.onNodeWithText("Relay address").performTextInput(server)
        compose.onNodeWithText("Room code").performTextInput("ab")
        join()
        compose.onNodeWithText("Room codes are 4 characters").assertExists()
        // The field cleans text as it is typed. "ab" shows as "AB", and the appended dash, 0 and 1
        // are dropped, leaving ABCD.
        compose.onNodeWithText("AB").performTextInput("-c0d1e")
        assertEquals("ABCD", vm.ui.value.codeInput)
        join()
        compose.onNodeWithText("Leave").assertExists()
        compose.onNodeWithText("Join").assertDoesNotExist()
    }

    @Test fun scanNeedsPlayServices() {
        launch()
        // Robolectric offers no Google Play services here, so the scan button is disabled and a
        // note says why.
        compose.onNodeWithText("Scan QR code", substring = true).assertIsNotEnabled()
        compose.onNodeWithText("QR scanning needs Google Play services", substring = true).assertExists()
    }

    @Test fun pairingLinkJoinsItsRoom() {
        launch(link("renratro://join?server=$server&room=ABCD"))
        joined()
        compose.onNodeWithText("Room ABCD", substring = true).assertExists()
    }

    @Test fun linkThatIsNoPairingCodeSaysSo() {
        launch(link("renratro://join?room=ABCD"))
        // The link carries no server, so it cannot be parsed, and the join screen says so instead
        // of joining.
        compose.onNodeWithText("That QR code is not a RenraTro pairing code").assertExists()
    }

    private fun link(uri: String) =
        Intent(Intent.ACTION_VIEW, Uri.parse(uri), ApplicationProvider.getApplicationContext(), MainActivity::class.java)
}
