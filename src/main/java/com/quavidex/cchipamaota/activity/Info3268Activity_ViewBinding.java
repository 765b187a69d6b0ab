/*
 * Binds the activity's two version text views and three clickable views, and returns itself as the
 * Unbinder from ButterKnife.bind. Each click goes through a debouncing listener to the activity's
 * onViewClicked, which switches on the view id. unbind clears the fields and listeners, and it can
 * run only once.
 */
package com.quavidex.cchipamaota.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quavidex.cchipamaota.R;

public class Info3268Activity_ViewBinding implements Unbinder {
  private Info3268Activity target;

  private View layLeftView;
  private View layUpdateView;
  private View tvNewView;

  @UiThread
  public Info3268Activity_ViewBinding(Info3268Activity target) {
    // Uses the window's decor view as the root for the view lookups.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Info3268Activity_ViewBinding(final Info3268Activity target, View source) {
    this.target = target;

    View view;
    // A missing view or a wrong type throws at bind time, with the quoted field or method name in
    // the message.
    target.tvAppVersion = Utils.findRequiredViewAsType(source, R.id.tv_app_version, "field 'tvAppVersion'", TextView.class);
    target.tvDeviceVersion = Utils.findRequiredViewAsType(source, R.id.tv_device_version, "field 'tvDeviceVersion'", TextView.class);
    view = Utils.findRequiredView(source, R.id.lay_left, "method 'onViewClicked'");
    layLeftView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.lay_update, "method 'onViewClicked'");
    layUpdateView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_new, "method 'onViewClicked'");
    tvNewView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    Info3268Activity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes a second unbind throw instead of touching the cleared views.
    this.target = null;

    target.tvAppVersion = null;
    target.tvDeviceVersion = null;

    // Removing the listeners drops their references to the activity.
    layLeftView.setOnClickListener(null);
    layLeftView = null;
    layUpdateView.setOnClickListener(null);
    layUpdateView = null;
    tvNewView.setOnClickListener(null);
    tvNewView = null;
  }
}
