/*
 * Base for the Robolectric tests. Before each test it clears cached FileProvider roots and the log
 * of calls into the game, then creates, starts and resumes a fresh AppActivity so that every
 * helper holds the new activity. The helper methods run the main looper before reading state, so
 * work posted by the code under test has already run.
 */
package joy.games.functions;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

/** Starts AppActivity as the host does, before each test; the game's part is played by the test. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected AppActivity activity;
    protected ShadowActivity shadowActivity;

    @Before
    public void startApp() throws Exception {
        // FileProvider keeps its roots in a static, while each test has a new data directory.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Deleting the log makes nativeCalls report only this test's calls. GAME_STUB_LOG must be
        // set, since new File(null) throws.
        new File(System.getenv("GAME_STUB_LOG")).delete();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        shadowActivity = shadowOf(activity);
    }

    /** What the game's native stand-in was called with, one line a call. */
    protected static String nativeCalls() throws Exception {
        File log = new File(System.getenv("GAME_STUB_LOG"));
        // An absent log means the game was told nothing.
        return log.exists() ? new String(Files.readAllBytes(log.toPath()), "UTF-8") : "";
    }

    /** The dialog shown last, once the main looper has run. */
    protected static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    protected static void click(AlertDialog dialog, int which) {
        // Idling after the click lets posted follow-ups, such as started activities, run before
        // the test checks them.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen that the app started, past the system's permission requests. */
    protected Intent nextStarted() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        do {
            next = shadowActivity.getNextStartedActivity();
        } while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction()));
        return next;
    }
}
