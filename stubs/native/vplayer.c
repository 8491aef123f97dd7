/*
 * Stand-in for the software player's native library (libvplayer.so) behind
 * com.velderex.vplayer.MediaPlayer. It decodes and plays nothing; it keeps the player's state
 * (data source, prepared, playing, position, surface, volume, options) and reports events
 * through MediaPlayer.postEventFromNative as the real library does. Only the natives that the
 * app calls are here.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

/* MediaPlayer's event codes (MEDIA_* in MediaPlayer.java). */
#define MEDIA_PREPARED 1
#define MEDIA_SEEK_COMPLETE 4

struct player {
    jclass clazz;          /* the player's class, for posting events */
    jmethodID post_event;  /* its postEventFromNative */
    jobject weak_this;     /* global ref to the WeakReference passed to native_setup */
    char *path;            /* the data source, NULL until set */
    int prepared;
    int playing;
    int position;          /* ms */
    int duration;          /* ms; 0 while unknown, and nothing is ever opened */
    int width, height;     /* 0 x 0: nothing is decoded, so no video size is known */
    int has_surface;
    int stream_type;
    float left_volume, right_volume;
    int use_media_codec;
};

/*
 * One JVM may hold several MediaPlayer classes, one per class loader (Robolectric's sandboxes
 * are such loaders), so field and method IDs are taken from the object's own class, never kept
 * in globals.
 */
static jfieldID context_field(JNIEnv *env, jobject thiz) {
    jclass clazz = (*env)->GetObjectClass(env, thiz);
    jfieldID field = (*env)->GetFieldID(env, clazz, "mNativeContext", "J");
    (*env)->DeleteLocalRef(env, clazz);
    return field;
}

static struct player *get_player(JNIEnv *env, jobject thiz) {
    return (struct player *) (intptr_t) (*env)->GetLongField(env, thiz, context_field(env, thiz));
}

/* As the platform player, a call on a released player throws IllegalStateException. */
static struct player *need_player(JNIEnv *env, jobject thiz) {
    struct player *p = get_player(env, thiz);
    if (p == NULL) {
        jclass ise = (*env)->FindClass(env, "java/lang/IllegalStateException");
        if (ise != NULL) {
            (*env)->ThrowNew(env, ise, "player released");
        }
    }
    return p;
}

static void post(JNIEnv *env, struct player *p, int what, int arg1, int arg2) {
    (*env)->CallStaticVoidMethod(env, p->clazz, p->post_event, p->weak_this, what, arg1, arg2, NULL);
}

static void clear_source(struct player *p) {
    free(p->path);
    p->path = NULL;
    p->prepared = 0;
    p->playing = 0;
    p->position = 0;
    p->duration = 0;
    p->width = 0;
    p->height = 0;
}

static void free_player(JNIEnv *env, jobject thiz, struct player *p) {
    clear_source(p);
    (*env)->DeleteGlobalRef(env, p->weak_this);
    (*env)->DeleteGlobalRef(env, p->clazz);
    free(p);
    (*env)->SetLongField(env, thiz, context_field(env, thiz), 0);
}

static jmethodID post_method(JNIEnv *env, jclass clazz) {
    return (*env)->GetStaticMethodID(env, clazz, "postEventFromNative",
            "(Ljava/lang/Object;IIILjava/lang/Object;)V");
}

/* Checks, as the class initializes, that it has what the library uses (else NoSuchFieldError or
 * NoSuchMethodError is pending). */
JNIEXPORT void JNICALL Java_com_velderex_vplayer_MediaPlayer_native_1init(JNIEnv *env, jclass clazz) {
    if ((*env)->GetFieldID(env, clazz, "mNativeContext", "J") != NULL) {
        post_method(env, clazz);
    }
}

JNIEXPORT void JNICALL Java_com_velderex_vplayer_MediaPlayer_native_1setup(JNIEnv *env, jobject thiz, jobject weak_this) {
    struct player *p = (struct player *) calloc(1, sizeof(struct player));
    jclass clazz;
    if (p == NULL) {
        jclass oom = (*env)->FindClass(env, "java/lang/OutOfMemoryError");
        if (oom != NULL) {
            (*env)->ThrowNew(env, oom, "native_setup");
        }
        return;
    }
    clazz = (*env)->GetObjectClass(env, thiz);
    p->clazz = (jclass) (*env)->NewGlobalRef(env, clazz);
    p->post_event = post_method(env, clazz);
    (*env)->DeleteLocalRef(env, clazz);
    p->weak_this = (*env)->NewGlobalRef(env, weak_this);
    p->left_volume = p->right_volume = 1.0f;
    (*env)->SetLongField(env, thiz, context_field(env, thiz), (jlong) (intptr_t) p);
}

JNIEXPORT void JNICALL Java_com_velderex_vplayer_MediaPlayer_native_1finalize(JNIEnv *env, jobject thiz) {
    struct player *p = get_player(env, thiz);
    if (p != NULL) {
        free_player(env, thiz, p);
    }
}

JNIEXPORT void JNICALL Java_com_velderex_vplayer_MediaPlayer__1release(JNIEnv *env, jobject thiz) {
    struct player *p = get_player(env, thiz);
    if (p != NULL) {
        free_player(env, thiz, p);
    }
}

JNIEXPORT void JNICALL Java_com_velderex_vplayer_MediaPlayer__1reset(JNIEnv *env, jobject thiz) {
    struct player *p = need_player(env, thiz);
    if (p != NULL) {
        clear_source(p);
    }
}

/* MediaPlayer.release() detaches the surface after _release, so no player is not an error here. */
JNIEXPORT void JNICALL Java_com_velderex_vplayer_MediaPlayer__1setVideoSurface(JNIEnv *env, jobject thiz, jobject surface) {
    struct player *p = get_player(env, thiz);
    if (p != NULL) {
        p->has_surface = surface != NULL;
    }
}

JNIEXPORT void JNICALL Java_com_velderex_vplayer_MediaPlayer_setAudioStreamType(JNIEnv *env, jobject thiz, jint type) {
    struct player *p = need_player(env, thiz);
    if (p != NULL) {
        p->stream_type = type;
    }
}

JNIEXPORT void JNICALL Java_com_velderex_vplayer_MediaPlayer__1setDataSource(JNIEnv *env, jobject thiz, jstring path,
        jobjectArray keys, jobjectArray values) {
    struct player *p = need_player(env, thiz);
    const char *chars;
    if (p == NULL) {
        return;
    }
    if (path == NULL) {
        jclass iae = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
        if (iae != NULL) {
            (*env)->ThrowNew(env, iae, "path is null");
        }
        return;
    }
    chars = (*env)->GetStringUTFChars(env, path, NULL);
    if (chars == NULL) {
        return;
    }
    clear_source(p);
    p->path = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, path, chars);
}

static void do_prepare(JNIEnv *env, jobject thiz) {
    struct player *p = need_player(env, thiz);
    if (p == NULL) {
        return;
    }
    if (p->path == NULL) {
        jclass ise = (*env)->FindClass(env, "java/lang/IllegalStateException");
        if (ise != NULL) {
            (*env)->ThrowNew(env, ise, "no data source");
        }
        return;
    }
    p->prepared = 1;
    post(env, p, MEDIA_PREPARED, 0, 0);
}

JNIEXPORT void JNICALL Java_com_velderex_vplayer_MediaPlayer_prepareAsync(JNIEnv *env, jobject thiz) {
    do_prepare(env, thiz);
}

JNIEXPORT void JNICALL Java_com_velderex_vplayer_MediaPlayer_prepare(JNIEnv *env, jobject thiz) {
    do_prepare(env, thiz);
}

JNIEXPORT void JNICALL Java_com_velderex_vplayer_MediaPlayer__1start(JNIEnv *env, jobject thiz) {
    struct player *p = need_player(env, thiz);
    if (p != NULL && p->prepared) {
        p->playing = 1;
    }
}

JNIEXPORT void JNICALL Java_com_velderex_vplayer_MediaPlayer__1pause(JNIEnv *env, jobject thiz) {
    struct player *p = need_player(env, thiz);
    if (p != NULL) {
        p->playing = 0;
    }
}

/* A stopped player must be prepared again before it plays. */
JNIEXPORT void JNICALL Java_com_velderex_vplayer_MediaPlayer__1stop(JNIEnv *env, jobject thiz) {
    struct player *p = need_player(env, thiz);
    if (p != NULL) {
        p->playing = 0;
        p->prepared = 0;
        p->position = 0;
    }
}

JNIEXPORT jboolean JNICALL Java_com_velderex_vplayer_MediaPlayer_isPlaying(JNIEnv *env, jobject thiz) {
    struct player *p = need_player(env, thiz);
    return p != NULL && p->playing ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_velderex_vplayer_MediaPlayer_seekTo(JNIEnv *env, jobject thiz, jint msec) {
    struct player *p = need_player(env, thiz);
    if (p != NULL && p->prepared) {
        p->position = msec < 0 ? 0 : msec;
        post(env, p, MEDIA_SEEK_COMPLETE, 0, 0);
    }
}

JNIEXPORT jint JNICALL Java_com_velderex_vplayer_MediaPlayer_getCurrentPosition(JNIEnv *env, jobject thiz) {
    struct player *p = need_player(env, thiz);
    return p != NULL ? p->position : 0;
}

JNIEXPORT jint JNICALL Java_com_velderex_vplayer_MediaPlayer_getDuration(JNIEnv *env, jobject thiz) {
    struct player *p = need_player(env, thiz);
    return p != NULL ? p->duration : 0;
}

JNIEXPORT jint JNICALL Java_com_velderex_vplayer_MediaPlayer_getVideoWidth(JNIEnv *env, jobject thiz) {
    struct player *p = need_player(env, thiz);
    return p != NULL ? p->width : 0;
}

JNIEXPORT jint JNICALL Java_com_velderex_vplayer_MediaPlayer_getVideoHeight(JNIEnv *env, jobject thiz) {
    struct player *p = need_player(env, thiz);
    return p != NULL ? p->height : 0;
}

/* {num, den} of the video's sample aspect ratio: {0, 0}, as no video is decoded. */
JNIEXPORT jintArray JNICALL Java_com_velderex_vplayer_MediaPlayer__1getSampleAspectRatio(JNIEnv *env, jobject thiz) {
    struct player *p = need_player(env, thiz);
    return p != NULL ? (*env)->NewIntArray(env, 2) : NULL;
}

JNIEXPORT void JNICALL Java_com_velderex_vplayer_MediaPlayer__1setUseMediaCodec(JNIEnv *env, jobject thiz, jboolean use) {
    struct player *p = need_player(env, thiz);
    if (p != NULL) {
        p->use_media_codec = use;
    }
}

JNIEXPORT void JNICALL Java_com_velderex_vplayer_MediaPlayer_native_1setVolume(JNIEnv *env, jobject thiz, jfloat left, jfloat right) {
    struct player *p = need_player(env, thiz);
    if (p != NULL) {
        p->left_volume = left;
        p->right_volume = right;
    }
}

/*
 * Also loadable as a JVM agent (-agentpath): HotSpot then finds these natives for the
 * MediaPlayer class of every class loader, not only of the loader that called loadLibrary.
 */
JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved) {
    return JNI_OK;
}
