package com.renratro.controller

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.renratro.controller.ui.ControlScreen
import com.renratro.controller.ui.JoinScreen
import com.renratro.controller.ui.RenraTroTheme

/** The launcher: joins the join and control screens to [ControllerViewModel]. */
class MainActivity : ComponentActivity() {

    private val vm: ControllerViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screens pad themselves with safeDrawingPadding.
        enableEdgeToEdge()
        // A renratro:// link that started the app joins its room; a recreated activity keeps its session.
        if (savedInstanceState == null) intent?.dataString?.let { vm.joinFromText(it) }
        val scannerAvailable = GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS
        setContent {
            val ui by vm.ui.collectAsStateWithLifecycle()
            val steer by vm.steer.collectAsStateWithLifecycle()
            RenraTroTheme {
                if (ui.inSession) {
                    ControlScreen(ui, vm, steer)
                } else {
                    JoinScreen(
                        ui = ui,
                        scannerAvailable = scannerAvailable,
                        onServerChange = vm::onServerChange,
                        onCodeChange = vm::onCodeChange,
                        onJoin = vm::joinFromForm,
                        onScan = ::scan,
                    )
                }
            }
        }
    }

    /** Google's code scanner reads a QR code and hands its raw text to the ViewModel. */
    private fun scan() {
        val options = GmsBarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build()
        GmsBarcodeScanning.getClient(this, options).startScan()
            .addOnSuccessListener { barcode -> barcode.rawValue?.let { vm.joinFromText(it) } }
    }
}
