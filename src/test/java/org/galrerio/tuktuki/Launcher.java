/*
 * Builds the app's launcher activity under Robolectric with native graphics on a chosen storage
 * folder, waits for its background scan, then renders the window to a PNG. The storage path and
 * the read permission are set before the activity is built, so they are in place when it starts.
 * The scan wait and the main-looper idle come before drawing, so the list is filled when it is
 * drawn.
 */
package org.galrerio.tuktuki;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app as Android's launcher would, on the folder given as -Dtuktuki.storage, and saves
 * its screen to target/tuktuki-screen.png. Run it by name: mvn -q test -Dtest=Launcher
 * -Dtuktuki.storage=FOLDER. The default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        String storage = System.getProperty("tuktuki.storage");
        // Fails with this message when the property is missing, instead of a NullPointerException
        // from new File(null).
        assertNotNull("give the folder to list as -Dtuktuki.storage=FOLDER", storage);
        Application application = RuntimeEnvironment.getApplication();
        // Resolved to an absolute path against the test's working directory before it becomes
        // external storage.
        ShadowEnvironment.setExternalStorageDirectory(new File(storage).getAbsoluteFile().toPath());
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        // Finds the activity as a home screen would: the package's launch intent names the
        // manifest's launcher activity, so no activity class is written here.
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, resume and visible, so the window is attached before it is
        // drawn.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        // The scan runs on AsyncTask's serial executor: a marker queued behind it runs once it ends.
        CountDownLatch scanned = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(scanned::countDown);
        // Waits at most 60 seconds; a scan still running then fails the test rather than saving a
        // half-filled screen.
        assertTrue(scanned.await(60, TimeUnit.SECONDS));
        // Runs the main-thread work queued when the scan ended, such as delivering its result, and
        // advances the clock one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a zero width or height here would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Relative to the test's working directory, made absolute so the printed path is
        // unambiguous.
        File png = new File("target/tuktuki-screen.png").getAbsoluteFile();
        try (OutputStream out = new FileOutputStream(png)) {
            // The quality value of 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png);
    }
}
