// Stand-in for the video player library's listener (a renderer, not rebuilt here): the player
// calls onComplete when it stops at the end of a stream and onError when it cannot play one.
package com.pedro.vlc;

public interface VlcListener {
    void onComplete();

    void onError();
}
