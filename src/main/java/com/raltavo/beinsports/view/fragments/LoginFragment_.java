/*
 * Extends LoginFragment to inflate the login layout, bind its views and attach the listeners that
 * drive the sign-in form. onCreate makes this fragment's FragmentInjector current around the
 * superclass call, and onCreateView keeps the root view in contentView. onViewCreated then asks
 * the injector to call back onViewChanged, which looks up every field through findViewById and
 * wires clicks, focus and touches. The accept button checks both fields and the network, then
 * sends the login through AuthDao with a Messenger whose LoginReplyHandler receives the reply.
 * onDestroyView clears every view field so nothing points at a dead hierarchy.
 */
package com.raltavo.beinsports.view.fragments;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.raltavo.beinsports.R;
import com.raltavo.beinsports.dao.AuthDao;
import com.raltavo.beinsports.view.component.CustomKeyboardEventsLinearLayout;

import unnamed.AppUtils;
import unnamed.FragmentInjector;
import unnamed.HostActivity;
import unnamed.InjectionTarget;
import unnamed.SessionStore;
import unnamed.ViewFinder;

public final class LoginFragment_ extends LoginFragment implements ViewFinder, InjectionTarget {

   /**
    * Root of the current view hierarchy; set in onCreateView, cleared in onDestroyView, and the
    * only thing findViewById searches.
    */
   private View contentView;
   /**
    * Per-instance injector: onCreate makes it current while the superclass runs, and onViewCreated
    * uses it to trigger onViewChanged.
    */
   private final FragmentInjector viewInjector = new FragmentInjector();

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      // replace hands back the injector that was current, so the last line of this method can
      // restore it once super.onCreate has run with this fragment's injector in place.
      FragmentInjector previous = FragmentInjector.replace(this.viewInjector);
      FragmentInjector.register((InjectionTarget) this);
      super.onCreate(savedInstanceState);
      FragmentInjector.replace(previous);
   }

   @Override
   public final View findViewById(int id) {
      // Returns null before onCreateView or after onDestroyView, so lookups made outside the
      // view's lifetime yield null rather than throwing.
      return this.contentView == null?null:this.contentView.findViewById(id);
   }

   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // A layout from the superclass takes precedence, and fragment_login is inflated only when
      // super returns null; attachToRoot is false because the fragment manager adds the view to
      // container itself.
      this.contentView = super.onCreateView(inflater, container, savedInstanceState);
      if(this.contentView == null) {
         this.contentView = inflater.inflate(R.layout.fragment_login, container, false);
      }

      return this.contentView;
   }

   @Override
   public final void onDestroyView() {
      super.onDestroyView();
      // Every view field is nulled after the superclass so the fragment keeps no references into
      // the destroyed hierarchy; the next onViewChanged binds them again.
      this.contentView = null;
      this.usernameField = null;
      this.passwordField = null;
      this.formLayout = null;
      this.keyboardLayout = null;
      this.scrollContainer = null;
      this.logoView = null;
      this.progressBar = null;
      this.rememberCheckBox = null;
      this.errorView = null;
   }

   @Override
   public final void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      // Must follow super.onViewCreated; contentView is already set by onCreateView, so the
      // lookups made in onViewChanged find the views.
      this.viewInjector.notifyViewChanged((ViewFinder)this);
   }

   @Override
   public final void onViewChanged(ViewFinder finder) {
      // Each lookup is cast to its field's type; a view missing from the layout gives null, and
      // the matching listener block below is then skipped.
      this.usernameField = (EditText)finder.findViewById(R.id.et_username);
      this.passwordField = (EditText)finder.findViewById(R.id.et_pwd);
      this.formLayout = (RelativeLayout)finder.findViewById(R.id.login_layout);
      this.keyboardLayout = (CustomKeyboardEventsLinearLayout)finder.findViewById(R.id.ly_background);
      this.scrollContainer = finder.findViewById(R.id.buttons_login);
      this.logoView = (ImageView)finder.findViewById(R.id.logo_login);
      this.progressBar = (ProgressBar)finder.findViewById(R.id.progressBarLogin);
      this.rememberCheckBox = (CheckBox)finder.findViewById(R.id.checkBox_remember);
      this.errorView = (TextView)finder.findViewById(R.id.recovery_pwd);
      View acceptButton = finder.findViewById(R.id.bt_accept);
      if(this.usernameField != null) {
         this.usernameField.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
               // A tap on either field calls adjustLayout(true), and focus changes pass the new
               // focus state, so adjustLayout sees editing both start and stop.
               LoginFragment_.this.adjustLayout(true);
            }
         });
         this.usernameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public final void onFocusChange(View v, boolean hasFocus) {
               LoginFragment_.this.adjustLayout(hasFocus);
            }
         });
      }

      if(this.passwordField != null) {
         this.passwordField.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
               LoginFragment_.this.adjustLayout(true);
            }
         });
         this.passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public final void onFocusChange(View v, boolean hasFocus) {
               LoginFragment_.this.adjustLayout(hasFocus);
            }
         });
      }

      if(acceptButton != null) {
         acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
               // The keyboard is hidden and restoreLayout runs before any check, so the layout is
               // reset even when validation fails.
               AppUtils.hideKeyboard(getActivity());
               restoreLayout();
               // Both fields are trimmed before the blank test, so input such as "   " counts as
               // empty; the username is tested first, so at most one alert shows per tap, while
               // the login call still receives the untrimmed username.
               if(usernameField.getText().toString().trim().equals("")) {
                  AppUtils.showAlertDialog(getString(R.string.login_title), getString(R.string.blank_username), getActivity(), null);
               } else if(passwordField.getText().toString().trim().equals("")) {
                  AppUtils.showAlertDialog(getString(R.string.login_title), getString(R.string.blank_password), getActivity(), null);
               } else if(AppUtils.isNetworkAvailable(getActivity())) {
                  // The form is hidden and the progress bar shown; handler and messenger are kept
                  // in fields so the LoginReplyHandler built on this fragment can take AuthDao's
                  // reply.
                  keyboardLayout.setVisibility(View.GONE);
                  progressBar.setVisibility(View.VISIBLE);
                  handler = new LoginReplyHandler(LoginFragment_.this);
                  messenger = new Messenger(handler);
                  Bundle bundle = new Bundle();
                  bundle.putString("action", "/auth/login");
                  bundle.putString("label", "login");
                  // analytics is assigned at the end of onViewChanged, which has always finished
                  // before a click can reach this listener.
                  analytics.logEvent("ws_auth_login", bundle);
                  // The password goes through AppUtils.md5 before it is handed over, so AuthDao
                  // never receives the raw text.
                  AuthDao.getInstance().login(messenger, getActivity(), usernameField.getText().toString(), AppUtils.md5(passwordField.getText().toString()));
               } else if(isAdded()) {
                  AppUtils.showAlertDialog(getActivity().getString(R.string.error), getActivity().getString(R.string.error_network), getActivity(), null);
               }

            }
         });
      }

      if(this.scrollContainer != null) {
         this.scrollContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
               // All three containers route touches to onEditorDone and return its result, so that
               // method decides whether the touch is consumed.
               return LoginFragment_.this.onEditorDone(v);
            }
         });
      }

      if(this.keyboardLayout != null) {
         this.keyboardLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
               return LoginFragment_.this.onEditorDone(v);
            }
         });
      }

      if(this.formLayout != null) {
         this.formLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
               return LoginFragment_.this.onEditorDone(v);
            }
         });
      }

      // The keyboard layout further down reads this registration back through
      // SessionStore.getFragment.
      SessionStore.setFragment(this);
      // With SessionStore.youboraEnabled false the screen is locked to portrait, the toolbar menu
      // is emptied, the soft input is toggled and the username field takes focus; otherwise only
      // the scroll container gets a top margin.
      if(!SessionStore.youboraEnabled) {
         if(this.getActivity() != null) {
            this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
         }

         ((HostActivity)this.getActivity()).getToolbar().getMenu().clear();
         ((InputMethodManager)this.getActivity().getSystemService("input_method")).toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, InputMethodManager.HIDE_IMPLICIT_ONLY);
         this.usernameField.requestFocus();
      } else {
         // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height; setMargins takes pixels, so
         // the 64 does not scale with screen density.
         LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
         params.setMargins(0, 64, 0, 0);
         if(this.scrollContainer != null) {
            this.scrollContainer.setLayoutParams(params);
         }
      }

      ((HostActivity)this.getActivity()).setTitleText(this.getString(R.string.menu_login));
      this.keyboardLayout.setFragment(SessionStore.getFragment());
      // Saved credentials are prefilled: the password is restored only when an email is also
      // stored, and empty strings count as absent.
      if(SessionStore.getEmail() != null && !SessionStore.getEmail().equals("")) {
         this.usernameField.setText(SessionStore.getEmail());
         if(SessionStore.getPassword() != null && !SessionStore.getPassword().equals("")) {
            this.passwordField.setText(SessionStore.getPassword());
         }
      }

      // Taps on the recovery_pwd text go to RecoverPasswordClickListener, which is built with this
      // fragment.
      this.errorView.setOnClickListener(new RecoverPasswordClickListener(this));
      this.analytics = FirebaseAnalytics.getInstance(this.getActivity());
   }
}
