package org.galrerio.tuktuki;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

public class VideoPlayerActivity extends AppCompatActivity {

    public static final String KEY_URI = "_key_uri";

    private Uri uri;
    private VideoView videoView;
    private CustomMediaController mediaController;
    private int videoView_pos = -1;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, otherwise the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);



        setContentView(R.layout.activity_video_player);

        Intent intent = getIntent();

        Bundle extras = intent.getExtras();
        // The starting intent must carry KEY_URI. openVideo always sets it.
        uri = Uri.parse(extras.getString(KEY_URI));


        videoView = findViewById(R.id.activity_video_player_videoView);
        // check if there is any previous saved instance of the video.
        if (savedInstanceState != null) {
            // getInt returns 0 when "pos" is absent, so playback then seeks to the start instead
            // of skipping the seek.
            videoView_pos = savedInstanceState.getInt("pos");
        }
        initVideo();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Kept here, paused or playing, as the player may be released before the state is saved.
        videoView_pos = videoView.getCurrentPosition();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Storing position of the video.
        outState.putInt("pos", videoView_pos);
    }


    private void initVideo() {

        videoView.setVideoURI(uri);

        // create controller for video
        mediaController = new CustomMediaController(this, videoView);

        // Set the view
        mediaController.setAnchorView(videoView);
        // enable the controller
        mediaController.setMediaPlayer(videoView);
        // set the controller in VideoView
        videoView.setMediaController(mediaController);

        videoView.requestFocus();
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(final MediaPlayer mediaPlayer) {
                mediaPlayer.start();

                if (videoView_pos != -1) {
                    // restore the video to it's previous position
                    mediaPlayer.seekTo(videoView_pos);
                }

                // Remove loading screen for video playback
                videoView.setBackgroundDrawable(null);

                // Show extended media control.
                mediaController.show(5000);

                // getSupportActionBar returns null under a theme without an action bar. The catch
                // absorbs that case.
                try {
                    getSupportActionBar().hide();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning false leaves the error to VideoView, which tells the user in its error
                // dialog.
                return false;
            }

        });
    }

}
