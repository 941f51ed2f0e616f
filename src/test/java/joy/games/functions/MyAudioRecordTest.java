/*
 * Exercises MyAudioRecord, which records and plays only when it holds both the storage write and
 * the audio record permissions, and asks for them under request code 321. A grant is toasted. A
 * denial leads through a dialog to the app's settings page, and each return from settings rechecks
 * both permissions, showing the dialog again until both are held. The last test covers
 * NotchCheck's system feature check.
 */
package joy.games.functions;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;

/** Recording, playback and their permission round trip, and the notch check. */
public class MyAudioRecordTest extends HostTest {
    /**
     * The order matters, since both the request and the result arrays are compared in this order.
     */
    private static final String[] BOTH = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
    private static final String OK = "权限获取成功,现在你可以正常使用发音练习功能了。";

    private void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    @Test
    public void recordsStopsAndPlaysWithBothPermissions() {
        String path = new File(activity.getFilesDir(), "voice.amr").getPath();
        grant(BOTH);
        assertTrue(MyAudioRecord.HaveRecorderPermission());
        MyAudioRecord.StartRecorder(path);
        // The recorder is captured before the stop, because the stop clears the field.
        MediaRecorder recorder = MyAudioRecord.m_mediaRecorder;
        assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(recorder).getAudioSource());
        assertEquals(path, shadowOf(recorder).getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        MyAudioRecord.StopRecorder(path);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertNull(MyAudioRecord.m_mediaRecorder);
        // A start that fails, as with the microphone in use, and the stop after it throw as the platform does.
        MyAudioRecord.m_mediaRecorder = new MediaRecorder() {
            @Override
            public void start() {
                throw new RuntimeException("start failed.");
            }

            @Override
            public void stop() {
                throw new IllegalStateException();
            }
        };
        // Both exceptions are absorbed: neither call throws, and the field is still cleared
        // afterwards.
        MyAudioRecord.StartRecorder(path);
        MyAudioRecord.StopRecorder(path);
        assertNull(MyAudioRecord.m_mediaRecorder);

        // Playback reads from the recording path, so the media info must be registered under that
        // path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MyAudioRecord.PlayLastRecord(path);
        assertTrue(MyAudioRecord.mPlayer.isPlaying());
    }

    @Test
    public void withOnePermissionMissingNothingRecordsOrPlays() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Cleared first so the final check sees only what this test did.
        MyAudioRecord.mPlayer = null;
        // One of the two permissions is not enough.
        assertFalse(MyAudioRecord.HaveRecorderPermission());
        MyAudioRecord.StartRecorder(new File(activity.getFilesDir(), "voice.amr").getPath());
        MyAudioRecord.PlayLastRecord(new File(activity.getFilesDir(), "voice.amr").getPath());
        assertNull(MyAudioRecord.m_mediaRecorder);
        assertNull(MyAudioRecord.mPlayer);
    }

    @Test
    public void requestAsksBothAndAGrantIsToasted() {
        MyAudioRecord.showDialogTipUserRequestPermission();
        // The explaining dialog must be confirmed before the system request is sent.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(321, shadowActivity.getLastRequestedPermission().requestCode);
        assertEquals(Arrays.asList(BOTH), Arrays.asList(shadowActivity.getLastRequestedPermission().requestedPermissions));
        activity.onRequestPermissionsResult(321, BOTH,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(OK, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deniedForGoodGoesToSettingsUntilBothAreGranted() {
        // The result for 321 is fed in directly, with the record permission denied.
        activity.onRequestPermissionsResult(321, BOTH,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("权限获取失败,无法使用发音练习功能。", ShadowToast.getTextOfLatestToast());
        AlertDialog settingsDialog = dialog();
        // The positive button opens this app's details page in settings.
        click(settingsDialog, DialogInterface.BUTTON_POSITIVE);
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", "joy.games", null), settings.getData());

        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A return from settings with only one permission shows a new dialog and no success toast.
        shadowActivity.receiveResult(settings, Activity.RESULT_CANCELED, null);
        AlertDialog again = dialog();
        assertNotSame(settingsDialog, again);
        assertTrue(again.isShowing());
        assertNotEquals(OK, ShadowToast.getTextOfLatestToast());

        grant(Manifest.permission.RECORD_AUDIO);
        // With both permissions held, the open dialog is dismissed and the grant is toasted.
        shadowActivity.receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertFalse(again.isShowing());
        assertEquals(OK, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notchFoundOnlyWhenDeclared() {
        assertFalse(NotchCheck.hasNotchScreen());
        // Only this declared system feature is set here, and it alone makes the screen count as
        // notched.
        shadowOf(activity.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        assertTrue(NotchCheck.hasNotchScreen());
    }
}
