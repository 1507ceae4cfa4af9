/*
 * Base pager page holding background, banner view and index; position starts at -1, matching no
 * banner.
 */
package com.raltavo.beinsports.view.fragments;

import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class PagerOneFragment extends Fragment{        


    RelativeLayout background;
    ImageView bannerView;
    public int position = -1;

}
