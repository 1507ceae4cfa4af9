/*
 * Intercepts the back key before the input method gets it, so the login fragment can put its
 * layout back while the soft keyboard is still closing; until setFragment is called with a
 * LoginFragment, every key passes through untouched.
 */
package com.raltavo.beinsports.view.component;

import android.app.Fragment;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.raltavo.beinsports.view.fragments.LoginFragment;

/**
 * The login form's root: when the back key closes the soft keyboard, the login layout is restored.
 */
public class CustomKeyboardEventsLinearLayout extends LinearLayout {

    private Fragment mFragment;

    public CustomKeyboardEventsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFragment(Fragment fragment) {
        mFragment = fragment;
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // The instanceof check also covers a null fragment, and the event is always passed on
        // afterwards, so the keyboard still closes.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && mFragment instanceof LoginFragment)
            ((LoginFragment) mFragment).restoreLayout();
        return super.dispatchKeyEventPreIme(event);
    }
}
