/*
 * Connects UpgradeActivity's four bound view fields and two click targets to views found under a
 * root view, which is the window's decor view by default. Each lookup throws if the view is
 * missing, and clicks reach onViewClicked through DebouncingOnClickListener. unbind undoes all of
 * it and may run only once.
 */
package com.quavidex.cchipamaota.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quavidex.cchipamaota.R;

public class UpgradeActivity_ViewBinding implements Unbinder {
    private UpgradeActivity target;

    private View layLeftView;
    private View layRightView;

    @UiThread
    public UpgradeActivity_ViewBinding(UpgradeActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public UpgradeActivity_ViewBinding(final UpgradeActivity target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the id is missing or of another type; the quoted string
        // names the field in that message.
        target.mTitle_bar = Utils.findRequiredViewAsType(source, R.id.mainActicity, "field 'mTitle_bar'", RelativeLayout.class);
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
        target.ivLeft = Utils.findRequiredViewAsType(source, R.id.iv_left, "field 'ivLeft'", ImageView.class);
        target.ivRight = Utils.findRequiredViewAsType(source, R.id.iv_right, "field 'ivRight'", ImageView.class);

        layLeftView = Utils.findRequiredView(source, R.id.lay_left, "method 'onViewClicked'");
        // DebouncingOnClickListener drops a click that follows another too closely, so rapid taps
        // call onViewClicked once.
        layLeftView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });

        layRightView = Utils.findRequiredView(source, R.id.lay_right, "method 'onViewClicked'");
        layRightView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        UpgradeActivity target = this.target;
        // A second call throws, because target was nulled by the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mTitle_bar = null;
        target.tvTitle = null;
        target.ivLeft = null;
        target.ivRight = null;

        // Detaching the listeners releases the anonymous classes that hold the activity.
        layLeftView.setOnClickListener(null);
        layLeftView = null;
        layRightView.setOnClickListener(null);
        layRightView = null;
    }
}
