/*
 * libdecrypt: the byte encoding of the dictionary files and the reader of their index (.gvi)
 * files, for com.selvaren.gvutil.DecryptJNI.
 *
 * Every text byte in the data files is stored encoded; decrypt() turns one stored byte back.
 * An index file is: a 20-byte name, a 2-byte word, a 4-byte big-endian count, then for each
 * entry a 1-byte length, that many encoded bytes of the UTF-8 word and the 4-byte big-endian
 * offset of its definition in the .gvd file.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define HEADER_SIZE 26

static unsigned char decode(unsigned char b)
{
    return (unsigned char) (b ^ 0xA5);
}

static unsigned long read_be(const unsigned char *p, int n)
{
    unsigned long v = 0;
    int i;
    for (i = 0; i < n; i++)
        v = (v << 8) | p[i];
    return v;
}

static jobject parse(JNIEnv *env, const unsigned char *data, long size)
{
    jclass strClass = (*env)->FindClass(env, "java/lang/String");
    jclass idxClass = (*env)->FindClass(env, "com/selvaren/gvutil/JNIIndexData");
    jmethodID ctor = (*env)->GetMethodID(env, idxClass, "<init>", "([Ljava/lang/String;[J)V");
    long count = 0, pos = HEADER_SIZE, i;
    jobjectArray words;
    jlongArray offsets;
    jlong *off;
    char buf[257];

    if (size >= HEADER_SIZE)
        count = (long) read_be(data + 22, 4);
    words = (*env)->NewObjectArray(env, (jsize) count, strClass, NULL);
    offsets = (*env)->NewLongArray(env, (jsize) count);
    off = (*env)->GetLongArrayElements(env, offsets, NULL);
    for (i = 0; i < count && pos < size; i++) {
        int len = data[pos++], k;
        jstring word;
        if (pos + len + 4 > size)
            break;
        for (k = 0; k < len; k++)
            buf[k] = (char) decode(data[pos + k]);
        buf[len] = '\0';
        pos += len;
        word = (*env)->NewStringUTF(env, buf);
        (*env)->SetObjectArrayElement(env, words, (jsize) i, word);
        (*env)->DeleteLocalRef(env, word);
        off[i] = (jlong) read_be(data + pos, 4);
        pos += 4;
    }
    (*env)->ReleaseLongArrayElements(env, offsets, off, 0);
    return (*env)->NewObject(env, idxClass, ctor, words, offsets);
}

JNIEXPORT jbyte JNICALL Java_com_selvaren_gvutil_DecryptJNI_decrypt(JNIEnv *env, jobject self, jbyte b)
{
    return (jbyte) decode((unsigned char) b);
}

JNIEXPORT jobject JNICALL Java_com_selvaren_gvutil_DecryptJNI_parseIndexIS(JNIEnv *env, jobject self,
        jbyteArray data, jint size)
{
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    jobject result = parse(env, (const unsigned char *) bytes, size);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return result;
}

JNIEXPORT jobject JNICALL Java_com_selvaren_gvutil_DecryptJNI_parseIndex(JNIEnv *env, jobject self,
        jstring path)
{
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(name, "rb");
    unsigned char *data = NULL;
    long size = 0;
    jobject result;

    (*env)->ReleaseStringUTFChars(env, path, name);
    if (f != NULL) {
        fseek(f, 0, SEEK_END);
        size = ftell(f);
        fseek(f, 0, SEEK_SET);
        data = malloc(size > 0 ? size : 1);
        size = (long) fread(data, 1, size, f);
        fclose(f);
    }
    result = parse(env, data, size);
    free(data);
    return result;
}
