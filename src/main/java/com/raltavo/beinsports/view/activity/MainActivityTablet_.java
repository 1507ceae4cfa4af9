/*
 * Binds the tablet layout's views into fields inherited from MainActivityTablet and then calls
 * setupViews. onCreate installs this instance's FragmentInjector and registers the activity only
 * for the span of super.onCreate, restores the previous injector, and then sets
 * R.layout.activity_main_tablet. Every setContentView overload notifies the injector with this
 * activity as the ViewFinder. onViewChanged, the InjectionTarget callback, receives a finder and
 * looks up every view by id before setupViews runs.
 */
package com.raltavo.beinsports.view.activity;

import android.os.Bundle;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltavo.beinsports.R;

import unnamed.FragmentInjector;
import unnamed.InjectionTarget;
import unnamed.ViewFinder;

public final class MainActivityTablet_ extends MainActivityTablet implements ViewFinder, InjectionTarget {
  /**
   * Injector owned by this instance; every setContentView overload reports to it, so content
   * changes are routed here rather than to whichever injector was current at the time.
   */
  private final FragmentInjector viewInjector = new FragmentInjector();
  @Override public final void onCreate(final Bundle savedInstanceState) {
    // replace returns the injector it displaced, which is put back right after super.onCreate.
    // This keeps the swap limited to that call, and the layout is set only after the restore.
    FragmentInjector previousViewInjector = FragmentInjector.replace(viewInjector);
    FragmentInjector.register((InjectionTarget)this);
    super.onCreate(savedInstanceState);
    FragmentInjector.replace(previousViewInjector);
    setContentView(R.layout.activity_main_tablet);
  }

  /**
   * Each overload notifies only after super has installed the content, so the lookups in
   * onViewChanged run against the new view tree and fields are rebound on every content change.
   */
  @Override public final void setContentView(final int layoutResID) {
    super.setContentView(layoutResID);
    viewInjector.notifyViewChanged((ViewFinder)this);
  }

  @Override public final void setContentView(final View view, final ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    viewInjector.notifyViewChanged((ViewFinder)this);
  }

  @Override public final void setContentView(final View view) {
    super.setContentView(view);
    viewInjector.notifyViewChanged((ViewFinder)this);
  }

  /**
   * Each field is cast from findViewById by id. An id missing from the layout leaves its field
   * null, and a view of another type fails the cast. setupViews runs last, once every field has
   * been assigned, so it may use any of them.
   */
  @Override public final void onViewChanged(final ViewFinder finder) {
    toolbar = (Toolbar)finder.findViewById(R.id.toolbar);
    headerBar = (RelativeLayout)finder.findViewById(R.id.menu_button_bar);
    footerBar = (RelativeLayout)finder.findViewById(R.id.title_bar);
    castButton = (MediaRouteButton)finder.findViewById(R.id.media_route_button);
    otherLivesLayout = (RelativeLayout)finder.findViewById(R.id.button_otherlives);
    otherLivesIcon = (ImageView)finder.findViewById(R.id.otherlives);
    otherLivesIconPressed = (ImageView)finder.findViewById(R.id.otherlives_hover);
    otherLivesLabel = (TextView)finder.findViewById(R.id.txt_otherlives);
    vodLayout = (RelativeLayout)finder.findViewById(R.id.button_vod);
    vodIcon = (ImageView)finder.findViewById(R.id.iv_vods);
    vodIconPressed = (ImageView)finder.findViewById(R.id.iv_vods_hover);
    vodLabel = (TextView)finder.findViewById(R.id.txt_vods);
    helpLayout = (RelativeLayout)finder.findViewById(R.id.button_help);
    helpIcon = (ImageView)finder.findViewById(R.id.iv_help);
    helpIconPressed = (ImageView)finder.findViewById(R.id.iv_help_hover);
    helpLabel = (TextView)finder.findViewById(R.id.txt_help);
    clientsLayout = (RelativeLayout)finder.findViewById(R.id.button_clients);
    clientsIcon = (ImageView)finder.findViewById(R.id.iv_clients);
    clientsIconPressed = (ImageView)finder.findViewById(R.id.iv_clients_hover);
    clientsLabel = (TextView)finder.findViewById(R.id.txt_clients);
    channelsLayout = (RelativeLayout)finder.findViewById(R.id.button_channels);
    channelsIcon = (ImageView)finder.findViewById(R.id.channels);
    channelsIconPressed = (ImageView)finder.findViewById(R.id.channels_hover);
    channelsLabel = (TextView)finder.findViewById(R.id.txt_channels);
    scheduleLayout = (RelativeLayout)finder.findViewById(R.id.button_schedule);
    scheduleIcon = (ImageView)finder.findViewById(R.id.schedule);
    scheduleIconPressed = (ImageView)finder.findViewById(R.id.schedule_hover);
    scheduleLabel = (TextView)finder.findViewById(R.id.txt_schedule);
    loginIcon = (ImageView)finder.findViewById(R.id.iv_connect);
    loginIconPressed = (ImageView)finder.findViewById(R.id.iv_connect_hover);
    homeIcon = (ImageView)finder.findViewById(R.id.bt_home);
    homeIconPressed = (ImageView)finder.findViewById(R.id.bt_home_hover);
    legalIcon = (ImageView)finder.findViewById(R.id.bt_legal_advice);
    legalIconPressed = (ImageView)finder.findViewById(R.id.bt_legal_advice_hover);
    titleText = (TextView)finder.findViewById(R.id.title);
    sideLeftPanel = (RelativeLayout)finder.findViewById(R.id.left_bar);
    sideRightPanel = (LinearLayout)finder.findViewById(R.id.right_bar);
    contentPanel = (RelativeLayout)finder.findViewById(R.id.content);
    versionText = (TextView)finder.findViewById(R.id.txt_version);
    loginLabel = (TextView)finder.findViewById(R.id.text_connect);
    loginLayout = (RelativeLayout)finder.findViewById(R.id.ly_connect);
    notificationsIcon = (ImageView)finder.findViewById(R.id.bt_notifications);
    notificationsIconPressed = (ImageView)finder.findViewById(R.id.bt_notifications_hover);
    setupViews();
  }
}
