/*
 * Requests one Android permission at a time and routes the result to the IPermissionGetResult that
 * asked for it, keyed by request code. doRequestPermission issues the request and stores the
 * target. The activity must forward onRequestPermissionsResult, which calls onPermissionGetOk or
 * onPermissionGetFaild depending on the first grant result. init must run first, since every check
 * uses _appActivity.
 */
package joy.games.functions;

import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

import joy.games.IPermissionGetResult;

import org.cocos2dx.cpp.AppActivity;

public class MyPermission {


    //中间静态变量，记录当前APP
    public static AppActivity _appActivity;
    static MyPermission _instance = null;

    //记录权限码词典
    Map<Integer, IPermissionGetResult> _permissionTarget = new HashMap<>();

    public static void init(AppActivity appActivity)
    {
        _appActivity = appActivity;
    }

    public static MyPermission getInstance()
    {
        if(_instance == null)
            _instance = new MyPermission();

        return _instance;
    }

    //查询是否已经获取权限
    public boolean isHavePermission(String perm)
    {
        return ContextCompat.checkSelfPermission(_appActivity, perm) == PackageManager.PERMISSION_GRANTED;
    }

    //尝试申请权限
    public  void doRequestPermission(String permission, int permissionCode, IPermissionGetResult callBackTaget )
    {
        String[] permissions = new String[]{permission};

        // The result comes back later through the activity callback, so storing the target after
        // issuing the request still comes before the result is dispatched.
        ActivityCompat.requestPermissions(_appActivity, permissions, permissionCode);
        //记录
        _permissionTarget.put(permissionCode, callBackTaget);
    }

    //权限请求结果回调
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // An empty result array, as from an interrupted request, dispatches nothing, so the
            // caller gets no callback. Below API 23 nothing is dispatched either.
            if(grantResults.length > 0)
            {
                if(grantResults[0] != PackageManager.PERMISSION_GRANTED)
                {
                    if(_permissionTarget.containsKey(requestCode))
                    {
                        _permissionTarget.get(requestCode).onPermissionGetFaild(requestCode);
                    }
                }
                else
                {
                    //权限获取成功
                    if(_permissionTarget.containsKey(requestCode))
                    {
                        _permissionTarget.get(requestCode).onPermissionGetOk(requestCode);
                    }
                }
            }
        }
    }

}
