/*
 * Launches AppActivity once and prints the width and height that functions reports; it asserts
 * nothing, so it passes unless start-up throws.
 */
package org.cocos2dx.cpp;

import joy.games.functions.functions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way the host does and plays the game's part once: it launches AppActivity and
 * asks the app for the visible screen size, as the game's C++ side does through JNI.
 * Run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Robolectric.buildActivity(AppActivity.class).setup();
        // The sizes are the activity's display metrics in pixels, as FunctionsTest asserts.
        System.out.println("visible screen: " + functions.getUIViewWidth() + " x " + functions.getUIViewHeight());
    }
}
