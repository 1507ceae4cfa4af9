package unnamed;

import android.view.View;

/**
 * Anything that can find a view of its content by id: an activity, or a fragment's view.
 */
public interface ViewFinder {

    <T extends View> T findViewById(int id);
}
