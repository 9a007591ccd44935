/*
 * Robolectric tests drive StrobeActivity through an ActivityController that start creates and
 * stores for the watcher rule, which pauses it after each passing test. Each test sets the shadow
 * package manager's flash feature and camera permission, then presses the power button, moves the
 * seek bars and reads the texts, the button colour and the activity's private camera field. That
 * field's flash mode shows what the strobe timer is doing, and it changes with wall-clock time
 * rather than with the main looper, so awaitFlash and neverFlash poll it with one-millisecond
 * sleeps. FailingCamera replaces the camera shadow in one test so that a single setParameters call
 * throws.
 */
package com.solvorio.strobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestWatcher;
import org.junit.runner.Description;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StrobeActivityTest
{
    /**
     * Used both to grant the permission and to check the permission the activity asked for.
     */
    private static final String[] CAMERA = {Manifest.permission.CAMERA};

    /**
     * Set by start in every test; the stopTimer rule reads it, so a test that never called start
     * would fail in the rule with a NullPointerException.
     */
    private ActivityController<StrobeActivity> controller;

    /**
     * Pauses the activity after each passing test, which stops its strobe timer; after a failure
     * the pause could wait for ever on a lost camera permit, so it is left out.
     */
    @Rule
    public TestWatcher stopTimer = new TestWatcher()
    {
        @Override
        protected void succeeded(Description description)
        {
            StrobeActivityTest.this.controller.pause();
        }
    };

    /**
     * Camera whose next setParameters throws once {@link #fail} is set, as devices' cameras do.
     */
    @Implements(Camera.class)
    public static class FailingCamera extends ShadowCamera
    {
        /**
         * Volatile because the strobe timer's thread clears it while the test thread sets it and
         * spins on it.
         */
        static volatile boolean fail;

        @Implementation
        protected void setParameters(Camera.Parameters params)
        {
            if (fail)
            {
                // Cleared before throwing, so exactly one call fails and later calls reach the
                // normal shadow.
                fail = false;
                throw new RuntimeException("setParameters failed");
            }
            super.setParameters(params);
        }
    }

    private StrobeActivity start(boolean flash, boolean permission)
    {
        Application app = RuntimeEnvironment.getApplication();
        // Must run before setup, because the activity checks for a flash while it is being created
        // and shows the noflash dialog then.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
        if (permission)
        {
            shadowOf(app).grantPermissions(CAMERA);
        }
        // setup runs create, start, postCreate, resume and makes the activity visible, so the
        // camera and sliders are ready on return.
        this.controller = Robolectric.buildActivity(StrobeActivity.class).setup();
        return this.controller.get();
    }

    private static String text(StrobeActivity activity, int id)
    {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    private static void press(StrobeActivity activity)
    {
        activity.findViewById(R.id.lightButton).performClick();
    }

    private static Camera camera(StrobeActivity activity)
    {
        // Reads the activity's private field by name, so renaming that field breaks every
        // flash-mode assertion here.
        return ReflectionHelpers.getField(activity, "camera");
    }

    private static String flashMode(StrobeActivity activity)
    {
        return camera(activity).getParameters().getFlashMode();
    }

    /**
     * Waits up to two seconds for the timer to put the flash in the given mode.
     */
    private static void awaitFlash(StrobeActivity activity, String mode) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 2000;
        // Polls every millisecond until the mode matches or two seconds pass; a timeout falls
        // through to the assertion, which reports the last mode seen.
        while (!mode.equals(flashMode(activity)) && System.currentTimeMillis() < end)
        {
            Thread.sleep(1);
        }
        assertEquals(mode, flashMode(activity));
    }

    /**
     * Asserts that the flash never shows the given mode for 300 ms.
     */
    private static void neverFlash(StrobeActivity activity, String mode) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end)
        {
            // Checked on every pass, so even a one-millisecond blip of the mode fails the test.
            assertFalse(mode.equals(flashMode(activity)));
            Thread.sleep(1);
        }
    }

    private static String lastDialogMessage()
    {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void startShowsPowerOffAndDefaults()
    {
        StrobeActivity activity = start(true, true);
        Button button = (Button)activity.findViewById(R.id.lightButton);
        assertEquals("Off", button.getText().toString());
        assertEquals(Color.RED, ((ColorDrawable)button.getBackground()).getColor());
        // Duty progress is in tenths of a percent: 500 shows 50.00, and in the test below 255
        // shows 25.50.
        assertTrue(text(activity, R.id.freqText).endsWith("12.00"));
        assertTrue(text(activity, R.id.dutyCycleText).endsWith("50.00"));
        assertEquals(418, ((SeekBar)activity.findViewById(R.id.freqSeekBar)).getProgress());
        assertEquals(500, ((SeekBar)activity.findViewById(R.id.dutyCycleSeekBar)).getProgress());
    }

    @Test
    public void cameraPermissionIsAskedForThenRefusedOrGranted()
    {
        StrobeActivity activity = start(true, false);
        // The activity is expected to ask with request code 100, and the results below are fed
        // back with that same code.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(CAMERA[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // With the permission refused, a press shows the nocamera dialog and the power button
        // stays Off.
        activity.onRequestPermissionsResult(100, CAMERA, new int[]{PackageManager.PERMISSION_DENIED});
        press(activity);
        assertEquals(activity.getString(R.string.nocamera), lastDialogMessage());
        assertEquals("Off", text(activity, R.id.lightButton));

        // As on a phone, the permission dialog pauses the activity and the result comes before
        // onResume, which must keep the camera that the result opened.
        this.controller.pause();
        // Granted in the shadow first, so the system's permission state agrees with the granted
        // result delivered next.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        activity.onRequestPermissionsResult(100, CAMERA, new int[]{PackageManager.PERMISSION_GRANTED});
        Camera granted = camera(activity);
        this.controller.resume();
        assertSame(granted, camera(activity));
        press(activity);
        assertEquals("On", text(activity, R.id.lightButton));
    }

    @Test
    public void powerButtonTogglesGreenOnAndRedOff()
    {
        StrobeActivity activity = start(true, true);
        Button button = (Button)activity.findViewById(R.id.lightButton);
        press(activity);
        assertEquals("On", button.getText().toString());
        assertEquals(Color.GREEN, ((ColorDrawable)button.getBackground()).getColor());
        press(activity);
        assertEquals("Off", button.getText().toString());
        assertEquals(Color.RED, ((ColorDrawable)button.getBackground()).getColor());
    }

    @Test
    public void deviceWithoutFlashGetsTheNoFlashDialogAtStartAndOnPress()
    {
        StrobeActivity activity = start(false, true);
        // Kept so that the press below can be shown to open a new dialog rather than leaving the
        // start-up one as the latest.
        AlertDialog atStart = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.noflash), lastDialogMessage());
        press(activity);
        assertNotSame(atStart, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.noflash), lastDialogMessage());
        assertEquals("Off", text(activity, R.id.lightButton));
    }

    @Test
    public void strobeSwitchesTheFlashUntilPowerOff() throws Exception
    {
        StrobeActivity activity = start(true, true);
        press(activity);
        awaitFlash(activity, Camera.Parameters.FLASH_MODE_TORCH);
        awaitFlash(activity, Camera.Parameters.FLASH_MODE_OFF);
        awaitFlash(activity, Camera.Parameters.FLASH_MODE_TORCH);
        press(activity);
        // Powering off must turn the flash off at once, not at the timer's next tick.
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode(activity));
        // The timer must then not turn the torch back on during the next 300 ms.
        neverFlash(activity, Camera.Parameters.FLASH_MODE_TORCH);
    }

    @Test
    public void dutyCycleZeroStaysDarkAndHundredStaysLit() throws Exception
    {
        StrobeActivity activity = start(true, true);
        SeekBar duty = (SeekBar)activity.findViewById(R.id.dutyCycleSeekBar);
        duty.setProgress(0);
        press(activity);
        // At zero duty the flash stays off for the whole window, even though power is on.
        neverFlash(activity, Camera.Parameters.FLASH_MODE_TORCH);
        duty.setProgress(1000);
        awaitFlash(activity, Camera.Parameters.FLASH_MODE_TORCH);
        // At full duty the flash stays on and never goes dark.
        neverFlash(activity, Camera.Parameters.FLASH_MODE_OFF);
    }

    @Test
    public void frequencySliderMapsItsEndsAndQuarterMark()
    {
        StrobeActivity activity = start(true, true);
        SeekBar freq = (SeekBar)activity.findViewById(R.id.freqSeekBar);
        freq.setProgress(0);
        // The texts end with a label's colon, two spaces and two decimals, and the slider runs
        // from 0.10 at progress 0 through 1.00 at 250 to 50.00 at 1000.
        assertTrue(text(activity, R.id.freqText).endsWith(":  0.10"));
        freq.setProgress(250);
        assertTrue(text(activity, R.id.freqText).endsWith(":  1.00"));
        freq.setProgress(1000);
        assertTrue(text(activity, R.id.freqText).endsWith(":  50.00"));
    }

    @Test
    public void dutyCycleSliderShowsPercent()
    {
        StrobeActivity activity = start(true, true);
        ((SeekBar)activity.findViewById(R.id.dutyCycleSeekBar)).setProgress(255);
        assertTrue(text(activity, R.id.dutyCycleText).endsWith(":  25.50"));
    }

    @Test
    public void aboutMenuItemOpensTheAboutDialogClosedByOk()
    {
        StrobeActivity activity = start(true, true);
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_about)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.about), shadowOf(dialog).getTitle().toString());
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dismiss after the OK click is handled on the main looper, so it is idled before
        // checking isShowing.
        shadowOf(activity.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void pauseReleasesTheCameraAndResumeRestoresPower() throws Exception
    {
        StrobeActivity activity = start(true, true);
        press(activity);
        awaitFlash(activity, Camera.Parameters.FLASH_MODE_TORCH);
        Camera paused = camera(activity);
        this.controller.pause();
        // Pausing while the torch is on must both release the camera and leave it with its flash
        // off.
        assertTrue(shadowOf(paused).isReleased());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, paused.getParameters().getFlashMode());

        this.controller.resume();
        // Resume opens a fresh camera and, with power still On, restarts the strobe.
        assertNotSame(paused, camera(activity));
        assertEquals("On", text(activity, R.id.lightButton));
        awaitFlash(activity, Camera.Parameters.FLASH_MODE_TORCH);
    }

    @Test
    public void recreatedActivityKeepsTheSettings()
    {
        StrobeActivity activity = start(true, true);
        ((SeekBar)activity.findViewById(R.id.freqSeekBar)).setProgress(250);
        ((SeekBar)activity.findViewById(R.id.dutyCycleSeekBar)).setProgress(200);
        press(activity);
        // recreate saves and restores instance state, so both slider values and the power state
        // must survive it.
        activity = this.controller.recreate().get();
        assertTrue(text(activity, R.id.freqText).endsWith(":  1.00"));
        assertTrue(text(activity, R.id.dutyCycleText).endsWith(":  20.00"));
        assertEquals("On", text(activity, R.id.lightButton));
    }

    @Test
    @Config(shadows = FailingCamera.class)
    public void failedFlashCallLeavesStrobeRunningAndPowerButtonWorking() throws Exception
    {
        StrobeActivity activity = start(true, true);
        press(activity);
        awaitFlash(activity, Camera.Parameters.FLASH_MODE_TORCH);
        FailingCamera.fail = true;
        // Waits until the timer's next setParameters call has used up the failure, which shows the
        // timer is still calling in.
        while (FailingCamera.fail)
        {
            Thread.sleep(1);
        }
        // Off, then torch again, shows the strobe survived the exception.
        awaitFlash(activity, Camera.Parameters.FLASH_MODE_OFF);
        awaitFlash(activity, Camera.Parameters.FLASH_MODE_TORCH);
        press(activity);
        assertEquals("Off", text(activity, R.id.lightButton));
    }
}
