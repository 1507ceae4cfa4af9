/*
 * Extends PagerOneFragment to inflate fragment_pageone, bind its background and banner views, and
 * load a banner image chosen by position. The injector made current during onCreate is told by
 * onViewCreated to run onViewChanged, which binds the views and starts the image request;
 * onDestroyView drops the view references again.
 */
package com.raltavo.beinsports.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.raltavo.beinsports.R;
import com.squareup.picasso.Picasso;

import unnamed.AppUtils;
import unnamed.FragmentInjector;
import unnamed.InjectionTarget;
import unnamed.ViewFinder;

public final class PagerOneFragment_ extends PagerOneFragment implements ViewFinder, InjectionTarget {

   private View contentView;
   private final FragmentInjector viewInjector = new FragmentInjector();

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      FragmentInjector previous = FragmentInjector.replace(this.viewInjector);
      FragmentInjector.register((InjectionTarget) this);
      super.onCreate(savedInstanceState);
      FragmentInjector.replace(previous);
   }

   @Override
   public final View findViewById(int id) {
      // Returns null outside the span between onCreateView and onDestroyView.
      return this.contentView == null?null:this.contentView.findViewById(id);
   }

   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      this.contentView = super.onCreateView(inflater, container, savedInstanceState);
      if(this.contentView == null) {
         // Inflated only when the superclass returns no view; attachToRoot stays false because the
         // fragment manager attaches it.
         this.contentView = inflater.inflate(R.layout.fragment_pageone, container, false);
      }

      return this.contentView;
   }

   @Override
   public final void onDestroyView() {
      super.onDestroyView();
      this.contentView = null;
      // Views are released after the superclass; onViewChanged rebinds them when a view is next
      // created.
      this.background = null;
      this.bannerView = null;
   }

   @Override
   public final void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      this.viewInjector.notifyViewChanged((ViewFinder)this);
   }

   @Override
   public final void onViewChanged(ViewFinder finder) {
      this.background = (RelativeLayout)finder.findViewById(R.id.ly_bg);
      this.bannerView = (ImageView)finder.findViewById(R.id.iv_pager);
      // The returned string becomes one path segment of the banner address, so all three cases
      // below fetch the same size variant.
      String imgSize = AppUtils.getImageSize(this.getActivity());
      // position must be set before the view is created: 0, 1 and 2 pick banner1 to banner3, and
      // any other value, including the default -1, loads nothing and leaves bannerView as the
      // layout defines it.
      switch(this.position) {
      case 0:
         // Picasso loads asynchronously into bannerView; passing a null callback means success and
         // failure go unreported here.
         Picasso.with(this.getActivity()).load("https://static.media.example/uploads/streaming/apps/img2/banners/" + imgSize + "/banner1.png").into(this.bannerView, null);
         break;
      case 1:
         Picasso.with(this.getActivity()).load("https://static.media.example/uploads/streaming/apps/img2/banners/" + imgSize + "/banner2.png").into(this.bannerView, null);
         break;
      case 2:
         Picasso.with(this.getActivity()).load("https://static.media.example/uploads/streaming/apps/img2/banners/" + imgSize + "/banner3.png").into(this.bannerView, null);
      }

   }
}
