/*
 * Binds the online files screen's title bar, title text and back icon to the activity's fields,
 * and unbind() sets those three fields back to null.
 */
package com.quavidex.cchipamaota.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quavidex.cchipamaota.R;

public class OnlineFilesActivity_ViewBinding implements Unbinder {
  private OnlineFilesActivity target;

  @UiThread
  public OnlineFilesActivity_ViewBinding(OnlineFilesActivity target) {
    // Searches the whole window's decor view for the ids.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public OnlineFilesActivity_ViewBinding(OnlineFilesActivity target, View source) {
    this.target = target;

    // Throws at bind time if a required view is missing or has the wrong class.
    target.mTitle_bar = Utils.findRequiredViewAsType(source, R.id.title_bar, "field 'mTitle_bar'", LinearLayout.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.ivLeft = Utils.findRequiredViewAsType(source, R.id.iv_left, "field 'ivLeft'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    OnlineFilesActivity target = this.target;
    // A second unbind() throws rather than silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitle_bar = null;
    target.tvTitle = null;
    target.ivLeft = null;
  }
}
