/*
 * Assigns ConnectDeviceActivity's five view fields mTitle_bar, tvTitle, rvDevices, mTv_none and
 * ivRight from the view tree. It also routes clicks on lay_left and lay_right to the activity's
 * single onClick, which must tell them apart by view id. unbind reverses both steps. The
 * one-argument constructor binds against the window's decor view, so the activity's content must
 * already be set when it runs.
 */
package com.quavidex.cchipamaota.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quavidex.cchipamaota.R;

public class ConnectDeviceActivity_ViewBinding implements Unbinder {
  private ConnectDeviceActivity target;

  private View view2131230824;

  private View view2131230825;

  @UiThread
  public ConnectDeviceActivity_ViewBinding(ConnectDeviceActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ConnectDeviceActivity_ViewBinding(final ConnectDeviceActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is missing or the view is not of the stated class, so a layout
    // mismatch fails when binding rather than later on first use.
    target.mTitle_bar = Utils.findRequiredViewAsType(source, R.id.title_bar, "field 'mTitle_bar'", LinearLayout.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.rvDevices = Utils.findRequiredViewAsType(source, R.id.rv_devices, "field 'rvDevices'", RecyclerView.class);
    target.mTv_none = Utils.findRequiredViewAsType(source, R.id.tv_none, "field 'mTv_none'", TextView.class);
    target.ivRight = Utils.findRequiredViewAsType(source, R.id.iv_right, "field 'ivRight'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.lay_left, "method 'onClick'");
    view2131230824 = view;
    // The debouncing listener ignores further clicks until a re-enable it posts to the main thread
    // has run, so a quick double tap reaches onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.lay_right, "method 'onClick'");
    view2131230825 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ConnectDeviceActivity target = this.target;
    // Calling unbind twice throws because target is nulled on the first call. The fields are
    // cleared and listeners detached so the views no longer reach a destroyed activity.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitle_bar = null;
    target.tvTitle = null;
    target.rvDevices = null;
    target.mTv_none = null;
    target.ivRight = null;

    view2131230824.setOnClickListener(null);
    view2131230824 = null;
    view2131230825.setOnClickListener(null);
    view2131230825 = null;
  }
}
