/*
 * libusbcamera.so: a stand-in for the USB dash camera's native library.
 *
 * This is not the vendor's library. It was written from the app's callers (usbCamera.java, the
 * UsbDeviceMgr calls and the screens) and implements the GM* natives of the unchanged
 * com.dorvodex.usbcamera.usbCamera class, which loads it. It plays the camera on the host and does
 * the work on its own state:
 *
 *   Home folder: $USBCAMERA_HOME, default "target/usbcamera" (relative to the working directory).
 *     <home>/card      the TF card, present while the folder exists. It holds Normal/ (type 0
 *                      clips), Event/ (type 1, locked clips), Photo/ (type 3, pictures) and
 *                      Launch/ (type 4, the further clip list).
 *     <home>/firmware  optional. Its first line replaces the default firmware version.
 *     <home>/gsensor   the only way to shake the stand-in. While recording, the frame producer
 *                      deletes this file and locks the clip when the G-sensor level is above 0.
 *
 *   Clip file (.GMV), the device's own format, all integers little-endian:
 *     header   "GMV1", int32 resolution code (0 = 1920x1080, 1 = 1280x720), int32 frames/second
 *     records  u8 type (0 video, 1 audio), u32 payload length, payload
 *   A video payload is one H.264 Annex-B access unit (each second starts with SPS + PPS + IDR).
 *   An audio payload is one ADTS AAC-LC frame (8000 Hz, mono, 1024 samples of silence). A
 *   recording is written as a dot-file (hidden from listings). When it is finished it is renamed
 *   NOR_<start>_<end>.GMV, or Event/EVT_<start>_<end>.GMV once locked (stamps yyyyMMddHHmmss).
 *   Pictures are baseline JPEGs at the recording resolution, named yyyyMMdd_HHmmssX.JPG.
 *
 * One producer thread runs while the stream or a recording runs. It paces the recording and the
 * stream separately. For each stream frame (a live access unit in normal mode, or the play file's
 * records in playback mode) it calls the static usbCamera.frameCallback(byte[], int).
 * A single mutex guards all state, and Java is called only while it is released.
 * Settings outlive a disconnect, as on the device. GMStartTransfer, GMStopTransfer and
 * GMGetResolution are left out: no Java wrapper calls them.
 */
#define _GNU_SOURCE
#include <dirent.h>
#include <errno.h>
#include <ftw.h>
#include <limits.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#include "com_dorvodex_usbcamera_usbCamera.h"

#define CAMERA_VID 0x2C0A
#define CAMERA_PID 0x0301
#define DEFAULT_VERSION "DVRSV1.0.3-AR37RM0B20170512"
#define MODE_NORMAL 1
#define MODE_PLAYBACK 2
#define RES_1080P 0
#define RES_720P 1
#define READ_BLOCK 2048
#define CLIP_HEADER 12
#define MAX_RECORD (1 << 20)
#define MAX_GROUP 16        /* frames sent per playback tick: a video record and the audio after it */
#define AAC_RATE 8000
#define AAC_SAMPLES 1024
#define NS 1000000000LL
#define PATH_LEN 4096
#define NTYPES 5

#define JNI(type, name) JNIEXPORT type JNICALL Java_com_dorvodex_usbcamera_usbCamera_##name

static const char *const type_dirs[NTYPES] = { "Normal", "Event", NULL, "Photo", "Launch" };

static const unsigned char start_code[] = { 0, 0, 0, 1 };
/* Start code + SPS + start code + PPS, which open each GOP. */
static const unsigned char gop_1080p[] = {
    0, 0, 0, 1, 0x67, 0x64, 0x00, 0x28, 0xac, 0xe8, 0x07, 0x80, 0x22, 0x7e, 0x54, 0, 0, 0, 1, 0x68, 0xee, 0x3c, 0x30,
};
static const unsigned char gop_720p[] = {
    0, 0, 0, 1, 0x67, 0x64, 0x00, 0x28, 0xac, 0xe8, 0x05, 0x00, 0x5b, 0x90, 0, 0, 0, 1, 0x68, 0xee, 0x3c, 0x30,
};

struct buf { unsigned char *p; size_t n, cap; int failed; };
struct frames { struct buf data; size_t len[MAX_GROUP]; int n; };

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv;   /* any change the producer or a waiter must see; monotonic clock */

/* The camera. Its settings outlive a disconnect, as they do in the device's flash. */
static struct {
    int connected, mode, audio, snapshot, last_type;
    time_t clock_offset;    /* camera clock minus host clock, seconds */
    int res, rec_minutes, freq, gsensor, mirror, reversal, tvout, target_y;
} cam = { .mode = MODE_NORMAL, .audio = 1, .rec_minutes = 1, .gsensor = 3, .target_y = 85 };

static struct {
    FILE *f;                /* open while recording */
    char tmp[PATH_LEN];
    time_t start;
    int res, fps, locked;
    long frames, audio;     /* video frames written, audio frames due so far */
    int64_t next;
} rec;

static struct { int on, w, fps; long frame; int64_t next; } stream;   /* w picks the SPS */

static struct {
    FILE *f;
    int fps, paused;
    long frames, next;      /* video frames in the file, index of the next one to send */
    struct { long at; int key; } *index;    /* where each video frame's records start; SPS? */
} play;

static struct { FILE *f; long size; } rd;

/* The stream thread calls Java through these, taken on a Java thread. */
static JavaVM *jvm;
static jclass cb_class;
static jmethodID cb_method;

static pthread_t producer;
static int have_producer, producer_running, callbacks;
static unsigned generation; /* a producer whose generation is stale has been told to quit */
static _Thread_local int on_producer;

/* ---------------------------------------------------------------- small helpers */

static int64_t mono_ns(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * NS + ts.tv_nsec;
}

static time_t cam_time(void)
{
    return time(NULL) + cam.clock_offset;
}

static void stamp(char *out, size_t size, const char *fmt, time_t t)
{
    struct tm tm;
    localtime_r(&t, &tm);
    strftime(out, size, fmt, &tm);
}

static void le32(unsigned char *p, uint32_t v)
{
    p[0] = v;
    p[1] = v >> 8;
    p[2] = v >> 16;
    p[3] = v >> 24;
}

static uint32_t rd32(const unsigned char *p)
{
    return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24;
}

static int reserve(struct buf *b, size_t more)
{
    if (b->n + more > b->cap) {
        size_t cap = b->cap ? b->cap : 4096;
        unsigned char *p;
        while (cap < b->n + more)
            cap *= 2;
        if (!(p = realloc(b->p, cap)))
            return !(b->failed = 1);
        b->p = p;
        b->cap = cap;
    }
    return 1;
}

static void put(struct buf *b, const void *data, size_t n)
{
    if (reserve(b, n)) {
        memcpy(b->p + b->n, data, n);
        b->n += n;
    }
}

/* Formats a path below the home folder; 0 when it does not fit. */
static int home_path(char *out, const char *fmt, ...)
{
    const char *home = getenv("USBCAMERA_HOME");
    va_list ap;
    int n = snprintf(out, PATH_LEN, "%s/", home && *home ? home : "target/usbcamera");
    if (n >= PATH_LEN)
        return 0;
    va_start(ap, fmt);
    n += vsnprintf(out + n, PATH_LEN - n, fmt, ap);
    va_end(ap);
    return n < PATH_LEN;
}

static int card_present(void)
{
    char p[PATH_LEN];
    struct stat st;
    return home_path(p, "card") && stat(p, &st) == 0 && S_ISDIR(st.st_mode);
}

static int type_path(char *out, int type)
{
    return type >= 0 && type < NTYPES && type_dirs[type] && home_path(out, "card/%s", type_dirs[type]);
}

static int ensure_dir(int type)
{
    char p[PATH_LEN];
    return type_path(p, type) && (mkdir(p, 0777) == 0 || errno == EEXIST);
}

/* Path of a visible file of a type on the card; 0 without a card or for a bad type or name. */
static int file_path(char *out, int type, const char *name)
{
    return card_present() && name[0] && name[0] != '.' && !strchr(name, '/') && type >= 0
        && type < NTYPES && type_dirs[type] && home_path(out, "card/%s/%s", type_dirs[type], name);
}

/* The same for a name given by Java. */
static int java_path(JNIEnv *env, char *out, int type, jstring name)
{
    const char *s = name ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
    int ok = s && file_path(out, type, s);
    if (s)
        (*env)->ReleaseStringUTFChars(env, name, s);
    return ok;
}

static int cmp_names(const void *a, const void *b)
{
    return strcmp(*(char *const *)a, *(char *const *)b);
}

/* Counts the visible files of a type's folder and copies the idx-th name in ascending order into
 * name (left empty when out of range). -1 without a card or for an unknown type. */
static int list_files(int type, int idx, char *name, size_t size)
{
    char dir[PATH_LEN];
    char **names = NULL;
    int n = 0, cap = 0;
    struct dirent *e;
    struct stat st;
    DIR *d;
    if (!card_present() || !type_path(dir, type))
        return -1;
    if (name)
        name[0] = 0;
    if (!(d = opendir(dir)))
        return 0;
    while ((e = readdir(d))) {
        if (e->d_name[0] == '.' || fstatat(dirfd(d), e->d_name, &st, 0) || !S_ISREG(st.st_mode))
            continue;
        if (n == cap) {
            char **grown = realloc(names, (cap ? cap * 2 : 64) * sizeof *names);
            if (!grown)
                break;
            names = grown;
            cap = cap ? cap * 2 : 64;
        }
        if ((names[n] = strdup(e->d_name)))
            n++;
    }
    closedir(d);
    if (n)
        qsort(names, n, sizeof *names, cmp_names);
    if (name && idx >= 0 && idx < n)
        snprintf(name, size, "%s", names[idx]);
    for (int i = 0; i < n; i++)
        free(names[i]);
    free(names);
    return n;
}

/* ---------------------------------------------------------------- frames */

/* One H.264 access unit of a live frame. The slice payload is text (frame number and camera time),
 * so it never holds a 00 00 0x sequence. Each GOP (one second) starts with SPS + PPS + IDR. */
static size_t make_au(unsigned char *p, int res, int fps, long n)
{
    char when[32];
    size_t len = 0;
    int idr = n % fps == 0;
    if (idr) {
        len = res == RES_1080P ? sizeof gop_1080p : sizeof gop_720p;
        memcpy(p, res == RES_1080P ? gop_1080p : gop_720p, len);
    }
    stamp(when, sizeof when, "%Y-%m-%d %H:%M:%S", cam_time());
    memcpy(p + len, start_code, 4);
    p[len + 4] = idr ? 0x65 : 0x41;
    len += 5;
    len += snprintf((char *)p + len, 96, "GM %s frame %ld %s", res == RES_1080P ? "1080p" : "720p", n, when);
    p[len++] = 0x80;        /* rbsp stop bit */
    return len;
}

/* One ADTS frame: AAC-LC, 8000 Hz, mono. The raw block is a silent single channel element
 * (global gain 0, long window, max_sfb 0, no tools), then a fill element of 3 bytes carrying the
 * frame number (extension EXT_FILL, which decoders skip), then END, padded to a byte. */
static size_t make_adts(unsigned char *p, long n)
{
    const unsigned len = 15;
    unsigned c = n & 0xffff;
    const unsigned char frame[15] = {
        0xff, 0xf1, 0x6c, 0x40 | (len >> 11), (len >> 3) & 0xff, ((len & 7) << 5) | 0x1f, 0xfc,
        0x00, 0x00, 0x00, 0x06, 0x30, (c >> 12) & 0x0f, (c >> 4) & 0xff, ((c & 0x0f) << 4) | 0x0e,
    };
    memcpy(p, frame, len);
    return len;
}

/* ---------------------------------------------------------------- pictures */

struct bits { struct buf *b; unsigned acc; int n; };

/* Writes the low n bits of v, most significant first, with JPEG byte stuffing. */
static void put_bits(struct bits *w, uint32_t v, int n)
{
    while (n-- > 0) {
        w->acc = w->acc << 1 | ((v >> n) & 1);
        if (++w->n == 8) {
            unsigned char c[2] = { w->acc, 0 };
            put(w->b, c, c[0] == 0xff ? 2 : 1);
            w->acc = 0;
            w->n = 0;
        }
    }
}

/* One flat 8x8 block: its DC difference with the standard luminance DC table, then end of block. */
static void jpeg_block(struct bits *w, int diff)
{
    static const unsigned short code[12] = { 0x0, 0x2, 0x3, 0x4, 0x5, 0x6, 0xe, 0x1e, 0x3e, 0x7e, 0xfe, 0x1fe };
    static const unsigned char size[12] = { 2, 3, 3, 3, 3, 3, 4, 5, 6, 7, 8, 9 };
    int cat = 0;
    for (int a = diff < 0 ? -diff : diff; a; a >>= 1)
        cat++;
    put_bits(w, code[cat], size[cat]);
    put_bits(w, (uint32_t)(diff < 0 ? diff - 1 : diff), cat);
    put_bits(w, 0, 1);      /* EOB, the one code of the AC table */
}

/* 3x5 font for the time stamp: 0-9, '-', ':'; rows top down, 3 bits each. */
static const unsigned short font[12] = {
    0x7B6F, 0x2C97, 0x73E7, 0x73CF, 0x5BC9, 0x79CF, 0x79EF, 0x7249, 0x7BEF, 0x7BCF, 0x01C0, 0x0410,
};

static int glyph_bit(char ch, int row, int col)
{
    int g = ch >= '0' && ch <= '9' ? font[ch - '0'] : ch == '-' ? font[10] : ch == ':' ? font[11] : 0;
    return g >> (14 - row * 3 - col) & 1;
}

/* Colour of block (bx, by) of a bw x bh block picture: a hue gradient from left to right, darker
 * towards the bottom, a light band that moves down once a minute, and the camera time in the
 * bottom left corner as a dash cam prints it. Mirror and reversal flip the scene. */
static void picture_rgb(int bx, int by, int bw, int bh, long sec, const char *text, int rgb[3])
{
    int s = bh / 45, tx = bx - s, ty = by - (bh - 7 * s);
    int x = cam.mirror ? bw - 1 - bx : bx, y = cam.reversal ? bh - 1 - by : by;
    int hue = x * 1536 / bw, f = hue & 255, val = 255 - y * 160 / bh;
    int band = abs(y - (int)(sec % 60) * bh / 60) <= bh / 40;
    if (tx >= -1 && tx < 76 * s && ty >= -1 && ty <= 5 * s) {
        int on = tx >= 0 && ty >= 0 && ty < 5 * s && (tx / s) % 4 < 3
              && glyph_bit(text[tx / (4 * s)], ty / s, (tx / s) % 4);
        rgb[0] = rgb[1] = rgb[2] = on ? 255 : 24;
        return;
    }
    switch (hue >> 8) {
    case 0: rgb[0] = 255; rgb[1] = f; rgb[2] = 0; break;
    case 1: rgb[0] = 255 - f; rgb[1] = 255; rgb[2] = 0; break;
    case 2: rgb[0] = 0; rgb[1] = 255; rgb[2] = f; break;
    case 3: rgb[0] = 0; rgb[1] = 255 - f; rgb[2] = 255; break;
    case 4: rgb[0] = f; rgb[1] = 0; rgb[2] = 255; break;
    default: rgb[0] = 255; rgb[1] = 0; rgb[2] = 255 - f; break;
    }
    for (int i = 0; i < 3; i++) {
        rgb[i] = rgb[i] * val / 255;
        if (band)
            rgb[i] = (rgb[i] + 255) / 2;
    }
}

/* A baseline JPEG, 4:4:4 YCbCr, each 8x8 block one flat colour, so only DC coefficients are
 * coded: quantiser 8 makes the DC value the sample value minus 128. All three components share
 * the standard luminance DC table and an AC table holding only the end-of-block code. Target
 * brightness scales Y. */
static void jpeg_picture(struct buf *b, int w, int h, time_t t)
{
    static const unsigned char head[] = {
        0xff, 0xd8, 0xff, 0xe0, 0, 16, 'J', 'F', 'I', 'F', 0, 1, 1, 0, 0, 1, 0, 1, 0, 0,
    };
    static const unsigned char dht[] = {
        0xff, 0xc4, 0, 49,
        0x00, 0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11,
        0x10, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    };
    static const unsigned char sos[] = { 0xff, 0xda, 0, 12, 3, 1, 0x00, 2, 0x00, 3, 0x00, 0, 63, 0 };
    static const unsigned char eoi[] = { 0xff, 0xd9 };
    unsigned char dqt[69] = { 0xff, 0xdb, 0, 67, 0 };
    unsigned char sof[19] = {
        0xff, 0xc0, 0, 17, 8, h >> 8, h & 0xff, w >> 8, w & 0xff, 3, 1, 0x11, 0, 2, 0x11, 0, 3, 0x11, 0,
    };
    struct bits bw = { b, 0, 0 };
    int pred[3] = { 0, 0, 0 }, rgb[3], ycc[3];
    char text[20];
    memset(dqt + 5, 8, 64);
    put(b, head, sizeof head);
    put(b, dqt, sizeof dqt);
    put(b, sof, sizeof sof);
    put(b, dht, sizeof dht);
    put(b, sos, sizeof sos);
    stamp(text, sizeof text, "%Y-%m-%d %H:%M:%S", t);
    for (int by = 0; by < (h + 7) / 8; by++) {
        for (int bx = 0; bx < (w + 7) / 8; bx++) {
            picture_rgb(bx, by, (w + 7) / 8, (h + 7) / 8, (long)t, text, rgb);
            ycc[0] = (77 * rgb[0] + 150 * rgb[1] + 29 * rgb[2]) >> 8;
            ycc[0] = ycc[0] * cam.target_y / 85 > 255 ? 255 : ycc[0] * cam.target_y / 85;
            ycc[1] = (-43 * rgb[0] - 85 * rgb[1] + 128 * rgb[2] + 32768) >> 8;
            ycc[2] = (128 * rgb[0] - 107 * rgb[1] - 21 * rgb[2] + 32768) >> 8;
            for (int c = 0; c < 3; c++) {
                jpeg_block(&bw, ycc[c] - 128 - pred[c]);
                pred[c] = ycc[c] - 128;
            }
        }
    }
    while (bw.n)
        put_bits(&bw, 1, 1);
    put(b, eoi, sizeof eoi);
}

/* Writes a picture into Photo/ under the first free name of this second. */
static int take_picture(void)
{
    char stem[16], tmp[PATH_LEN], path[PATH_LEN];
    struct buf b = { 0 };
    time_t t = cam_time();
    FILE *f;
    char x;
    int ok;
    if (!ensure_dir(3))
        return 0;
    stamp(stem, sizeof stem, "%Y%m%d_%H%M%S", t);
    for (x = 'A'; x <= 'Z'; x++)
        if (home_path(path, "card/Photo/%s%c.JPG", stem, x) && access(path, F_OK) != 0)
            break;
    if (x > 'Z' || !home_path(tmp, "card/Photo/.%s.tmp", stem) || !(f = fopen(tmp, "wb")))
        return 0;
    jpeg_picture(&b, cam.res == RES_1080P ? 1920 : 1280, cam.res == RES_1080P ? 1080 : 720, t);
    ok = !b.failed && fwrite(b.p, 1, b.n, f) == b.n;
    ok = fclose(f) == 0 && ok && rename(tmp, path) == 0;
    if (!ok)
        remove(tmp);
    free(b.p);
    return ok;
}

/* Height from a JPEG's frame header; -1 when the file is no JPEG. */
static int jpeg_height(const char *path)
{
    unsigned char m[4];
    int h = -1;
    FILE *f = fopen(path, "rb");
    if (!f)
        return -1;
    if (fread(m, 1, 2, f) == 2 && m[0] == 0xff && m[1] == 0xd8) {
        while (fread(m, 1, 4, f) == 4 && m[0] == 0xff) {
            if (m[1] >= 0xc0 && m[1] <= 0xc2) {
                if (fread(m, 1, 3, f) == 3)
                    h = m[1] << 8 | m[2];
                break;
            }
            if (fseek(f, (m[2] << 8 | m[3]) - 2, SEEK_CUR))
                break;
        }
    }
    fclose(f);
    return h;
}

/* ---------------------------------------------------------------- clips */

static FILE *clip_open(const char *path, int *res, int *fps)
{
    unsigned char h[CLIP_HEADER];
    FILE *f = fopen(path, "rb");
    if (f && fread(h, 1, sizeof h, f) == sizeof h && !memcmp(h, "GMV1", 4)) {
        *res = (int)rd32(h + 4);
        *fps = (int)rd32(h + 8);
        if ((*res == RES_1080P || *res == RES_720P) && *fps > 0 && *fps <= 120)
            return f;
    }
    if (f)
        fclose(f);
    return NULL;
}

/* Reads a record header; 0 at the end of the file or at a malformed record. */
static int next_record(FILE *f, int *type, uint32_t *len)
{
    unsigned char h[5];
    if (fread(h, 1, 5, f) != 5 || h[0] > 1)
        return 0;
    *type = h[0];
    *len = rd32(h + 1);
    return *len <= MAX_RECORD;
}

static int write_record(FILE *f, int type, const unsigned char *p, size_t n)
{
    unsigned char h[5] = { type };
    le32(h + 1, n);
    return fwrite(h, 1, 5, f) == 5 && fwrite(p, 1, n, f) == n;
}

/* Resolution code, frame rate, duration in seconds and size of a clip or picture. */
static void file_info(const char *path, int info[4])
{
    struct stat st;
    uint32_t len;
    int type, h;
    FILE *f;
    memset(info, 0, 4 * sizeof *info);
    if (stat(path, &st) != 0)
        return;
    info[3] = st.st_size > INT_MAX ? INT_MAX : (int)st.st_size;
    if ((f = clip_open(path, &info[0], &info[1]))) {
        long frames = 0;
        while (next_record(f, &type, &len) && fseek(f, len, SEEK_CUR) == 0)
            frames += type == 0;
        info[2] = (int)((frames + info[1] / 2) / info[1]);
        fclose(f);
    } else if ((h = jpeg_height(path)) > 0) {
        info[0] = h >= 1080 ? RES_1080P : RES_720P;
    }
}

static int rec_start(void)
{
    char s[16];
    unsigned char h[CLIP_HEADER] = { 'G', 'M', 'V', '1' };
    rec.start = cam_time();
    rec.res = cam.res;
    rec.fps = rec.res == RES_1080P ? 25 : 30;
    rec.frames = rec.audio = 0;
    rec.locked = 0;
    stamp(s, sizeof s, "%Y%m%d%H%M%S", rec.start);
    if (!ensure_dir(0) || !home_path(rec.tmp, "card/Normal/.NOR_%s.GMV", s) || !(rec.f = fopen(rec.tmp, "wb")))
        return 0;
    le32(h + 4, rec.res);
    le32(h + 8, rec.fps);
    if (fwrite(h, 1, sizeof h, rec.f) == sizeof h)
        return 1;
    fclose(rec.f);
    rec.f = NULL;
    remove(rec.tmp);
    return 0;
}

/* Closes the clip in progress and gives it its final name in Normal/ or, when locked, Event/. */
static void rec_finish(void)
{
    char s0[16], s1[16], path[PATH_LEN];
    int type = rec.locked ? 1 : 0;
    if (!rec.f)
        return;
    fclose(rec.f);
    rec.f = NULL;
    stamp(s0, sizeof s0, "%Y%m%d%H%M%S", rec.start);
    stamp(s1, sizeof s1, "%Y%m%d%H%M%S", cam_time());
    if (!ensure_dir(type) || !home_path(path, "card/%s/%s_%s_%s.GMV", type_dirs[type], type ? "EVT" : "NOR", s0, s1)
        || rename(rec.tmp, path) != 0)
        remove(rec.tmp);
}

/* One recorded frame, with the audio frames due up to its end (when the mic is on), the G-sensor
 * check, and the loop to a new clip when the record length is reached. */
static void record_frame(void)
{
    char shake[PATH_LEN];
    unsigned char p[512];
    int ok;
    if (!card_present()) {
        rec_finish();
        return;
    }
    if (home_path(shake, "gsensor") && unlink(shake) == 0 && cam.gsensor > 0)
        rec.locked = 1;
    ok = write_record(rec.f, 0, p, make_au(p, rec.res, rec.fps, rec.frames++));
    for (; ok && rec.audio * AAC_SAMPLES * rec.fps < rec.frames * AAC_RATE; rec.audio++)
        ok = !cam.audio || write_record(rec.f, 1, p, make_adts(p, rec.audio));
    if (!ok) {
        rec_finish();
    } else if (rec.frames >= cam.rec_minutes * 60L * rec.fps) {
        rec_finish();
        rec_start();
    }
}

static void play_close(void)
{
    if (play.f)
        fclose(play.f);
    free(play.index);
    memset(&play, 0, sizeof play);
}

/* Opens a clip for playback and indexes where each video frame's records start. */
static int play_open(const char *path)
{
    long cap = 0, at = CLIP_HEADER;
    int res, fps, type;
    uint32_t len;
    FILE *f = clip_open(path, &res, &fps);
    if (!f)
        return 0;
    play_close();
    play.f = f;
    play.fps = fps;
    while (next_record(f, &type, &len)) {
        unsigned char h[5] = { 0 };
        if (type == 0) {
            if (play.frames == cap) {
                void *grown = realloc(play.index, (cap ? cap * 2 : 256) * sizeof *play.index);
                if (!grown)
                    break;
                play.index = grown;
                cap = cap ? cap * 2 : 256;
            }
            play.index[play.frames].at = play.frames ? at : CLIP_HEADER;
            play.index[play.frames++].key = fread(h, 1, len < 5 ? len : 5, f) == 5
                                         && !memcmp(h, start_code, 4) && (h[4] & 0x1f) == 7;
            len -= len < 5 ? len : 5;
        }
        if (fseek(f, len, SEEK_CUR) || (at = ftell(f)) < 0)
            break;
    }
    return 1;
}

/* The next video record of the play file and the audio records after it. */
static int play_group(struct frames *out)
{
    long end = play.next + 1 < play.frames ? play.index[play.next + 1].at : LONG_MAX;
    uint32_t len;
    int type;
    if (play.next >= play.frames || fseek(play.f, play.index[play.next++].at, SEEK_SET))
        return 0;
    while (out->n < MAX_GROUP && ftell(play.f) < end && next_record(play.f, &type, &len)) {
        if (!reserve(&out->data, len) || fread(out->data.p + out->data.n, 1, len, play.f) != len)
            break;
        out->data.n += len;
        out->len[out->n++] = len;
    }
    return out->n;
}

static void read_close(void)
{
    if (rd.f)
        fclose(rd.f);
    rd.f = NULL;
}

/* ---------------------------------------------------------------- the producer thread */

static int64_t pace(int64_t next, int64_t now, int fps)
{
    next += NS / fps;
    return next < now - NS ? now : next;
}

/* Frames due on the stream: the play file's next group, or in normal mode a live access unit. */
static int stream_frames(struct frames *out)
{
    unsigned char p[512];
    out->n = 0;
    out->data.n = 0;
    if (play.f)
        return play_group(out);
    if (cam.mode != MODE_NORMAL)
        return 0;
    out->len[0] = make_au(p, stream.w == 1920 ? RES_1080P : RES_720P, stream.fps, stream.frame++);
    put(&out->data, p, out->len[0]);
    return out->n = !out->data.failed;
}

/* Sends frames to usbCamera.frameCallback with mu released. An exception thrown by the callback
 * is printed and cleared, so it cannot stop the stream. */
static void deliver(JNIEnv **env, const struct frames *fr)
{
    JavaVMAttachArgs args = { JNI_VERSION_1_6, "usbcamera-stream", NULL };
    size_t off = 0;
    callbacks++;
    pthread_mutex_unlock(&mu);
    if (!*env && (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)env, &args) != JNI_OK)
        *env = NULL;
    for (int i = 0; *env && i < fr->n; off += fr->len[i++]) {
        jbyteArray a = (**env)->NewByteArray(*env, (jsize)fr->len[i]);
        if (a) {
            (**env)->SetByteArrayRegion(*env, a, 0, (jsize)fr->len[i], (const jbyte *)fr->data.p + off);
            (**env)->CallStaticVoidMethod(*env, cb_class, cb_method, a, (jint)fr->len[i]);
            (**env)->DeleteLocalRef(*env, a);
        }
        if ((**env)->ExceptionCheck(*env)) {
            (**env)->ExceptionDescribe(*env);
            (**env)->ExceptionClear(*env);
        }
    }
    pthread_mutex_lock(&mu);
    callbacks--;
    pthread_cond_broadcast(&cv);
}

static void *producer_main(void *arg)
{
    unsigned gen = (unsigned)(uintptr_t)arg;
    struct frames out = { 0 };
    JNIEnv *env = NULL;
    on_producer = 1;
    pthread_mutex_lock(&mu);
    while (gen == generation && (stream.on || rec.f)) {
        int64_t now = mono_ns(), wake = now + NS;
        int streaming = stream.on && !(play.f && play.paused);
        if (rec.f && now >= rec.next) {
            rec.next = pace(rec.next, now, rec.fps);
            record_frame();
        } else if (streaming && now >= stream.next) {
            stream.next = pace(stream.next, now, play.f ? play.fps : stream.fps);
            if (stream_frames(&out))
                deliver(&env, &out);
        } else {
            if (rec.f && rec.next < wake)
                wake = rec.next;
            if (streaming && stream.next < wake)
                wake = stream.next;
            pthread_cond_timedwait(&cv, &mu, &(struct timespec){ wake / NS, wake % NS });
        }
    }
    if (gen == generation)
        producer_running = 0;
    pthread_mutex_unlock(&mu);
    if (env)
        (*jvm)->DetachCurrentThread(jvm);
    free(out.data.p);
    return NULL;
}

/* With mu held: makes sure a producer runs (a running one picks up the new work). */
static int start_producer(void)
{
    pthread_cond_broadcast(&cv);
    if (have_producer && producer_running)
        return 1;
    if (have_producer)      /* it has left its loop by itself and needs no lock to finish */
        pthread_join(producer, NULL);
    have_producer = pthread_create(&producer, NULL, producer_main, (void *)(uintptr_t)generation) == 0;
    producer_running = have_producer;
    return have_producer;
}

/* Releases mu. When the producer has nothing left to do it is told to quit and joined, except
 * from the producer itself (a callback stopping the stream), which then leaves by itself. */
static void unlock_and_reap(void)
{
    pthread_t t = producer;
    int join = have_producer && !on_producer && !stream.on && !rec.f;
    if (join) {
        have_producer = 0;
        generation++;
        pthread_cond_broadcast(&cv);
    }
    pthread_mutex_unlock(&mu);
    if (join)
        pthread_join(t, NULL);
}

/* With mu held: stops calling Java and waits for a callback in progress on another thread. */
static void stop_stream(void)
{
    stream.on = 0;
    pthread_cond_broadcast(&cv);
    while (callbacks > 0 && !on_producer)
        pthread_cond_wait(&cv, &mu);
}

static void set_format(int w, int fps)
{
    stream.w = w;
    stream.fps = fps;
    stream.frame = 0;
    stream.next = mono_ns();
    pthread_cond_broadcast(&cv);
}

/* Takes usbCamera and its frameCallback once, on a Java thread. The stream thread must not look
 * the class up itself (the app's classes live in a custom class loader); and since the library
 * binds to one class loader, the class never changes. */
static int bind_callback(JNIEnv *env, jclass cls)
{
    if (cb_class)
        return 1;
    if ((*env)->GetJavaVM(env, &jvm) != JNI_OK)
        return 0;
    if (!(cb_method = (*env)->GetStaticMethodID(env, cls, "frameCallback", "([BI)V")))
        return 0;
    cb_class = (*env)->NewGlobalRef(env, cls);
    return cb_class != NULL;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    pthread_condattr_t attr;
    pthread_condattr_init(&attr);
    pthread_condattr_setclock(&attr, CLOCK_MONOTONIC);
    pthread_cond_init(&cv, &attr);
    pthread_condattr_destroy(&attr);
    return JNI_VERSION_1_6;
}

/* ---------------------------------------------------------------- connection and stream */

static jint plug_in(jint vid, jint pid)
{
    if (vid != CAMERA_VID || pid != CAMERA_PID)
        return -1;
    pthread_mutex_lock(&mu);
    if (!cam.connected)
        cam.mode = MODE_NORMAL;
    cam.connected = 1;
    pthread_mutex_unlock(&mu);
    return 0;
}

JNI(jint, GMInit)(JNIEnv *env, jclass cls, jint vid, jint pid)
{
    return plug_in(vid, pid);
}

JNI(jint, GMInitFd)(JNIEnv *env, jclass cls, jint vid, jint pid, jint fd, jstring usbfs)
{
    return plug_in(vid, pid);
}

JNI(void, GMDeinit)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&mu);
    stop_stream();
    rec_finish();
    play_close();
    read_close();
    cam.connected = 0;
    cam.snapshot = 0;
    unlock_and_reap();
}

JNI(jint, GMSetFormat)(JNIEnv *env, jclass cls, jint w, jint h, jint fps)
{
    jint r = -1;
    pthread_mutex_lock(&mu);
    if (cam.connected && w > 0 && h > 0 && fps > 0 && fps <= 120) {
        set_format(w, fps);
        r = 0;
    }
    pthread_mutex_unlock(&mu);
    return r;
}

JNI(jint, GMStartStream)(JNIEnv *env, jclass cls, jint w, jint h, jint fps)
{
    jint r = -1;
    pthread_mutex_lock(&mu);
    if (cam.connected && w > 0 && h > 0 && fps > 0 && fps <= 120 && bind_callback(env, cls)) {
        set_format(w, fps);
        stream.on = start_producer();
        r = stream.on ? 0 : -1;
    }
    pthread_mutex_unlock(&mu);
    return r;
}

JNI(void, GMStopStream)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&mu);
    stop_stream();
    unlock_and_reap();
}

JNI(jint, GMGetFramerate)(JNIEnv *env, jclass cls)
{
    jint r;
    pthread_mutex_lock(&mu);
    r = !cam.connected ? -1 : !stream.on ? 0 : play.f ? play.fps : cam.mode == MODE_NORMAL ? stream.fps : 0;
    pthread_mutex_unlock(&mu);
    return r;
}

/* Playback mode finishes a recording; normal mode closes the play file. */
JNI(jboolean, GMChangeMode)(JNIEnv *env, jclass cls, jint mode)
{
    int ok;
    pthread_mutex_lock(&mu);
    if ((ok = cam.connected && (mode == MODE_NORMAL || mode == MODE_PLAYBACK))) {
        if (mode == MODE_PLAYBACK)
            rec_finish();
        else
            play_close();
        cam.mode = mode;
        stream.frame = 0;
        pthread_cond_broadcast(&cv);
    }
    unlock_and_reap();
    return ok;
}

/* ---------------------------------------------------------------- settings and status */

static int is_connected(void)
{
    int c;
    pthread_mutex_lock(&mu);
    c = cam.connected;
    pthread_mutex_unlock(&mu);
    return c;
}

static jint get_setting(const int *field)
{
    jint r;
    pthread_mutex_lock(&mu);
    r = cam.connected ? *field : -1;
    pthread_mutex_unlock(&mu);
    return r;
}

static jboolean set_setting(int *field, jint v, int valid)
{
    pthread_mutex_lock(&mu);
    valid = valid && cam.connected;
    if (valid)
        *field = v;
    pthread_mutex_unlock(&mu);
    return valid;
}

#define SETTING(getter, setter, field, valid)                                                      \
    JNI(jint, getter)(JNIEnv *env, jclass cls) { return get_setting(&cam.field); }                 \
    JNI(jboolean, setter)(JNIEnv *env, jclass cls, jint v) { return set_setting(&cam.field, v, valid); }

SETTING(GMGetDevResolution, GMSetRes, res, v == RES_1080P || v == RES_720P)
SETTING(GMGetRecordLength, GMSetRecordLength, rec_minutes, v == 1 || v == 3 || v == 5)
SETTING(GMGetFrequence, GMSetFreq, freq, v == 0 || v == 1)
SETTING(GMGetGsensorValueStatus, GMSetGsensorStatus, gsensor, v >= 0 && v <= 3)
SETTING(GMGetImageMirrorStatus, GMSetImageMirror, mirror, v == 0 || v == 1)
SETTING(GMGetImageReversalStatus, GMSetImageReversal, reversal, v == 0 || v == 1)
SETTING(GMGetTvOutStatus, GMSetTvOut, tvout, v == 0 || v == 1)
SETTING(GMGetTargetY, GMSetTargetY, target_y, v >= 50 && v <= 120)

JNI(jboolean, GMAudioCtrl)(JNIEnv *env, jclass cls, jint ctrl)
{
    return set_setting(&cam.audio, ctrl, ctrl == 0 || ctrl == 1);
}

#define STATUS(name, expr)                                                                         \
    JNI(jboolean, name)(JNIEnv *env, jclass cls)                                                   \
    {                                                                                              \
        jboolean r;                                                                                \
        pthread_mutex_lock(&mu);                                                                   \
        r = cam.connected && (expr);                                                               \
        pthread_mutex_unlock(&mu);                                                                 \
        return r;                                                                                  \
    }

STATUS(GMGetTFCardStatus, card_present())
STATUS(GMGetVideoStatus, rec.f != NULL)
STATUS(GMGetAudioStatus, cam.audio)
STATUS(GMGetGsensorStatus, rec.f && rec.locked)

JNI(jboolean, GMGetSnapShotStatus)(JNIEnv *env, jclass cls)
{
    jboolean r;
    pthread_mutex_lock(&mu);
    r = cam.connected && cam.snapshot;
    cam.snapshot = 0;
    pthread_mutex_unlock(&mu);
    return r;
}

JNI(jboolean, GMGetSDNeedFormat)(JNIEnv *env, jclass cls)
{
    char p[PATH_LEN];
    struct stat st;
    jboolean r = 0;
    pthread_mutex_lock(&mu);
    for (int t = 0; t < NTYPES && cam.connected && card_present(); t++)
        if (type_path(p, t) && (stat(p, &st) != 0 || !S_ISDIR(st.st_mode)))
            r = 1;
    pthread_mutex_unlock(&mu);
    return r;
}

JNI(jboolean, GMSetTime)(JNIEnv *env, jclass cls, jint y, jint mon, jint d, jint h, jint mi, jint s)
{
    struct tm tm = { .tm_year = y - 1900, .tm_mon = mon - 1, .tm_mday = d,
                     .tm_hour = h, .tm_min = mi, .tm_sec = s, .tm_isdst = -1 };
    time_t t;
    int ok = y >= 1970 && mon >= 1 && mon <= 12 && d >= 1 && h >= 0 && h <= 23 && mi >= 0 && mi <= 59
          && s >= 0 && s <= 59 && (t = mktime(&tm)) != (time_t)-1 && tm.tm_mday == d;
    pthread_mutex_lock(&mu);
    if ((ok = ok && cam.connected))
        cam.clock_offset = t - time(NULL);
    pthread_mutex_unlock(&mu);
    return ok;
}

JNI(jstring, GMGetDevVersion)(JNIEnv *env, jclass cls)
{
    char path[PATH_LEN], line[128], *v = line, *end;
    FILE *f;
    if (!is_connected())
        return NULL;
    line[0] = 0;
    if (home_path(path, "firmware") && (f = fopen(path, "r"))) {
        if (!fgets(line, sizeof line, f))
            line[0] = 0;
        fclose(f);
    }
    while (*v == ' ' || *v == '\t')
        v++;
    for (end = v + strlen(v); end > v && strchr(" \t\r\n", end[-1]); end--)
        end[-1] = 0;
    return (*env)->NewStringUTF(env, *v ? v : DEFAULT_VERSION);
}

/* ---------------------------------------------------------------- recording, pictures, card */

JNI(jboolean, GMStartRecord)(JNIEnv *env, jclass cls)
{
    int ok;
    pthread_mutex_lock(&mu);
    ok = cam.connected && cam.mode == MODE_NORMAL && !rec.f && card_present() && rec_start();
    if (ok) {
        rec.next = mono_ns();
        if (!(ok = start_producer()))
            rec_finish();
    }
    pthread_mutex_unlock(&mu);
    return ok;
}

JNI(jboolean, GMStopRecord)(JNIEnv *env, jclass cls)
{
    int ok;
    pthread_mutex_lock(&mu);
    ok = cam.connected && rec.f;
    rec_finish();
    unlock_and_reap();
    return ok;
}

JNI(void, GMSetLockManual)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&mu);
    if (cam.connected && rec.f)
        rec.locked = 1;
    pthread_mutex_unlock(&mu);
}

JNI(jboolean, GMSnapshot)(JNIEnv *env, jclass cls)
{
    int ok;
    pthread_mutex_lock(&mu);
    if ((ok = cam.connected && card_present() && take_picture()))
        cam.snapshot = 1;
    pthread_mutex_unlock(&mu);
    return ok;
}

static int remove_entry(const char *path, const struct stat *st, int flag, struct FTW *ftw)
{
    if (ftw->level > 0)
        remove(path);
    return 0;
}

/* Finishes a recording, closes files, empties the card and makes the four folders again. */
JNI(jboolean, GMFormatCard)(JNIEnv *env, jclass cls)
{
    char card[PATH_LEN];
    int ok;
    pthread_mutex_lock(&mu);
    if ((ok = cam.connected && card_present() && home_path(card, "card"))) {
        rec_finish();
        play_close();
        read_close();
        nftw(card, remove_entry, 16, FTW_DEPTH | FTW_PHYS);
        for (int t = 0; t < NTYPES; t++)
            ok &= !type_dirs[t] || ensure_dir(t);
    }
    unlock_and_reap();
    return ok;
}

/* ---------------------------------------------------------------- listing */

JNI(jint, GMGetFileNum)(JNIEnv *env, jclass cls, jint type)
{
    jint r = -1;
    pthread_mutex_lock(&mu);
    if (cam.connected && (r = list_files(type, -1, NULL, 0)) >= 0)
        cam.last_type = type;
    pthread_mutex_unlock(&mu);
    return r;
}

/* Name and path of the idx-th file of a type; 0 when there is none. */
static int nth_file(int type, int idx, char *name, size_t size, char *path)
{
    if (!cam.connected || list_files(type, idx, name, size) < 0)
        return 0;
    cam.last_type = type;
    return name[0] && file_path(path, type, name);
}

JNI(jstring, GMGetFileName)(JNIEnv *env, jclass cls, jint idx, jint type)
{
    char name[NAME_MAX + 1], path[PATH_LEN];
    int found;
    pthread_mutex_lock(&mu);
    found = nth_file(type, idx, name, sizeof name, path);
    pthread_mutex_unlock(&mu);
    return found ? (*env)->NewStringUTF(env, name) : NULL;
}

JNI(jbyteArray, GMGetFileInfo)(JNIEnv *env, jclass cls, jint idx, jint type)
{
    char name[NAME_MAX + 1], path[PATH_LEN];
    unsigned char bytes[16];
    int info[4], found;
    jbyteArray a;
    pthread_mutex_lock(&mu);
    if ((found = nth_file(type, idx, name, sizeof name, path)))
        file_info(path, info);
    pthread_mutex_unlock(&mu);
    if (!found || !(a = (*env)->NewByteArray(env, 16)))
        return NULL;
    for (int i = 0; i < 4; i++)
        le32(bytes + 4 * i, info[i]);
    (*env)->SetByteArrayRegion(env, a, 0, 16, (const jbyte *)bytes);
    return a;
}

JNI(jint, GMGetFileLength)(JNIEnv *env, jclass cls, jint idx)
{
    char name[NAME_MAX + 1], path[PATH_LEN];
    int info[4];
    jint r = -1;
    pthread_mutex_lock(&mu);
    if (nth_file(cam.last_type, idx, name, sizeof name, path)) {
        file_info(path, info);
        r = info[2];
    }
    pthread_mutex_unlock(&mu);
    return r;
}

/* ---------------------------------------------------------------- block reads */

JNI(jboolean, GMOpenReadFile)(JNIEnv *env, jclass cls, jstring name, jint type)
{
    char path[PATH_LEN];
    struct stat st;
    int ok = java_path(env, path, type, name);
    pthread_mutex_lock(&mu);
    read_close();
    ok = ok && cam.connected && (rd.f = fopen(path, "rb"));
    if (ok && (fstat(fileno(rd.f), &st) != 0 || !S_ISREG(st.st_mode))) {
        read_close();
        ok = 0;
    }
    rd.size = ok ? st.st_size : 0;
    pthread_mutex_unlock(&mu);
    return ok;
}

JNI(jint, GMGetReadFileLength)(JNIEnv *env, jclass cls, jstring name, jint type)
{
    char path[PATH_LEN];
    struct stat st;
    int found = java_path(env, path, type, name);
    jint r = -1;
    pthread_mutex_lock(&mu);
    if (found && cam.connected && stat(path, &st) == 0 && S_ISREG(st.st_mode))
        r = st.st_size > INT_MAX ? INT_MAX : (jint)st.st_size;
    pthread_mutex_unlock(&mu);
    return r;
}

JNI(jbyteArray, GMGetReadFileData)(JNIEnv *env, jclass cls, jint block)
{
    unsigned char data[READ_BLOCK];
    size_t n = 0;
    jbyteArray a;
    pthread_mutex_lock(&mu);
    if (cam.connected && rd.f && block >= 0 && (long)block * READ_BLOCK < rd.size
        && fseek(rd.f, (long)block * READ_BLOCK, SEEK_SET) == 0) {
        long want = rd.size - (long)block * READ_BLOCK;
        n = fread(data, 1, want < READ_BLOCK ? (size_t)want : READ_BLOCK, rd.f);
    }
    pthread_mutex_unlock(&mu);
    if (n == 0 || !(a = (*env)->NewByteArray(env, (jsize)n)))
        return NULL;
    (*env)->SetByteArrayRegion(env, a, 0, (jsize)n, (const jbyte *)data);
    return a;
}

JNI(void, GMCloseReadFile)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&mu);
    read_close();
    pthread_mutex_unlock(&mu);
}

/* ---------------------------------------------------------------- playback */

JNI(jboolean, GMPlayFile)(JNIEnv *env, jclass cls, jstring name, jint type)
{
    char path[PATH_LEN];
    int ok = java_path(env, path, type, name);
    pthread_mutex_lock(&mu);
    if ((ok = ok && cam.connected && cam.mode == MODE_PLAYBACK && play_open(path))) {
        stream.next = mono_ns();
        pthread_cond_broadcast(&cv);
    }
    pthread_mutex_unlock(&mu);
    return ok;
}

JNI(jboolean, GMStopPlayFile)(JNIEnv *env, jclass cls)
{
    int ok;
    pthread_mutex_lock(&mu);
    ok = cam.connected && play.f;
    play_close();
    stream.frame = 0;
    pthread_mutex_unlock(&mu);
    return ok;
}

static jboolean set_paused(int paused)
{
    int ok;
    pthread_mutex_lock(&mu);
    if ((ok = cam.connected && play.f)) {
        play.paused = paused;
        stream.next = mono_ns();
        pthread_cond_broadcast(&cv);
    }
    pthread_mutex_unlock(&mu);
    return ok;
}

JNI(jboolean, GMPausePlayFile)(JNIEnv *env, jclass cls)
{
    return set_paused(1);
}

JNI(jboolean, GMResumePlayFile)(JNIEnv *env, jclass cls)
{
    return set_paused(0);
}

/* Moves to the GOP start at or before video frame sec * fps (past the end: the end) and plays on,
 * paused before or not. */
JNI(jboolean, GMSeekPlayTime)(JNIEnv *env, jclass cls, jint sec)
{
    int ok;
    pthread_mutex_lock(&mu);
    if ((ok = cam.connected && play.f && sec >= 0)) {
        long k = (long)sec * play.fps;
        if (k < play.frames)
            while (k > 0 && !play.index[k].key)
                k--;
        play.next = k < play.frames ? k : play.frames;
        play.paused = 0;
        stream.next = mono_ns();
        pthread_cond_broadcast(&cv);
    }
    pthread_mutex_unlock(&mu);
    return ok;
}

JNI(jint, GMGetLeftPlayTime)(JNIEnv *env, jclass cls)
{
    jint r = -1;
    pthread_mutex_lock(&mu);
    if (cam.connected && play.f)
        r = (jint)((play.frames - play.next + play.fps / 2) / play.fps);   /* rounded like the duration */
    pthread_mutex_unlock(&mu);
    return r;
}
