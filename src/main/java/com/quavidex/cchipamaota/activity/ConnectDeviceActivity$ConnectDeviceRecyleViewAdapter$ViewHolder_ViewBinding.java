/*
 * Fills a device-list row holder's view fields from its inflated row and clears them again. The
 * constructor must run before the holder's fields are read, and unbind clears every field it set.
 */
package com.quavidex.cchipamaota.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quavidex.cchipamaota.R;

public class ConnectDeviceActivity$ConnectDeviceRecyleViewAdapter$ViewHolder_ViewBinding implements Unbinder {
  /**
   * Holder being filled; unbind sets this to null, so a second unbind throws instead of clearing
   * twice.
   */
  private ConnectDeviceActivity.ConnectDeviceRecyleViewAdapter.ViewHolder target;

  @UiThread
  public ConnectDeviceActivity$ConnectDeviceRecyleViewAdapter$ViewHolder_ViewBinding(ConnectDeviceActivity.ConnectDeviceRecyleViewAdapter.ViewHolder target, View source) {
    this.target = target;

    // Each lookup throws, naming the quoted field, if the row has no view with that id or the view
    // is the wrong type.
    target.mRl_recycleview_item = Utils.findRequiredViewAsType(source, R.id.rl_recycleview_item, "field 'mRl_recycleview_item'", RelativeLayout.class);
    target.mTv_content = Utils.findRequiredViewAsType(source, R.id.tv_content, "field 'mTv_content'", TextView.class);
    target.mImg_loading = Utils.findRequiredViewAsType(source, R.id.img_loading, "field 'mImg_loading'", ImageView.class);
    target.view_short = Utils.findRequiredView(source, R.id.view_short, "field 'view_short'");
    target.view_long = Utils.findRequiredView(source, R.id.view_long, "field 'view_long'");
  }

  @Override
  @CallSuper
  public void unbind() {
    ConnectDeviceActivity.ConnectDeviceRecyleViewAdapter.ViewHolder target = this.target;
    // A repeated unbind fails here before touching the holder.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRl_recycleview_item = null;
    target.mTv_content = null;
    target.mImg_loading = null;
    target.view_short = null;
    target.view_long = null;
  }
}
