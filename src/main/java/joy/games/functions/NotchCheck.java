/*
 * Decides whether the screen has a cutout by trying several vendor-specific checks and then the
 * platform DisplayCutout API. hasNotchScreen ORs them in order, and the first one that is true
 * decides. The vendor checks use reflection or a system feature flag, and any failure counts as
 * "no notch". init must set the activity first, because every check reads mActivity.
 */
package joy.games.functions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NotchCheck {

    /**
     * Feature bit passed to the reflective isFeatureSupport call.
     */
    public static final int VIVO_NOTCH = 0x00000020;//是否有刘海
    public static final int VIVO_FILLET = 0x00000008;//是否有圆角

    static Activity  mActivity ;

    public static void init(Activity activity)
    {
        mActivity  = activity;
    }

    public static boolean hasNotchScreen() {

        // The checks short-circuit, so later checks are skipped once one reports a notch.
        if (getInt("ro.miui.notch", mActivity) == 1 || hasNotchAtHuawei(mActivity) || hasNotchAtOPPO(mActivity) || hasNotchAtVivo(mActivity) || isAndroidP(mActivity) != null) {
            Log.e("111","have notch");
            return true;
        }else {
            Log.e("111","not have notch");
            return  false;
        }



    }

    /**
     * Returns the cutout, or null below API 28. It is also null when the decor view is not yet
     * attached, since getRootWindowInsets gives null then, so a call made too early reports no
     * cutout.
     */
    public static DisplayCutout isAndroidP(Activity activity){

        // android 9.0 后可以用, >= 28
        DisplayCutout displayCutout = null;

        WindowInsets windowInsets = null;
        View decorView = activity.getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (decorView != null) {
                windowInsets = decorView.getRootWindowInsets();
            }
        }

        if (windowInsets != null) {
            displayCutout = windowInsets.getDisplayCutout();
        }


        return displayCutout;
    }


    /**
     * Reads an int system property through the hidden SystemProperties class, but only when the
     * manufacturer check passes. Returns 0 for other devices, for a missing property, or when
     * reflection fails.
     */
    public static int getInt(String key, Activity activity) {
        int result = 0;

        if(isXiaomi()){
            try {
                @SuppressLint("PrivateApi")
                Class<?> systemPropertiesClass =activity.getClassLoader().loadClass("android.os.SystemProperties");
                Method get =  systemPropertiesClass.getMethod("getInt", String.class, int.class);
                // getInt is static, so the receiver passed to invoke is ignored.
                result = (int) get.invoke(systemPropertiesClass, key, 0);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        return result;
    }


    public static boolean hasNotchAtHuawei(Context context) {

        boolean ret = false;
        try {
            Class<?> HwNotchSizeUtil = context.getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            // A static method is invoked reflectively; a missing class, a missing method or any
            // other throwable leaves ret false.
            ret = (boolean) get.invoke(HwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            Log.e("111", "hasNotchAtHuawei ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("111", "hasNotchAtHuawei NoSuchMethodException");
        } catch (Exception e) {
            Log.e("111", "hasNotchAtHuawei Exception");
        } catch (Throwable t) {
        }
        return ret;
    }


    public static boolean hasNotchAtVivo(Context context) {

        boolean ret = false;
        try {
            @SuppressLint("PrivateApi")
            Class<?> ftFeature = context.getClassLoader().loadClass("android.util.FtFeature");
            Method get = ftFeature.getMethod("isFeatureSupport", int.class);
            // The same reflective pattern, asking whether the notch feature bit is supported; any
            // failure leaves ret false.
            ret = (boolean) get.invoke(ftFeature, VIVO_NOTCH);
        } catch (ClassNotFoundException e) {
            Log.e("111", "hasNotchAtVivo ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("111", "hasNotchAtVivo NoSuchMethodException");
        } catch (Exception e) {
            Log.e("111", "hasNotchAtVivo Exception");
        } catch (Throwable t) {
        }
        return ret;
    }


    public static boolean hasNotchAtOPPO(Context context) {
        // Asks PackageManager for a vendor system feature flag; no reflection is needed.
        return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    public static boolean isXiaomi() {
        // An exact, case-sensitive match on Build.MANUFACTURER.
        return "Xiaomi".equals(Build.MANUFACTURER);
    }


}
