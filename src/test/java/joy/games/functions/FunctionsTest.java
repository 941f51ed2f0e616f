/*
 * Checks the system calls that functions exposes to the game. Each test sets shadow state, calls
 * the static method, and then reads the resulting intent, dialog, toast or shadow state. The
 * text-to-speech paths branch on whether Chinese is available and whether the speech engine
 * package is installed. The storage and share paths depend on permissions and on the storage
 * state.
 */
package joy.games.functions;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

/** The system calls that the game makes through functions, on a running AppActivity. */
public class FunctionsTest extends HostTest {

    /**
     * A bare PackageInfo is enough for lookups by package name to succeed; no activities or
     * metadata are registered with it.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /**
     * The listener is called by hand with SUCCESS to drive the code that runs after the engine
     * starts.
     */
    private static ShadowTextToSpeech initTts() {
        functions.doInitTTS();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    @Test
    public void screenSizeDeviceIdAndKeys() {
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, functions.getUIViewWidth());
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels, functions.getUIViewHeight());

        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("0a:1b:2c:3d:4e:5f");
        shadowOf(wifi).setConnectionInfo(info);
        // A real MAC address comes back prefixed with wifi. A null MAC gives an empty string. The
        // MAC 02:00:00:00:00:00 makes it fall back to ANDROID_ID, with the same prefix.
        assertEquals("wifi0a:1b:2c:3d:4e:5f", functions.GetDeviceIdentify());
        shadowOf(info).setMacAddress(null);
        assertEquals("", functions.GetDeviceIdentify());
        shadowOf(info).setMacAddress("02:00:00:00:00:00");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        assertEquals("wifi0123456789abcdef", functions.GetDeviceIdentify());

        functions.setBaiDuSpeachKey("id", "key", "secret");
        // The three values are kept as given, in static fields.
        assertEquals(Arrays.asList("id", "key", "secret"), Arrays.asList(functions._baiduSpeack_AppId,
                functions._baiduSpeack_AppKey, functions._baiduSpeack_AppSecret));
    }

    @Test
    public void installedApps() {
        assertFalse(functions.isAppInstalled("com.taobao.taobao"));
        install("com.taobao.taobao");
        assertTrue(functions.isAppInstalled("com.taobao.taobao"));
        // The result is package names joined by commas, and it includes the app's own package.
        assertTrue(Arrays.asList(functions.GetInstallApps().split(",")).containsAll(
                Arrays.asList("joy.games", "com.taobao.taobao")));
    }

    @Test
    public void ttsWithChineseReadsAndStops() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINESE);
        ShadowTextToSpeech tts = initTts();
        // With Chinese available, no dialog follows init.
        assertNull(dialog());
        functions.doReadText("你好");
        assertEquals("你好", tts.getLastSpokenText());
        // QUEUE_FLUSH makes each new text replace whatever is being spoken.
        assertEquals(TextToSpeech.QUEUE_FLUSH, tts.getQueueMode());
        functions.doStopReadText();
        assertTrue(tts.isStopped());
    }

    @Test
    public void ttsWithEngineInstalledLeadsToSettings() {
        // With the engine package present but no Chinese voice, the dialog's negative button opens
        // the text-to-speech settings.
        install("com.baidu.duersdk.opensdk");
        initTts();
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("com.android.settings.TTS_SETTINGS", nextStarted().getAction());
    }

    @Test
    public void ttsWithoutEngineCopiesAndOffersTheInstall() {
        // Without that package, init copies an installer to the cache as tts.apk. The negative
        // button then installs it through the FileProvider cache root with read access granted.
        initTts();
        assertTrue(new File(activity.getCacheDir(), "tts.apk").exists());
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        Intent install = nextStarted();
        assertEquals(Uri.parse("content://joy.games.fileprovider/cache/tts.apk"), install.getData());
        assertNotEquals(0, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void playsUrlSoundAndStops() {
        String url = "http://localhost/sound.mp3";
        // Robolectric needs media info for a data source before prepare can succeed; here the
        // duration is 1000 ms with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        functions.PlayNetUrlSound(url);
        // Preparation completes on the main looper, so the player reports playing only after the
        // looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(functions.m_mediaPlayer.isPlaying());
        functions.StopAllNetUrlSound();
        // Stopping leaves the player object in the field, reset to IDLE.
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(functions.m_mediaPlayer).getState());
    }

    @Test
    public void copyToPhotoAsksPermissionThenScans() {
        String path = new File(activity.getFilesDir(), "shot.png").getPath();
        // Each call asks for the next missing storage permission and returns false: read is
        // requested under code 10001, then write once read is granted. Only with both does it
        // return true and pass the path to the media scanner.
        assertFalse(functions.copyToPhoto(path, "shot.png"));
        assertEquals(10001, shadowActivity.getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertFalse(functions.copyToPhoto(path, "shot.png"));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowActivity.getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(functions.copyToPhoto(path, "shot.png"));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
    }

    @Test
    public void packageAddedNoticeLeadsToSettings() {
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.baidu.duersdk.opensdk"));
        // Sent with the application context, the notice shows nothing; only an Activity context
        // gets the dialog, whose neutral button opens the text-to-speech settings.
        functions.getInstance().onReceive(activity.getApplicationContext(), added);
        assertNull(dialog());
        functions.getInstance().onReceive(activity, added);
        click(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals("com.android.settings.TTS_SETTINGS", nextStarted().getAction());
    }

    @Test
    public void storeAndWebPages() {
        functions.doRate();
        // doRate opens the store page for the app's own package.
        assertEquals(Uri.parse("market://details?id=joy.games"), nextStarted().getData());
        functions.doOpenStoreUrl("com.example.game");
        assertEquals(Uri.parse("market://details?id=com.example.game"), nextStarted().getData());
        functions.doOpenUrl("http://localhost/page");
        Intent web = nextStarted();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("http://localhost/page"), web.getData());
    }

    @Test
    public void shareImageNeedsStorageThenOpensChooser() {
        // Sharing is skipped while external storage is unmounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        functions.doShareImage("shot.png", "text", "title");
        assertNull(nextStarted());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        functions.doShareImage("shot.png", "text", "title");
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The image is looked up under DCIM/Screenshots on external storage and shared as a
        // FileProvider content URI with read access.
        assertEquals(Uri.parse("content://joy.games.fileprovider/external/DCIM/Screenshots/shot.png"),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertNotEquals(0, share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertEquals("text", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("title", share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void shakeVibrates() {
        functions.doShake(300);
        // The duration is passed through in milliseconds.
        assertEquals(300, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void taobaoOpensAppUrlOrTellsItIsMissing() {
        functions.doRunTaobao("item.taobao.com/1");
        // With the package absent, only an alert is shown and nothing starts.
        assertEquals("您的手机没有安装[手机淘宝]客户端,请安装后再试!", shadowOf(dialog()).getTitle().toString());
        assertNull(nextStarted());

        install("com.taobao.taobao");
        functions.doRunTaobao("item.taobao.com/1");
        assertEquals(Uri.parse("http://item.taobao.com/1"), nextStarted().getData());
        functions.doRunTaobao("【手机淘宝】 item");
        Intent taobao = nextStarted();
        // Text with the bracketed marker is copied to the clipboard, and the app is opened at its
        // welcome screen.
        assertEquals("com.taobao.tao.welcome.Welcome", taobao.getComponent().getClassName());
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("【手机淘宝】 item", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
