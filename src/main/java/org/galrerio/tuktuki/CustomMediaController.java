package org.galrerio.tuktuki;

import android.content.Context;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * The player's controls. The caller anchors it to the VideoView and sets that view as its player.
 */
public class CustomMediaController extends MediaController {

    public CustomMediaController(Context context, VideoView videoView) {
        super(context);
    }
}
