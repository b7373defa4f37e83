/*
 * Stand-in for the native 3D engine library "techdemo", which is not part of this project.
 * It draws nothing. It prints one line through Java's System.out for each call that carries data,
 * hands events back to Java's EventBus.dispatchEvent for ids Java registered, and counts itself
 * as one listener of every id.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

struct listener { char *id; int count; struct listener *next; };
static struct listener *listeners;
static int nextTexture = 1;

static struct listener *find(const char *id, int create) {
    struct listener *l;
    for (l = listeners; l; l = l->next)
        if (!strcmp(l->id, id)) return l;
    if (!create) return NULL;
    l = calloc(1, sizeof *l);
    l->id = strdup(id);
    l->next = listeners;
    listeners = l;
    return l;
}

/* Prints prefix followed by tail (a Java string, may be NULL) on System.out. */
static void say(JNIEnv *env, const char *prefix, jstring tail) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, sys,
            (*env)->GetStaticFieldID(env, sys, "out", "Ljava/io/PrintStream;"));
    jstring line = (*env)->NewStringUTF(env, prefix);
    if (tail) {
        jclass str = (*env)->FindClass(env, "java/lang/String");
        line = (*env)->CallObjectMethod(env, line,
                (*env)->GetMethodID(env, str, "concat", "(Ljava/lang/String;)Ljava/lang/String;"), tail);
    }
    jclass ps = (*env)->GetObjectClass(env, out);
    (*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, ps, "println", "(Ljava/lang/String;)V"), line);
}

static void sayf(JNIEnv *env, const char *text) { say(env, text, NULL); }

static jstring bytesToString(JNIEnv *env, jbyteArray data) {
    jclass str = (*env)->FindClass(env, "java/lang/String");
    if (!data) return (*env)->NewStringUTF(env, "");
    return (*env)->NewObject(env, str, (*env)->GetMethodID(env, str, "<init>", "([B)V"), data);
}

static jstring joined(JNIEnv *env, jobjectArray items) {
    jclass str = (*env)->FindClass(env, "java/lang/String");
    jstring sep = (*env)->NewStringUTF(env, ", ");
    jobject all = (*env)->NewStringUTF(env, "");
    jsize n = items ? (*env)->GetArrayLength(env, items) : 0;
    jmethodID join = (*env)->GetStaticMethodID(env, str, "join",
            "(Ljava/lang/CharSequence;[Ljava/lang/CharSequence;)Ljava/lang/String;");
    if (n) all = (*env)->CallStaticObjectMethod(env, str, join, sep, items);
    return all;
}

static int bitmapSize(JNIEnv *env, jobject bitmap, const char *getter) {
    if (!bitmap) return 0;
    jclass bmp = (*env)->GetObjectClass(env, bitmap);
    return (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bmp, getter, "()I"));
}

#define FN(name) JNICALL Java_com_gartalin_engine_VireJNI_##name

JNIEXPORT jboolean FN(init)(JNIEnv *env, jclass c, jobjectArray args) {
    say(env, "engine: init ", joined(env, args));
    return JNI_TRUE;
}
JNIEXPORT void FN(updateEngine)(JNIEnv *env, jclass c, jlong t) {}
JNIEXPORT void FN(onPause)(JNIEnv *env, jclass c) {}
JNIEXPORT void FN(onResume)(JNIEnv *env, jclass c) {}
JNIEXPORT void FN(wallPaperUpdated)(JNIEnv *env, jclass c) { sayf(env, "engine: wallPaperUpdated"); }
JNIEXPORT void FN(killEngine)(JNIEnv *env, jclass c) { sayf(env, "engine: killEngine"); }

JNIEXPORT void FN(passMethods)(JNIEnv *env, jclass c, jobjectArray methods, jobjectArray types,
        jobject a, jobject b, jobject d, jobject e, jobject f, jobject g, jobject h, jobject i,
        jobject j, jobject k, jobject l, jobject m, jobject n) {
    jobject objects[] = {a, b, d, e, f, g, h, i, j, k, l, m, n};
    int count = 0;
    char line[160];
    for (unsigned x = 0; x < sizeof objects / sizeof *objects; x++)
        if (objects[x]) count++;
    snprintf(line, sizeof line, "engine: passMethods %d methods, %d types, %d objects",
            methods ? (*env)->GetArrayLength(env, methods) : 0, types ? (*env)->GetArrayLength(env, types) : 0, count);
    sayf(env, line);
}

JNIEXPORT void FN(locationSensor)(JNIEnv *env, jclass c, jdouble lat, jdouble lon) {
    char line[96];
    snprintf(line, sizeof line, "engine: locationSensor %.6f %.6f", lat, lon);
    sayf(env, line);
}

JNIEXPORT jboolean FN(sendEvent)(JNIEnv *env, jclass c, jstring id, jint type, jbyteArray data, jboolean reliable) {
    char line[64];
    const char *cid = (*env)->GetStringUTFChars(env, id, NULL);
    struct listener *l = find(cid, 0);
    int registered = l && l->count > 0;
    (*env)->ReleaseStringUTFChars(env, id, cid);
    snprintf(line, sizeof line, " %d ", type);
    say(env, "engine: sendEvent ", (*env)->CallObjectMethod(env, id,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, id), "concat", "(Ljava/lang/String;)Ljava/lang/String;"),
            (*env)->CallObjectMethod(env, (*env)->NewStringUTF(env, line),
                    (*env)->GetMethodID(env, (*env)->GetObjectClass(env, id), "concat", "(Ljava/lang/String;)Ljava/lang/String;"),
                    bytesToString(env, data))));
    if (registered) {
        jclass bus = (*env)->FindClass(env, "app/core/EventBus");
        (*env)->CallStaticVoidMethod(env, bus, (*env)->GetStaticMethodID(env, bus, "dispatchEvent", "(Ljava/lang/String;I[B)V"),
                id, type, data);
    }
    return JNI_TRUE;
}

JNIEXPORT void FN(registerListener)(JNIEnv *env, jclass c, jstring id) {
    const char *cid = (*env)->GetStringUTFChars(env, id, NULL);
    find(cid, 1)->count++;
    (*env)->ReleaseStringUTFChars(env, id, cid);
    say(env, "engine: registerListener ", id);
}

JNIEXPORT void FN(unregisterListener)(JNIEnv *env, jclass c, jstring id) {
    const char *cid = (*env)->GetStringUTFChars(env, id, NULL);
    struct listener *l = find(cid, 0);
    if (l && l->count > 0) l->count--;
    (*env)->ReleaseStringUTFChars(env, id, cid);
    say(env, "engine: unregisterListener ", id);
}

JNIEXPORT jint FN(getEnabledListenerCount)(JNIEnv *env, jclass c, jstring id) {
    const char *cid = (*env)->GetStringUTFChars(env, id, NULL);
    struct listener *l = find(cid, 0);
    int count = 1 + (l ? l->count : 0);
    (*env)->ReleaseStringUTFChars(env, id, cid);
    return count;
}

JNIEXPORT void FN(eventTouchInput)(JNIEnv *env, jclass c, jint window, jint action, jint pointer,
        jfloat x, jfloat y, jlong time, jint count, jobject event) {
    char line[128];
    snprintf(line, sizeof line, "engine: eventTouchInput window %d action %d pointer %d at %.1f,%.1f of %d",
            window, action, pointer, x, y, count);
    sayf(env, line);
}

JNIEXPORT void FN(eventSensors)(JNIEnv *env, jclass c, jint sensor, jlong time, jfloatArray values) {}

JNIEXPORT void FN(eventConfigurationChange)(JNIEnv *env, jclass c, jstring type, jstring json) {
    jclass str = (*env)->GetObjectClass(env, type);
    jmethodID concat = (*env)->GetMethodID(env, str, "concat", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring text = (*env)->CallObjectMethod(env, type, concat, (*env)->NewStringUTF(env, " "));
    text = (*env)->CallObjectMethod(env, text, concat, json ? json : (*env)->NewStringUTF(env, "null"));
    say(env, "engine: eventConfigurationChange ", text);
}

JNIEXPORT jobject FN(applyFxToBitmap)(JNIEnv *env, jclass c, jstring fx, jobject bitmap) {
    say(env, "engine: applyFxToBitmap ", fx);
    return bitmap;
}

JNIEXPORT void FN(setRedColor)(JNIEnv *env, jclass c, jobject bitmap) {}

JNIEXPORT jint FN(createTextureObject)(JNIEnv *env, jclass c, jint w, jint h, jint oes, jstring data) {
    return nextTexture++;
}

JNIEXPORT void FN(bitmapToTexture)(JNIEnv *env, jclass c, jlong handle, jobject bitmap) {
    char line[96];
    snprintf(line, sizeof line, "engine: bitmapToTexture %ld %dx%d", (long) handle,
            bitmapSize(env, bitmap, "getWidth"), bitmapSize(env, bitmap, "getHeight"));
    sayf(env, line);
}

JNIEXPORT void FN(deleteTexture)(JNIEnv *env, jclass c, jint texture, jint oes) {}
JNIEXPORT void FN(render)(JNIEnv *env, jclass c, jint canvas) {}
JNIEXPORT void FN(resizeCanvas)(JNIEnv *env, jclass c, jint canvas, jint w, jint h) {}
JNIEXPORT void FN(unregisterCanvas)(JNIEnv *env, jclass c, jint canvas) {}
JNIEXPORT void FN(registerCanvas)(JNIEnv *env, jclass c, jint canvas, jint w, jint h, jstring config) {}
JNIEXPORT void FN(deinit)(JNIEnv *env, jclass c) {
    /* The engine forgets the listeners Java registered. */
    while (listeners) {
        struct listener *next = listeners->next;
        free(listeners->id);
        free(listeners);
        listeners = next;
    }
    sayf(env, "engine: deinit");
}

JNIEXPORT void FN(setContactData)(JNIEnv *env, jclass c, jint id, jobjectArray cards) {
    char line[48];
    snprintf(line, sizeof line, "engine: setContactData %d ", id);
    say(env, line, joined(env, cards));
}

JNIEXPORT void FN(onCreate)(JNIEnv *env, jclass c, jboolean restore) { sayf(env, restore ? "engine: onCreate restore" : "engine: onCreate"); }
JNIEXPORT void FN(onDestroy)(JNIEnv *env, jclass c) { sayf(env, "engine: onDestroy"); }

JNIEXPORT jboolean FN(widgetTextureFromBMP)(JNIEnv *env, jclass c, jint widget, jobject bitmap,
        jintArray cells, jintArray dims, jstring label, jint flags, jint texture) {
    char line[64];
    int w = bitmapSize(env, bitmap, "getWidth"), h = bitmapSize(env, bitmap, "getHeight");
    if (!bitmap && dims && (*env)->GetArrayLength(env, dims) >= 4) {
        /* A streamed widget passes no bitmap, only its region. */
        jint d[4];
        (*env)->GetIntArrayRegion(env, dims, 0, 4, d);
        w = d[2] - d[0];
        h = d[3] - d[1];
    }
    snprintf(line, sizeof line, " %dx%d", w, h);
    jstring text = (*env)->CallObjectMethod(env, label ? label : (*env)->NewStringUTF(env, ""),
            (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/String"), "concat", "(Ljava/lang/String;)Ljava/lang/String;"),
            (*env)->NewStringUTF(env, line));
    say(env, "engine: widgetTextureFromBMP ", text);
    return JNI_TRUE;
}

JNIEXPORT void FN(updateInfo)(JNIEnv *env, jclass c, jint action, jstring event, jint index, jfloat progress) {}
