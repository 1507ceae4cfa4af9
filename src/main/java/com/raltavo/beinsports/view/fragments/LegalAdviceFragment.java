package com.raltavo.beinsports.view.fragments;

import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

public class LegalAdviceFragment extends BaseFragment{
	
	/**
	 * Filled by LegalAdviceFragment$1 when the legal text arrives.
	 */
	TextView contentView;
	FirebaseAnalytics analytics;
	
}
