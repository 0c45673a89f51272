// Stand-in for the video player library (LibVLC's native player cannot run here, and no registry
// serves this wrapper): it renders nothing, it remembers the address it was asked to play and
// whether it plays.
package com.pedro.vlc;

import android.content.Context;
import android.view.SurfaceView;

public class VlcVideoLibrary {
    private String address;
    private boolean playing;

    public VlcVideoLibrary(Context context, VlcListener listener, SurfaceView surfaceView) {
    }

    public void play(String address) {
        this.address = address;
        playing = true;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void stop() {
        playing = false;
    }
}
