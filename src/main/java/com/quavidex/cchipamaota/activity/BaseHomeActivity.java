/*
 * Gives each screen a fixed creation order and status-bar styling. onCreate runs the pre-content
 * hook, applies the translucent status bar, and inflates the layout from getContentViewId. It then
 * binds views with ButterKnife and only after that calls initAllMembersData, so subclasses can use
 * bound views there. Status bar handling mixes platform flags on API 23 and above with reflective
 * vendor window settings. isImmersive records whether content now draws under the bar, and
 * createStatusView turns that into a padding height.
 */
package com.quavidex.cchipamaota.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public abstract class BaseHomeActivity extends AppCompatActivity implements View.OnClickListener {
    protected boolean isDestory = false;
    private Unbinder mBind;
    /**
     * True once setTranslucentTitleBar has made the bar transparent or a vendor light mode took
     * effect; later calls then return early.
     */
    private boolean isImmersive;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDataBeforeSetContentView();
        // Runs before setContentView, since window features such as those in setFullScreenTheme
        // must be requested before content is set.
        setTranslucentTitleBar();
        setContentView(getContentViewId());
        // Binding must follow setContentView because views are found in the inflated layout; mBind
        // is kept for onDestroy.
        mBind = ButterKnife.bind(this);
        initAllMembersData(savedInstanceState);
    }

    /**
     * 改变为全屏主题
     */
    protected void setFullScreenTheme() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    protected void setDataBeforeSetContentView() {

    }

    protected abstract int getContentViewId();

    protected abstract void initAllMembersData(Bundle savedInstanceState);

    @Override
    public void onClick(View v) {

    }

    /**
     * Returns the status bar height only when immersive, so callers can pad content by it, and 0
     * otherwise; the activity argument is not read.
     */
    public int createStatusView(Activity activity) {
        int statusBarHeight = getStatusBarHeight();
        if (isImmersive) {
            return statusBarHeight;
        }
        return 0;
    }

    /**
     * 获取状态栏高度
     */
    public static int getStatusBarHeight() {
        return getInternalDimensionSize(Resources.getSystem(), "status_bar_height");
    }

    /**
     * Looks the dimension up by name in the platform's own resources. getIdentifier returns 0 when
     * no such resource exists, and the result then stays 0.
     */
    private static int getInternalDimensionSize(Resources res, String key) {
        int result = 0;
        int resourceId = res.getIdentifier(key, "dimen", "android");
        if (resourceId > 0) {
            result = res.getDimensionPixelSize(resourceId);
        }
        return result;
    }


    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void setTranslucentTitleBar() {
        if (isImmersive) {
            return;
        }
        isImmersive = false;
        // From API 23 on, this clears the translucent flags, lays content out behind a transparent
        // status bar and clears the light-icon flag. It then still tries a vendor light mode and
        // re-adds FLAG_TRANSLUCENT_STATUS if one applies. Below 23, only the vendor attempt can
        // make the bar immersive.
        if (hasM()) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);//设置系统UI元素的可见性
            //需要设置这个才能设置状态栏颜色 
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            //设置状态栏颜色 
            window.setStatusBarColor(Color.TRANSPARENT);//设置状态栏的背景色
            isImmersive = true;
            setDarkStatusIcon(false);
            if (StatusBarLightMode(this) != -1) {
                isImmersive = true;
                if (hasKitKat()) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                }
            }
        } else {
            if (StatusBarLightMode(this) != -1) {
                isImmersive = true;
                if (hasKitKat()) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                }
            }
        }

    }


    /**
     * @param activity
     * @return 1:MIUI 2:Flyme -1:other
     */
    public static int StatusBarLightMode(Activity activity) {
        // Tries the two reflective helpers in order, always asking for dark icons, and stops at
        // the first that succeeds; below API 19 neither is tried.
        int result = -1;
        int code = Build.VERSION.SDK_INT;
        if (code >= Build.VERSION_CODES.KITKAT) {  // 19
            if (MIUISetStatusBarLightMode(activity.getWindow(), true)) {
                result = 1;
            } else if (FlymeSetStatusBarLightMode(activity.getWindow(), true)) {
                result = 2;
            } else {
                result = -1;
            }
        }
        return result;
    }

    /**
     * Sets or clears a vendor bit in a hidden int field of the window attributes by reflection,
     * then writes the attributes back. For example, bit 0x200 with flags 0x1 and dark gives 0x201.
     * Any reflection failure, such as a missing field, is swallowed and returns false.
     */
    public static boolean FlymeSetStatusBarLightMode(Window window, boolean dark) {
        boolean result = false;
        if (window != null) {
            try {
                WindowManager.LayoutParams lp = window.getAttributes();
                Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                if (dark) {
                    value |= bit;
                } else {
                    value &= ~bit;
                }
                meizuFlags.setInt(lp, value);
                window.setAttributes(lp);
                result = true;
            } catch (Exception e) {

            }
        }
        return result;
    }


    /**
     * Reads a flag constant from a class named by string and calls the window's
     * setExtraFlags(value, mask). The flag as both arguments sets it, and 0 with the flag as mask
     * clears it. A missing class, field or method throws inside the try and yields false.
     */
    public static boolean MIUISetStatusBarLightMode(Window window, boolean dark) {
        boolean result = false;
        if (window != null) {
            Class clazz = window.getClass();
            try {
                int darkModeFlag = 0;
                Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                darkModeFlag = field.getInt(layoutParams);
                Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
                if (dark) {
                    extraFlagField.invoke(window, darkModeFlag, darkModeFlag);//状态栏透明且黑色字体
                } else {
                    extraFlagField.invoke(window, 0, darkModeFlag);//清除黑色字体
                }
                result = true;

            } catch (Exception e) {

            }
        }
        return result;
    }


    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void setDarkStatusIcon(boolean bDark) {
        if (hasKitKat()) {
            View decorView = getWindow().getDecorView();
            if (decorView != null) {
                int vis = decorView.getSystemUiVisibility();
                if (bDark) {
                    vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                } else {
                    vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
                decorView.setSystemUiVisibility(vis);
            }
        }
    }

    public boolean hasM() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }


    public boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unbind throws if called twice, so this relies on onDestroy running once per instance.
        isDestory = true;
        mBind.unbind();
    }

    protected Handler getBleHandler() {
        return null;
    }
}
