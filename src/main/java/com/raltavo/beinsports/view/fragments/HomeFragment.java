/*
 * Shares home-screen state with its subclass HomeFragment_, which binds the views. The static
 * handler posts autoSlideTask, which moves the static pager one page per run and reposts itself.
 * onResume starts the cycle, onStop cancels it, and a touch on the pager cancels it through
 * stopAutoSlide.
 */
package com.raltavo.beinsports.view.fragments;

import android.app.Fragment;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.raltavo.beinsports.view.component.CirclePageIndicator;

import unnamed.MatchPagerAdapter;

public class HomeFragment extends Fragment{
	
	RelativeLayout channelsButton;
	
	ImageView channelsIcon;
	
	ImageView channelsIconHover;
	
	TextView channelsLabel;
	
	RelativeLayout otherLivesButton;
	
	ImageView otherLivesIcon;
	
	ImageView otherLivesIconHover;
	
	TextView otherLivesLabel;
	
	RelativeLayout scheduleButton;
	
	ImageView scheduleIcon;
	
	ImageView scheduleIconHover;

	TextView scheduleLabel;
	
	static ViewPager viewPager;

	CirclePageIndicator pageIndicator;
	
	static MatchPagerAdapter adapter;
	
	LinearLayout smartphoneButtons;
	
	private static int currentPage = 0;
	
	static Handler handler;
	
	FirebaseAnalytics analytics;
	
	/**
	 * Cancels any pending slide and returns false, so a touch listener returning this result
	 * leaves the event unconsumed and the pager can still be swiped.
	 */
	static boolean stopAutoSlide(){
		handler.removeCallbacks(autoSlideTask);
		return false;
	}
	
	// Cycles the pager through its three pages, one step every four seconds
	public static Runnable autoSlideTask = new Runnable() {
        @Override
        public void run() {
        	
            // Example: runs show pages 0, 1 and 2, then the run that finds 3 resets the counter
            // and shows page 0. The counter advances only while viewPager is set.
            if (currentPage == 3) {
                currentPage = 0;
            }
            if(viewPager != null){
            	viewPager.setCurrentItem(currentPage++);
            }
        	handler.postDelayed(autoSlideTask, 4000); 
        }
    };
    
    @Override
	public void onStop() {
    	super.onStop();
    	handler.removeCallbacks(autoSlideTask);	
	}
    
    @Override
	public void onResume() {
		super.onResume();
    	// First slide comes 2000 ms after resume. handler is created in HomeFragment_.onViewChanged,
    	// which must have run by now.
    	handler.removeCallbacks(autoSlideTask);
    	handler.postDelayed(autoSlideTask, 2000); 
	}
	
}
