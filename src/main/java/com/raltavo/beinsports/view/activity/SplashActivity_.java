/*
 * Extends SplashActivity to set its splash_activity layout and fill its progressBar field.
 * onCreate places this class's viewBinder as the current FragmentInjector only while the parent's
 * onCreate runs. After that it sets the layout, and each setContentView overload passes this
 * activity to notifyViewChanged.
 */
package com.raltavo.beinsports.view.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.raltavo.beinsports.R;

import unnamed.FragmentInjector;
import unnamed.InjectionTarget;
import unnamed.ViewFinder;

public final class SplashActivity_
    extends SplashActivity
    implements ViewFinder, InjectionTarget
{

    private final FragmentInjector viewBinder = new FragmentInjector();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        FragmentInjector previousInjector = FragmentInjector.replace(viewBinder);
        FragmentInjector.register(this);
        super.onCreate(savedInstanceState);
        FragmentInjector.replace(previousInjector);
        setContentView(R.layout.splash_activity);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        viewBinder.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        viewBinder.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        viewBinder.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(ViewFinder finder) {
        // This is the spinner that the version-failure branch of SplashActivity hides.
        progressBar = ((ProgressBar)finder.findViewById(R.id.progressBarSplash));
    }

}
