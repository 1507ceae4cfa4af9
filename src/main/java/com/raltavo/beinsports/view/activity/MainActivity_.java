/*
 * Extends MainActivity to fill its view fields from the activity_main layout and to restore its
 * state. onCreate puts this class's viewBinder in place of the current FragmentInjector and
 * registers the activity. It then reads the "checkedSession" extra and the saved section before
 * the parent's onCreate runs, puts the earlier injector back, and sets the layout. Each
 * setContentView overload passes this activity to viewBinder.notifyViewChanged. onViewChanged
 * looks up every view by id, assigns it, and then calls setupScreen.
 */
package com.raltavo.beinsports.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltavo.beinsports.R;

import unnamed.FragmentInjector;
import unnamed.InjectionTarget;
import unnamed.ViewFinder;

public final class MainActivity_
    extends MainActivity
    implements ViewFinder, InjectionTarget
{

    private final FragmentInjector viewBinder = new FragmentInjector();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        FragmentInjector previousInjector = FragmentInjector.replace(viewBinder);
        FragmentInjector.register(this);
        // Runs before super.onCreate so that the parent's setup already sees sessionActive taken
        // from the launching intent.
        readIntentExtras();
        if (savedInstanceState!= null) {
            // The key must match the one written in onSaveInstanceState; restoring it before
            // super.onCreate lets the parent start on the saved section.
            this.currentSection = savedInstanceState.getInt("mCurrentSelectedPosition");
        }
        super.onCreate(savedInstanceState);
        FragmentInjector.replace(previousInjector);
        // Runs after the earlier injector is restored; the overridden setContentView then binds
        // the new views.
        setContentView(R.layout.activity_main);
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
        // Each cast assumes the view with that id in the layout has this type; a different type
        // throws ClassCastException.
        toolbar = ((Toolbar) finder.findViewById(R.id.toolbar));
        titleView = ((TextView) finder.findViewById(R.id.title));
        logoView = ((ImageView) finder.findViewById(R.id.header_logo));
        drawerLayout = ((DrawerLayout) finder.findViewById(R.id.mDrawerLayout));
        navigationView = ((NavigationView) finder.findViewById(R.id.mNavigationView));
        toolbarContainer = ((RelativeLayout) finder.findViewById(R.id.title_section));
        castButton = ((MediaRouteButton) finder.findViewById(R.id.media_route_button));
        versionText = ((TextView) finder.findViewById(R.id.txt_version));
        // Called only after every field above is assigned, so setupScreen can use any of them.
        setupScreen();
    }

    /**
     * sessionActive changes only when the extra is present; otherwise it keeps its current value.
     */
    private void readIntentExtras() {
        Bundle extras = this.getIntent().getExtras();
        if ((extras != null)&&(extras.containsKey("checkedSession"))) {
            this.sessionActive = extras.getBoolean("checkedSession");
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reads the extras so that an intent set later also updates sessionActive.
        readIntentExtras();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("mCurrentSelectedPosition", this.currentSection);
    }

}
