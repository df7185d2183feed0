/*
 * Drives the video list, the player, the about screen and the ad wiring end to end under
 * Robolectric, each test writing files into the temporary primary storage, launching with read
 * permission granted or denied, and reading the grid back as text. Scans run on AsyncTask's serial
 * executor, so rows() and names() first wait for queued scans and idle the main looper before
 * measuring the grid at a fixed size. The primary folder is fresh for each test, while the
 * secondary video is shared and removed after each test. The last tests check byte formatting, the
 * recursive video search and the launch counter directly.
 */
package org.galrerio.tuktuki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;


import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;

import org.galrerio.gui.KeyValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Tuktuki's features as the app wires them together under Robolectric, on files in a temporary
 * primary storage and in the SECONDARY_STORAGE folder that the pom sets, then the rules they rest
 * on.
 */
@RunWith(RobolectricTestRunner.class)
public class TuktukiTest {

    /**
     * JUnit creates and deletes this folder around each test, so each test starts with an empty
     * primary storage.
     */
    @Rule
    public TemporaryFolder primary = new TemporaryFolder();

    private final Application application = RuntimeEnvironment.getApplication();
    private final File secondaryVideo = new File(System.getenv("SECONDARY_STORAGE"), "d.webm");

    @Before
    public void pointStorageAtTemporaryFolder() {
        // Runs before each test so the app's external storage is that test's fresh folder.
        ShadowEnvironment.setExternalStorageDirectory(primary.getRoot().toPath());
    }

    @After
    public void removeSecondaryVideo() {
        // delete() just returns false when a test never wrote the file.
        secondaryVideo.delete();
    }

    @Test
    public void browseListsVideosWithNameFolderSizeAndThumbnail() throws Exception {
        // 1536 bytes is 1.5 KiB in binary units, the size the first row expects.
        File a = write("Movies/a.mp4", 1536);
        write("Movies/b.MKV", 0);
        File c = write("c.3gp", 0);
        // Written only so the rows can show that a .txt file is left out.
        write("notes.txt", 10);

        VideoListActivity activity = launch(true);

        // Each sorted row is name, parent folder name and size, so c.3gp at the storage root shows
        // the temporary folder's own name; String.format keeps the decimal separator matched to
        // the locale.
        assertEquals(Arrays.asList(
                "a.mp4 Movies " + String.format("%.1f KiB", 1.5),
                "b.MKV Movies 0 B",
                "c.3gp " + primary.getRoot().getName() + " 0 B"), rows(activity));

        // A row rebound before its earlier thumbnail decode ends keeps the new file's thumbnail.
        RecyclerView grid = activity.findViewById(R.id.recyclerView_videoList);
        VideoListActivity.VideoItemView row =
                (VideoListActivity.VideoItemView) grid.getChildViewHolder(grid.getChildAt(0));
        Bitmap thumb = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        // Seeding the shared cache for c gives its thumbnail without a decode, so the test can
        // tell whose bitmap ends up in the view.
        ThumbCache.getInstance().put(c.getPath(), thumb);
        // Binds a and then c right away; the assertion below checks that a's later result does not
        // replace c's thumbnail.
        row.updateView(a.getPath());
        row.updateView(c.getPath());
        // Called for its waiting only: it drains queued work and main-thread callbacks before the
        // image is read.
        rows(activity);
        ImageView image = row.itemView.findViewById(R.id.imageView_videoThumb);
        assertSame(thumb, ((BitmapDrawable) image.getDrawable()).getBitmap());

        // The cache counts kilobytes: three 16 KB thumbnails overflow 32 KB and the eldest goes.
        ThumbCache cache = new ThumbCache(32);
        for (String path : Arrays.asList("a", "b", "c")) {
            cache.put(path, Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        }
        assertNull(cache.get("a"));
    }

    @Test
    public void storagePermissionIsAskedAndItsAnswerDecidesTheScan() throws Exception {
        // One byte is enough; this test only counts rows.
        write("a.mp4", 1);

        // Launched with permission denied so the activity asks for it; named for the answer given
        // below.
        VideoListActivity granted = launch(false);
        ShadowActivity.PermissionsRequest request = shadowOf(granted).getLastRequestedPermission();
        // 5 is the request code the activity uses, and the result calls below must pass it back.
        assertEquals(5, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE),
                Arrays.asList(request.requestedPermissions));
        // No scan runs before an answer arrives, so the grid is empty.
        assertEquals(Collections.emptyList(), rows(granted));
        // Delivers the answer by hand, as the system would after its dialog, and the scan follows.
        granted.onRequestPermissionsResult(5, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, rows(granted).size());

        VideoListActivity denied = launch(false);
        // Reuses the first request's permission array, since both activities ask for the same
        // single permission.
        denied.onRequestPermissionsResult(5, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Collections.emptyList(), rows(denied));
    }

    @Test
    public void drawerSwitchesStorageModesAndBackClosesIt() throws Exception {
        write("a.mp4", 1);
        // The secondary folder may not exist yet; mkdirs creates it.
        secondaryVideo.getParentFile().mkdirs();
        Files.write(secondaryVideo.toPath(), new byte[1]);

        VideoListActivity activity = launch(true);
        // All-files mode lists both storages; names are the first word of each sorted row.
        assertEquals(Arrays.asList("a.mp4", "d.webm"), names(activity));
        // Each drawer item changes the storage filter; rows() waits for the resulting scan before
        // the comparison.
        selectInDrawer(activity, R.id.nav_internal_only);
        assertEquals(Arrays.asList("a.mp4"), names(activity));
        selectInDrawer(activity, R.id.nav_external_only);
        assertEquals(Arrays.asList("d.webm"), names(activity));
        selectInDrawer(activity, R.id.nav_all_files);
        assertEquals(Arrays.asList("a.mp4", "d.webm"), names(activity));

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // Back with the drawer open closes the drawer instead of finishing the activity, as the
        // two assertions below check.
        activity.onBackPressed();
        // A 320 by 470 canvas only receives the frames below; its pixels are never read.
        Canvas screen = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        // Ten frames of 100 ms give the closing slide a second of clock time.
        for (int frame = 0; frame < 10; frame++) {
            // The closing slide moves as frames are drawn; here the test draws them.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            activity.getWindow().getDecorView().draw(screen);
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void optionsMenuAndDrawerOpenAbout() {
        VideoListActivity activity = launch(true);

        // The about action carries the same id in the options menu and in the drawer, and each
        // path must start AboutActivity.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_about));
        Intent fromMenu = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), fromMenu.getComponent().getClassName());
        selectInDrawer(activity, R.id.action_about);
        Intent fromDrawer = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), fromDrawer.getComponent().getClassName());

        // The drawer's intent is built into a real AboutActivity to check that its screen inflates
        // and is shown.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, fromDrawer).setup().get();
        assertTrue(about.getWindow().getDecorView().isShown());
    }

    @Test
    public void tappingARowPlaysThatVideoAndKeepsItsPositionAcrossRecreation() throws Exception {
        File video = write("Movies/a.mp4", 1);
        VideoListActivity list = launch(true);
        assertEquals(1, rows(list).size());
        RecyclerView grid = list.findViewById(R.id.recyclerView_videoList);
        // rows() has just laid the grid out, so the first child exists to be tapped.
        grid.getChildAt(0).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        String uri = Uri.fromFile(video).toString();
        // The player receives the file as a file URI string under KEY_URI.
        assertEquals(uri, intent.getStringExtra(VideoPlayerActivity.KEY_URI));

        ActivityController<VideoPlayerActivity> player =
                Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        VideoView videoView = player.get().findViewById(R.id.activity_video_player_videoView);
        assertEquals(uri, shadowOf(videoView).getVideoURIString());
        // Before preparation the view has a background; the assertions after prepared() show it is
        // removed once playback starts.
        assertNotNull(videoView.getBackground());
        MediaPlayer mediaPlayer = prepared(videoView, uri);
        assertTrue(mediaPlayer.isPlaying());
        // -1 means no seek is pending: a first start does not seek.
        assertEquals(-1, shadowOf(mediaPlayer).getPendingSeek());
        assertNull(videoView.getBackground());

        videoView.start();
        // 4200 ms lies inside the 10000 ms length that prepared() registers.
        videoView.seekTo(4200);
        // recreate() saves instance state, destroys and rebuilds the activity, as a rotation
        // would.
        player.recreate();
        VideoView recreated = player.get().findViewById(R.id.activity_video_player_videoView);
        // The rebuilt player seeks back to the saved 4200 ms once its new media player is
        // prepared.
        assertEquals(4200, shadowOf(prepared(recreated, uri)).getPendingSeek());
    }

    @Test
    public void everyThirdLaunchFromTheFourthRequestsAnInterstitial() {
        // The launch count lives in SharedPreferences, which start empty in each Robolectric test,
        // so this loop counts launches 1 to 4.
        for (int launch = 1; launch <= 4; launch++) {
            // Taken before launching so an interstitial loaded during this launch shows up as a
            // different object.
            InterstitialAd before = InterstitialAd.getLastLoaded();
            VideoListActivity activity = launch(true);

            AdView banner = activity.findViewById(R.id.adView);
            // Each launch loads a banner and initializes ads with the app id, whatever the count.
            assertNotNull(banner.getRequest());
            assertEquals(activity.getString(R.string.ca_app_id), MobileAds.getAppId());
            // Launches 1 to 3 load no interstitial, so the last loaded is unchanged; launch 4 is
            // the first to load one.
            if (launch < 4) {
                assertSame(before, InterstitialAd.getLastLoaded());
            } else {
                InterstitialAd interstitial = InterstitialAd.getLastLoaded();
                assertNotSame(before, interstitial);
                assertEquals(activity.getString(R.string.interstitial_ad_unit_id), interstitial.getAdUnitId());
                // The request carries a content rating cap in the extras bundle keyed by
                // AdMobAdapter.
                assertEquals("G", interstitial.getRequest().getNetworkExtrasBundle(AdMobAdapter.class)
                        .getString("max_ad_content_rating"));
            }
        }
    }

    @Test
    public void humanReadableByteCountKeepsSmallValuesAndPicksPrefixes() {
        // 1023 is below the 1024 binary step, so it stays in bytes with no decimals.
        assertEquals("1023 B", VideoListActivity.humanReadableByteCount(1023, false));
        // In SI units 1000 bytes is already one kB.
        assertEquals(String.format("%.1f kB", 1.0), VideoListActivity.humanReadableByteCount(1000, true));
        // 1572864 is 1.5 x 1024 x 1024, so 1.5 MiB.
        assertEquals(String.format("%.1f MiB", 1.5), VideoListActivity.humanReadableByteCount(1572864, false));
        assertEquals(String.format("%.1f MB", 1.5), VideoListActivity.humanReadableByteCount(1500000, true));
        // Long.MAX_VALUE is just under 2^63 bytes, 8 EiB, which rounds to 8.0 at one decimal.
        assertEquals(String.format("%.1f EiB", 8.0), VideoListActivity.humanReadableByteCount(Long.MAX_VALUE, false));
    }

    @Test
    public void findVideosMatchesExtensionsAndSkipsUnreadableFolders() throws Exception {
        // The extension match ignores case, so clip.MP4 is found.
        File clip = write("clip.MP4", 0);
        // No extension, an empty extension after a trailing dot, and a dot in a folder name rather
        // than the file name must not count as videos.
        write("noextension", 0);
        write("trailing.", 0);
        write("dir.v1/file", 0);
        File inDottedFolder = write("dir.v1/x.webm", 0);
        // A folder whose listFiles() returns null; the search must skip it and go on.
        File unreadable = new File(primary.getRoot(), "unreadable") {
            @Override
            public boolean isDirectory() {
                return true;
            }

            @Override
            public File[] listFiles() {
                return null;
            }
        };
        File after = write("z/after.3gp", 0);
        // The root lists its entries sorted, with the unreadable folder placed just before z, so
        // after.3gp is found only if the search carries on past the null listing.
        File root = new File(primary.getRoot().getPath()) {
            @Override
            public File[] listFiles() {
                File[] files = super.listFiles();
                Arrays.sort(files);
                List<File> withUnreadable = new ArrayList<>(Arrays.asList(files));
                // indexOf finds z through File equality, which compares paths.
                withUnreadable.add(withUnreadable.indexOf(after.getParentFile()), unreadable);
                return withUnreadable.toArray(new File[0]);
            }
        };

        List<String> found = new ArrayList<>();
        // Built without setup(), so onCreate has not run and no scan starts; findVideos is called
        // directly on the root.
        Robolectric.buildActivity(VideoListActivity.class).get().findVideos(root, found);
        // Sorting makes the comparison independent of the order in which folders are visited.
        Collections.sort(found);

        assertEquals(Arrays.asList(clip.getPath(), inDottedFolder.getPath(), after.getPath()), found);
    }

    @Test
    public void unparsableLaunchCountCountsAsZero() {
        // Stores a launch count that is not a number.
        new KeyValuePair(application).update(AdManager.KEY_APP_LAUNCH_COUNT, "three");

        assertFalse(AdManager.getInstance().shouldShowHomepageInterstitial(application));
        // The bad value counts as 0, so this launch stores 1 and no interstitial is due.
        assertEquals("1", new KeyValuePair(application).get(AdManager.KEY_APP_LAUNCH_COUNT));
    }

    private File write(String path, int bytes) throws IOException {
        File file = new File(primary.getRoot(), path);
        // Creates any folders in the relative path, such as Movies.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[bytes]);
        return file;
    }

    private VideoListActivity launch(boolean permissionGranted) {
        // The grant or denial is set before building, so it is in place when the activity checks
        // it on start.
        if (permissionGranted) {
            shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            shadowOf(application).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        // setup() takes the activity through create, start, resume and visible before returning
        // it.
        return Robolectric.buildActivity(VideoListActivity.class).setup().get();
    }

    private void selectInDrawer(VideoListActivity activity, int id) {
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        // Runs the navigation item as a tap would.
        drawer.getMenu().performIdentifierAction(id, 0);
    }

    /**
     * Waits for scans queued so far (a marker on the serial executor runs after them), then runs
     * their onPostExecute and lays the grid out. Each row reads "name folder size".
     */
    private List<String> rows(VideoListActivity activity) throws InterruptedException {
        CountDownLatch scanned = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(scanned::countDown);
        // The wait is bounded at 20 seconds; a scan still running then fails the test.
        assertTrue(scanned.await(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView grid = activity.findViewById(R.id.recyclerView_videoList);
        // An exact 1080 by 4000 pixel size lets every row of these small tests fit; RecyclerView
        // only creates children for rows that fit in view.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View row = grid.getChildAt(i);
            rows.add(text(row, R.id.textView_videoTitle) + " " + text(row, R.id.textView_videoFolder)
                    + " " + text(row, R.id.textView_size));
        }
        // Sorting makes the result independent of the adapter's order.
        Collections.sort(rows);
        return rows;
    }

    private List<String> names(VideoListActivity activity) throws InterruptedException {
        List<String> names = new ArrayList<>();
        for (String row : rows(activity)) {
            // The file name ends at the first space, which works here because no test file name
            // contains one.
            names.add(row.substring(0, row.indexOf(' ')));
        }
        return names;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Plays the VideoView's own preparation: a media player of that URI, prepared and handed to
     * the listener the activity set.
     */
    private static MediaPlayer prepared(VideoView videoView, String uri) throws IOException {
        // Registers the URI as a 10000 ms media with no preparation delay, so the shadow player
        // has media to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(10000, 0));
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource(uri);
        mediaPlayer.prepare();
        // Hands the player to the listener the activity set on the view, the moment at which the
        // activity starts playback and applies any saved position.
        shadowOf(videoView).getOnPreparedListener().onPrepared(mediaPlayer);
        return mediaPlayer;
    }
}
