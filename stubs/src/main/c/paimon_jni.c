/*
 * Stand-in for the native library libpaimon_jni, which can't be had here: the natives of
 * org.apache.paimon.format.aliorc.jni.AliOrcNativeReader. It reads an ORC file through the Java
 * SeekableInputStream it is given: the tail (postscript and footer, uncompressed or stored
 * uncompressed) to check the format and learn the schema, the stripes and their row counts, and
 * the stripes that start in each byte range asked for. It decodes no column data and hands back
 * no rows; the schema asked for is not used.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    const uint8_t *p, *end;
} Buf;

typedef struct Reader {
    jobject owner;  /* weak reference to the AliOrcNativeReader */
    jobject stream; /* the SeekableInputStream */
    jlong fileSize, rowNumber;
    jint chunkBytes;
    char *schema;
    int stripes;
    jlong *stripeOffset, *stripeLength, *stripeRows;
    struct Reader *next;
} Reader;

static Reader *readers;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void fail(JNIEnv *env, const char *cls, const char *msg) {
    if (!(*env)->ExceptionCheck(env)) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, cls), msg);
    }
}

static Reader *find(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    Reader *r = readers;
    while (r && !(*env)->IsSameObject(env, r->owner, self)) {
        r = r->next;
    }
    pthread_mutex_unlock(&lock);
    if (!r) {
        fail(env, "java/lang/IllegalStateException", "the reader is closed");
    }
    return r;
}

/* Reads len bytes at pos through the stream into dst (or skips them if dst is NULL). */
static int readAt(JNIEnv *env, Reader *r, jlong pos, uint8_t *dst, jlong len) {
    jclass cls = (*env)->GetObjectClass(env, r->stream);
    jmethodID seek = (*env)->GetMethodID(env, cls, "seek", "(J)V");
    jmethodID read = (*env)->GetMethodID(env, cls, "read", "([BII)I");
    jbyteArray buf = (*env)->NewByteArray(env, r->chunkBytes);
    (*env)->CallVoidMethod(env, r->stream, seek, pos);
    while (len > 0 && !(*env)->ExceptionCheck(env)) {
        jint n = (*env)->CallIntMethod(
                env, r->stream, read, buf, 0, (jint) (len < r->chunkBytes ? len : r->chunkBytes));
        if ((*env)->ExceptionCheck(env)) {
            break;
        }
        if (n < 0) {
            fail(env, "java/io/IOException", "unexpected end of the stream");
            break;
        }
        if (dst) {
            (*env)->GetByteArrayRegion(env, buf, 0, n, (jbyte *) dst);
            dst += n;
        }
        len -= n;
    }
    (*env)->DeleteLocalRef(env, buf);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

static int varint(Buf *b, uint64_t *v) {
    *v = 0;
    for (int shift = 0; b->p < b->end && shift < 64; shift += 7) {
        uint8_t c = *b->p++;
        *v |= (uint64_t) (c & 0x7f) << shift;
        if (!(c & 0x80)) {
            return 0;
        }
    }
    return -1;
}

/* Reads the next protobuf field: its number, and its value (varint) or bytes (length-delimited). */
static int field(Buf *b, uint32_t *num, uint64_t *v, Buf *bytes) {
    uint64_t key;
    if (varint(b, &key)) {
        return -1;
    }
    *num = (uint32_t) (key >> 3);
    switch (key & 7) {
        case 0:
            return varint(b, v);
        case 1:
        case 5:
            b->p += (key & 7) == 1 ? 8 : 4;
            return b->p > b->end ? -1 : 0;
        case 2:
            if (varint(b, v) || *v > (uint64_t) (b->end - b->p)) {
                return -1;
            }
            bytes->p = b->p;
            bytes->end = b->p + *v;
            b->p += *v;
            return 0;
        default:
            return -1;
    }
}

typedef struct {
    char *s;
    size_t len, cap;
} Str;

static void append(Str *s, const char *text, size_t n) {
    if (s->len + n + 1 > s->cap) {
        s->cap = (s->len + n + 1) * 2;
        s->s = realloc(s->s, s->cap);
    }
    memcpy(s->s + s->len, text, n);
    s->len += n;
    s->s[s->len] = 0;
}

static const char *KINDS[] = {"boolean", "tinyint", "smallint", "int", "bigint", "float",
                              "double", "string", "binary", "timestamp", "array", "map",
                              "struct", "uniontype", "decimal", "date", "varchar", "char",
                              "timestamp with local time zone"};

/* Appends the ORC type string of type i, e.g. struct<a:int,b:array<string>>. */
static int typeString(Buf *types, int count, int i, Str *out, int depth) {
    uint64_t kind = 0, v, maxLength = 0, precision = 0, scale = 0;
    uint32_t num, subtypes[256];
    int nsub = 0, nnames = 0;
    Buf names[256], b, bytes = {NULL, NULL};
    if (i >= count || depth > 64) {
        return -1;
    }
    b = types[i];
    while (b.p < b.end) {
        if (field(&b, &num, &v, &bytes)) {
            return -1;
        }
        if (num == 1) {
            kind = v;
        } else if (num == 2 && !bytes.p) {
            subtypes[nsub < 256 ? nsub++ : 255] = (uint32_t) v;
        } else if (num == 2) {
            while (bytes.p < bytes.end && nsub < 256 && !varint(&bytes, &v)) {
                subtypes[nsub++] = (uint32_t) v;
            }
        } else if (num == 3 && nnames < 256) {
            names[nnames++] = bytes;
        } else if (num == 4) {
            maxLength = v;
        } else if (num == 5) {
            precision = v;
        } else if (num == 6) {
            scale = v;
        }
        bytes.p = NULL;
    }
    if (kind >= sizeof(KINDS) / sizeof(KINDS[0])) {
        return -1;
    }
    char text[64];
    append(out, KINDS[kind], strlen(KINDS[kind]));
    if (kind == 14) {
        append(out, text, snprintf(text, sizeof(text), "(%llu,%llu)",
                                   (unsigned long long) precision, (unsigned long long) scale));
    } else if (kind == 16 || kind == 17) {
        append(out, text, snprintf(text, sizeof(text), "(%llu)", (unsigned long long) maxLength));
    } else if (kind >= 10 && kind <= 13) {
        append(out, "<", 1);
        for (int k = 0; k < nsub; k++) {
            if (k > 0) {
                append(out, ",", 1);
            }
            if (kind == 12 && k < nnames) {
                append(out, (const char *) names[k].p, names[k].end - names[k].p);
                append(out, ":", 1);
            }
            if (typeString(types, count, subtypes[k], out, depth + 1)) {
                return -1;
            }
        }
        append(out, ">", 1);
    }
    return 0;
}

/* Joins the chunks of a compressed stream that were stored uncompressed ("original"). */
static int original(uint8_t *data, jlong *len) {
    jlong in = 0, out = 0;
    while (in < *len) {
        uint32_t header = in + 3 <= *len ? data[in] | data[in + 1] << 8 | data[in + 2] << 16 : 0;
        jlong n = header >> 1;
        if (!(header & 1) || in + 3 + n > *len) {
            return -1;
        }
        memmove(data + out, data + in + 3, n);
        in += 3 + n;
        out += n;
    }
    *len = out;
    return 0;
}

static void freeReader(JNIEnv *env, Reader *r) {
    (*env)->DeleteWeakGlobalRef(env, r->owner);
    (*env)->DeleteGlobalRef(env, r->stream);
    free(r->schema);
    free(r->stripeOffset);
    free(r->stripeLength);
    free(r->stripeRows);
    free(r);
}

/* Reads the postscript and the footer at the end of the file. */
static const char *readTail(JNIEnv *env, Reader *r) {
    uint8_t psLen, ps[256], *footer;
    uint64_t v, footerLen = 0, compression = 0;
    uint32_t num;
    int magic = 0, ntypes = 0;
    Buf b, bytes, *types = NULL;
    if (r->fileSize < 4 || readAt(env, r, r->fileSize - 1, &psLen, 1)
        || psLen + 1 > r->fileSize || readAt(env, r, r->fileSize - 1 - psLen, ps, psLen)) {
        return "not an ORC file";
    }
    b.p = ps;
    b.end = ps + psLen;
    while (b.p < b.end) {
        if (field(&b, &num, &v, &bytes)) {
            return "not an ORC file";
        }
        if (num == 1) {
            footerLen = v;
        } else if (num == 2) {
            compression = v;
        } else if (num == 8000) {
            magic = v == 3 && !memcmp(bytes.p, "ORC", 3);
        }
    }
    if (!magic || footerLen > (uint64_t) (r->fileSize - 1 - psLen)) {
        return "not an ORC file";
    }
    jlong len = (jlong) footerLen;
    footer = malloc(len + 1);
    if (readAt(env, r, r->fileSize - 1 - psLen - len, footer, len)) {
        free(footer);
        return "not an ORC file";
    }
    if (compression != 0 && original(footer, &len)) {
        free(footer);
        return "the footer is compressed: the stand-in reads only uncompressed ORC tails";
    }
    b.p = footer;
    b.end = footer + len;
    while (b.p < b.end) {
        if (field(&b, &num, &v, &bytes)) {
            break;
        }
        if (num == 3) {
            Buf s = bytes;
            int k = r->stripes++;
            r->stripeOffset = realloc(r->stripeOffset, r->stripes * sizeof(jlong));
            r->stripeLength = realloc(r->stripeLength, r->stripes * sizeof(jlong));
            r->stripeRows = realloc(r->stripeRows, r->stripes * sizeof(jlong));
            r->stripeOffset[k] = r->stripeLength[k] = r->stripeRows[k] = 0;
            while (s.p < s.end && !field(&s, &num, &v, &bytes)) {
                if (num == 1) {
                    r->stripeOffset[k] = (jlong) v;
                } else if (num >= 2 && num <= 4) {
                    r->stripeLength[k] += (jlong) v;
                } else if (num == 5) {
                    r->stripeRows[k] = (jlong) v;
                }
            }
        } else if (num == 4) {
            types = realloc(types, ++ntypes * sizeof(Buf));
            types[ntypes - 1] = bytes;
        }
    }
    Str schema = {NULL, 0, 0};
    int bad = b.p != b.end || typeString(types, ntypes, 0, &schema, 0);
    free(types);
    free(footer);
    r->schema = schema.s;
    return bad ? "broken ORC footer" : NULL;
}

JNIEXPORT void JNICALL Java_org_apache_paimon_format_aliorc_jni_AliOrcNativeReader_create(
        JNIEnv *env, jobject self, jobject stream, jlong fileSize, jstring schema,
        jint batchingSizeBytes) {
    Reader *r = calloc(1, sizeof(Reader));
    r->owner = (*env)->NewWeakGlobalRef(env, self);
    r->stream = (*env)->NewGlobalRef(env, stream);
    r->fileSize = fileSize;
    r->chunkBytes = batchingSizeBytes > 0 ? batchingSizeBytes : 1 << 16;
    const char *error = readTail(env, r);
    if (error) {
        fail(env, "java/io/IOException", error);
        freeReader(env, r);
        return;
    }
    pthread_mutex_lock(&lock);
    r->next = readers;
    readers = r;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_org_apache_paimon_format_aliorc_jni_AliOrcNativeReader_fileSchema(
        JNIEnv *env, jobject self) {
    Reader *r = find(env, self);
    return r ? (*env)->NewStringUTF(env, r->schema) : NULL;
}

/* Reads the stripes that start in [offset, offset + length); the row number moves past them. */
JNIEXPORT void JNICALL Java_org_apache_paimon_format_aliorc_jni_AliOrcNativeReader_readBatch(
        JNIEnv *env, jobject self, jlong offset, jlong length) {
    Reader *r = find(env, self);
    if (!r) {
        return;
    }
    if (offset < 0 || length < 0 || offset > r->fileSize - length) {
        char msg[128];
        snprintf(msg, sizeof(msg), "range %lld+%lld is outside the file of %lld bytes",
                 (long long) offset, (long long) length, (long long) r->fileSize);
        fail(env, "java/io/IOException", msg);
        return;
    }
    jlong rows = 0;
    for (int k = 0; k < r->stripes; k++) {
        rows += r->stripeRows[k];
        if (r->stripeOffset[k] >= offset && r->stripeOffset[k] < offset + length) {
            if (readAt(env, r, r->stripeOffset[k], NULL, r->stripeLength[k])) {
                return;
            }
            r->rowNumber = rows;
        }
    }
}

JNIEXPORT jlong JNICALL Java_org_apache_paimon_format_aliorc_jni_AliOrcNativeReader_getRowNumber(
        JNIEnv *env, jobject self) {
    Reader *r = find(env, self);
    return r ? r->rowNumber : -1;
}

JNIEXPORT void JNICALL Java_org_apache_paimon_format_aliorc_jni_AliOrcNativeReader_close(
        JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    Reader **p = &readers;
    while (*p && !(*env)->IsSameObject(env, (*p)->owner, self)) {
        p = &(*p)->next;
    }
    Reader *r = *p;
    if (r) {
        *p = r->next;
    }
    pthread_mutex_unlock(&lock);
    if (r) {
        freeReader(env, r);
    }
}
