/*
 * Drives the photo and album flows end to end on a running AppActivity. The test plays the
 * system's part: it grants permissions and feeds activity results, then uses nativeCalls to read
 * what the game was told. The request code for the camera permission is the permission name's
 * hashCode, so results must come back under that exact code to resume the waiting job.
 */
package joy.games.functions;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** The start, the camera and album jobs, and the permission routing that they rest on. */
public class AppActivityTest extends HostTest {
    /**
     * Same code that doTakePhoto is shown to request with; a result under any other code is
     * ignored, as the last test checks.
     */
    private static final int CAMERA_CODE = Manifest.permission.CAMERA.hashCode();

    private void grantCamera() {
        // The shadow grant comes first so that later permission checks pass, and the result call
        // then resumes the job that was waiting.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(CAMERA_CODE, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    @Test
    public void startInitialisesHelpersAndRegistersTheReceiver() {
        assertSame(activity, functions._context);
        assertSame(activity, CameraTakePhoto._context);
        assertSame(activity, MyPermission._appActivity);
        assertSame(activity, MyAudioRecord._context);
        assertSame(activity, NotchCheck.mActivity);
        boolean registered = false;
        for (ShadowApplication.Wrapper w : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
            // The |= keeps the flag true once any registered receiver is this exact instance with
            // both the action and the package scheme.
            registered |= w.broadcastReceiver == functions.getInstance()
                    && w.intentFilter.hasAction(Intent.ACTION_PACKAGE_ADDED) && w.intentFilter.hasDataScheme("package");
        }
        assertTrue(registered);
    }

    @Test
    public void takePhotoAsksCameraThenRunsCameraAndCropToTheGame() throws Exception {
        String path = new File(activity.getFilesDir(), "photo.jpg").getPath();
        CameraTakePhoto.doTakePhoto(path);
        assertEquals(CAMERA_CODE, shadowActivity.getLastRequestedPermission().requestCode);
        // Only the permission request has been made so far; the camera waits for the grant.
        assertNull(nextStarted());

        grantCamera();
        Intent camera = nextStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri uri = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo file under getFilesDir reaches the camera as a FileProvider content URI under
        // the files root.
        assertEquals("content://joy.games.fileprovider/files/photo.jpg", uri.toString());

        shadowActivity.receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = nextStarted();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(uri, crop.getData());
        assertFalse(crop.hasExtra("aspectX"));
        shadowActivity.receiveResult(crop, Activity.RESULT_OK, null);
        // The game is told only after the crop returns, and it gets the file path, not the URI.
        assertEquals("OnTakePhotoOk(" + path + ")\n", nativeCalls());

        CameraTakePhoto.doTakePhoto(path);
        shadowActivity.receiveResult(nextStarted(), Activity.RESULT_CANCELED, null);
        // A cancelled camera reaches the game as an error with a fixed tag in place of a path.
        assertTrue(nativeCalls().endsWith("OnTakePhotoError(quxiao_photo)\n"));

        // Without a crop screen the photo goes to the game as taken.
        CameraTakePhoto.doTakePhoto(path);
        Intent again = nextStarted();
        // With checkActivities(true), starting an intent that no activity resolves throws, so the
        // crop cannot start and the uncropped photo is reported instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowActivity.receiveResult(again, Activity.RESULT_OK, null);
        assertTrue(nativeCalls().endsWith("OnTakePhotoOk(" + path + ")\n"));
    }

    @Test
    public void albumPickResumesAfterGrantAndSavesJpegBeforeCrop() throws Exception {
        String path = new File(activity.getFilesDir(), "album.jpg").getPath();
        CameraTakePhoto.doPhotoFromAlbum(path);
        grantCamera();
        Intent pick = nextStarted();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        File picked = new File(activity.getCacheDir(), "picked.png");
        Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowActivity.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        byte[] saved = Files.readAllBytes(new File(path).toPath());
        // The picked PNG is re-encoded before any crop: the saved file begins with the JPEG
        // start-of-image marker.
        assertEquals((byte) 0xFF, saved[0]);
        assertEquals((byte) 0xD8, saved[1]);
        Intent crop = nextStarted();
        // The crop then works on the saved copy, not on the picked URI.
        assertEquals("content://joy.games.fileprovider/files/album.jpg", crop.getData().toString());

        CameraTakePhoto.doPhotoFromAlbum(path);
        shadowActivity.receiveResult(nextStarted(), Activity.RESULT_CANCELED, null);
        // Only the cancel is logged here: startApp cleared the log, and the first crop never
        // returned a result.
        assertEquals("OnTakePhotoError(quxiao_xiangce)\n", nativeCalls());
    }

    @Test
    public void permissionResultsReachOnlyTheirRequester() {
        assertFalse(MyPermission.getInstance().isHavePermission(Manifest.permission.CAMERA));
        CameraTakePhoto.doTakePhoto(new File(activity.getFilesDir(), "p.jpg").getPath());
        activity.onRequestPermissionsResult(7, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        // A result under a foreign request code is dropped, with no toast and no job started.
        assertNull(ShadowToast.getLatestToast());
        activity.onRequestPermissionsResult(CAMERA_CODE, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denial under the matching code shows a toast with the code appended, and the photo job
        // is abandoned.
        assertEquals("权限获取失败:" + CAMERA_CODE, ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }
}
