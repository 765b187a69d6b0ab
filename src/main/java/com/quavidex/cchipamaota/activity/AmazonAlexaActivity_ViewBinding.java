/*
 * Connects AmazonAlexaActivity's layRoot field and its two buttons to the view tree, and sends
 * both button clicks into the activity's single onClick, which tells them apart by id. unbind
 * undoes this. The one-argument constructor searches the window's decor view, so setContentView
 * must have run first.
 */
package com.quavidex.cchipamaota.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quavidex.cchipamaota.R;

public class AmazonAlexaActivity_ViewBinding implements Unbinder {
  private AmazonAlexaActivity target;

  private View view2131230755;

  private View view2131230756;

  @UiThread
  public AmazonAlexaActivity_ViewBinding(AmazonAlexaActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AmazonAlexaActivity_ViewBinding(final AmazonAlexaActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws if the id is absent or the view has the wrong class, so a layout
    // lacking lay_root or either button fails at bind time.
    target.layRoot = Utils.findRequiredViewAsType(source, R.id.lay_root, "field 'layRoot'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.btn_get_start, "method 'onClick'");
    view2131230755 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_skip, "method 'onClick'");
    view2131230756 = view;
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
    AmazonAlexaActivity target = this.target;
    // A second unbind throws, because target is nulled on the first call; detaching the listeners
    // stops clicks from reaching a destroyed activity.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.layRoot = null;

    view2131230755.setOnClickListener(null);
    view2131230755 = null;
    view2131230756.setOnClickListener(null);
    view2131230756 = null;
  }
}
