/*
 * Converts between dp, sp and pixel sizes and reads screen dimensions. Every method except
 * getDisplayInfo uses the application context's display metrics rather than any passed-in context.
 * A lazily created single instance serves the instance methods, while the sp conversions are
 * static. Width scaling treats 480 pixels as the reference width.
 */
package com.velbetro.langren.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import com.velbetro.langren.constart.BaseApplication;

/**
 * @Description: 屏幕尺寸与像素密度工具类
 */
public class DensityUtils {
    private static DensityUtils instance;

    /**
     * Created on the first call and kept for the rest of the process.
     */
    public static DensityUtils getInstance() {
        if (instance == null) {
            instance = new DensityUtils();
        }
        return instance;
    }

    /**
     * 得到屏幕宽度
     *
     * @return 屏幕宽度(像素)
     */
    public int getScreenWidth() {
        return BaseApplication.getContext().getResources()
                .getDisplayMetrics().widthPixels;
    }

    /**
     * 得到屏幕高度
     *
     * @return 屏幕高度(像素)
     */
    public int getScreenHeight() {
        return BaseApplication.getContext().getResources()
                .getDisplayMetrics().heightPixels;
    }

    /**
     * dp转换像素
     *
     * @param dp
     * @return 像素值
     */
    public int dpToPx(float dp) {
        // Adding 0.5 before the int cast rounds half up for non-negative results. Density 1.5 and
        // 11dp give 16.5 + 0.5 = 17.0, so 17 px.
        return (int) (getDensity(BaseApplication.getContext()) * dp + 0.5);
    }

    /**
     * 像素转dp
     */
    public int pxToDp(int px) {
        // Same rounding in reverse: 100 px at density 1.5 is 66.67 + 0.5, truncated to 67 dp.
        return (int) (px / getDensity(BaseApplication.getContext()) + 0.5);
    }


    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 sp
     */
    public static int pxToSp(float pxValue) {
        // scaledDensity includes the user's font size setting, so sp results change with that
        // setting while dp results do not.
        final float fontScale = BaseApplication.getContext().getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / fontScale + 0.5f);
    }

    /**
     * 根据手机的分辨率从 sp 的单位 转成为 px(像素)
     */
    public static int spToPx(float spValue) {
        final float fontScale = BaseApplication.getContext().getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    /**
     * 返回 px/dp 值.
     */
    private float getDensity(Context context) {
        return BaseApplication.getContext().getResources().getDisplayMetrics().density;
    }

    /**
     * @Description: 得到屏幕显示信息
     */
    public String getDisplayInfo(Context context) {
        DisplayMetrics dm = context.getApplicationContext().getResources().getDisplayMetrics();
        int mWidthPixels = dm.widthPixels;
        int mHeightPixels = dm.heightPixels;
        float mDensity = dm.density;
        float mXDpi = dm.xdpi;
        float mYDpi = dm.ydpi;
        String str = "";
        str += "The absolute width:" + String.valueOf(mWidthPixels) + "pixels\n";
        str += "The absolute heightin:" + String.valueOf(mHeightPixels) + "pixels\n";
        str += "The logical density of the display.:" + String.valueOf(mDensity) + "\n";
        str += "X dimension :" + String.valueOf(mXDpi) + "pixels per inch\n";
        str += "Y dimension :" + String.valueOf(mYDpi) + "pixels per inch\n";
        return str;
    }

    /**
     * 得到480宽下的百分比 宽度
     *
     * @return 宽度
     */
    public int getWidthPercent() {
        // Integer math multiplies before dividing to keep precision. A 1080 px wide screen gives
        // 108000 / 480 = 225.
        return getScreenWidth() * 100 / 480;
    }

    /**
     * 得到480宽下的当前到当前宽度的比
     *
     * @param width
     * @return 宽度
     */
    public int getWidthByRatio(int width) {
        // Scales a size designed for a 480 px wide screen. Width 100 on a 720 px screen gives
        // 72000 / 480 = 150.
        return getScreenWidth() * width / 480;
    }

    /**
     * 获取状态栏高度
     *
     * @return 状态栏高度(像素)
     */
    public int getStatusBarHeight() {
        Class<?> c = null;
        Object obj = null;
        java.lang.reflect.Field field = null;
        int x = 0, statusBarHeight = 0;
        try {
            // Reads the platform's internal status_bar_height resource id by reflection. Any
            // failure, such as the class being unavailable, is caught and 0 is returned.
            c = Class.forName("com.android.internal.R$dimen");
            obj = c.newInstance();
            field = c.getField("status_bar_height");
            x = Integer.parseInt(field.get(obj).toString());
            statusBarHeight = BaseApplication.getContext().getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusBarHeight;
    }

}
