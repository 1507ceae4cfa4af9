package unnamed;

import android.view.View;

/**
 * Listener de cambios de disposición de una {@link View}.
 */
public interface LayoutChangeListener
{
  /**
   * Gets the view and its four edges, in the order left, top, right, bottom.
   */
  void onLayoutChange( View view, int left, int top, int right, int bottom );
}
