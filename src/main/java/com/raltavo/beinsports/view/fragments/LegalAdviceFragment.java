/*
 * Holds the legal-advice text view and the handler that consumes the reply to the legal text
 * request; LegalAdviceFragment_ binds the view and sends the request.
 */
package com.raltavo.beinsports.view.fragments;

import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.raltavo.beinsports.R;
import com.raltavo.beinsports.dao.LegalAdviceDao;

import unnamed.AppUtils;

public class LegalAdviceFragment extends BaseFragment{
	
	/**
	 * Filled by LegalTextHandler when the legal text arrives.
	 */
	TextView contentView;
	FirebaseAnalytics analytics;
	

	/**
	 * Receives the legal-text reply: LEGAL_OK carries HTML in obj, LEGAL_KO signals failure.
	 */
	static final class LegalTextHandler extends Handler
	{

	    /**
	     * Read on each reply for its text view and activity.
	     */
	    final LegalAdviceFragment fragment;

	    LegalTextHandler(LegalAdviceFragment fragment)
	    {
	        this.fragment = fragment;
	    }

	    public final void handleMessage(Message message)
	    {
	        // Any exception while handling, such as getActivity() returning null once the fragment
	        // has left its activity, is caught and dropped.
	        try
	        {
	            super.handleMessage(message);
	            switch (message.what)
	            {
	            case LegalAdviceDao.LEGAL_OK:
	                // A null payload becomes empty text; Html.fromHtml turns the markup into
	                // styled text.
	                fragment.contentView.setText(Html.fromHtml((String)(message.obj != null ? message.obj : "")));
	                break;

	            case LegalAdviceDao.LEGAL_KO:
	                AppUtils.showAlertDialog(fragment.getActivity().getString(R.string.menu_legal_advice), fragment.getActivity().getString(R.string.error_datos), fragment.getActivity(), null);
	                break;

	            default:
	                break;
	            }
	        }
	        catch (Exception exception)
	        {
	        }
	    }
	}
}
