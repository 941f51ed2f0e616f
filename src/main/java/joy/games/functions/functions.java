/*
 * Static helpers for one Activity: a text-to-speech engine, audio streamed from a URL, sharing,
 * store links, copying an image into the gallery and launching other apps. init must run before
 * any other method, because every helper reads the shared _context. doInitTTS creates the shared
 * _tts engine. When Chinese speech is unavailable it shows a dialog that either opens the speech
 * settings or installs an APK bundled in assets, which copyApkFromAssets writes to the cache
 * first. A single shared MediaPlayer serves PlayNetUrlSound and StopAllNetUrlSound. The singleton
 * from getInstance receives permission results for copyToPhoto, and the class also reacts to
 * package-added broadcasts.
 */
package joy.games.functions;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import joy.games.IPermissionGetResult;

public class functions extends BroadcastReceiver implements IPermissionGetResult {
    /**
     * Created on the first getInstance call and returned unchanged after that; it is passed as the
     * permission listener.
     */
    private static functions _instance;
    /**
     * Shared speech engine; null means speech is off, and doReadText and doStopReadText check for
     * that before use.
     */
    private static TextToSpeech _tts;
    /**
     * Assigned only by init; all static helpers dereference it, so init has to come first.
     */
    static Activity _context;
    /**
     * These three credential values start as literals and are replaced together by
     * setBaiDuSpeachKey.
     */
    static String _baiduSpeack_AppId = "YOUR_BAIDU_APP_ID";
    static String _baiduSpeack_AppKey = "YOUR_BAIDU_APP_KEY";
    static String _baiduSpeack_AppSecret = "YOUR_BAIDU_APP_SECRET";
    public static void  init(Activity activity) {
        _context = activity;

    }
    public static functions getInstance() {
        if(_instance==null) {_instance = new functions();}
        return _instance;


    }


    public static void setBaiDuSpeachKey(String AppId,String AppKey,String AppSecret) {
        _baiduSpeack_AppId = AppId;
        _baiduSpeack_AppKey = AppKey;
        _baiduSpeack_AppSecret = AppSecret;
    }

    /**
     * Fills a Rect with the visible display frame through a new View built on _context and returns
     * its width in pixels.
     */
    public static int getUIViewWidth(){


        Rect r = new Rect();


        View view = new View(_context);
        view.getWindowVisibleDisplayFrame(r);
        return r.width();
    }
    /**
     * Same as getUIViewWidth but returns the frame's height.
     */
    public static int getUIViewHeight(){


        Rect r = new Rect();


        View view = new View(_context);
        view.getWindowVisibleDisplayFrame(r);
        return r.height();
    }

    /**
     * Joins installed package names with commas, for example "a.b,c.d". The comma goes only before
     * the second and later names, and an empty list gives "".
     */
    public static String GetInstallApps()
    {
        StringBuilder apps = new StringBuilder();
        for (PackageInfo info : _context.getPackageManager().getInstalledPackages(0)) {
            if (apps.length() > 0) {apps.append(",");}
            apps.append(info.packageName);
        }
        return apps.toString();
    }


    /**
     * Returns "wifi" followed by the MAC address, or followed by the ANDROID_ID when the MAC is
     * the fixed placeholder. Any exception is caught and printed, such as a null manager or a null
     * address dereferenced at the length check, and the result is then "".
     */
    public static String GetDeviceIdentify(){



        StringBuilder deviceId = new StringBuilder();
        try {
            //wifi mac地址
            WifiManager wifi = (WifiManager) _context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            String wifiMac = info.getMacAddress();

            // From Android 6.0 every device answers the same placeholder, so the device's
            // ANDROID_ID stands in for it.
            if ("02:00:00:00:00:00".equals(wifiMac)) {
                wifiMac = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }


            // Values of four characters or fewer are rejected, so the method returns an empty
            // string instead of a short ID.
            if (wifiMac.length()> 4 ) {
                deviceId.append("wifi");
                deviceId.append(wifiMac);
                Log.e("getDeviceId : ", deviceId.toString());
                return deviceId.toString();
            }



        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e("getDeviceId : ", deviceId.toString());
        return deviceId.toString();
    }

    /**
     * Copies an asset to path in 1024-byte chunks and returns true only after the whole copy and
     * both closes succeed. An IOException leaves the result false. createNewFile does not fail on
     * an existing file, and FileOutputStream then truncates it.
     */
    public static boolean copyApkFromAssets(Context context, String fileName, String path) {
        boolean copyIsFinish = false;
        try {
            InputStream is = context.getAssets().open(fileName);
            File file = new File(path);
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            byte[] temp = new byte[1024];
            int i = 0;
            // read returns -1 at end of stream, so the loop ends there, and no zero-length writes
            // happen.
            while ((i = is.read(temp)) > 0) {
                fos.write(temp, 0, i);
            }
            fos.close();
            is.close();
            copyIsFinish = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return copyIsFinish;
    }


    /**
     * The engine starts asynchronously, so _tts is non-null right away but usable only once onInit
     * reports SUCCESS. If init fails, nothing is shown and _tts keeps the failed engine.
     */
    public static void doInitTTS(){
        _tts = new TextToSpeech(_context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    int result = _tts.setLanguage(Locale.CHINESE);

                    // Any other result leads to the dialog, including LANG_COUNTRY_AVAILABLE,
                    // LANG_MISSING_DATA and LANG_NOT_SUPPORTED.
                    if ((result != TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) && (result != TextToSpeech.LANG_AVAILABLE) ) {
                        AlertDialog.Builder build = new AlertDialog.Builder(_context);
                        build.setTitle("提示");
                        // If the engine package is present, the missing language means it is not
                        // the default engine, so the dialog only offers the settings screen.
                        if(functions.isAppInstalled("com.baidu.duersdk.opensdk")) {
                            build.setMessage("您的手机已经安装TTS中文语音引擎,但是没有设置为默认引擎(因此无法使用文本朗读功能),请在设置中将'度秘语音引擎3.0'设置为默认语音引擎,\n是否去设置?");
                            //NeutralButton表示中立位置的按钮
                            build.setNeutralButton("不去了", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Clearing the engine turns later doReadText calls into no-ops
                                    // instead of speaking with an engine that lacks the language.
                                    _tts = null;
                                }

                            });
                            build.setNegativeButton("去设置", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens the system speech-settings screen by its action
                                    // string; _tts is kept, so it can work after the user changes
                                    // the default.
                                    Intent intent = new Intent("com.android.settings.TTS_SETTINGS");
                                    _context.startActivity(intent);
                                }

                            });

                            build.show();
                        }else{

                            //复制'度秘语音引擎3.0'到应用自己的缓存目录，别的应用无法替换它
                            final File apk = new File(_context.getCacheDir(), "tts.apk");


                            // The install offer appears only when the asset copied completely;
                            // otherwise the fallback message below is shown.
                            if(functions.copyApkFromAssets(_context,"tts.apk",apk.getAbsolutePath())){


                                build.setMessage("您的手机尚未安装TTS中文语音引擎,因此无法使用文本朗读功能,现在是否安装？");
                                build.setNegativeButton("安装", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        Uri apkUri;
                                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            apkUri = FileProvider.getUriForFile(_context, _context.getPackageName() + ".fileprovider", apk);
                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        }else{
                                            // The installer reads the file itself here; only this app can write it.
                                            apk.setReadable(true, false);
                                            apkUri = Uri.fromFile(apk);
                                        }
                                        intent.setDataAndType(apkUri,
                                                "application/vnd.android.package-archive");
                                        _context.startActivity(intent);




                                    }

                                });
                                build.setNeutralButton("不安装", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        _tts = null;
                                    }

                                });

                                build.show();


                            }else{
                                // The asset could not be copied, so the dialog only informs the
                                // user and speech is turned off.
                                build.setMessage("您的手机尚未安装TTS中文语音引擎,请安装后再试,(未安装无法使用文本朗读功能)");
                                //NeutralButton表示中立位置的按钮
                                build.setNeutralButton("确定", null);

                                build.show();
                                _tts = null;
                            }

                        }

                    }


                }
            }



        });

    }
    /**
     * Created lazily by PlayNetUrlSound and then reused for every later URL; it is never released
     * here.
     */
    public static MediaPlayer m_mediaPlayer;

    /**
     * Stops only when something is playing. reset always runs, returning the player to its idle
     * state so the next setDataSource is allowed.
     */
    public static void StopAllNetUrlSound()
    {

        if(null == m_mediaPlayer ){
            return ;
        }

        if(m_mediaPlayer.isPlaying()){

            m_mediaPlayer.stop();
        }

        m_mediaPlayer.reset();


    }
    /**
     * reset comes first because setDataSource is legal only in the idle state. prepareAsync
     * returns immediately, and playback begins in onPrepared once buffering allows.
     */
    public static void PlayNetUrlSound(String urlString) {


        if(null == m_mediaPlayer ){
            m_mediaPlayer = new MediaPlayer();
            m_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        try {
            m_mediaPlayer.reset();
            m_mediaPlayer.setDataSource(urlString);
            m_mediaPlayer.prepareAsync();
            m_mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    m_mediaPlayer.start();
                }

            });


        } catch (IllegalArgumentException e) {
            Log.e("111", "player error:" + e.getMessage());
            e.printStackTrace();
        } catch (SecurityException e) {
            Log.e("111", "player error:" + e.getMessage());
            e.printStackTrace();
        } catch (IllegalStateException e) {
            Log.e("111", "player error:" + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("111", "player error:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Stops current speech first; QUEUE_FLUSH also drops any pending utterances, so only the new
     * text is spoken.
     */
    public static void doReadText(String text) {
        functions.doStopReadText();
        if(_tts != null) {_tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);}
    }
    public static void doStopReadText() {
        if(_tts != null) {_tts.stop();}
    }
    /**
     * Checks the two storage permissions in order. At the first one missing it requests that
     * permission (request code 10001) and returns false, so the caller must call again after the
     * grant. Otherwise it returns true even when the insert below fails.
     */
    public static boolean copyToPhoto(String filePath,String fileName) {

        String[] permissions ={Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE};
        for(String per : permissions){
            if(!MyPermission.getInstance().isHavePermission(per)){
                MyPermission.getInstance().doRequestPermission(per,10001,functions.getInstance());
                return false;
            }

        }

        try {
            // Inserts the image into the MediaStore images collection with fixed title and
            // description strings. A missing file is only printed.
            MediaStore.Images.Media.insertImage(_context.getContentResolver(),filePath, "title", "description");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        //最后通知图库更新
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {


            MediaScannerConnection.scanFile(_context, new String[]{ filePath }, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mediaScanIntent.setData(uri);
                    _context.sendBroadcast(mediaScanIntent);
                }
            });
        } else {
            Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED,
                    Uri.parse("file://" + filePath));
            _context.sendBroadcast(intent);
        }

        return true;

    }
    /**
     * Acts only when the delivering context is the same object as _context. On a package-added
     * action it shows a dialog pointing to the speech settings.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == _context) {
            String action = intent.getAction();
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {//检查到安装包被添加
                AlertDialog.Builder build = new AlertDialog.Builder(_context);
                build.setTitle("提示");
                build.setMessage("语音引擎安装完成,请在设置中将'度秘语音引擎3.0'设置为默认语音引擎!");
                //NeutralButton表示中立位置的按钮
                build.setNeutralButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent("com.android.settings.TTS_SETTINGS");
                        _context.startActivity(intent);
                    }

                });

                build.show();

            }

        }

    }

    /**
     * Opens this app's own page through the market: scheme; with no store app installed,
     * startActivity throws ActivityNotFoundException.
     */
    public static void doRate() {

        Uri uri = Uri.parse("market://details?id=" + _context.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        _context.startActivity(intent);
    }
    public static void doOpenStoreUrl(String url) {
        Uri uri = Uri.parse("market://details?id=" + url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        _context.startActivity(intent);
    }
    /**
     * Builds the file path as external storage root + "/DCIM/Screenshots/" + imgName, so "a.png"
     * becomes ".../DCIM/Screenshots/a.png". It returns silently when storage is not mounted.
     */
    public static void doShareImage(String imgName, String text,String title) {
        String path ="";
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
            if (path == null) {
                return;
            } else {
                path=path  +"/DCIM/Screenshots/"    ;
            }
        } else {
            return;
        }
        Log.e("111", "shareimg:"+imgName);

        Intent shareImg = new Intent(Intent.ACTION_SEND);
        shareImg.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri imageUri;
        // getUriForFile throws IllegalArgumentException unless the provider's path configuration
        // covers this directory.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(_context, _context.getPackageName() + ".fileprovider", new File(path+imgName));
            shareImg.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }else{
            imageUri = Uri.fromFile(new File(path+imgName));
        }

        shareImg.putExtra(Intent.EXTRA_STREAM, imageUri);
        shareImg.putExtra(Intent.EXTRA_TEXT, text);
        shareImg.putExtra(Intent.EXTRA_SUBJECT, title);

        shareImg.setType("image/*");
        _context.startActivity(Intent.createChooser(shareImg, "分享"));
    }

    /**
     * The value is a duration in milliseconds passed straight to Vibrator.vibrate.
     */
    public static void doShake(int Milliseconds) {


        Vibrator vibrator = (Vibrator)_context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(Milliseconds);

    }
    /**
     * Any scheme is accepted; if no activity handles the URI, startActivity throws
     * ActivityNotFoundException.
     */
    public static void doOpenUrl(String url) {


        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        _context.startActivity(intent);
    }
    /**
     * Treats the package as installed unless the lookup throws NameNotFoundException.
     */
    public static  boolean isAppInstalled(String packageName){
        PackageManager packageManager = _context.getPackageManager();

        boolean installed = true;

        try {

            packageManager.getPackageInfo(packageName,PackageManager.GET_ACTIVITIES);

        } catch (PackageManager.NameNotFoundException e) {
            installed= false;

        }

        return installed;
    }
    public static void doRunTaobao(String url) {
        if (functions.isAppInstalled("com.taobao.taobao")) {


            _context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!url.contains("手机淘宝"))
                    {
                        functions.doOpenUrl("http://" +
                                url);
                        return;
                    }
                    //创建intent对象
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    //获取剪切板管理者
                    ClipboardManager cmb=
                            (ClipboardManager)
                                    _context.getSystemService(
                                            Context.CLIPBOARD_SERVICE);
                    //把内容装到粘贴板里
                    cmb.setPrimaryClip(
                            ClipData.newPlainText(
                                    null, url));
                    //把uri封装成对象
                    Uri content_url=Uri.parse("taobao://");
                    intent.setData(content_url);
                    //指定包名和类名打开手机淘宝
                    intent.setClassName("com.taobao.taobao",
                            "com.taobao.tao.welcome.Welcome");
                    //开始跳转
                    _context.startActivity(intent);
                }
            });


        }else {
            if(_context ==null) {
                Log.e("111","doRunTaobao error _context == null ");

                return;
            }
            _context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder build = new AlertDialog.Builder(_context);
                    build.setTitle("您的手机没有安装[手机淘宝]客户端,请安装后再试!");
                    build.show();


                }
            });

        }

    }
    /**
     * Callbacks for the permission request made in copyToPhoto; both leave the copy to be retried
     * by the caller.
     */
    @Override
    public void onPermissionGetOk(int reqcode)
    {
    }
    @Override
    public void onPermissionGetFaild(int reqcode)
    {

    }

}
