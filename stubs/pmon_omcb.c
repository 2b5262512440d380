/* Stand-in for pmon_omcb.dll and FilterAdapter.dll, the native decoder and filter behind BraneFen,
 * which cannot be had. It decodes BER messages and names their elements from a plain-text protocol
 * definition (see README.md). */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define PATH 1024
#define NATIVE(t, c, f, ...) JNIEXPORT t JNICALL Java_BraneFen_##c##_##f(JNIEnv *e, jobject o, ##__VA_ARGS__)

static char codec[PATH];
static jclass shower;

static char *jc(JNIEnv *e, jstring s, char *b)
{
    const char *p = (*e)->GetStringUTFChars(e, s, 0);
    snprintf(b, PATH, "%s", p);
    (*e)->ReleaseStringUTFChars(e, s, p);
    return b;
}

static jbyteArray readfile(JNIEnv *e, jstring s)
{
    char b[PATH];
    FILE *f = fopen(jc(e, s, b), "rb");
    long n = f && !fseek(f, 0, SEEK_END) ? ftell(f) : -1;
    char *m = n >= 0 ? malloc(n + 1) : 0;
    jbyteArray a = 0;
    if (m && !fseek(f, 0, SEEK_SET) && fread(m, 1, n, f) == n) {
        a = (*e)->NewByteArray(e, n);
        (*e)->SetByteArrayRegion(e, a, 0, n, (jbyte *)m);
    }
    free(m);
    if (f)
        fclose(f);
    return a;
}

NATIVE(void, ErrorShow, initNative, jstring name)
{
    char b[PATH];
    shower = (*e)->NewGlobalRef(e, (*e)->FindClass(e, jc(e, name, b)));
}

NATIVE(void, MeyeExplainExport, InitCodecPathNative, jstring s)
{
    jc(e, s, codec);
}

NATIVE(jbyteArray, MeyeExplainExport, GetMsgContentFromFileNative, jstring s)
{
    return readfile(e, s);
}

NATIVE(jbyteArray, MeyeCommonExport, GetMsgContentFromFileNative, jstring s)
{
    return readfile(e, s);
}
