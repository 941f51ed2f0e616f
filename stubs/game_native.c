/*
 * Stand-in for the game's native side (the cocos2d-x C++ code is not part of this project).
 * It implements CameraTakePhoto's two native callbacks and prints each call with its string to
 * stdout; when GAME_STUB_LOG names a file, the same line is appended there too.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static void report(JNIEnv *env, const char *name, jstring value)
{
    const char *text = (*env)->GetStringUTFChars(env, value, NULL);
    const char *log = getenv("GAME_STUB_LOG");
    printf("%s(%s)\n", name, text);
    fflush(stdout);
    if (log != NULL) {
        FILE *file = fopen(log, "a");
        if (file != NULL) {
            fprintf(file, "%s(%s)\n", name, text);
            fclose(file);
        }
    }
    (*env)->ReleaseStringUTFChars(env, value, text);
}

JNIEXPORT void JNICALL Java_joy_games_functions_CameraTakePhoto_OnTakePhotoOk(JNIEnv *env, jclass cls, jstring filename)
{
    report(env, "OnTakePhotoOk", filename);
}

JNIEXPORT void JNICALL Java_joy_games_functions_CameraTakePhoto_OnTakePhotoError(JNIEnv *env, jclass cls, jstring msg)
{
    report(env, "OnTakePhotoError", msg);
}
