package com.solvorio.strobe;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

/**
 * Screen that drives the camera flash as a strobe; settings live in StrobeApp so they outlast this
 * activity and are restored on each onCreate.
 */
public class StrobeActivity extends AppCompatActivity
{
    /**
     * Camera request code for permissions.
     */
    private static final int REQUEST_CAMERA = 100;

    /**
     * Max frequency in Hertz.
     */
    private static final double MAX_FREQ_HZ = 50.0;

    /**
     * Frequency slider mark of 1 Hz
     */
    private static final double FREQ_1_HZ_MARK = 0.25;

    /**
     * Min (non-zero) frequency in Hertz
     */
    private static final double MIN_FREQ_HZ = 0.1;

    private Context myContext;

    /**
     * The strobe is lit when "lit" is true.
     */
    private boolean lit;

    /**
     * The camera object (or null).
     */
    private Camera camera;

    /**
     * True if the device supports flash; false otherwise.
     */
    private boolean hasFlash;

    /**
     * Timer that drives the strobe every 5 ms.
     */
    private Timer timer;

    /**
     * Holds the system time in milliseconds when the light was last switched.
     */
    private long startingTimeMs;

    /**
     * Lets the UI thread block until critical ops finish.
     */
    private Semaphore camSemaphore;

    /**
     * Lets timer thread block until critical ops finish.
     */
    private Semaphore strobeSemaphore;

    /**
     * Button graphic used to turn power on and off.
     */
    private Button lightButton;

    /**
     * Text showing the frequency.
     */
    private TextView freqText;

    /**
     * Text showing the duty cycle.
     */
    private TextView dutyCycleText;

    /**
     * Application object holding the strobe settings.
     */
    private StrobeApp myApp;

    // **************************
    // *   Android callbacks    *
    // **************************

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.myApp = (StrobeApp)this.getApplication();
        this.myContext = this;

        this.setContentView(R.layout.activity_strobe);

        // Make sure device supports flash
        this.hasFlash = this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        if (!this.hasFlash)
        {
            this.showSimpleDialog(this.myContext.getString(R.string.error),
                                  this.myContext.getString(R.string.noflash));
        }

        // Power button toggles the strobe
        this.lightButton = (Button)this.findViewById(R.id.lightButton);
        this.lightButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!StrobeActivity.this.hasFlash)
                {
                    StrobeActivity.this.showSimpleDialog(StrobeActivity.this.myContext.getString(R.string.error),
                                                         StrobeActivity.this.myContext.getString(R.string.noflash));
                }
                else if (StrobeActivity.this.camera == null)
                {
                    StrobeActivity.this.showSimpleDialog(StrobeActivity.this.myContext.getString(R.string.error),
                                                         StrobeActivity.this.myContext.getString(R.string.nocamera));
                }
                else
                {
                    if (!StrobeActivity.this.myApp.strobePowerSwitch)
                    {
                        StrobeActivity.this.turnStrobeOn();
                    }
                    else
                    {
                        StrobeActivity.this.turnStrobeOff();
                    }
                }
            }
        });

        // Text showing the frequency.
        this.freqText = (TextView)this.findViewById(R.id.freqText);

        // Text showing the duty cycle.
        this.dutyCycleText = (TextView)this.findViewById(R.id.dutyCycleText);

        // Frequency slider
        final SeekBar freqSeekBar = (SeekBar)this.findViewById(R.id.freqSeekBar);
        double progressRatio;
        if (this.myApp.freqHz < 1.0)
        {
            // Inverse of the slider mapping: the first quarter of the bar covers 0.1 to 1 Hz and
            // the rest covers 1 to 50 Hz, e.g. the default 12 Hz gives 0.25 + (11/49) * 0.75 ≈
            // 0.418, which is progress 418.
            progressRatio = ((this.myApp.freqHz - MIN_FREQ_HZ) / (1.0 - MIN_FREQ_HZ)) *
                             FREQ_1_HZ_MARK;
        }
        else
        {
            progressRatio = ((this.myApp.freqHz - 1.0) / (MAX_FREQ_HZ - 1.0)) *
                             (1.0 - FREQ_1_HZ_MARK) + FREQ_1_HZ_MARK;
        }
        // Progress is in thousandths of the bar, so the slider's max must be 1000 for the two
        // mappings to agree.
        int progressInt = (int)(progressRatio * 1000.0);
        freqSeekBar.setProgress(progressInt);
        freqSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Progress 0 gives 0.1 Hz, 250 gives 1 Hz and 1000 gives 50 Hz; the frequency
                // never reaches zero, so periodMs in the timer task stays finite.
                double progressRatio = (progress / 1000.0);
                if (progressRatio < FREQ_1_HZ_MARK)
                {
                    StrobeActivity.this.myApp.freqHz = MIN_FREQ_HZ +
                                                        (progressRatio / FREQ_1_HZ_MARK) * (1.0 - MIN_FREQ_HZ);
                }
                else
                {
                    StrobeActivity.this.myApp.freqHz = 1.0 +
                                                        ((progressRatio - FREQ_1_HZ_MARK) / (1.0 - FREQ_1_HZ_MARK)) * (MAX_FREQ_HZ - 1.0);
                }
                StrobeActivity.this.writeTextLabels();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        // Duty cycle slider
        final SeekBar dutyCycleSeekBar = (SeekBar)this.findViewById(R.id.dutyCycleSeekBar);
        progressInt = (int) (this.myApp.dutyCycle * 1000.0);
        dutyCycleSeekBar.setProgress(progressInt);
        dutyCycleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Slider thousandths become the 0 to 1 fraction, e.g. 500 gives 0.5, which is
                // shown as 50.00 %.
                StrobeActivity.this.myApp.dutyCycle = (progress / 1000.0);
                StrobeActivity.this.writeTextLabels();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        // "lit" if the light is on.
        this.lit = false;

        // No camera opened yet.
        this.camera = null;

        // We'll use this to trigger the strobe power
        this.timer = null;

        // We'll use this to determine when it's time to light/unlight the strobe
        this.startingTimeMs = System.currentTimeMillis();

        // Lets UI thread block until critical ops finish
        this.camSemaphore = new Semaphore(1);

        // Lets timer thread block until critical ops finish.
        this.strobeSemaphore = new Semaphore(1);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Set right color and label for button
        this.drawLightButton();

        // Write in the text fields
        this.writeTextLabels();

        // Open the camera if we have permission, otherwise ask for it
        if (ContextCompat.checkSelfPermission(this.myContext,
                                              Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            // no camera permission yet; request it
            ActivityCompat.requestPermissions(this,
                                              new String[]{Manifest.permission.CAMERA},
                                              REQUEST_CAMERA);

        }
        else if (this.camera == null)
        {
            // camera permissions granted; onRequestPermissionsResult may already have opened it
            this.openCamera();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Stop the strobe timer
        if (this.timer != null)
        {
            // The timer is stopped before the camera is released; a new Timer is created on every
            // openCamera, so this one is not reused.
            this.timer.cancel();
            this.timer.purge();
        }

        try
        {
            // Waits for any flash update in progress on the timer thread so the camera is not
            // released between getParameters and setParameters.
            this.camSemaphore.acquire();
            try
            {
                if (this.camera != null)
                {
                    try
                    {
                        Camera.Parameters params = this.camera.getParameters();
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        this.camera.setParameters(params);
                        this.camera.stopPreview();
                    }
                    finally
                    {
                        // After release, camera must be null, because the button handler, the
                        // timer task and onResume all test for null before using it.
                        this.camera.release();
                        this.camera = null;
                    }
                }
            }
            finally
            {
                this.camSemaphore.release();
            }
        }
        catch (Exception e)
        {
            // Non-existent camera or camera can't be used
        }
    }

    /**
     * Attempts to turn on the strobe light (needs flash and an open camera).
     */
    private void turnStrobeOn()
    {
        // Power is cleared first so that it stays off when the flash or camera is unavailable.
        this.myApp.strobePowerSwitch = false;

        // Show it as on (if flash and camera are available)
        if (this.hasFlash && this.camera != null)
        {
            this.myApp.strobePowerSwitch = true;
        }

        this.drawLightButton();
    }

    /**
     * Turns off strobe power.
     */
    private void turnStrobeOff()
    {
        try
        {
            // Holding strobeSemaphore keeps the timer task from turning the flash back on between
            // clearing the power switch and switching the flash off.
            this.strobeSemaphore.acquire();

            this.myApp.strobePowerSwitch = false;
            this.lit = false;

            // Turn flash off
            if (this.hasFlash && this.camera != null)
            {
                try
                {
                    // Nested inside strobeSemaphore; the timer task takes these in the same order,
                    // so the two paths cannot deadlock each other.
                    this.camSemaphore.acquire();
                    try
                    {
                        Camera.Parameters params = this.camera.getParameters();
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        this.camera.setParameters(params);
                    }
                    finally
                    {
                        this.camSemaphore.release();
                    }
                }
                catch (Exception e)
                {
                    // Non-existent camera or camera can't be used
                }
            }
        }
        catch (InterruptedException e)
        {
            // UI or timer thread blocked and somebody stopped execution
        }
        finally
        {
            // Released in finally, so the permit is returned even if acquire was interrupted,
            // which can leave an extra permit.
            this.strobeSemaphore.release();
        }

        // Show it as off (regardless)
        this.drawLightButton();
    }

    /**
     * Lights the button red for off and green for on.
     */
    private void drawLightButton()
    {
        if (this.myApp.strobePowerSwitch)
        {
            this.lightButton.setBackgroundColor(Color.GREEN);
            this.lightButton.setText(this.myContext.getString(R.string.on));
        }
        else
        {
            this.lightButton.setBackgroundColor(Color.RED);
            this.lightButton.setText(this.myContext.getString(R.string.off));
        }
    }

    /**
     * Writes the frequency and/or duty cycle text.
     */
    private void writeTextLabels()
    {
        // Both values use two decimal places; the duty fraction is scaled by 100 so 0.5 reads as
        // 50.00.
        DecimalFormat precisionFormat = new DecimalFormat("0.00");
        this.freqText.setText(this.myContext.getString(R.string.frequencyhz) + ":  " + precisionFormat.format(this.myApp.freqHz));
        this.dutyCycleText.setText(this.myContext.getString(R.string.dutycyclepercent) + ":  " + precisionFormat.format(this.myApp.dutyCycle * 100.0));
    }

    /**
     * Shows a simple dialog message.
     *
     * @param title - message box title
     * @param text  - text of message
     */
    private void showSimpleDialog(String title, String text)
    {
        // Alert user
        AlertDialog.Builder builder = new AlertDialog.Builder(StrobeActivity.this);
        // The dialog is dismissed only by the OK button or by cancelling it; nothing else happens
        // on dismissal.
        builder.setCancelable(true).setTitle(title).setMessage(text).setPositiveButton(
            this.myContext.getString(R.string.ok),
            new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                }
            }).create().show();
    }

    /**
     * Shows a more complicated dialog message.
     *
     * @param title            - message box title
     * @param dialogResourceID - resource ID of layout for dialog
     */
    private void showSimpleDialog(String title, int dialogResourceID)
    {
        // Alert user
        AlertDialog.Builder builder = new AlertDialog.Builder(this.myContext);
        // A null parent is passed, so the layout's root attributes are ignored.
        View primaryView = LayoutInflater.from(this.myContext).inflate(dialogResourceID, null);
        builder.setView(primaryView);
        builder.setCancelable(true).setTitle(title).setPositiveButton(this.myContext.getString(R.string.ok), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        }).create().show();
    }

    /**
     * Handle what happens after camera check (either success or failure).
     *
     * @param requestCode  - value should be "REQUEST_CAMERA"
     * @param permissions  - camera permissions
     * @param grantResults - int contains permission grants
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults)
    {
        switch (requestCode)
        {
        case REQUEST_CAMERA:
            {
                // Now try to open the camera because we request permission to do so
                // If canceled, the grantResults array is empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.openCamera();
                }
                else
                {
                    // Turn off the strobe and init camera objects
                    this.camera = null;
                    this.lit = false;
                    this.myApp.strobePowerSwitch = false;
                    this.drawLightButton();

                    // One last set of labels
                    this.writeTextLabels();
                }
                break;
            }
        }
    }

    /**
     * Opens the camera for use (or displays an error on failure) and starts the strobe timer.
     */
    @SuppressWarnings("deprecation")
    private void openCamera()
    {
        try
        {
            this.camera = Camera.open();
            if (this.camera != null)
            {
                // The camera needs a preview target before startPreview, and on many devices torch
                // mode only works while a preview is running; the texture is never displayed.
                SurfaceTexture surfaceTexture = new SurfaceTexture(1);
                this.camera.setPreviewTexture(surfaceTexture);
                this.camera.startPreview();
            }
            else
            {
                this.showSimpleDialog(this.myContext.getString(R.string.error), this.myContext.getString(R.string.nocamera));
            }
        }
        catch (Exception e)
        {
            // Non-existent camera or camera can't be used
            if (this.camera != null)
            {
                this.camera.release();
            }
            this.camera = null;
            this.showSimpleDialog(this.myContext.getString(R.string.error), this.myContext.getString(R.string.nocamera));
        }

        // Restore the strobe power state
        if (this.myApp.strobePowerSwitch)
        {
            this.turnStrobeOn();
        }
        else
        {
            this.turnStrobeOff();
        }

        // Labels get a freshening up before we continue.
        this.writeTextLabels();
        // The cycle starts dark with a fresh clock, so the first light comes after one off period.
        this.startingTimeMs = System.currentTimeMillis();
        this.lit = false;
        this.timer = new Timer();
        // Polls every 5 ms from a background thread, so switch timing is only accurate to about 5
        // ms; a 50 Hz, 0.5 duty strobe needs 10 ms on and 10 ms off, which leaves only two polls
        // per phase.
        this.timer.schedule
        (
            new TimerTask()
            {
                @Override
                public void run()
                {
                    // tryAcquire rather than acquire, so a tick simply skips while turnStrobeOff
                    // holds the semaphore instead of queuing up behind it.
                    boolean timerAcquired = StrobeActivity.this.strobeSemaphore.tryAcquire();
                    if (timerAcquired)
                    {
                        if (StrobeActivity.this.hasFlash &&
                            StrobeActivity.this.camera != null &&
                            StrobeActivity.this.myApp.strobePowerSwitch)
                        {
                            // number of milliseconds in one period of strobing
                            double periodMs = 1000.0 / StrobeActivity.this.myApp.freqHz;

                            // milliseconds the power is on
                            long timeOnMs = (long) (StrobeActivity.this.myApp.dutyCycle * periodMs);

                            // milliseconds the power is off
                            long timeOffMs = (long) (periodMs - timeOnMs);

                            // Milliseconds since the light was last switched
                            long timePassed = System.currentTimeMillis() - StrobeActivity.this.startingTimeMs;

                            // Turn off the light if we've been on too long
                            if (StrobeActivity.this.lit && timePassed >= timeOnMs)
                            {
                                // Is there an "off" period involved?
                                if (timeOffMs > 0)
                                {
                                    // camSemaphore serialises flash changes with turnStrobeOff and
                                    // onPause; if setParameters throws, the permit is still
                                    // released and lit keeps its old value.
                                    try
                                    {
                                        StrobeActivity.this.camSemaphore.acquire();
                                        try
                                        {
                                            Camera.Parameters params = StrobeActivity.this.camera.getParameters();
                                            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                            StrobeActivity.this.camera.setParameters(params);
                                        }
                                        finally
                                        {
                                            StrobeActivity.this.camSemaphore.release();
                                        }
                                        // lit changes only after the flash call returns, so a
                                        // failed call leaves lit matching the last mode that
                                        // actually took effect.
                                        StrobeActivity.this.lit = false;
                                    }
                                    catch (Exception e)
                                    {
                                        // Non-existent camera or camera can't be used
                                    }
                                }
                                // The clock restarts even when there is no off period, so at 100%
                                // duty the light stays lit and this branch fires each time
                                // timeOnMs has elapsed.
                                StrobeActivity.this.startingTimeMs = System.currentTimeMillis();
                            }
                            else if (!StrobeActivity.this.lit && timePassed >= timeOffMs)
                            {
                                // Is there an "on" period involved?
                                if (timeOnMs > 0)
                                {
                                    // We need to turn the light on
                                    try
                                    {
                                        StrobeActivity.this.camSemaphore.acquire();
                                        try
                                        {
                                            Camera.Parameters params = StrobeActivity.this.camera.getParameters();
                                            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                            StrobeActivity.this.camera.setParameters(params);
                                        }
                                        finally
                                        {
                                            StrobeActivity.this.camSemaphore.release();
                                        }
                                        StrobeActivity.this.lit = true;
                                    }
                                    catch (Exception e)
                                    {
                                        // Non-existent camera or camera can't be used
                                    }
                                }
                                // The clock restarts even when there is no on period, so at 0%
                                // duty the light stays dark and this branch fires each time
                                // timeOffMs has elapsed.
                                StrobeActivity.this.startingTimeMs = System.currentTimeMillis();
                            }
                        }
                        StrobeActivity.this.strobeSemaphore.release();
                    }
                }
            },
            0,
            5
        );
    }


    // **************************
    // *     Menu overrides     *
    // **************************

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.menu_strobe, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        if (item.getItemId() == R.id.action_about)
        {
            this.showSimpleDialog(this.myContext.getString(R.string.about), R.layout.dialog_about);
            result = true;
        }
        else
        {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
