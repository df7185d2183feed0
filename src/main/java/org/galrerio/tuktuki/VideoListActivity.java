/*
 * Finds video files by walking storage directories on a background task and shows them in a
 * staggered grid. Each cell shows the file's name, folder and size, plus a thumbnail that is
 * decoded off the UI thread and kept in ThumbCache. Tapping a cell opens VideoPlayerActivity with
 * the file's URI. The first scan waits for read-storage permission, either at once in onCreate or
 * after the grant arrives in onRequestPermissionsResult. The drawer sets ListMode and rescans. The
 * screen also loads a banner ad and, on the launches AdManager picks, an interstitial.
 */
package org.galrerio.tuktuki;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoListActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {


    private static final String TAG = "VideoListActivity";
    /**
     * Matches the value lastIndexOf returns when the path has no dot.
     */
    private static final int NOT_FOUND = -1;
    private static final String SUPPORTED_FORMATS = "mp4|3gp|mkv|webm";

    /**
     * Entries must be lowercase, because isVideoCompatible lowercases the file's extension before
     * it compares.
     */
    private static final String[] SUPPORTED_FORMATS_LIST = new String[]{
            "mp4",
            "3gp",
            "mkv",
            "webm"
    };

    /**
     * Chooses which storage roots doInBackground scans.
     */
    enum ListMode {
        ALL,
        INTERNAL_ONLY,
        EXTERNAL_ONLY
    }


    private RecyclerView recyclerViewVideoList;
    private ProgressBar progressBarMain;
    /**
     * Written by drawer picks on the UI thread and read once at the start of each background scan.
     */
    private ListMode mode = ListMode.ALL;
    private InterstitialAd mInterstitialAd;

    private boolean hasStoragePermission = false;
    /**
     * Sent with each permission request so that its result reaches the matching case in
     * onRequestPermissionsResult.
     */
    private final int MY_PERMISSIONS_REQUEST_STORAGE = 5;



    /**
     * Replaced by each scan, then handed to a new VideoAdapter in onPostExecute.
     */
    private List<String> videoAdrList;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_STORAGE : {
                // grantResults can be empty if the request was interrupted. Only index 0 is
                // checked because each request asks for exactly one permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    hasStoragePermission = true;
                    listAvailableVideos();
                }

            }
        }

    }

    /**
     * Returns true only when the scan may start now. False means a request, or the rationale
     * dialog that leads to one, is pending, and the scan will be started from
     * onRequestPermissionsResult on a grant. Before Android M, permissions are granted at install,
     * so true is returned.
     */
    private boolean hasPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int storagePermissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (storagePermissionState == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    // Show an explanation to the user *asynchronously* -- don't block
                    // this thread waiting for the user's response! After the user
                    // sees the explanation, try again to request the permission.

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // If the dialog is dismissed without the positive button, nothing is requested
                    // and no scan runs until onCreate calls this again.
                    builder.setCancelable(true);
                    builder.setTitle("Permission");
                    builder.setMessage("Storage permission is necessary");
                    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(VideoListActivity.this,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                    MY_PERMISSIONS_REQUEST_STORAGE);
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();

                } else {
                    // No explanation needed; request the permission
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_STORAGE);

                }

                return false;

            }
        }
        else {
            return true;
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        progressBarMain = findViewById(R.id.progressBar_main);
        recyclerViewVideoList = findViewById(R.id.recyclerView_videoList);


        // On false, the list stays empty until the grant callback starts the scan.
        if (hasPermissions()) {
            listAvailableVideos();
        }

        MobileAds.initialize(this, getString(R.string.ca_app_id));

        // Show banner ad
        AdView mAdView = findViewById(R.id.adView);

        if (AdManager.getInstance().isHomepageBannerEnabled()) {

            AdRequest adRequest = new AdRequest.Builder()
                    .setRequestAgent("android_studio:ad_template")
                    .build();

            mAdView.loadAd(adRequest);
        }
        else {
            // hide ad
            mAdView.setVisibility(View.GONE);
        }

        // Check if enabled for this app load
        if (AdManager.getInstance().shouldShowHomepageInterstitial(this)) {

            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));

            Bundle bundle = new Bundle();
            // Passed as AdMob network extras to limit the interstitial's content rating.
            bundle.putString("max_ad_content_rating", "G");

            AdRequest request = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, bundle)
                    .build();

            mInterstitialAd.loadAd(request);

            // The ad is shown as soon as it finishes loading. If loading fails, nothing is shown.
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();

                    // display interstitial ad

                    mInterstitialAd.show();
                }
            });

        }


    }

    /**
     * Formats a byte count with 1000-based (si) or 1024-based units. For example, 1536 with si
     * false gives exp 1 and prefix "Ki", so the result is "1.5 KiB". 1500 with si true gives "1.5
     * kB".
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        // This is the floor of log base unit of bytes. exp-1 indexes the prefix string, so 1 picks
        // K or k.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    private void listAvailableVideos() {

        // A new task is made on each call, because an AsyncTask instance can only be executed
        // once.
        VideoListRetriever videoListRetriever = new VideoListRetriever();
        videoListRetriever.execute();
    }

    /**
     * Fits as many 150 dp columns as the screen width allows. For example, 1080 px wide at density
     * 3.0 gives col 450 and columns 2.
     */
    private void setUpColumns() {
        Display display = this.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        float pixels = 150;
        int col = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                pixels, getResources().getDisplayMetrics());
        int columns = width / col;

        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.VERTICAL);

        recyclerViewVideoList.setLayoutManager(layoutManager);
        // getAdapter is non-null here because this runs from onPostExecute right after setAdapter.
        recyclerViewVideoList.getAdapter().notifyDataSetChanged();


    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.video_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_about) {
            Intent intent = new Intent(VideoListActivity.this, AboutActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        boolean shouldRefresh = false;

        // action_about is handled here as well as in onOptionsItemSelected, so both menus open the
        // about screen.
        switch (item.getItemId()) {

            case R.id.action_about:
                Intent intent = new Intent(VideoListActivity.this, AboutActivity.class);
                startActivity(intent);
                break;

            case R.id.nav_all_files :
                mode = ListMode.ALL;
                shouldRefresh = true;
                break;

            case R.id.nav_external_only :
                mode = ListMode.EXTERNAL_ONLY;
                shouldRefresh = true;
                break;

            case R.id.nav_internal_only :
                mode = ListMode.INTERNAL_ONLY;
                shouldRefresh = true;
                break;
        }

        // Only list-mode items start a new scan; the about item just navigates.
        if (shouldRefresh) {
            listAvailableVideos();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    /**
     * Scans primary storage first, then the secondary root if one is found. An exception stops the
     * scan but keeps the paths already collected.
     */
    public List<String> getAllMedia() {

        List<String> videoList = new ArrayList<>();
        try {
            String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
            String sdcardExternal = getExternalSDCardDir();

            findVideos(new File(sdcard), videoList);

            // Skips the second walk when both roots are the same path, which would otherwise list
            // every file twice.
            if (sdcardExternal != null && !sdcardExternal.equals(sdcard)) {

                findVideos(new File(sdcardExternal), videoList);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return videoList;
    }

    public List<String> getOnlyInternalStorageMedia() {
        List<String> videoList = new ArrayList<>();

        // There is no try here because findVideos catches its own errors.
        File internal = Environment.getExternalStorageDirectory();

        findVideos(internal, videoList);

        return videoList;
    }

    public List<String> getOnlyExternalStorageMedia() {
        List<String> videoList = new ArrayList<>();

        try  {


            // If no secondary root is found, this is null and new File throws. The catch below
            // then returns an empty list.
            String sdcardExternal = getExternalSDCardDir();

            File external = new File(sdcardExternal);

            findVideos(external, videoList);

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return videoList;
    }

    /**
     * Tries SECONDARY_STORAGE, then EXTERNAL_SDCARD_STORAGE, then a scan of /storage/. An empty
     * variable counts the same as an unset one. Any exception, such as a null listing, gives null.
     */
    private String getExternalSDCardDir() {
        try {

            // Method 1 : try using system env

            String SECONDARY_STORAGE = System.getenv("SECONDARY_STORAGE");
            if (SECONDARY_STORAGE==null || SECONDARY_STORAGE.length() == 0) {
                SECONDARY_STORAGE = System.getenv("EXTERNAL_SDCARD_STORAGE");
            }

            // Method 2 : File list approach
            if (SECONDARY_STORAGE == null || SECONDARY_STORAGE.length() == 0) {
                File f = new File("/storage/");

                File []fList = f.listFiles();


                // The loop does not break, so the last readable directory in listing order wins.
                for (File file : fList) {
                    // Excludes the primary storage path, so it is not reported as the secondary
                    // root.
                    if (!file.getAbsolutePath().equalsIgnoreCase(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                        if (file.isDirectory() && file.canRead()) {
                            SECONDARY_STORAGE = file.getAbsolutePath();
                        }
                    }
                }


            }

            Log.d(TAG, "SDCard : " + SECONDARY_STORAGE);
            return SECONDARY_STORAGE;

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }



    /**
     * Takes the text after the last dot in the whole path. "/a/clip.MP4" gives "MP4", a path with
     * no dot gives "", and a dot only in a folder name gives a tail containing "/", which matches
     * no format.
     */
    private String getFileExt(String filePath) {
        String fileExtension = "";

        int index = filePath.lastIndexOf(".");

        if (index != NOT_FOUND) {
            fileExtension = filePath.substring(index + 1);
        }
        return fileExtension;
    }


    /**
     * Walks depth-first and appends matching absolute paths in listing order. If a directory's
     * listing is null, the resulting exception is caught inside that call, so only that subtree is
     * skipped and the parent loop goes on.
     */
    void findVideos(File dir, List<String> videoAdrList) {
        try {

            File listFile[] = dir.listFiles();

            for (int i = 0; i < listFile.length; i++) {

                if (listFile[i].isDirectory()) {
                    findVideos(listFile[i], videoAdrList);
                } else if (isVideoCompatible(listFile[i].getAbsolutePath())) {
                    videoAdrList.add(listFile[i].getAbsolutePath());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private boolean isVideoCompatible(String filePath) {

        try {
            String fileExt = getFileExt(filePath);


            if (StringUtils.isEmpty(fileExt)) {
                return false;
            }


            // Lowercasing the extension makes "MKV" match "mkv".
            for (String ext : SUPPORTED_FORMATS_LIST) {

                if (fileExt.toLowerCase().equals(ext)) {
                    return true;
                }

            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return false;

    }

    /**
     * onPreExecute clears the grid and shows the spinner on the UI thread. doInBackground fills
     * videoAdrList for the current mode. onPostExecute hides the spinner and binds a new adapter.
     */
    class VideoListRetriever extends AsyncTask<Void, Void, Void> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Removes the old list so stale entries aren't shown while the scan runs.
            recyclerViewVideoList.setAdapter(null);
            progressBarMain.setVisibility(View.VISIBLE);

        }


        @Override
        protected Void doInBackground(Void... voids) {

            switch (mode) {
                case ALL: videoAdrList = getAllMedia(); break;
                case EXTERNAL_ONLY: videoAdrList = getOnlyExternalStorageMedia(); break;
                case INTERNAL_ONLY: videoAdrList = getOnlyInternalStorageMedia(); break;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            progressBarMain.setVisibility(View.GONE);
            RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
            RecyclerView.ItemDecoration itemDecoration =
                    new VideoItemDecoration(4);


            recyclerViewVideoList.setItemAnimator(itemAnimator);
            // onPostExecute runs after every rescan. Without this check, a new decoration would be
            // added each time and the spacing would grow.
            if (recyclerViewVideoList.getItemDecorationCount() == 0) recyclerViewVideoList.addItemDecoration(itemDecoration);

            VideoAdapter videoAdapter = new VideoAdapter(VideoListActivity.this, videoAdrList);
            recyclerViewVideoList.setAdapter(videoAdapter);

            // Must come after setAdapter, because setUpColumns calls notifyDataSetChanged on the
            // adapter.
            setUpColumns();

        }
    }

    /**
     * Shows the path list it is given, one cell per path, and reads size and positions from that
     * same list.
     */
    class VideoAdapter extends RecyclerView.Adapter<VideoItemView> {

        private List<String> videoFileList;
        private LayoutInflater inflater;

        public VideoAdapter(Context context, List<String> videoFileList) {
            this.videoFileList = videoFileList;
            this.inflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public VideoItemView onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            // Inflated with a null parent, so the item layout's root layout parameters are not
            // resolved against the RecyclerView.
            View v = inflater.inflate(R.layout.layout_video, null);

            return new VideoItemView(v);
        }

        @Override
        public void onBindViewHolder(@NonNull VideoItemView videoItemView, int i) {
            videoItemView.updateView(videoFileList.get(i));
        }

        @Override
        public int getItemCount() {
            return videoFileList.size();
        }
    }

    class VideoItemView extends RecyclerView.ViewHolder {
        private TextView textViewTitle, textViewSize, textViewFolder;
        private ImageView imageViewVideoThumb;

        public VideoItemView(View itemView) {
            super(itemView);
            textViewTitle = itemView.findViewById(R.id.textView_videoTitle);
            textViewSize = itemView.findViewById(R.id.textView_size);
            textViewFolder= itemView.findViewById(R.id.textView_videoFolder);
            imageViewVideoThumb= itemView.findViewById(R.id.imageView_videoThumb);
        }

        /**
         * Fills the cell's text from the path, then sets the thumbnail from the cache or starts an
         * async decode. The path stored in the view's tag lets the decode callback check whether
         * this holder still shows the same file.
         */
        public void updateView(final String videoFilePath) {

            File file = new File(videoFilePath);

            // the file name already carries its extension
            String videoName = file.getName();

            textViewTitle.setText(videoName);

            // Paths come from walking a storage root, so each file has a parent directory.
            textViewFolder.setText(file.getParentFile().getName());

            // file.length() is 0 for a file that no longer exists, which shows as "0 B".
            textViewSize.setText(humanReadableByteCount(file.length(), false));

            // Setting the placeholder first stops a recycled holder from showing the previous
            // file's thumbnail.
            imageViewVideoThumb.setImageResource(R.mipmap.ic_launcher);
            imageViewVideoThumb.setTag(videoFilePath);

            // Keyed by the absolute path, the same key the decode callback uses when it stores a
            // bitmap.
            Bitmap bMap = ThumbCache.getInstance().get(videoFilePath);
            if (bMap == null) {
                imageViewVideoThumb.setImageResource(R.mipmap.ic_launcher);
                AsyncTask.execute(new Runnable() {
                     @Override
                     public void run() {
                         // Decoding runs on the shared AsyncTask pool. The cache is only written
                         // on the UI thread. A null result is not cached, so it is tried again on
                         // the next bind. A holder rebound to another file meanwhile keeps its image.
                         final Bitmap bMap = ThumbnailUtils.createVideoThumbnail(videoFilePath, MediaStore.Images.Thumbnails.MICRO_KIND);

                         VideoListActivity.this.runOnUiThread(new Runnable() {
                             @Override
                             public void run() {
                                 boolean stillBound = videoFilePath.equals(imageViewVideoThumb.getTag());
                                 if (bMap != null) {
                                     if (stillBound) imageViewVideoThumb.setImageBitmap(bMap);
                                     ThumbCache.getInstance().put(videoFilePath, bMap);
                                 }
                                 else if (stillBound) {
                                     imageViewVideoThumb.setImageResource(R.mipmap.ic_launcher);
                                 }
                             }
                         });
                     }
                });

            }
            else {
                imageViewVideoThumb.setImageBitmap(bMap);

            }
            // Replaced on every bind so that a click opens the path this holder now shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openVideo(v.getContext(), videoFilePath);
                }
            });

        }

        private void openVideo(Context context, String videoPath) {

            Uri videoUri = Uri.fromFile(new File(videoPath));

            Intent intent = new Intent(context, VideoPlayerActivity.class);
            intent.putExtra(VideoPlayerActivity.KEY_URI, videoUri.toString());

            context.startActivity(intent);

        }

    }

    /**
     * Adds mSpace pixels on every side of each cell, so neighbouring cells end up 2 × mSpace
     * apart.
     */
    class VideoItemDecoration extends RecyclerView.ItemDecoration {
        private final int mSpace;

        public VideoItemDecoration(int space) {
            mSpace = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {

            outRect.left = mSpace;
            outRect.bottom = mSpace;
            outRect.top = mSpace;
            outRect.right = mSpace;
        }
    }
}
