/*
 * Stand-in for Google Cast and its companion library, not served in the form the app calls: one
 * plain device that connects when its route button is chosen and keeps the media it is given.
 */
package android.support.v7.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/** The cast route button: a plain button labelled "Cast". */
public class MediaRouteButton extends Button {

    public MediaRouteButton(Context context) {
        this(context, null);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The library's button draws a cast icon; this one shows text.
        setText("Cast");
    }
}
