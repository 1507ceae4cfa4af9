package com.raltavo.beinsports.view.fragments;

import android.os.Handler;
import android.os.Message;

import com.raltavo.beinsports.R;

import unnamed.AppUtils;
import unnamed.HostActivity;
import unnamed.SessionStore;

/**
 * Handles the login reply: what 12 is success, 13 is failure.
 */
final class LoginFragment$2 extends Handler
{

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
            case 13:
                fragment.progressBar.setVisibility(8);
                fragment.keyboardLayout.setVisibility(0);
                ((HostActivity)fragment.getActivity()).getCastButton().setVisibility(4);
                if (fragment.isAdded())
                {
                    // 401 means wrong credentials; any other code gives the generic unavailable
                    // message.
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

            case 12:
                // When unchecked, empty strings overwrite any previously remembered email and
                // password.
                if (fragment.rememberCheckBox.isChecked())
                {
                    SessionStore.setEmail(fragment.usernameField.getText().toString());
                    SessionStore.setPassword(fragment.passwordField.getText().toString());
                } else
                {
                    SessionStore.setEmail("");
                    SessionStore.setPassword("");
                }
                ((HostActivity)fragment.getActivity()).getCastButton().setVisibility(0);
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
            // Any exception ends in the unavailable dialog, shown only while the fragment is still
            // added.
            if (fragment.isAdded())
            {
                AppUtils.showAlertDialog(fragment.getString(R.string.login_title), fragment.getString(R.string.error_login_unavailable), fragment.getActivity(), null);
            }
            return;
        }
    }

    LoginFragment$2(LoginFragment fragment)
    {
        this.fragment = fragment;
    }
}
