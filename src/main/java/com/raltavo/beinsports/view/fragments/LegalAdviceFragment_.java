/*
 * Binds the legal-advice text view, sets up the toolbar and, when a network is available, requests
 * the legal text through LegalAdviceDao with a Messenger whose LegalTextHandler fills the view.
 * The lifecycle matches HomeFragment_: onCreate registers with its own injector, onCreateView
 * inflates R.layout.fragment_legal_advice when the parent supplies no view, and onViewCreated
 * hands the fragment to the injector.
 */
package com.raltavo.beinsports.view.fragments;

import android.os.Bundle;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.raltavo.beinsports.R;
import com.raltavo.beinsports.dao.LegalAdviceDao;

import unnamed.AppUtils;
import unnamed.FragmentInjector;
import unnamed.HostActivity;
import unnamed.InjectionTarget;
import unnamed.SessionStore;
import unnamed.ViewFinder;

public final class LegalAdviceFragment_ extends LegalAdviceFragment
    implements ViewFinder, InjectionTarget
{

    private final FragmentInjector injector = new FragmentInjector();
    private View rootView;

    public LegalAdviceFragment_()
    {
    }

    @Override
    public final void onViewChanged(ViewFinder viewfinder)
    {
        // Bound before the request is sent, so the handler has a view to fill.
        contentView = (TextView)viewfinder.findViewById(R.id.txtView);
        SessionStore.setFragment(this);
        analytics = FirebaseAnalytics.getInstance(getActivity());
        // Without youboraEnabled the screen is locked to portrait and the toolbar shown directly;
        // in both cases the title becomes the legal-advice string.
        if (!SessionStore.youboraEnabled)
        {
            if (getActivity() != null)
            {
                getActivity().setRequestedOrientation(1);
            }
            ((HostActivity)getActivity()).getToolbar().setVisibility(View.VISIBLE);
        } else
        {
            ((HostActivity)getActivity()).showToolbar();
        }
        ((HostActivity)getActivity()).setToolbarTitle(getString(R.string.menu_legal_advice));
        if (AppUtils.isNetworkAvailable(getActivity()))
        {
            // The Handler binds to the looper of the thread running onViewChanged, so the reply is
            // handled there and can touch contentView.
            messenger = new Messenger(new LegalTextHandler(this));
            Bundle bundle = new Bundle();
            bundle.putString("action", "/legal");
            bundle.putString("label", "legal");
            analytics.logEvent("ws_legal", bundle);
            // The analytics event is logged before the request; the reply reaches the handler as
            // LEGAL_OK or LEGAL_KO.
            LegalAdviceDao.getInstance().getLegalAdvice(messenger, getActivity());
        } else
        {
            // Offline, only an error dialog appears: no request and no analytics event, so the
            // text view keeps its inflated content.
            AppUtils.showAlertDialog(getActivity().getString(R.string.error), getActivity().getString(R.string.error_network), getActivity(), null);
        }
    }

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
        FragmentInjector fragmentinjector = FragmentInjector.replace(injector);
        FragmentInjector.register(this);
        super.onCreate(bundle);
        FragmentInjector.replace(fragmentinjector);
    }

    public final View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        rootView = super.onCreateView(layoutinflater, viewgroup, bundle);
        if (rootView == null)
        {
            rootView = layoutinflater.inflate(R.layout.fragment_legal_advice, viewgroup, false);
        }
        return rootView;
    }

    public final void onDestroyView()
    {
        super.onDestroyView();
        rootView = null;
        // A reply arriving after this makes setText throw on the null field, and the handler's
        // catch swallows it.
        contentView = null;
    }

    public final void onViewCreated(View view, Bundle bundle)
    {
        super.onViewCreated(view, bundle);
        injector.notifyViewChanged(this);
    }
}
