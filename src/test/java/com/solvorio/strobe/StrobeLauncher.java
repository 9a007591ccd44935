/*
 * Launches the app's launcher activity as the home screen would, with the flash feature present
 * and the camera permission granted in the shadows, prints the power button and slider texts, and
 * writes a PNG of the whole window. The activity class is read from the manifest's launch intent
 * rather than named here, and the controller is walked through pause, stop and destroy at the end.
 */
package com.solvorio.strobe;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app the way a phone's home screen does, on a Robolectric phone that has a camera
 * flash and has granted the camera permission; prints what the screen shows and saves it as
 * target/strobe.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StrobeLauncher
{
    @Test
    public void start() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);

        // Resolves the activity that the manifest marks as the launcher entry, and passes the same
        // intent to buildActivity so the activity sees it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> screen =
            Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller =
            Robolectric.buildActivity(screen, launch).setup();
        Activity activity = controller.get();

        System.out.println("Power button: " + ((TextView)activity.findViewById(R.id.lightButton)).getText());
        System.out.println(((TextView)activity.findViewById(R.id.freqText)).getText());
        System.out.println(((TextView)activity.findViewById(R.id.dutyCycleText)).getText());

        View window = activity.getWindow().getDecorView();
        // The decor view has its size only after setup's layout pass; NATIVE graphics mode lets
        // draw render real pixels into the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist, so this expects to run
        // from the project root with target already present.
        try (FileOutputStream out = new FileOutputStream("target/strobe.png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/strobe.png");
        // The pause also stops the activity's strobe timer, as the test class's watcher rule does.
        controller.pause().stop().destroy();
    }
}
