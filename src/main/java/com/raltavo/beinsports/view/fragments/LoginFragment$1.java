package com.raltavo.beinsports.view.fragments;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.raltavo.beinsports.R;

/**
 * Opens the address in url_recovery_pwd with ACTION_VIEW, handing it to whichever app handles it.
 */
final class LoginFragment$1
    implements android.view.View.OnClickListener
{

    final LoginFragment fragment;

    LoginFragment$1(LoginFragment fragment)
    {
        this.fragment = fragment;
    }

    public final void onClick(View view)
    {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(fragment.getString(R.string.url_recovery_pwd)));
        fragment.startActivity(intent);
    }
}
