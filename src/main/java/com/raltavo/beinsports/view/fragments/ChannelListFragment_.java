/*
 * Subclass that adds view injection on top of `ChannelListFragment`. `onCreate` installs its own
 * `FragmentInjector` through `replace` and registers itself. It then runs the parent `onCreate`
 * and puts back the injector that `replace` returned. `onCreateView` keeps the root view so
 * `findViewById` can search it. `onViewChanged` rebinds `progressBar`. `onDestroyView` clears both
 * fields, which is why the parent's handler null-checks the spinner.
 */
package com.raltavo.beinsports.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.raltavo.beinsports.R;

import unnamed.FragmentInjector;
import unnamed.InjectionTarget;
import unnamed.ViewFinder;

public final class ChannelListFragment_ extends ChannelListFragment implements ViewFinder, InjectionTarget {
    private final FragmentInjector viewHelper = new FragmentInjector();
    private View rootView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        final FragmentInjector previousInjector = FragmentInjector.replace(viewHelper);
        FragmentInjector.register(this);
        super.onCreate(savedInstanceState);
        FragmentInjector.replace(previousInjector);
    }

    @Override
    public final View findViewById(int viewId) {
        // Returns null before `onCreateView` has run and after `onDestroyView`.
        return rootView == null ? null : rootView.findViewById(viewId);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        progressBar = null;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewHelper.notifyViewChanged(this);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Falls back to inflating the same layout if the parent returns no view.
        if (view == null) {
            view = inflater.inflate(R.layout.channel_list, container, false);
        }
        rootView = view;
        return rootView;
    }

    @Override
    public final void onViewChanged(ViewFinder finder) {
        // When this fragment is the finder, the lookup searches `rootView`.
        progressBar = (ProgressBar) finder.findViewById(R.id.progressBarChannel);
    }
}
