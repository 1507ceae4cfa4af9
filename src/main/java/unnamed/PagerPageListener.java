package unnamed;

import android.support.v4.view.ViewPager;

/**
 * Extiende {@link ViewPager.OnPageChangeListener} sin añadir métodos.
 * En este caso no hay diferencia con el implementado desde android.
 */
public interface PagerPageListener extends ViewPager.OnPageChangeListener {}
