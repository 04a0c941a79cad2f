package com.garlerel.homeye;

import com.journeyapps.barcodescanner.CaptureActivity;

/** The QR scanner screen that CameraAddActivity and the wizard hand to IntentIntegrator. */
public class CustomScannerActivity extends CaptureActivity {
}
