/*
 * Records microphone audio to a file, stops it, and plays the last file back, all through static
 * state. StartRecorder, StopRecorder and PlayLastRecord act only when both permission flags are
 * true, and those flags start false and are set only by HaveRecorderPermission, so it must run
 * first. When permissions are missing, a dialog leads to a system request with code 321 and, if
 * the user refused for good, to the app settings screen with code 123. The activity must forward
 * onRequestPermissionsResult and onActivityResult here. Those callbacks only show toasts and
 * dialogs; they do not update the flags.
 */
package joy.games.functions;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;

public class MyAudioRecord {
    static Activity _context;

    private static  AlertDialog dialog;

    /**
     * The order matters: index 0 is storage write and index 1 is audio record, and both are read
     * by index in HaveRecorderPermission and in the result callback.
     */
    private static String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.RECORD_AUDIO};

    /**
     * At most one player at a time; PlayLastRecord replaces it.
     */
    static public MediaPlayer mPlayer;

    public static void init(Activity ac)
    {
        _context = ac;
    }

    /**
     * Null until InitRecorder runs, and set back to null after each stop, so each recording
     * session uses a new recorder.
     */
    public static MediaRecorder m_mediaRecorder;

    public static void InitRecorder()
    {
        try
        {
            // The audio source, then the output format, then the encoder, as MediaRecorder
            // requires; the output file is set later in StartRecorder, before prepare.
            m_mediaRecorder = new MediaRecorder();
            m_mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);//通过麦克风来采集
            m_mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);//设置输出文件的格式
            m_mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);//按照哪一种编码进行变化
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
    }


    //判断录音和写入权限
    static Boolean m_isReadWrite = false;
    static Boolean m_isRecorder = false;
    /**
     * On API 23 and later, returns false when either permission is denied and refreshes both
     * flags. Below 23 both flags are set to true. Nothing is requested here.
     */
    public static boolean HaveRecorderPermission()
    {
        boolean r = true;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            int readwrite_check = ContextCompat.checkSelfPermission(_context, permissions[0]);
            int recorder_check = ContextCompat.checkSelfPermission(_context, permissions[1]);

            m_isReadWrite = readwrite_check == PackageManager.PERMISSION_GRANTED;
            m_isRecorder = recorder_check == PackageManager.PERMISSION_GRANTED;

            //如果有一个没有权限
            if( m_isReadWrite && m_isRecorder)
            {

            }
            else
            {
                r = false;
            }
        }
        else {
            //安卓 23 以下引擎自动获取了权限
            m_isReadWrite = true;
            m_isRecorder = true;
        }

        return r;
    }



    /**
     * Shows a dialog that cannot be cancelled, on the UI thread. The positive button starts the
     * system request; the negative one does nothing, so the flags stay false.
     */
    public static void  showDialogTipUserRequestPermission() {

        _context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(_context).setTitle("存储或文件读写权限不可用").setMessage("由于发音练习功能需要使用手机录音和文件读写,请开启相关权限\n"+"否则，此功能将不可用。").setPositiveButton("立即开启", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startRequestPermission();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).setCancelable(false).show();
            }
        });


    }

    // 开始提交请求权限

    private static void startRequestPermission() {
        // The code 321 must match the check in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(_context, permissions, 321);
    }

    //系统获取权限结果回调

    public static void onRequestPermissionsResult(int requestCode,
                                                  String[] permissions, int[] grantResults) {
        // The parameter permissions hides the static field, so permissions[0] and permissions[1]
        // below are the names the system returned.
        if(requestCode == 321 && grantResults.length > 1){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // grantResults is read at indexes 0 and 1, matching the two entries requested in
                // startRequestPermission. An interrupted request gives empty arrays and is ignored.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    // 权限请求成功
                    // 存储相关操作或者文件读写操作
                    Toast.makeText(_context, "权限获取成功,现在你可以正常使用发音练习功能了。", Toast.LENGTH_SHORT).show();
                } else {
                    // 权限请求失败, 如果用户勾选了不再提醒那么以后再也获取不到这个权限
                    // 我们判断是否勾选了不再提醒,如果勾选了不再提醒我们需要去提示用户手动去设置中打开权限
                    boolean isRequestPermission = ActivityCompat.shouldShowRequestPermissionRationale(_context, permissions[0]);

                    boolean isRequestPermission2 = ActivityCompat.shouldShowRequestPermissionRationale(_context, permissions[1]);

                    // shouldShowRequestPermissionRationale gives false once "don't ask again" was
                    // chosen. If either permission gives false, the settings dialog is shown, and
                    // the failure toast appears in both cases.
                    if (!isRequestPermission || !isRequestPermission2) {
                        //说明用户勾选了不再提醒
                        showDialogTipUserGoToAppSettting();
                    }
                    Toast.makeText(_context, "权限获取失败,无法使用发音练习功能。", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    // 提示用户去应用设置界面手动开启权限
    private static void showDialogTipUserGoToAppSettting() {
        _context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is kept in a field so onActivityResult can dismiss it once both
                // permissions are granted.
                dialog = new AlertDialog.Builder(_context).setTitle("存储或文件读写权限不可用").setMessage("但自动获取权限被关闭,请手动开启相关权限\n"+"否则，此功能将不可用。").setPositiveButton("立即开启", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goToAppSetting();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).setCancelable(false).show();
            }
        });

    }

    // 跳转到当前应用的设置界面

    private static void goToAppSetting() {
        Intent intent = new Intent();

        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        Uri uri = Uri.fromParts("package", _context.getPackageName(), null);

        intent.setData(uri);

        // The code 123 matches the check in onActivityResult, which rechecks both permissions
        // after the user leaves settings.
        _context.startActivityForResult(intent, 123);

    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 123) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                int writeStoragePermission = ContextCompat.checkSelfPermission(_context, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                int recordPermission = ContextCompat.checkSelfPermission(_context, Manifest.permission.RECORD_AUDIO);

                // The settings dialog returns while either permission is still missing.
                if (writeStoragePermission != PackageManager.PERMISSION_GRANTED || recordPermission != PackageManager.PERMISSION_GRANTED) {
                    showDialogTipUserGoToAppSettting();
                } else {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    Toast.makeText(_context, "权限获取成功,现在你可以正常使用发音练习功能了。", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    public static void StartRecorder(String filepath)
    {
        // Nothing happens when either flag is false. Failures from prepare or start, such as a
        // microphone in use, are only printed.
        if (m_isRecorder && m_isReadWrite) {
            try {
                if (m_mediaRecorder == null) {
                    InitRecorder();
                }

                // setOutputFile must come before prepare. If a recorder from an unstopped session
                // is still set, it has already started, and this call throws an
                // IllegalStateException, which is caught below.
                m_mediaRecorder.setOutputFile(filepath);
                m_mediaRecorder.prepare();
                m_mediaRecorder.start();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void StopRecorder(String filepath)
    {
        if (m_isRecorder && m_isReadWrite) {
            if (m_mediaRecorder != null) {
                try {
                    m_mediaRecorder.stop();
                } catch (RuntimeException e) {
                    // Thrown when no audio was recorded yet, or the start had failed.
                    e.printStackTrace();
                }
                // The recorder is released and the field cleared, so the next StartRecorder
                // builds and configures a fresh recorder.
                m_mediaRecorder.reset();
                m_mediaRecorder.release();
                m_mediaRecorder = null;
            }
        }
    }

    public static void PlayLastRecord(String filepath)
    {
        if (m_isRecorder && m_isReadWrite) {

            // The previous player is stopped and released before a new one is made. A player that
            // could not open the file is released at once.
            if (mPlayer != null)
            {
                mPlayer.stop();
                mPlayer.release();
            }
            mPlayer = new MediaPlayer();

            try {
                mPlayer.setDataSource(filepath);
                mPlayer.prepare();
                // Playback runs asynchronously. The player stays in mPlayer after it finishes and
                // is released only by the next call.
                mPlayer.start();
            } catch (IOException e) {
                mPlayer.release();
                mPlayer = null;
            }

        }
    }


}
