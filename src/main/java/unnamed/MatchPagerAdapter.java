/*
 * Supplies a pager with a fixed count of pages. Each page is a new fragment that is told its index
 * through a public field right after construction. Because this adapter saves fragment state,
 * off-screen pages can be destroyed and rebuilt.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.raltavo.beinsports.view.fragments.PagerOneFragment;
import com.raltavo.beinsports.view.fragments.PagerOneFragment_;

final public class MatchPagerAdapter extends FragmentStatePagerAdapter {

    public MatchPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int i) {
        PagerOneFragment fragment = new PagerOneFragment_();
        // Must be set here, before the fragment is returned to the pager.
        fragment.position = i;
        return fragment;
    }

    /** The three banners of the home page. */
    @Override
    public int getCount() {
        return 3;
    }
}
