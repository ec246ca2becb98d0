/*
 * Stand-in for the game engine, which is native and can't be had: it reports each touch that
 * Asphalt5 hands it to Android's log (tag GameEngine): what, x, y and the pointer number.
 */
#include <jni.h>
#include <stdio.h>

static void report(JNIEnv *env, const char *what, jint x, jint y, jint pointer)
{
	char text[64];
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");

	snprintf(text, sizeof text, "%s %d %d %d", what, (int) x, (int) y, (int) pointer);
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "GameEngine"), (*env)->NewStringUTF(env, text));
}

JNIEXPORT void JNICALL Java_com_solsatra_android_ANMP_GloftAsphalt5free_asphalt5_Asphalt5_nativeTouchPressed(JNIEnv *env, jclass cls, jint x, jint y, jint pointer)
{
	report(env, "pressed", x, y, pointer);
}

JNIEXPORT void JNICALL Java_com_solsatra_android_ANMP_GloftAsphalt5free_asphalt5_Asphalt5_nativeTouchMoved(JNIEnv *env, jclass cls, jint x, jint y, jint pointer)
{
	report(env, "moved", x, y, pointer);
}

JNIEXPORT void JNICALL Java_com_solsatra_android_ANMP_GloftAsphalt5free_asphalt5_Asphalt5_nativeTouchReleased(JNIEnv *env, jclass cls, jint x, jint y, jint pointer)
{
	report(env, "released", x, y, pointer);
}
