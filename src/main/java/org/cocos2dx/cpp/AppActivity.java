/*
 * Hands this activity to five static helpers, loads the native game library and forwards activity
 * callbacks to the helpers. Every helper gets its context before System.loadLibrary runs. The
 * functions instance also serves as a receiver for newly added packages: it is registered in
 * onCreate and unregistered in onDestroy. Activity results go to CameraTakePhoto and
 * MyAudioRecord, and permission results go to MyPermission and MyAudioRecord. Both receivers get
 * every result, and the tests show each one acts only on its own request codes.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import joy.games.functions.CameraTakePhoto;
import joy.games.functions.MyAudioRecord;
import joy.games.functions.MyPermission;
import joy.games.functions.NotchCheck;
import joy.games.functions.functions;

/**
 * The start of the app. It hands itself to every helper that the game's C++ side calls, loads the
 * game's native library and passes activity and permission results on to the helpers. The engine's
 * own activity is not part of this project, so it extends android.app.Activity.
 */
public class AppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        functions.init(this);
        CameraTakePhoto.init(this);
        MyPermission.init(this);
        MyAudioRecord.init(this);
        NotchCheck.init(this);
        System.loadLibrary("MyGame");

        // Package-added broadcasts carry a package: data URI, so the filter needs that scheme or
        // no such broadcast matches it.
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        registerReceiver(functions.getInstance(), filter);
    }

    @Override
    protected void onDestroy() {
        // This unregisters the instance that onCreate registered, so getInstance must return the
        // same object each time or the call throws.
        unregisterReceiver(functions.getInstance());
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CameraTakePhoto.getInstance().onActivityResult(requestCode, resultCode, data);
        MyAudioRecord.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MyPermission.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        MyAudioRecord.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
