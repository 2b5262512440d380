/* Stand-in for pmon_omcb.dll and FilterAdapter.dll, the native decoder and filter behind BraneFen,
 * which cannot be had. It decodes BER messages and names their elements from a plain-text protocol
 * definition (see README.md). */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define PATH 1024
#define MAXN 256
#define NATIVE(t, c, f, ...) JNIEXPORT t JNICALL Java_BraneFen_##c##_##f(JNIEnv *e, jobject o, ##__VA_ARGS__)

typedef struct { char name[64], attr[192]; int depth, type; } Node;
typedef struct { char path[PATH], name[128]; Node node[MAXN]; int n; } Def;

enum { T_CSTRING = 1, T_OSTRING, T_BOOLEAN, T_ENUMERATED = 5, T_INTEGER, T_SET_OF = 9, T_SEQUENCE, T_SEQUENCE_OF,
    T_OPENTYPE = 16 };

static const char *types[] = { "NULL", "CSTRING", "OSTRING", "BOOLEAN", "BSTRING", "ENUMERATED", "INTEGER",
    "CHOICE", "SET", "SET_OF", "SEQUENCE", "SEQUENCE_OF", "REAL", "RECURSIVE_REF", "OBJECTIDENTIFIER",
    "RELATIVE_OID", "OPENTYPE" };
static char codec[PATH];
static jclass shower;
static Def proto;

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

static char *attr(Node *d, const char *k, char *b)
{
    char key[80], *p;
    snprintf(key, sizeof key, " %s=", k);
    b[0] = 0;
    if ((p = strstr(d->attr, key)))
        sscanf(p + strlen(key), "%191s", b);
    return b;
}

static int readdef(Def *d, const char *file)
{
    char s[512], *p;
    int k;
    FILE *f = fopen(file, "r");
    d->n = 0;
    d->path[0] = 0;
    if (!f)
        return 0;
    snprintf(d->path, PATH, "%s", file);
    d->name[0] = 0;
    if (fgets(s, sizeof s, f))
        sscanf(s, "%127[^\r\n]", d->name);
    while (d->n < MAXN && fgets(s, sizeof s, f)) {
        Node *x = &d->node[d->n];
        for (p = s; *p == ' '; p++)
            ;
        if (sscanf(p, "%63s%n", x->name, &k) != 1)
            continue;
        x->depth = (p - s) / 2;
        snprintf(x->attr, sizeof x->attr, " %s", p + k);
        x->attr[strcspn(x->attr, "\r\n")] = 0;
        for (x->type = T_OPENTYPE; x->type >= 0 && strcmp(attr(x, "Type", s), types[x->type]); x->type--)
            ;
        d->n++;
    }
    fclose(f);
    return 1;
}

static int child(Def *d, int i)
{
    return i >= 0 && i + 1 < d->n && d->node[i + 1].depth > d->node[i].depth ? i + 1 : -1;
}

static int next(Def *d, int i)
{
    int j;
    for (j = i + 1; i >= 0 && j < d->n && d->node[j].depth >= d->node[i].depth; j++)
        if (d->node[j].depth == d->node[i].depth)
            return j;
    return -1;
}

static char *pathof(Def *d, int i, char *b)
{
    int j = i - 1;
    while (j >= 0 && d->node[j].depth >= d->node[i].depth)
        j--;
    b[0] = 0;
    if (j >= 0)
        strcat(pathof(d, j, b), "/");
    return strcat(b, d->node[i].name);
}

static int loaded(JNIEnv *e, jstring dll)
{
    char p[PATH];
    return proto.path[0] && !strcmp(jc(e, dll, p), proto.path);
}

static int find(JNIEnv *e, jstring dll, jstring s)
{
    char b[PATH], p[PATH];
    int i, n = loaded(e, dll) ? proto.n : 0;
    for (i = 0, jc(e, s, p); i < n; i++)
        if (!strcmp(pathof(&proto, i, b), p))
            return i;
    return -1;
}

static jstring named(JNIEnv *e, int i)
{
    char b[PATH];
    return (*e)->NewStringUTF(e, i >= 0 ? pathof(&proto, i, b) : "");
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

NATIVE(jboolean, MeyeCommonExport, loadProtocolNative, jstring dll)
{
    char b[PATH];
    return readdef(&proto, jc(e, dll, b));
}

NATIVE(void, MeyeCommonExport, freeProtocolNative, jstring dll)
{
    proto.n = 0;
    proto.path[0] = 0;
}

NATIVE(jstring, MeyeCommonExport, getProtocolNameNative, jstring dll)
{
    return (*e)->NewStringUTF(e, loaded(e, dll) ? proto.name : "");
}

NATIVE(jstring, MeyeCommonExport, getRootElementNative, jstring dll)
{
    return named(e, loaded(e, dll) && proto.n ? 0 : -1);
}

NATIVE(jstring, MeyeCommonExport, getChildNative, jstring dll, jstring s)
{
    return named(e, child(&proto, find(e, dll, s)));
}

NATIVE(jstring, MeyeCommonExport, getNextNodeNative, jstring dll, jstring s)
{
    return named(e, next(&proto, find(e, dll, s)));
}

NATIVE(jboolean, MeyeCommonExport, isLeafNative, jstring dll, jstring s)
{
    int i = find(e, dll, s);
    return i >= 0 && child(&proto, i) < 0;
}

NATIVE(jstring, MeyeCommonExport, getAttributeNative, jstring dll, jstring s, jstring k)
{
    char b[PATH], v[PATH] = "";
    int i = find(e, dll, s);
    if (i >= 0)
        strcmp(jc(e, k, b), "Name") ? attr(&proto.node[i], b, v) : strcpy(v, proto.node[i].name);
    return (*e)->NewStringUTF(e, v);
}
