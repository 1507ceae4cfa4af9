/*
 * Supplies the view for the guide screen: onCreateView keeps whatever the parent returns and
 * inflates R.layout.guide_fragment only when that is null, and findViewById searches that saved
 * root. onCreate runs the parent's creation with this fragment's own injector installed, and
 * onViewCreated passes the fragment to that injector as the view finder.
 */
package com.raltavo.beinsports.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltavo.beinsports.R;

import unnamed.FragmentInjector;
import unnamed.ViewFinder;

public final class GuideFragment_ extends GuideFragment
    implements ViewFinder
{

    private final FragmentInjector injector = new FragmentInjector();
    private View rootView;

    public GuideFragment_()
    {
    }

    /**
     * Returns null before onCreateView has run or after onDestroyView clears rootView.
     */
    public final View findViewById(int i)
    {
        Object obj;
        if (rootView == null)
        {
            obj = null;
        } else
        {
            obj = rootView.findViewById(i);
        }
        return ((View) (obj));
    }

    public final void onCreate(Bundle bundle)
    {
        // replace hands back the injector it displaced, which is put back once super.onCreate
        // returns.
        FragmentInjector fragmentinjector = FragmentInjector.replace(injector);
        super.onCreate(bundle);
        FragmentInjector.replace(fragmentinjector);
    }

    public final View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        rootView = super.onCreateView(layoutinflater, viewgroup, bundle);
        if (rootView == null)
        {
            rootView = layoutinflater.inflate(R.layout.guide_fragment, viewgroup, false);
        }
        return rootView;
    }

    public final void onDestroyView()
    {
        super.onDestroyView();
        rootView = null;
    }

    public final void onViewCreated(View view, Bundle bundle)
    {
        super.onViewCreated(view, bundle);
        injector.notifyViewChanged(this);
    }
}
