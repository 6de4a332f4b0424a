/*
 * valtator_nqpensdk: the pen parsers behind NQPenSDK's native methods.
 *
 * P10, P11 and P20 packets are walks over records that begin with FF (or '+' for the P20's BLE
 * module text); QPen frames (FF FE cmd len payload crc16 FF FD) may arrive split over calls and
 * are kept until whole. Results go to the ParserListener that each call is given. The byte
 * formats are those of PROTOCOL.md; numbers of more than one byte are big-endian.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define ERR_DOT_DATA 114
#define ERR_PARSER 115

/* State kept between calls; resetPos clears all of it. */
static int image_mode;
static int offline_mode;
static long offline_bytes;
static uint8_t *qpen_buf;
static size_t qpen_len;
static size_t qpen_cap;

typedef struct {
    JNIEnv *env;
    jobject listener;
    jclass cls;
} Callback;

/* Calls a void method of the listener; returns -1 when Java threw, so parsing stops. */
static int call(Callback *c, const char *name, const char *sig, ...) {
    JNIEnv *env = c->env;
    jmethodID method = (*env)->GetMethodID(env, c->cls, name, sig);
    if (method == NULL) {
        return -1;
    }
    va_list args;
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, c->listener, method, args);
    va_end(args);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

static int call_error(Callback *c, int code) {
    return call(c, "error", "(I)V", (jint) code);
}

/* Hands a string made from chars to a String method; the string is dropped after the call. */
static int call_string(Callback *c, const char *name, const char *chars) {
    JNIEnv *env = c->env;
    jstring str = (*env)->NewStringUTF(env, chars);
    if (str == NULL) {
        return -1;
    }
    int ret = call(c, name, "(Ljava/lang/String;)V", str);
    (*env)->DeleteLocalRef(env, str);
    return ret;
}

/* Upper-case hex of the bytes, without separators. */
static int call_hex(Callback *c, const char *name, const uint8_t *data, size_t n) {
    static const char digits[] = "0123456789ABCDEF";
    char *hex = malloc(2 * n + 1);
    if (hex == NULL) {
        return -1;
    }
    for (size_t i = 0; i < n; i++) {
        hex[2 * i] = digits[data[i] >> 4];
        hex[2 * i + 1] = digits[data[i] & 0x0F];
    }
    hex[2 * n] = '\0';
    int ret = call_string(c, name, hex);
    free(hex);
    return ret;
}

/* The bytes as ASCII text; a byte outside 1..127 becomes '?'. */
static int call_text(Callback *c, const char *name, const uint8_t *data, size_t n) {
    char *text = malloc(n + 1);
    if (text == NULL) {
        return -1;
    }
    for (size_t i = 0; i < n; i++) {
        text[i] = (data[i] == 0 || data[i] > 0x7F) ? '?' : (char) data[i];
    }
    text[n] = '\0';
    int ret = call_string(c, name, text);
    free(text);
    return ret;
}

static int call_bytes(Callback *c, const char *name, const uint8_t *data, size_t n) {
    JNIEnv *env = c->env;
    jbyteArray array = (*env)->NewByteArray(env, (jsize) n);
    if (array == NULL) {
        return -1;
    }
    (*env)->SetByteArrayRegion(env, array, 0, (jsize) n, (const jbyte *) data);
    int ret = call(c, name, "([B)V", array);
    (*env)->DeleteLocalRef(env, array);
    return ret;
}

static uint32_t be16(const uint8_t *p) {
    return ((uint32_t) p[0] << 8) | p[1];
}

static uint32_t be24(const uint8_t *p) {
    return ((uint32_t) p[0] << 16) | ((uint32_t) p[1] << 8) | p[2];
}

static uint32_t be32(const uint8_t *p) {
    return ((uint32_t) p[0] << 24) | be24(p + 1);
}

/* As Protocol.calcCrc8: polynomial 0x31, initial 0, MSB first, over every byte given. */
static uint8_t crc8(const uint8_t *data, size_t n) {
    uint8_t crc = 0;
    for (size_t i = 0; i < n; i++) {
        crc ^= data[i];
        for (int bit = 0; bit < 8; bit++) {
            crc = (crc & 0x80) ? (uint8_t) ((crc << 1) ^ 0x31) : (uint8_t) (crc << 1);
        }
    }
    return crc;
}

/* As Protocol.calcCrc16: polynomial 0x1021, initial 0, fed bit by bit, MSB first. */
static uint16_t crc16(const uint8_t *data, size_t n) {
    uint32_t sum = 0;
    for (size_t i = 0; i < n; i++) {
        for (int b = 7; b >= 0; b--) {
            uint32_t bit = (data[i] >> b) & 1;
            uint32_t c15 = (sum >> 15) & 1;
            sum <<= 1;
            if (c15 ^ bit) {
                sum ^= 0x1021;
            }
        }
    }
    return (uint16_t) sum;
}

/* One dot: live, or offline between the offline start and stop. type > 2 is error 114. */
static int dot(Callback *c, int type, uint32_t x, uint32_t y, uint32_t page, int offline) {
    if (type > 2) {
        return call_error(c, ERR_DOT_DATA);
    }
    return call(c, offline ? "onOffLineData" : "onDot", "(IIII)V",
                (jint) type, (jint) x, (jint) y, (jint) page);
}

/* FF FB cmd len payload[len] */
static int reply(Callback *c, uint8_t cmd, const uint8_t *payload, size_t len) {
    switch (cmd) {
        case 0xA5:
            return call_hex(c, "onInfoVer", payload, len);
        case 0xA6:
            return call_hex(c, "onSerialDevVer", payload, len);
        case 0xB1:
            if (len < 2) {
                return call_error(c, ERR_PARSER);
            }
            return call(c, "onBatInfo", "(F)V", (jfloat) (be16(payload) / 1000.0f));
        case 0xA4:
            if (len < 4) {
                return call_error(c, ERR_PARSER);
            }
            return call(c, "onOffLineDataLength", "(I)V", (jint) be32(payload));
        case 0xA1:
            if (len == 4) {
                offline_mode = 1;
                offline_bytes = 0;
                return call(c, "onOffLineDataStart", "(I)V", (jint) be32(payload));
            }
            if (len == 0) {
                offline_mode = 0;
                return call(c, "onOffLineDataStop", "()V");
            }
            return call_error(c, ERR_PARSER);
        case 0xA2:
            return call(c, "onOffLineDataDelete", "()V");
        default:
            return 0;
    }
}

/* FF FD len cmd n payload[n] .. crc8, 3 + len + 1 bytes */
static int p11_reply(Callback *c, const uint8_t *r, size_t len) {
    if (len < 2 || r[4] > len - 2 || crc8(r, 3 + len) != r[3 + len]) {
        return call_error(c, ERR_PARSER);
    }
    uint8_t cmd = r[3];
    size_t n = r[4];
    const uint8_t *payload = r + 5;
    switch (cmd) {
        case 0x02:
            return n < 4 ? call_error(c, ERR_PARSER) : call(c, "onSerialDevId", "(I)V", (jint) be32(payload));
        case 0x04:
            return call_bytes(c, "onSerialDevFlash", payload, n);
        case 0x06:
            return n < 1 ? call_error(c, ERR_PARSER) : call(c, "onSerialDevSetFlash", "(I)V", (jint) payload[0]);
        case 0x08:
            return n < 1 ? call_error(c, ERR_PARSER) : call(c, "onSerialDevSetId", "(I)V", (jint) payload[0]);
        case 0xDB:
            return call_hex(c, "onSerialDevVer", payload, n);
        default:
            return 0;
    }
}

/* +SNAM:<name> or +GVER:<version>, to the end of the packet less its zero padding. */
static void module_text(Callback *c, const uint8_t *r, size_t left) {
    while (left > 0 && r[left - 1] == 0) {
        left--;
    }
    if (left < 6 || r[5] != ':') {
        return;
    }
    if (memcmp(r, "+SNAM", 5) == 0) {
        call_hex(c, "onEditName", r + 6, left - 6);
    } else if (memcmp(r, "+GVER", 5) == 0) {
        call_hex(c, "bleVersion", r + 6, left - 6);
    }
}

static int is_image_mark(const uint8_t *p, size_t n, uint8_t mark) {
    return n >= 4 && p[0] == 0xFF && p[1] == mark && p[2] == 0 && p[3] == 0;
}

/* One packet of P10, P11 or P20 records. */
static void parse_records(Callback *c, const uint8_t *p, size_t n) {
    if (image_mode) {
        if (is_image_mark(p, n, 0xF1)) {
            image_mode = 0;
        }
        call_bytes(c, "onImageData", p, n);
        return;
    }
    size_t i = 0;
    while (i < n) {
        const uint8_t *r = p + i;
        size_t left = n - i;
        size_t size;
        int ret = 0;
        if (r[0] == '+') {
            module_text(c, r, left);
            return;
        }
        if (r[0] != 0xFF) {
            return;
        }
        if (left < 4) {
            call_error(c, ERR_PARSER);
            return;
        }
        switch (r[1]) {
            case 0xFA:
                size = 11;
                if (left >= size) {
                    if (r[2] > 2) {
                        ret = call_error(c, ERR_DOT_DATA);
                    } else if (offline_mode) {
                        offline_bytes += (long) size;
                        ret = dot(c, r[2], be16(r + 3), be16(r + 5), be32(r + 7), 1);
                        if (ret == 0) {
                            ret = call(c, "onOffLineCurrentDataLength", "(J)V", (jlong) offline_bytes);
                        }
                    } else {
                        ret = dot(c, r[2], be16(r + 3), be16(r + 5), be32(r + 7), 0);
                    }
                }
                break;
            case 0xFB:
                size = 4 + (size_t) r[3];
                if (left >= size) {
                    ret = reply(c, r[2], r + 4, r[3]);
                }
                break;
            case 0xFC:
                size = 4 + (size_t) r[3];
                if (r[2] != 0) {
                    call_error(c, ERR_PARSER);
                    return;
                }
                if (left >= size) {
                    ret = call_text(c, "onSerialNumber", r + 4, r[3]);
                }
                break;
            case 0xFD:
                size = 3 + (size_t) r[2] + 1;
                if (left >= size) {
                    ret = p11_reply(c, r, r[2]);
                }
                break;
            case 0xF0:
            case 0xF1:
                if (r[2] != 0 || r[3] != 0) {
                    call_error(c, ERR_PARSER);
                    return;
                }
                image_mode = r[1] == 0xF0;
                call_bytes(c, "onImageData", p, n);
                return;
            default:
                call_error(c, ERR_PARSER);
                return;
        }
        if (left < size) {
            call_error(c, ERR_PARSER);
            return;
        }
        if (ret != 0) {
            return;
        }
        i += size;
    }
}

/* The payload of one whole QPen frame. Dots are type x:2 y:2 page:3. */
static int qpen_frame(Callback *c, uint32_t cmd, const uint8_t *payload, size_t len) {
    int ret = 0;
    switch (cmd) {
        case 0x0001:
            for (size_t i = 0; i + 8 <= len && ret == 0; i += 8) {
                const uint8_t *d = payload + i;
                ret = dot(c, d[0], be16(d + 1), be16(d + 3), be24(d + 5), 0);
            }
            return ret;
        case 0x0004:
            return call_hex(c, "onInfoVer", payload, len);
        case 0x0005:
            return len < 2 ? call_error(c, ERR_PARSER)
                           : call(c, "onBatInfo", "(F)V", (jfloat) (be16(payload) / 1000.0f));
        case 0x0007:
            return call(c, "onOffLineDataDelete", "()V");
        case 0x0008:
            return len < 4 ? call_error(c, ERR_PARSER)
                           : call(c, "onFlashUsedAmount", "(I)V", (jint) be32(payload));
        case 0x0009:
            if (len == 0) {
                return call(c, "onOffLineDataStop", "()V");
            }
            if (len == 4) {
                offline_bytes = 0;
                return call(c, "onOffLineDataStart", "(I)V", (jint) be32(payload));
            }
            if (len % 8 != 0) {
                return call_error(c, ERR_PARSER);
            }
            for (size_t i = 0; i < len && ret == 0; i += 8) {
                const uint8_t *d = payload + i;
                ret = dot(c, d[0], be16(d + 1), be16(d + 3), be24(d + 5), 1);
            }
            offline_bytes += (long) len;
            return ret != 0 ? ret : call(c, "onOffLineCurrentDataLength", "(J)V", (jlong) offline_bytes);
        default:
            return 0;
    }
}

static void qpen_drop(size_t count) {
    memmove(qpen_buf, qpen_buf + count, qpen_len - count);
    qpen_len -= count;
}

/* Adds the bytes to those kept, then handles every whole frame. */
static void parse_qpen(Callback *c, const uint8_t *p, size_t n) {
    if (qpen_len + n > qpen_cap) {
        size_t cap = qpen_len + n + 1024;
        uint8_t *grown = realloc(qpen_buf, cap);
        if (grown == NULL) {
            return;
        }
        qpen_buf = grown;
        qpen_cap = cap;
    }
    memcpy(qpen_buf + qpen_len, p, n);
    qpen_len += n;

    for (;;) {
        size_t start = 0;
        while (start + 1 < qpen_len && !(qpen_buf[start] == 0xFF && qpen_buf[start + 1] == 0xFE)) {
            start++;
        }
        /* a last FF may begin the next frame's header */
        if (start + 1 >= qpen_len && !(start < qpen_len && qpen_buf[start] == 0xFF)) {
            start = qpen_len;
        }
        qpen_drop(start);
        if (qpen_len < 6) {
            return;
        }
        size_t len = be16(qpen_buf + 4);
        size_t total = 6 + len + 4;
        if (qpen_len < total) {
            return;
        }
        uint8_t *frame = malloc(total);
        if (frame == NULL) {
            return;
        }
        memcpy(frame, qpen_buf, total);
        qpen_drop(total);
        int ret;
        if (crc16(frame + 2, 4 + len) != be16(frame + 6 + len)
                || frame[8 + len] != 0xFF || frame[9 + len] != 0xFD) {
            ret = call_error(c, ERR_PARSER);
        } else {
            ret = qpen_frame(c, be16(frame + 2), frame + 6, len);
        }
        free(frame);
        if (ret != 0) {
            return;
        }
    }
}

/* Copies the Java bytes and runs the parser over them. */
static void run(JNIEnv *env, jbyteArray buffer, jobject listener,
                void (*parse)(Callback *, const uint8_t *, size_t)) {
    if (buffer == NULL || listener == NULL) {
        return;
    }
    jsize n = (*env)->GetArrayLength(env, buffer);
    if (n <= 0) {
        return;
    }
    uint8_t *bytes = malloc((size_t) n);
    if (bytes == NULL) {
        return;
    }
    (*env)->GetByteArrayRegion(env, buffer, 0, n, (jbyte *) bytes);
    Callback c = {env, listener, (*env)->GetObjectClass(env, listener)};
    parse(&c, bytes, (size_t) n);
    (*env)->DeleteLocalRef(env, c.cls);
    free(bytes);
}

JNIEXPORT void JNICALL
Java_com_valtator_aipen_sdk_NQPenSDK_parserP10(JNIEnv *env, jclass cls, jbyteArray buffer, jobject listener) {
    run(env, buffer, listener, parse_records);
}

JNIEXPORT void JNICALL
Java_com_valtator_aipen_sdk_NQPenSDK_parserP11(JNIEnv *env, jclass cls, jbyteArray buffer, jobject listener) {
    run(env, buffer, listener, parse_records);
}

JNIEXPORT void JNICALL
Java_com_valtator_aipen_sdk_NQPenSDK_parserP20(JNIEnv *env, jclass cls, jbyteArray buffer, jobject listener) {
    run(env, buffer, listener, parse_records);
}

JNIEXPORT void JNICALL
Java_com_valtator_aipen_sdk_NQPenSDK_parserP20New(JNIEnv *env, jclass cls, jbyteArray buffer, jobject listener,
                                                  jboolean isQpen) {
    run(env, buffer, listener, isQpen ? parse_qpen : parse_records);
}

JNIEXPORT void JNICALL
Java_com_valtator_aipen_sdk_NQPenSDK_parserQPen(JNIEnv *env, jclass cls, jbyteArray buffer, jobject listener) {
    run(env, buffer, listener, parse_qpen);
}

JNIEXPORT void JNICALL
Java_com_valtator_aipen_sdk_NQPenSDK_resetPos(JNIEnv *env, jclass cls) {
    image_mode = 0;
    offline_mode = 0;
    offline_bytes = 0;
    qpen_len = 0;
}
