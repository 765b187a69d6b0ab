/*
 * Binds the OTA screen's views to fields of the activity and later releases them, in the Butter
 * Knife Unbinder style. The constructor looks up eleven views by id and assigns each to its field
 * on the activity. unbind() sets those same fields back to null, so the activity no longer holds
 * its view hierarchy through them.
 */
package com.quavidex.cchipamaota.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quavidex.cchipamaota.R;

public class OTAFunctionActivity_ViewBinding implements Unbinder {
  private OTAFunctionActivity target;

  @UiThread
  public OTAFunctionActivity_ViewBinding(OTAFunctionActivity target) {
    // Uses the window's decor view as the search root, so any view with a matching id anywhere in
    // the activity's window can be found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public OTAFunctionActivity_ViewBinding(OTAFunctionActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing from the layout or the view is not of the
    // given class, so a layout change that drops or retypes a view fails here at bind time.
    target.ivLoading = Utils.findRequiredViewAsType(source, R.id.iv_loading, "field 'ivLoading'", ImageView.class);
    target.layDownloading = Utils.findRequiredViewAsType(source, R.id.lay_downloading, "field 'layDownloading'", LinearLayout.class);
    target.layUpdating = Utils.findRequiredViewAsType(source, R.id.lay_updating, "field 'layUpdating'", LinearLayout.class);
    target.laySuccess = Utils.findRequiredViewAsType(source, R.id.lay_success, "field 'laySuccess'", LinearLayout.class);
    target.layFail = Utils.findRequiredViewAsType(source, R.id.lay_fail, "field 'layFail'", LinearLayout.class);
    target.tvInfo = Utils.findRequiredViewAsType(source, R.id.tv_info, "field 'tvInfo'", TextView.class);
    target.tvTipSuccess = Utils.findRequiredViewAsType(source, R.id.tv_tip_success, "field 'tvTipSuccess'", TextView.class);
    target.tvTipFail = Utils.findRequiredViewAsType(source, R.id.tv_tip_fail, "field 'tvTipFail'", TextView.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.pb_progress, "field 'mProgressBar'", ProgressBar.class);
    target.ivLeft = Utils.findRequiredViewAsType(source, R.id.iv_left, "field 'ivLeft'", ImageView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    OTAFunctionActivity target = this.target;
    // A second unbind() call throws instead of silently doing nothing, which shows up
    // double-release bugs.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the fields are nulled, so this binding object itself also stops
    // holding the activity.
    this.target = null;

    target.ivLoading = null;
    target.layDownloading = null;
    target.layUpdating = null;
    target.laySuccess = null;
    target.layFail = null;
    target.tvInfo = null;
    target.tvTipSuccess = null;
    target.tvTipFail = null;
    target.mProgressBar = null;
    target.ivLeft = null;
    target.tvTitle = null;
  }
}
