/*
 * Extends PlayReadyFragment to inflate fragment_player, bind the video surface and its overlay
 * layouts, and begin playback setup once the view exists. onCreate makes this fragment's injector
 * current around the superclass, and onViewCreated triggers onViewChanged. That method registers
 * the fragment in SessionStore, forces sensor landscape, asks AnalyticsDao for settings through a
 * Messenger on a YouboraDataHandler, and creates the handlers and controller kept in static fields
 * of PlayReadyFragment.
 */
package com.raltavo.beinsports.view.fragments;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.raltavo.beinsports.R;
import com.raltavo.beinsports.analytics.AnalyticsDao;
import com.raltavo.beinsports.view.component.VideoControllerView;

import unnamed.FragmentInjector;
import unnamed.HostActivity;
import unnamed.InjectionTarget;
import unnamed.SessionStore;
import unnamed.ViewFinder;

public final class PlayReadyFragment_ extends PlayReadyFragment implements ViewFinder, InjectionTarget {

   private View contentView;
   private final FragmentInjector viewInjector = new FragmentInjector();

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      // The injector returned by replace is restored after super.onCreate, so this fragment's
      // injector is current only during that call.
      FragmentInjector previous = FragmentInjector.replace(this.viewInjector);
      FragmentInjector.register((InjectionTarget) this);
      super.onCreate(savedInstanceState);
      FragmentInjector.replace(previous);
   }

   @Override
   public final View findViewById(int id) {
      return this.contentView == null?null:this.contentView.findViewById(id);
   }

   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      this.contentView = super.onCreateView(inflater, container, savedInstanceState);
      if(this.contentView == null) {
         // Inflated only when the superclass supplies no view; the fragment manager attaches it to
         // container.
         this.contentView = inflater.inflate(R.layout.fragment_player, container, false);
      }

      return this.contentView;
   }

   @Override
   public final void onDestroyView() {
      super.onDestroyView();
      // Only the bound views are cleared; the static handlers and controller created in
      // onViewChanged stay in place.
      this.contentView = null;
      this.surfaceView = null;
      this.rootLayout = null;
      this.anchorView = null;
      this.loadingLayout = null;
      this.bufferLayout = null;
   }

   @Override
   public final void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      // Runs after super.onViewCreated so the lookups in onViewChanged search the finished
      // hierarchy held in contentView.
      this.viewInjector.notifyViewChanged((ViewFinder)this);
   }

   @Override
   public final void onViewChanged(ViewFinder finder) {
      this.surfaceView = (SurfaceView)finder.findViewById(R.id.surfaceView);
      this.rootLayout = (RelativeLayout)finder.findViewById(R.id.container);
      this.anchorView = (FrameLayout)finder.findViewById(R.id.controllerlayout);
      this.loadingLayout = (RelativeLayout)finder.findViewById(R.id.mask);
      this.bufferLayout = (RelativeLayout)finder.findViewById(R.id.buffering_progress);
      // context is set before the AnalyticsDao request, which receives it.
      context = this.getActivity();
      SessionStore.setFragment(this);
      if(SessionStore.getFragment() instanceof PlayReadyFragment) {
         ((HostActivity)SessionStore.getActivity()).noOp();
      }

      // Landscape is forced, following the sensor, each time the view is created.
      this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
      // The fragment itself handles touches on the root layout, so PlayReadyFragment implements
      // View.OnTouchListener.
      rootLayout.setOnTouchListener(this);
      YouboraDataHandler messengerServiceHandler = new YouboraDataHandler(this);
      Messenger messenger = new Messenger(messengerServiceHandler);
      // The reply comes back through the Messenger to the YouboraDataHandler built on this
      // fragment.
      AnalyticsDao.getInstance().getYouboraData(messenger, context, "3.1.2_Android", "golt");
      // These handlers and the controller are static fields of PlayReadyFragment, so each new view
      // replaces whatever an earlier instance created.
      PlayReadyFragment.handler = new Handler();
      PlayReadyFragment.sessionCheckHandler = new Handler();
      PlayReadyFragment.errorHandler = new Handler();
      PlayReadyFragment.controller = new VideoControllerView(this.getActivity(), this);
      // The default timeout from timeoutMillis is set first, then
      // VideoControllerView.defaultConfig is applied.
      PlayReadyFragment.controller.setDefaultTimeout(timeoutMillis);
      PlayReadyFragment.controller.configure(VideoControllerView.defaultConfig);
   }
}
