/*
 * Holds the login form's views and the logic that compacts the layout while the soft keyboard is
 * up and restores it afterwards. SessionStore.isYouboraEnabled() picks one of two layout modes:
 * one moves a scroll container's top margin, the other hides the logo and changes the form's
 * weight. LoginReplyHandler turns the login reply into stored or cleared credentials plus
 * navigation home, or into an error dialog; RecoverPasswordClickListener opens the password
 * recovery address in another app.
 */
package com.raltavo.beinsports.view.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.raltavo.beinsports.R;
import com.raltavo.beinsports.dao.AuthDao;
import com.raltavo.beinsports.view.component.CustomKeyboardEventsLinearLayout;

import unnamed.AppUtils;
import unnamed.HostActivity;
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
     * flag true compacts the layout for an open keyboard and false restores it through
     * resetLayout. Example without youboraEnabled: the logo becomes INVISIBLE, keeping its space,
     * and the form's weight drops from 0.4 to 0.1, but only when logoView is bound and
     * SessionStore's current fragment is a LoginFragment.
     */
    final void adjustLayout(boolean flag)
    {
        if (flag)
        {
            if (SessionStore.isYouboraEnabled())
            {
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; zero margins remove the 64-pixel
                // top margin that resetLayout sets.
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
                logoView.setVisibility(View.INVISIBLE);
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
     * Hides the soft keyboard for the window of the given view and puts the layout back, returning
     * false in every case.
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
            // 0x40 gives a top margin of 64 pixels, the value adjustLayout removes.
            layoutparams.setMargins(0, 0x40, 0, 0);
            if (scrollContainer != null)
            {
                scrollContainer.setLayoutParams(layoutparams);
            }
        } else
        {
            if (logoView != null)
            {
                logoView.setVisibility(View.VISIBLE);
                if (SessionStore.getFragment() instanceof LoginFragment)
                {
                    formLayout.setLayoutParams(new android.widget.LinearLayout.LayoutParams(-1, 0, 0.4F));
                    return;
                }
            }
        }
    }

    /**
     * Same result as resetLayout, except the form's 0.4 weight is applied whenever logoView is
     * bound, without checking which fragment SessionStore holds.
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
                logoView.setVisibility(View.VISIBLE);
                formLayout.setLayoutParams(new android.widget.LinearLayout.LayoutParams(-1, 0, 0.4F));
                return;
            }
        }
    }

    static final class RecoverPasswordClickListener
        implements View.OnClickListener
    {

        final LoginFragment fragment;

        RecoverPasswordClickListener(LoginFragment fragment)
        {
            this.fragment = fragment;
        }

        public final void onClick(View view)
        {
            // The recovery address comes from a string resource; ACTION_VIEW lets the system
            // choose the app that handles it.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fragment.getString(R.string.url_recovery_pwd)));
            fragment.startActivity(intent);
        }
    }

    /**
     * Handles the login reply: what is AuthDao.LOGIN_OK on success, AuthDao.LOGIN_KO on failure.
     */
    static final class LoginReplyHandler extends Handler
    {

        /**
         * Read on each reply for its views, checkbox and host activity.
         */
        final LoginFragment fragment;

        public final void handleMessage(Message message)
        {
            try
            {
                super.handleMessage(message);
                switch (message.what)
                {
                // Spinner hidden, form shown and cast button hidden even when detached; the dialog appears
                // only while the fragment is added.
                case AuthDao.LOGIN_KO:
                    fragment.progressBar.setVisibility(View.GONE);
                    fragment.keyboardLayout.setVisibility(View.VISIBLE);
                    ((HostActivity)fragment.getActivity()).getCastButton().setVisibility(View.INVISIBLE);
                    if (fragment.isAdded())
                    {
                        // A 401 in SessionStore's error gets the wrong username-or-password
                        // message; any other code gets the login-unavailable message.
                        if (SessionStore.getError().getCode() == 401)
                        {
                            AppUtils.showAlertDialog(fragment.getActivity().getString(R.string.login_title), fragment.getActivity().getString(R.string.error_uname_password), fragment.getActivity(), null);
                            return;
                        } else
                        {
                            AppUtils.showAlertDialog(fragment.getActivity().getString(R.string.login_title), fragment.getActivity().getString(R.string.error_login_unavailable), fragment.getActivity(), null);
                            return;
                        }
                    }
                    break;

                case AuthDao.LOGIN_OK:
                    // Checked, the typed email and password are stored in SessionStore; unchecked,
                    // both are overwritten with empty strings. The host then shows the cast
                    // button, enters the logged-in state, goes home and resets its session check,
                    // in that order.
                    if (fragment.rememberCheckBox.isChecked())
                    {
                        SessionStore.setEmail(fragment.usernameField.getText().toString());
                        SessionStore.setPassword(fragment.passwordField.getText().toString());
                    } else
                    {
                        SessionStore.setEmail("");
                        SessionStore.setPassword("");
                    }
                    ((HostActivity)fragment.getActivity()).getCastButton().setVisibility(View.VISIBLE);
                    ((HostActivity)fragment.getActivity()).setLoggedInState();
                    ((HostActivity)fragment.getActivity()).goToHome();
                    ((HostActivity)fragment.getActivity()).resetSessionCheck();
                    return;

                default:
                    return;
                }
            }
            catch (Exception exception)
            {
                // Any exception from either branch, for example from getActivity() returning null,
                // ends here; the unavailable dialog is shown only while the fragment is added.
                if (fragment.isAdded())
                {
                    AppUtils.showAlertDialog(fragment.getString(R.string.login_title), fragment.getString(R.string.error_login_unavailable), fragment.getActivity(), null);
                }
                return;
            }
        }

        LoginReplyHandler(LoginFragment fragment)
        {
            this.fragment = fragment;
        }
    }
}
