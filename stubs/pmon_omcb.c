/* Stand-in for pmon_omcb.dll and FilterAdapter.dll, the native decoder and filter behind BraneFen,
 * which cannot be had. It decodes BER messages and names their elements from a plain-text protocol
 * definition (see README.md). */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define PATH 1024
#define MAXN 256
#define MAXE 4096
#define NATIVE(t, c, f, ...) JNIEXPORT t JNICALL Java_BraneFen_##c##_##f(JNIEnv *e, jobject o, ##__VA_ARGS__)

typedef struct { char name[64], attr[192]; int depth, type; } Node;
typedef struct { char path[PATH], name[128]; Node node[MAXN]; int n; } Def;
typedef struct { const char *name; int type, indent, off, tl, ll, vl, child, next, line, lines; } Elem;
typedef struct { Def def; unsigned char *msg; int n, ne, nl, at, le[3 * MAXE + 1]; Elem e[MAXE + 1]; char file[PATH], err[PATH]; } Tree;

enum { T_CSTRING = 1, T_OSTRING, T_BOOLEAN, T_ENUMERATED = 5, T_INTEGER, T_SET_OF = 9, T_SEQUENCE, T_SEQUENCE_OF,
    T_OPENTYPE = 16 };

static const char *types[] = { "NULL", "CSTRING", "OSTRING", "BOOLEAN", "BSTRING", "ENUMERATED", "INTEGER",
    "CHOICE", "SET", "SET_OF", "SEQUENCE", "SEQUENCE_OF", "REAL", "RECURSIVE_REF", "OBJECTIDENTIFIER",
    "RELATIVE_OID", "OPENTYPE" };
static char codec[PATH];
static jclass shower;
static Def proto;
static Tree ex, ft;
static char fpath[PATH];
static jobjectArray rules;
static char info[8192];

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

static int fault(Tree *t, int at, const char *why)
{
    snprintf(t->err, PATH, "Decode error at byte %d: %s", at, why);
    t->at = at;
    return 0;
}

static int elems(Tree *t, int p, int end, int dn, int of, int indent, int *link)
{
    while (p < end) {
        int s = p, q, k, cons = t->msg[p] & 0x20;
        long long len;
        Elem *x;
        if ((t->msg[p++] & 0x1F) == 0x1F)
            while (p < end && t->msg[p++] & 0x80)
                ;
        if ((q = p) >= end)
            return fault(t, s, "the element runs past its parent");
        if ((len = t->msg[p++]) == 0x80 || len > 0x84)
            return fault(t, s, len == 0x80 ? "indefinite length" : "over-long length");
        for (k = len > 0x80 ? len - 0x80 : 0, len = k ? 0 : len; k--; len = len * 256 + t->msg[p++])
            if (p >= end)
                return fault(t, s, "the element runs past its parent");
        if (len > end - p)
            return fault(t, s, "the element runs past its parent");
        if (t->ne == MAXE)
            return fault(t, s, "too many elements");
        x = &t->e[*link = ++t->ne];
        link = &x->next;
        *x = (Elem){ dn < 0 ? "Unknown" : t->def.node[dn].name,
            dn < 0 || t->def.node[dn].type < 0 ? cons ? T_SEQUENCE : T_OSTRING : t->def.node[dn].type,
            indent, s, q - s, p - q, len, 0, 0, t->nl + 1, cons ? 2 : 3 };
        for (k = 0; k < x->lines; k++)
            t->le[++t->nl] = t->ne;
        if (cons && !elems(t, p, p + len, child(&t->def, dn), x->type == T_SEQUENCE_OF || x->type == T_SET_OF,
                indent + 1, &x->child))
            return 0;
        p += len;
        if (!of)
            dn = next(&t->def, dn);
    }
    return 1;
}

static int decode(JNIEnv *e, Tree *t, jbyteArray m, const char *def)
{
    int root;
    free(t->msg);
    t->n = m ? (*e)->GetArrayLength(e, m) : 0;
    t->msg = malloc(t->n + 1);
    if (m)
        (*e)->GetByteArrayRegion(e, m, 0, t->n, (jbyte *)t->msg);
    t->ne = t->nl = 0;
    t->at = t->n;
    if (!readdef(&t->def, def))
        return fault(t, 0, "cannot read the protocol definition");
    return t->n ? elems(t, 0, t->n, t->def.n ? 0 : -1, 0, 0, &root) : fault(t, 0, "empty message");
}

static Elem *elem(Tree *t, int h)
{
    return h > 0 && h <= t->ne ? &t->e[h] : 0;
}

static int span(Tree *t, int h, int *off, int *len)
{
    Elem *x;
    int k;
    if (h > t->nl) {
        *off = t->at + 16 * (h - t->nl - 1);
        *len = t->n - *off < 16 ? t->n - *off : 16;
        return *off < t->n ? 0 : -1;
    }
    if (h < 1)
        return -1;
    x = &t->e[t->le[h]];
    k = h - x->line;
    *off = x->off + (k > 0) * x->tl + (k > 1) * x->ll;
    *len = k == 0 ? x->tl : k == 1 ? x->ll : x->vl;
    return t->le[h];
}

static char *hex(char *b, const unsigned char *p, int n, const char *sep)
{
    char *o = b;
    *o = 0;
    while (n--)
        o += sprintf(o, "%02X%s", *p++, n ? sep : "");
    return b;
}

static char *lattr(Tree *t, int h, const char *k, char *b)
{
    int off = 0, len, i, y = span(t, h, &off, &len);
    Elem *x = elem(t, y);
    const unsigned char *p = t->msg + off;
    long long v;
    b[0] = 0;
    i = x ? h - x->line : 3;
    if (y < 0)
        ;
    else if (!strcmp(k, "BitIdx") || !strcmp(k, "BitNum"))
        sprintf(b, "%lld", 8LL * (k[3] == 'I' ? off : len));
    else if (!strcmp(k, "AsstFlag"))
        sprintf(b, "%d", x ? 1 << i : 0x20);
    else if (!strcmp(k, "ByteHexTextBuf"))
        hex(b, p, len, " ");
    else if (!strcmp(k, "NodeDescribeBuf"))
        strcpy(b, x ? x->name : "Not decoded");
    else if (!strcmp(k, "Visible"))
        strcpy(b, "1");
    else if (!strcmp(k, "Color"))
        strcpy(b, x ? "0" : "255");
    else if (strcmp(k, "NodeValue") || !x)
        ;
    else if (i == 0)
        memcpy(hex(b + 2, p, len, "") - 2, "0x", 2);
    else if (i == 1)
        sprintf(b, "%d", x->vl);
    else if (x->type == T_INTEGER || x->type == T_ENUMERATED) {
        for (v = len ? (signed char)p[0] : 0, i = 1; i < len; i++)
            v = v * 256 + p[i];
        sprintf(b, "%lld", v);
    } else if (x->type == T_BOOLEAN)
        strcpy(b, len && p[0] ? "TRUE" : "FALSE");
    else if (x->type == T_CSTRING)
        sprintf(b, "%.*s", len, p);
    else
        hex(b, p, len, " ");
    return b;
}

static void save(JNIEnv *e, jstring s, int how)
{
    char p[PATH], *b = malloc(3 * ex.n + 64);
    FILE *f = fopen(jc(e, s, p), how ? "w" : "wb");
    int h, off, len;
    if (f && how == 0)
        fwrite(ex.msg, 1, ex.n, f);
    for (h = 0; f && how == 1 && h < ex.n; h++)
        fprintf(f, "%02X%c", ex.msg[h], h % 16 == 15 || h == ex.n - 1 ? '\n' : ' ');
    if (f && how > 1)
        fprintf(f, "%s\n", ex.file);
    for (h = 1; f && how == 2 && h <= ex.ne; h++) {
        fprintf(f, "%*s%s", 2 * ex.e[h].indent, "", ex.e[h].name);
        if (ex.e[h].lines == 3)
            fprintf(f, " = %s", lattr(&ex, ex.e[h].line + 2, "NodeValue", b));
        fprintf(f, "\n");
    }
    for (h = 1; f && how == 3 && span(&ex, h, &off, &len) >= 0; h++) {
        fprintf(f, "%s\t", lattr(&ex, h, "ByteHexTextBuf", b));
        fprintf(f, "%s\t", lattr(&ex, h, "NodeDescribeBuf", b));
        fprintf(f, "%s\n", lattr(&ex, h, "NodeValue", b));
    }
    if (f)
        fclose(f);
    free(b);
}

static char *cell(JNIEnv *e, int r, int c, char *b)
{
    jobjectArray row = (*e)->GetObjectArrayElement(e, rules, r);
    jstring s = (*e)->GetObjectArrayElement(e, row, c);
    jc(e, s, b);
    (*e)->DeleteLocalRef(e, s);
    (*e)->DeleteLocalRef(e, row);
    return b;
}

static int matches(Tree *t, const char *name, const char *value)
{
    char *b = malloc(3 * t->n + 64);
    int h = t->ne;
    while (h && (t->e[h].lines < 3 || strcmp(t->e[h].name, name) || strcmp(lattr(t, t->e[h].line + 2, "NodeValue", b), value)))
        h--;
    free(b);
    return h;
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

NATIVE(jboolean, MeyeExplainExport, generateExplainTreeNative, jbyteArray m, jstring dll, jstring file)
{
    char d[PATH], p[2 * PATH + 2];
    int rel = jc(e, dll, d)[0] != '/' && codec[0];
    snprintf(p, sizeof p, "%s%s%s", rel ? codec : "", rel ? "/" : "", d);
    jc(e, file, ex.file);
    if (decode(e, &ex, m, p))
        return 1;
    snprintf(info + strlen(info), sizeof info - strlen(info), "%s\n", ex.err);
    if (shower)
        (*e)->CallStaticVoidMethod(e, shower, (*e)->GetStaticMethodID(e, shower, "printMsg", "(Ljava/lang/String;)V"),
            (*e)->NewStringUTF(e, ex.err));
    return 0;
}

NATIVE(void, MeyeExplainExport, clearCodecOutputInfoNative)
{
    info[0] = 0;
}

NATIVE(jstring, MeyeExplainExport, getCodecOutputInfoNative)
{
    return (*e)->NewStringUTF(e, info);
}

NATIVE(jint, MeyeExplainExport, getRootElementNative)
{
    return ex.ne ? 1 : 0;
}

NATIVE(jint, MeyeExplainExport, getChildNative, jint h)
{
    return elem(&ex, h) ? ex.e[h].child : 0;
}

NATIVE(jint, MeyeExplainExport, getNextNodeNative, jint h)
{
    return elem(&ex, h) ? ex.e[h].next : 0;
}

NATIVE(jstring, MeyeExplainExport, getTreeNodeAttributeNative, jint h, jstring k)
{
    char b[PATH] = "", key[PATH];
    Elem *x = elem(&ex, h);
    if (!x)
        ;
    else if (!strcmp(jc(e, k, key), "NodeName"))
        snprintf(b, PATH, "%s", x->name);
    else if (!strcmp(key, "TypeAttr") || !strcmp(key, "LinesNum") || !strcmp(key, "NodeIndent"))
        sprintf(b, "%d", key[0] == 'T' ? x->type : key[0] == 'L' ? x->lines : x->indent);
    return (*e)->NewStringUTF(e, b);
}

NATIVE(jlongArray, MeyeExplainExport, getTreeNodeLengthInfoNative, jint h, jbyteArray m)
{
    Elem *x = elem(&ex, h);
    jlongArray a = (*e)->NewLongArray(e, 5);
    if (x)
        (*e)->SetLongArrayRegion(e, a, 0, 5, (jlong[]){ x->off, x->tl + x->ll + x->vl, x->tl, x->ll, x->vl });
    return a;
}

NATIVE(jint, MeyeExplainExport, getLineAddrByIndexNative, jint h, jint i)
{
    Elem *x = elem(&ex, h);
    return x && i >= 0 && i < x->lines ? x->line + i : 0;
}

NATIVE(jint, MeyeExplainExport, getLastLineNotInTreeValueNative, jint i)
{
    int off, len;
    return i >= 0 && span(&ex, ex.nl + 1 + i, &off, &len) == 0 ? ex.nl + 1 + i : 0;
}

NATIVE(jstring, MeyeExplainExport, getLineAttributeNative, jint h, jstring k)
{
    char key[PATH], *b = malloc(3 * ex.n + 64);
    jstring s = (*e)->NewStringUTF(e, lattr(&ex, h, jc(e, k, key), b));
    free(b);
    return s;
}

NATIVE(void, MeyeExplainExport, SaveAsBinFileNative, jstring s)
{
    save(e, s, 0);
}

NATIVE(void, MeyeExplainExport, SaveAsHexFileNative, jstring s)
{
    save(e, s, 1);
}

NATIVE(void, MeyeExplainExport, SaveAsTreeFileNative, jstring s)
{
    save(e, s, 2);
}

NATIVE(void, MeyeExplainExport, SaveDecodeResultFileNative, jstring s)
{
    save(e, s, 3);
}

NATIVE(void, MeyeExplainExport, freeDecodeMemoryNative)
{
    free(ex.msg);
    ex.msg = 0;
    ex.n = ex.ne = ex.nl = ex.at = 0;
}

NATIVE(jboolean, MeyeFilterExport, attachFilterRuleNative, jstring dll, jobjectArray rows)
{
    char b[PATH];
    if (!rows || !(*e)->GetArrayLength(e, rows) || !readdef(&ft.def, jc(e, dll, b)))
        return 0;
    strcpy(fpath, b);
    if (rules)
        (*e)->DeleteGlobalRef(e, rules);
    rules = (*e)->NewGlobalRef(e, rows);
    return 1;
}

NATIVE(jboolean, MeyeFilterExport, isAttachNative)
{
    return rules != 0;
}

NATIVE(jboolean, MeyeFilterExport, detachFilterRuleNative)
{
    if (!rules)
        return 0;
    (*e)->DeleteGlobalRef(e, rules);
    rules = 0;
    return 1;
}

NATIVE(jint, MeyeFilterExport, filterMessageNative, jbyteArray m)
{
    char name[PATH], value[PATH];
    int r, n = rules ? (*e)->GetArrayLength(e, rules) : 0;
    if (!rules || !decode(e, &ft, m, fpath))
        return -1;
    for (r = 0; r < n; r++)
        if (matches(&ft, cell(e, r, 0, name), cell(e, r, 1, value)))
            return r + 1;
    return 0;
}
