package com.raltavo.beinsports.view.fragments;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.raltavo.beinsports.view.component.CustomKeyboardEventsLinearLayout;

import unnamed.SessionStore;

public class LoginFragment extends BaseFragment
{

	FirebaseAnalytics analytics;

    public static boolean rememberLogin = false;

    EditText usernameField;

    EditText passwordField;

    RelativeLayout formLayout;

    ImageView logoView;

    CheckBox rememberCheckBox;

    ProgressBar progressBar;

    CustomKeyboardEventsLinearLayout keyboardLayout;

    View scrollContainer;

    TextView errorView;

    /**
     * true compacts the layout, false restores it through resetLayout. With Youbora on, only
     * scrollContainer's top margin changes (64 to 0); otherwise the logo hides and the form weight
     * drops from 0.4 to 0.1.
     */
    final void adjustLayout(boolean flag)
    {
        if (flag)
        {
            if (SessionStore.isYouboraEnabled())
            {
                // -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
                android.widget.LinearLayout.LayoutParams layoutparams = new android.widget.LinearLayout.LayoutParams(-1, -2);
                layoutparams.setMargins(0, 0, 0, 0);
                if (scrollContainer != null)
                {
                    scrollContainer.setLayoutParams(layoutparams);
                    return;
                }
            } else
            if (logoView != null)
            {
                logoView.setVisibility(4);
                // The form is resized only while SessionStore records a LoginFragment as current.
                if (SessionStore.getFragment() instanceof LoginFragment)
                {
                    formLayout.setLayoutParams(new android.widget.LinearLayout.LayoutParams(-1, 0, 0.1F));
                    return;
                }
            }
        } else
        {
            resetLayout();
        }
    }

    /**
     * Hides the soft keyboard for this view's window and restores the layout; false lets the
     * editor run its default action.
     */
    final boolean onEditorDone(View view)
    {
        ((InputMethodManager)getActivity().getSystemService("input_method")).hideSoftInputFromWindow(view.getWindowToken(), 0);
        resetLayout();
        return false;
    }

    private void resetLayout()
    {
        if (SessionStore.isYouboraEnabled())
        {
            android.widget.LinearLayout.LayoutParams layoutparams = new android.widget.LinearLayout.LayoutParams(-1, -2);
            // 0x40 is a 64 px top margin, the value undone by adjustLayout(true).
            layoutparams.setMargins(0, 0x40, 0, 0);
            if (scrollContainer != null)
            {
                scrollContainer.setLayoutParams(layoutparams);
            }
        } else
        {
            if (logoView != null)
            {
                logoView.setVisibility(0);
                if (SessionStore.getFragment() instanceof LoginFragment)
                {
                    formLayout.setLayoutParams(new android.widget.LinearLayout.LayoutParams(-1, 0, 0.4F));
                    return;
                }
            }
        }
    }

    /**
     * Same as resetLayout without the current-fragment check, so formLayout must be non-null
     * whenever logoView is.
     */
    public final void restoreLayout()
    {
        if (SessionStore.isYouboraEnabled())
        {
            android.widget.LinearLayout.LayoutParams layoutparams = new android.widget.LinearLayout.LayoutParams(-1, -2);
            layoutparams.setMargins(0, 0x40, 0, 0);
            if (scrollContainer != null)
            {
                scrollContainer.setLayoutParams(layoutparams);
            }
        } else
        {
            if (logoView != null)
            {
                logoView.setVisibility(0);
                formLayout.setLayoutParams(new android.widget.LinearLayout.LayoutParams(-1, 0, 0.4F));
                return;
            }
        }
    }

}
