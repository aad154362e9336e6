/*
 * A VideoView subclass that adds only a constructor taking a Context.
 */
package com.dorlenex.tracker.media;

import android.content.Context;
import android.widget.VideoView;

public class AndroidVideoView extends VideoView {
    public AndroidVideoView(Context context) {
    	super(context);
    }
}
