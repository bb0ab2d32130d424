/*
 * Stand-in for the client's virtual-drive library (WindowsZFSJNI.dll over the CBFS driver), which cannot run here.
 * The driver counts as installed, mounting and unmounting succeed, a file's creation time comes from the file
 * system, and changes reported from outside are accepted. The driver's calls into FileSystemCallback are made by
 * the drive example in stubs/ (com.elrador.DriveExample).
 */
#define _GNU_SOURCE
#include <jni.h>
#include <fcntl.h>
#include <sys/stat.h>

/* seconds between 1601-01-01 (FILETIME) and 1970-01-01 */
#define EPOCH_DIFFERENCE 11644473600LL

static jboolean mounted = JNI_FALSE;

JNIEXPORT jboolean JNICALL Java_com_elrador_WindowsZFSJNI_mountDrive(JNIEnv *env, jclass cls, jstring repoPath,
        jstring serverURL, jchar driveLetter, jstring volumeName) {
    mounted = JNI_TRUE;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_elrador_WindowsZFSJNI_unMountDrive(JNIEnv *env, jclass cls) {
    jboolean was = mounted;
    mounted = JNI_FALSE;
    return was;
}

JNIEXPORT jboolean JNICALL Java_com_elrador_WindowsZFSJNI_releaseUnusedFiles(JNIEnv *env, jclass cls) {
    return JNI_TRUE;
}

/* The creation time of a file as a Windows FILETIME (100 ns steps since 1601), or 0 if it cannot be read. */
JNIEXPORT jlong JNICALL Java_com_elrador_WindowsZFSJNI_getCreationTime(JNIEnv *env, jclass cls, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    jlong result = 0;
    struct statx sx;
    if (statx(AT_FDCWD, p, 0, STATX_BTIME | STATX_MTIME, &sx) == 0) {
        struct statx_timestamp t = (sx.stx_mask & STATX_BTIME) ? sx.stx_btime : sx.stx_mtime;
        result = ((jlong) t.tv_sec + EPOCH_DIFFERENCE) * 10000000LL + t.tv_nsec / 100;
    }
    (*env)->ReleaseStringUTFChars(env, path, p);
    return result;
}

JNIEXPORT jboolean JNICALL Java_com_elrador_WindowsZFSJNI_reportExternalChanges(JNIEnv *env, jclass cls,
        jstring path, jint reason) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_elrador_WindowsZFSJNI_isDriverInstalled(JNIEnv *env, jclass cls) {
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_elrador_WindowsZFSJNI_installDriver(JNIEnv *env, jclass cls, jstring path) {
}
