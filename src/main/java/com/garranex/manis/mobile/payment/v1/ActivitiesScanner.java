package com.garranex.manis.mobile.payment.v1;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.garranex.manis.mobile.payment.R;
import com.garranex.manis.mobile.payment.barcode.BarcodeGraphic;
import com.garranex.manis.mobile.payment.barcode.BarcodeGraphicTracker;
import com.garranex.manis.mobile.payment.barcode.BarcodeTrackerFactory;
import com.garranex.manis.mobile.payment.camera.CameraSource;
import com.garranex.manis.mobile.payment.camera.CameraSourcePreview;
import com.garranex.manis.mobile.payment.camera.GraphicOverlay;

import java.io.IOException;

/**
 * Camera screen that shows the latest barcode value read and, when the check menu item is tapped,
 * returns it to the caller.
 */
public class ActivitiesScanner extends ActivitiesMaster implements BarcodeGraphicTracker.BarcodeUpdateListener {

    // custom fonts and colors
    private Typeface fontContinuum[] = new Typeface[3];
    /**
     * Slots 0 and 2 are parsed with Color.parseColor, so the caller must pass valid color strings
     * as color0 and color2 or styling throws.
     */
    private String colors[] = new String[3];

    private String className;
    private CameraSource mCameraSource;
    private CameraSourcePreview mPreview;
    private GraphicOverlay<BarcodeGraphic> mGraphicOverlay;
    private TextView tvResult;

    /**
     * Request code for the Play Services error dialog shown when the vision library is
     * unavailable.
     */
    private static final int RC_HANDLE_GMS = 9001;
    
    /**
     * Request code for the runtime camera permission prompt.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;

    private Toolbar toolbar;
    private TextView toolbarTitle, toolbarSubTitle;
    private Boolean autoFocus, useFlash;
    private Integer requestCode;
    private String title, subtitle, searching;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // set content view
        Integer layoutId = R.layout.activities_scanner;
        setContentView(layoutId);

        // Order matters: views must be found before defaults fill them, and intent data must be
        // read before styling parses the colors.
        objectsDeclaration();
        objectsDefault();
        objectsStylish();
        objectsAction();

    }

    private void objectsDeclaration()
    {
        // class name
        className = ActivitiesScanner.this.getClass().getSimpleName();
        // Lowercases the class name and swaps the prefix, so "ActivitiesScanner" becomes
        // "act_scanner".
        className = className.toLowerCase().replace("activities", "act_");

        // Enable focus on the camera
        autoFocus = true;

        // do not use the camera flash
        useFlash = false;

        // font
        fontContinuum[0] = Typeface.createFromAsset(getAssets(), "fonts/continuum/third.ttf");
        fontContinuum[1] = Typeface.createFromAsset(getAssets(), "fonts/continuum/first.ttf");
        fontContinuum[2] = Typeface.createFromAsset(getAssets(), "fonts/continuum/second.ttf");

        // init toolbar
        toolbar = (Toolbar) findViewById(com.garranex.manis.mobile.payment.arba.R.id.toolbar);
        toolbarTitle = (TextView) findViewById(com.garranex.manis.mobile.payment.arba.R.id.toolbarTitle);
        toolbarSubTitle = (TextView) findViewById(com.garranex.manis.mobile.payment.arba.R.id.toolbarSubTitle);

        mPreview = (CameraSourcePreview) findViewById(R.id.preview);
        mGraphicOverlay = (GraphicOverlay) findViewById(R.id.graphicOverlay);
        tvResult = (TextView) findViewById(R.id.tvResult);

    }

    private void objectsDefault()
    {
        objectsDefaultData();
        objectsDefaultToolbar();
        objectsDefaultCamera();
    }

    /**
     * Reads the caller's extras. A missing requestCode defaults to 0; missing strings stay null.
     */
    private void objectsDefaultData()
    {
        // get latest intent data
        Intent iData = getIntent();
        // Later passed to setResult as the result code, so the caller gets this value back, not
        // RESULT_OK.
        requestCode = iData.getIntExtra("requestCode", 0);

        // get data from intent and assign into components after layout generated
        title = iData.getStringExtra("title");
        subtitle = iData.getStringExtra("subtitle");
        searching = iData.getStringExtra("searching");

        colors[0] = iData.getStringExtra("color0");
        colors[1] = iData.getStringExtra("color1");
        colors[2] = iData.getStringExtra("color2");
    }

    private void objectsDefaultToolbar()
    {
        toolbar.inflateMenu(R.menu.menu_activities_scanner);

        // set text
        if(title != null && !title.equals("default")) { toolbarTitle.setText(title); }
        toolbarSubTitle.setText(subtitle);
        tvResult.setText(searching);
    }

    private void objectsDefaultCamera()
    {
        // On API 23 and up the camera source is built here only when permission is already granted;
        // otherwise onRequestPermissionsResult builds it once the prompt is granted.
        if (Build.VERSION.SDK_INT >= 23
                && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, RC_HANDLE_CAMERA_PERM);
        } else {
            createCameraSource(autoFocus, useFlash);
        }
    }

    private void objectsStylish()
    {
        // status bar
        if(Build.VERSION.SDK_INT >= 21)
        {
            // Status bar uses colors[2]; a null or malformed value throws IllegalArgumentException
            // here.
            getWindow().setStatusBarColor(Color.parseColor(colors[2]));
        }

        // toolbar
        objectsStylishToolbar();

    }

    private void objectsStylishToolbar()
    {
        // elevation
        if(Build.VERSION.SDK_INT >= 21)
        {
            toolbar.setElevation(5f);
        }

        // background
        toolbar.setBackgroundColor(Color.parseColor(colors[0]));
        toolbarTitle.setTypeface(fontContinuum[0]);
        toolbarSubTitle.setTypeface(fontContinuum[1]);
        tvResult.setTypeface(fontContinuum[1]);
    }

    private void objectsAction()
    {
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Integer id = item.getItemId();
                // Any other menu item is still reported as handled by returning true.
                if(id == R.id.menuCheck) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("result", tvResult.getText().toString());
                    // The scanned text is whatever tvResult shows; while it still shows the
                    // "searching" placeholder nothing was detected and nothing is returned.
                    if (!tvResult.getText().toString().equals(searching)) setResult(requestCode, returnIntent);
                    finish();
                }
                return true;
            }
        });
    }

    /**
     * Builds the detector, tracker pipeline and camera. The preview is not started here; onResume
     * does that.
     */
    private void createCameraSource(boolean autoFocus, boolean useFlash)
    {
        Context context = getApplicationContext();

        // A barcode detector is created to track barcodes.  An associated multi-processor instance
        // is set to receive the barcode detection results, track the barcodes, and maintain
        // graphics for each barcode on screen.  The factory is used by the multi-processor to
        // create a separate tracker instance for each barcode.
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context).build();
        // This activity is passed as the listener, so each detection reaches onBarcodeDetected.
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(mGraphicOverlay, this);
        barcodeDetector.setProcessor(
                new MultiProcessor.Builder<>(barcodeFactory).build());

        // Detection can be non-operational on first run while native files download; the camera is
        // still built so it can start once they arrive.
        if (!barcodeDetector.isOperational()) {
            // Check for low storage.  If there is low storage, the native library will not be
            // downloaded, so detection will not become operational.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // A null receiver just reads the sticky broadcast; a non-null result means the
            // low-storage state is active.
            boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(this, R.string.act_scanner_low_storage, Toast.LENGTH_LONG).show();
            }
        }

        // Creates the camera with a preview size matching the screen.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        // Facing 0 asks for the back camera. The preview size is only a request sized to the
        // screen in pixels, and 15 fps is a request too.
        CameraSource.Builder builder = new CameraSource.Builder(getApplicationContext(), barcodeDetector)
                .setFacing(0)
                .setRequestedPreviewSize(width, height)
                .setRequestedFps(15.0f);

        // make sure that auto focus is an available option
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // A null focus mode leaves the camera's default focus when auto focus is off.
            builder = builder.setFocusMode(autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null);
        }

        // A null flash mode leaves the flash off; torch keeps it lit continuously.
        mCameraSource = builder
                .setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null)
                .build();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Granted from this screen's own prompt: build the camera as onCreate does when the
        // permission is already there; onResume starts it.
        if (requestCode == RC_HANDLE_CAMERA_PERM && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            createCameraSource(autoFocus, useFlash);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the preview restarts after each onPause stop.
        startCameraSource();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mPreview != null) {
            // Stops only the preview; the camera source stays built for the next resume.
            mPreview.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPreview != null) {
            // Releasing the preview frees the camera for good; the activity cannot scan after
            // this.
            mPreview.release();
        }
    }

    /**
     * Starts the camera source, if it exists.
     */
    private void startCameraSource() throws SecurityException {
        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext());
        // The dialog is shown but startup still goes on below, so the camera may start without
        // working detection.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            dlg.show();
        }

        if (mCameraSource != null) {
            try {
                // mPreview is dereferenced without a null check; the layout must contain
                // R.id.preview.
                mPreview.start(mCameraSource, mGraphicOverlay);
            } catch (IOException e) {
                // When the camera fails to open it is released and dropped, so later resumes skip
                // starting it.
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    @Override
    public void onBarcodeDetected(Barcode barcode) {
        // Each detection overwrites the text, so the last barcode seen wins.
        tvResult.setText(barcode.displayValue);
    }

}
