/*
 * fwconvert.c - STAND-IN for the missing native conversion core libfwconvert.so.
 *
 * The real native core is not available. This small JNI library exists only so
 * tests and host (desktop JVM) runs have something to load: it is built only for
 * tests/host runs, never shipped, and it hands all the work to the system's
 * ffmpeg (found on PATH, or the binary named by the FW_FFMPEG environment variable).
 *
 * Implements NativeConvert.nativeConvert/nativeCancel (cn.valviren.formatworkshop.convert);
 * the output format follows dst's extension: .mp4 (H.264 + AAC), .mp3, .aac (ADTS).
 *
 * Build: gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" \
 *            -I"$JAVA_HOME/include/linux" -o libfwconvert.so fwconvert.c
 */
#define _POSIX_C_SOURCE 200809L
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <sys/wait.h>
#include <time.h>
#include <unistd.h>

enum { RES_OK, RES_GENERIC, RES_UNSUPPORTED, RES_CORRUPT, RES_CANCELED, RES_OUTPUT };
enum { FMT_MP4, FMT_MP3, FMT_AAC };
#define ERR_CAP (256 * 1024)        /* stderr kept for classification */
#define KILL_GRACE_MS 1500          /* SIGTERM -> SIGKILL delay on cancel */

static volatile sig_atomic_t g_cancel;
static pid_t g_child;                /* running ffmpeg, 0 if none; guarded by g_lock */
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

static void report(JNIEnv *env, jobject cb, jmethodID mid, int pct, int *last) {
    if (!mid || pct <= *last) return;             /* monotonic, no repeats */
    *last = pct;
    (*env)->CallVoidMethod(env, cb, mid, (jint)pct);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
}

/* Append to the stderr buffer; when full, keep the head (input info) and drop from the middle. */
static void err_append(char *buf, size_t *len, const char *s, size_t n) {
    if (n > ERR_CAP / 4) { s += n - ERR_CAP / 4; n = ERR_CAP / 4; }
    if (*len + n >= ERR_CAP) {
        size_t head = ERR_CAP / 2, drop = *len + n - (ERR_CAP - 1);
        memmove(buf + head, buf + head + drop, *len - head - drop);
        *len -= drop;
    }
    memcpy(buf + *len, s, n);
    *len += n;
    buf[*len] = '\0';
}

/* Does ffmpeg's "Input #0" section list a stream of this kind (": Video:" / ": Audio:")? */
static int input_has(const char *err, const char *kind) {
    const char *in = strstr(err, "Input #0"), *end, *p;
    if (!in) return 0;
    end = strstr(in, "Output #0");
    p = strstr(in, "Stream mapping:");
    if (!end || (p && p < end)) end = p;
    p = strstr(in, kind);
    return p && (!end || p < end);
}

static int classify(const char *err, int fmt) {
    int v = input_has(err, ": Video:"), a = input_has(err, ": Audio:");
    if (!strstr(err, "Input #0") || strstr(err, "Invalid data found when processing input"))
        return RES_CORRUPT;
    if (!v && !a) return RES_CORRUPT;
    if (fmt != FMT_MP4 && !a) return RES_UNSUPPORTED;
    return RES_GENERIC;
}

JNIEXPORT void JNICALL
Java_cn_valviren_formatworkshop_convert_NativeConvert_nativeCancel(JNIEnv *env, jobject self) {
    (void)env; (void)self;
    g_cancel = 1;
    pthread_mutex_lock(&g_lock);
    if (g_child > 0) kill(g_child, SIGTERM);
    pthread_mutex_unlock(&g_lock);
}

static int run(JNIEnv *env, jobject cb, const char *src, const char *dst,
               int fmt, int maxH, int vKbps, int aKbps) {
    char vf[96], vb[24], vbuf[24], ab[24];
    const char *argv[48];
    int n = 0, out[2], errp[2], last = -1, status = 0, res;
    const char *ffmpeg = getenv("FW_FFMPEG");
    jmethodID mid = NULL;
    jclass cls = cb ? (*env)->GetObjectClass(env, cb) : NULL;
    if (cls) mid = (*env)->GetMethodID(env, cls, "onProgress", "(I)V");
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); mid = NULL; }
    if (!ffmpeg || !*ffmpeg) ffmpeg = "ffmpeg";
    argv[n++] = ffmpeg;
    argv[n++] = "-nostdin"; argv[n++] = "-y"; argv[n++] = "-hide_banner"; argv[n++] = "-nostats";
    argv[n++] = "-progress"; argv[n++] = "pipe:1";
    argv[n++] = "-i"; argv[n++] = src;
    argv[n++] = "-sn"; argv[n++] = "-dn";
    snprintf(ab, sizeof ab, "%dk", aKbps > 0 ? aKbps : 192);
    if (fmt == FMT_MP4) {
        int h = maxH - maxH % 2 < 2 ? 2 : maxH - maxH % 2;  /* even cap, never upscale */
        if (maxH > 0) snprintf(vf, sizeof vf, "scale=-2:'min(trunc(ih/2)*2,%d)'", h);
        else snprintf(vf, sizeof vf, "scale='trunc(iw/2)*2':'trunc(ih/2)*2'");
        argv[n++] = "-vf"; argv[n++] = vf;
        argv[n++] = "-c:v"; argv[n++] = "libx264"; argv[n++] = "-pix_fmt"; argv[n++] = "yuv420p";
        argv[n++] = "-preset"; argv[n++] = "veryfast";
        if (vKbps > 0) {
            snprintf(vb, sizeof vb, "%dk", vKbps);
            snprintf(vbuf, sizeof vbuf, "%dk", 2 * vKbps);
            argv[n++] = "-b:v"; argv[n++] = vb; argv[n++] = "-maxrate"; argv[n++] = vb;
            argv[n++] = "-bufsize"; argv[n++] = vbuf;
        } else { argv[n++] = "-crf"; argv[n++] = "23"; }
        argv[n++] = "-c:a"; argv[n++] = "aac"; argv[n++] = "-b:a"; argv[n++] = ab;
        argv[n++] = "-movflags"; argv[n++] = "+faststart"; argv[n++] = "-f"; argv[n++] = "mp4";
    } else {
        argv[n++] = "-vn"; argv[n++] = "-c:a"; argv[n++] = fmt == FMT_MP3 ? "libmp3lame" : "aac";
        argv[n++] = "-b:a"; argv[n++] = ab; argv[n++] = "-f"; argv[n++] = fmt == FMT_MP3 ? "mp3" : "adts";
    }
    argv[n++] = dst;
    argv[n] = NULL;

    char *err = calloc(1, ERR_CAP + 1), line[512], chunk[4096];
    size_t elen = 0, llen = 0;
    if (!err) return RES_GENERIC;
    if (pipe(out) != 0) { free(err); return RES_GENERIC; }
    if (pipe(errp) != 0) { close(out[0]); close(out[1]); free(err); return RES_GENERIC; }
    fcntl(out[0], F_SETFD, FD_CLOEXEC); fcntl(errp[0], F_SETFD, FD_CLOEXEC);

    pthread_mutex_lock(&g_lock);
    pid_t pid = g_cancel ? -1 : fork();
    if (pid == 0) {                                  /* child: only async-signal-safe calls */
        int nul = open("/dev/null", O_RDONLY);
        if (nul >= 0) dup2(nul, 0);
        dup2(out[1], 1); dup2(errp[1], 2);
        execvp(ffmpeg, (char *const *)argv);
        _exit(127);
    }
    if (pid > 0) g_child = pid;
    pthread_mutex_unlock(&g_lock);
    close(out[1]); close(errp[1]);
    if (pid < 0) {
        close(out[0]); close(errp[0]); free(err);
        return g_cancel ? RES_CANCELED : RES_GENERIC;
    }

    /* Read progress (stdout) and log (stderr) until both close or a cancel arrives. */
    long long dur_us = -1;
    struct pollfd fds[2] = { { out[0], POLLIN, 0 }, { errp[0], POLLIN, 0 } };
    while ((fds[0].fd >= 0 || fds[1].fd >= 0) && !g_cancel) {
        if (poll(fds, 2, 200) <= 0) continue;
        for (int i = 0; i < 2; i++) {
            if (fds[i].fd < 0 || !fds[i].revents) continue;
            ssize_t r = read(fds[i].fd, chunk, sizeof chunk);
            if (r <= 0) { if (r < 0 && errno == EINTR) continue; close(fds[i].fd); fds[i].fd = -1; continue; }
            if (i == 1) {
                err_append(err, &elen, chunk, (size_t)r);
                const char *d = dur_us < 0 ? strstr(err, "Duration: ") : NULL;
                int hh, mm; double ss;
                if (d && sscanf(d + 10, "%d:%d:%lf", &hh, &mm, &ss) == 3)
                    dur_us = (long long)((hh * 3600.0 + mm * 60.0 + ss) * 1e6);
                continue;
            }
            for (ssize_t k = 0; k < r; k++) {        /* split "key=value" lines */
                if (chunk[k] != '\n') { if (llen < sizeof line - 1) line[llen++] = chunk[k]; continue; }
                line[llen] = '\0';
                llen = 0;
                long long t;
                if ((sscanf(line, "out_time_us=%lld", &t) == 1 || sscanf(line, "out_time_ms=%lld", &t) == 1)
                    && dur_us > 0 && t > 0) {
                    int pct = (int)(t * 100 / dur_us);
                    report(env, cb, mid, pct > 99 ? 99 : pct, &last);
                }
            }
        }
    }
    for (int i = 0; i < 2; i++) if (fds[i].fd >= 0) close(fds[i].fd);

    /* Reap the child; on cancel escalate SIGTERM -> SIGKILL. */
    long long cancel_at = -1;
    for (;;) {
        pthread_mutex_lock(&g_lock);
        pid_t w = waitpid(pid, &status, WNOHANG);
        if (w == pid || (w < 0 && errno != EINTR)) g_child = 0;
        if (w == 0 && g_cancel) {
            if (cancel_at < 0) { cancel_at = now_ms(); kill(pid, SIGTERM); }
            else if (now_ms() - cancel_at > KILL_GRACE_MS) kill(pid, SIGKILL);
        }
        pthread_mutex_unlock(&g_lock);
        if (w == pid || (w < 0 && errno != EINTR)) break;
        nanosleep(&(struct timespec){ 0, 20 * 1000000L }, NULL);
    }

    struct stat st;                    /* ffmpeg 5.x may exit 0 after a failed trailer write */
    int code = WIFEXITED(status) ? WEXITSTATUS(status) : -1;
    if (g_cancel) res = RES_CANCELED;
    else if (strstr(err, "No space left on device") || strstr(err, "Disk quota exceeded")) res = RES_OUTPUT;
    else if (code == 0) res = stat(dst, &st) == 0 && st.st_size > 0 && !strstr(err, "Error writing trailer")
                              && !strstr(err, "Error closing file") ? RES_OK : RES_OUTPUT;
    else if (code == 127 && !strstr(err, "Input #")) res = RES_GENERIC;   /* exec failed */
    else res = classify(err, fmt);
    free(err);
    if (res == RES_OK) report(env, cb, mid, 100, &last);
    else unlink(dst);                 /* failed or canceled: leave no partial output behind */
    return res;
}

JNIEXPORT jint JNICALL
Java_cn_valviren_formatworkshop_convert_NativeConvert_nativeConvert(
        JNIEnv *env, jobject self, jstring jsrc, jstring jdst, jint maxHeight,
        jint videoKbps, jint audioKbps, jobject onProgress) {
    (void)self;
    g_cancel = 0;                                      /* a stale cancel must not hit this run */
    if (!jsrc || !jdst) return RES_GENERIC;
    const char *src = (*env)->GetStringUTFChars(env, jsrc, NULL);
    const char *dst = (*env)->GetStringUTFChars(env, jdst, NULL);
    int res = RES_GENERIC, fmt = -1, fd;
    struct stat ss, ds;
    if (!src || !dst) goto done;
    const char *base = strrchr(dst, '/'), *ext = strrchr(base ? base : dst, '.');
    if (ext && !strcasecmp(ext, ".mp4")) fmt = FMT_MP4;
    else if (ext && !strcasecmp(ext, ".mp3")) fmt = FMT_MP3;
    else if (ext && !strcasecmp(ext, ".aac")) fmt = FMT_AAC;
    if (fmt < 0) { res = RES_UNSUPPORTED; goto done; }
    if ((fd = open(src, O_RDONLY)) < 0 || fstat(fd, &ss) != 0 || !S_ISREG(ss.st_mode)) {
        if (fd >= 0) close(fd);
        res = RES_CORRUPT;
        goto done;
    }
    close(fd);
    if (stat(dst, &ds) == 0 && ds.st_dev == ss.st_dev && ds.st_ino == ss.st_ino)
        goto done;                                     /* dst == src: never overwrite/delete it */
    res = run(env, onProgress, src, dst, fmt, maxHeight, videoKbps, audioKbps);
done:
    if (src) (*env)->ReleaseStringUTFChars(env, jsrc, src);
    if (dst) (*env)->ReleaseStringUTFChars(env, jdst, dst);
    return res;
}
