/*
 * Stand-in for libNavNETcore.so, the communication core that com.syvoria.navcore.NavnetCoreService
 * loads. Written for this project so the app can reach the stand-in operations centre
 * (stubs/centre/OperationsCentre.java) over TCP; it is not the maker's core.
 *
 * Protocol: text lines ending in '\n', fields split by one space, numbers in decimal. FILE and DOC
 * lines are followed by exactly <length> raw bytes.
 *   device -> centre
 *     LOGIN <device id> <pollable 0|1>           first line of each connection ("-" for no id)
 *     MSG <attribute> <type> <event> <attachment> <lat> <lon> <speed> <bearing> <time>
 *         lat/lon in millionths of a degree, speed in km/h, bearing in degrees, time in s since 1970;
 *         <attachment> is a file id when the files dir holds allegato.<attachment>, else a plain value
 *     FILE <id> <event> <length>                 then the attachment's bytes as stored (deflated text
 *                                                or a JPEG photo), right after the centre's ACK
 *     PING <lat> <lon> <speed> <bearing> <time> <pollable>   after <pingTimeout> s without sending
 *     TRACKED <answer>                           what setTracciamentoAttivo returned
 *   centre -> device
 *     LOGIN <code>      0 accepted; another link status code (3..7) keeps the link but sends nothing
 *     ACK               the last MSG arrived: the message leaves the queue (after its FILE, if any)
 *     ACKFILE <id>      the attachment arrived: sendfile returns 0 and the file is deleted
 *     DOC <length>      then a deflated JSON document, written to the files dir for nuovaConsegna
 *     TRACK <1|0>       tracking on/off, passed to setTracciamentoAttivo
 * Link status, through notifyLinkStatus(message, notify, icon): 9/1 connecting, 0/0 connected,
 * -1/2 centre not found and 10/2 network unreachable (tried again every 5 s until stopcore),
 * <code>/3 login refused. A missing ACK or ACKFILE within 10 s drops the link; the message stays queued.
 *
 * Threads: runcore runs on NavnetCoreService's communication thread and makes every callback there;
 * sendfile runs on its uploader thread. Both are Java threads, so no thread is attached here.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define RETRY_MS 5000
#define REPLY_MS 10000
#define UPLOAD_MS 30000
#define F(name) Java_com_syvoria_navcore_NavnetCoreService_##name

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;  /* guards fd, pos and the upload state */
static pthread_mutex_t wmu = PTHREAD_MUTEX_INITIALIZER; /* one writer on the socket at a time */
static pthread_cond_t cv = PTHREAD_COND_INITIALIZER;
static volatile int stop, pollable;
static int fd = -1, pos[5];
static int up_state, up_id, up_result; /* 0 idle, 1 posted, 2 sent, 3 acknowledged, 4 done */
static time_t last_tx;

/* Used by the communication thread only. */
static int msg[9], reply, login_code;
static char dir[512], *in;
static size_t in_len, in_cap;
static long doc_count;
static jmethodID m_check, m_done, m_link, m_upload, m_doc, m_track;

static long now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000L + t.tv_nsec / 1000000;
}

/* Clears an exception a callback left, so the core goes on. */
static int jfail(JNIEnv *env) {
    if (!(*env)->ExceptionCheck(env)) return 0;
    (*env)->ExceptionDescribe(env);
    (*env)->ExceptionClear(env);
    return 1;
}

/* Caller holds wmu. */
static int write_all(const char *p, size_t n) {
    while (n > 0) {
        ssize_t k = send(fd, p, n, MSG_NOSIGNAL);
        if (k <= 0) return -1;
        p += k;
        n -= k;
    }
    last_tx = time(NULL);
    return 0;
}

static int sendf(const char *fmt, ...) {
    char line[600];
    int r;
    va_list a;
    va_start(a, fmt);
    vsnprintf(line, sizeof line, fmt, a);
    va_end(a);
    pthread_mutex_lock(&wmu);
    r = write_all(line, strlen(line));
    pthread_mutex_unlock(&wmu);
    return r;
}

static void link_status(JNIEnv *env, jobject thiz, int message, int notify, int icon) {
    (*env)->CallVoidMethod(env, thiz, m_link, message, notify ? JNI_TRUE : JNI_FALSE, icon);
    jfail(env);
}

static int open_link(const char *host, int port, int *unreachable) {
    struct addrinfo hints = {0}, *res, *a;
    struct timeval tv = {REPLY_MS / 1000, 0};
    char svc[16];
    int s = -1, err = ETIMEDOUT;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(svc, sizeof svc, "%d", port);
    *unreachable = 0;
    if (getaddrinfo(host, svc, &hints, &res) != 0) return -1;
    for (a = res; a && s < 0; a = a->ai_next) {
        struct pollfd p;
        socklen_t len = sizeof err;
        if ((s = socket(a->ai_family, SOCK_STREAM | SOCK_CLOEXEC | SOCK_NONBLOCK, 0)) < 0) continue;
        p.fd = s;
        p.events = POLLOUT;
        if (connect(s, a->ai_addr, a->ai_addrlen) == 0) break;
        if (errno != EINPROGRESS) err = errno;
        else if (poll(&p, 1, RETRY_MS) == 1 && getsockopt(s, SOL_SOCKET, SO_ERROR, &err, &len) == 0 && !err) break;
        close(s);
        s = -1;
    }
    freeaddrinfo(res);
    if (s < 0) {
        *unreachable = err == ENETUNREACH || err == EHOSTUNREACH;
        return -1;
    }
    fcntl(s, F_SETFL, 0);
    setsockopt(s, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
    return s;
}

static void close_link(void) {
    int s;
    pthread_mutex_lock(&wmu);
    pthread_mutex_lock(&mu);
    s = fd;
    fd = -1;
    pthread_cond_broadcast(&cv);
    pthread_mutex_unlock(&mu);
    pthread_mutex_unlock(&wmu);
    if (s >= 0) close(s);
    in_len = 0;
    /* A sendfile still running sees fd < 0 and finishes before the next upload starts. */
    pthread_mutex_lock(&mu);
    while (up_state == 2 || up_state == 3) pthread_cond_wait(&cv, &mu);
    pthread_mutex_unlock(&mu);
}

static void deliver(JNIEnv *env, jobject thiz, const char *p, long n) {
    char name[32], path[600];
    jstring s;
    FILE *f;
    snprintf(name, sizeof name, "consegna.%ld", ++doc_count);
    snprintf(path, sizeof path, "%s%s", dir, name);
    if (!(f = fopen(path, "wb"))) return;
    fwrite(p, 1, n, f);
    fclose(f);
    s = (*env)->NewStringUTF(env, name);
    (*env)->CallVoidMethod(env, thiz, m_doc, s);
    jfail(env);
    (*env)->DeleteLocalRef(env, s);
}

/* Waits up to ms for input and handles every complete line (and document) received; -1 when the
 * link is lost. */
static int pump(JNIEnv *env, jobject thiz, int ms) {
    struct pollfd p = {fd, POLLIN, 0};
    int r = poll(&p, 1, ms), a;
    long n;
    if (r < 0 && errno != EINTR) return -1;
    if (r > 0) {
        ssize_t k;
        if (in_cap - in_len < 4096) {
            char *b = realloc(in, in_cap * 2 + 4096);
            if (!b) return -1;
            in = b;
            in_cap = in_cap * 2 + 4096;
        }
        if ((k = recv(fd, in + in_len, in_cap - in_len, 0)) <= 0) return -1;
        in_len += k;
    }
    for (;;) {
        char *nl = in_len ? memchr(in, '\n', in_len) : NULL;
        size_t used;
        if (!nl) return 0;
        used = nl - in + 1;
        *nl = 0;
        if (sscanf(in, "DOC %ld", &n) == 1) {
            if (n < 0 || n > (64L << 20)) return -1;
            if (in_len < used + n) {
                *nl = '\n';
                return 0;
            }
            deliver(env, thiz, nl + 1, n);
            used += n;
        } else if (sscanf(in, "ACKFILE %d", &a) == 1) {
            pthread_mutex_lock(&mu);
            if (up_state == 2 && up_id == a) up_state = 3;
            pthread_cond_broadcast(&cv);
            pthread_mutex_unlock(&mu);
        } else if (strcmp(in, "ACK") == 0) {
            reply = 1;
        } else if (sscanf(in, "LOGIN %d", &a) == 1) {
            login_code = a;
            reply = 1;
        } else if (sscanf(in, "TRACK %d", &a) == 1) {
            r = (*env)->CallIntMethod(env, thiz, m_track, a ? JNI_TRUE : JNI_FALSE);
            if (jfail(env)) r = -1;
            if (sendf("TRACKED %d\n", r)) return -1;
        }
        memmove(in, in + used, in_len - used);
        in_len -= used;
    }
}

static int wait_reply(JNIEnv *env, jobject thiz) {
    long t0 = now_ms();
    while (!reply) {
        if (stop || now_ms() - t0 > REPLY_MS || pump(env, thiz, 200) < 0) return -1;
    }
    return 0;
}

/* Hands the attachment to uploadFile, whose sendfile sends it; returns sendfile's answer. */
static int upload(JNIEnv *env, jobject thiz, const char *path, int id, int event) {
    FILE *f = fopen(path, "rb");
    long n, t0 = now_ms();
    char *b = NULL;
    jobject buf;
    int s;
    if (!f) return -1;
    fseek(f, 0, SEEK_END);
    n = ftell(f);
    rewind(f);
    if (n < 0 || !(b = malloc(n + 1)) || fread(b, 1, n, f) != (size_t) n
            || !(buf = (*env)->NewDirectByteBuffer(env, b, n))) {
        jfail(env);
        fclose(f);
        free(b);
        return -1;
    }
    fclose(f);
    pthread_mutex_lock(&mu);
    up_state = 1;
    up_id = id;
    pthread_mutex_unlock(&mu);
    (*env)->CallVoidMethod(env, thiz, m_upload, id, event, buf);
    jfail(env);
    (*env)->DeleteLocalRef(env, buf);
    /* sendfile takes the buffer (state 1 -> 2) and frees it; if it never comes, it is taken back. */
    for (;;) {
        pthread_mutex_lock(&mu);
        if (up_state == 1 && (stop || now_ms() - t0 > UPLOAD_MS)) {
            up_state = 0;
            free(b);
        }
        s = up_state == 4 ? up_result : up_state == 0 ? -1 : 1;
        pthread_mutex_unlock(&mu);
        if (s <= 0) return s;
        if (pump(env, thiz, 200) < 0) return -1;
    }
}

static int transmit(JNIEnv *env, jobject thiz) {
    char path[600];
    struct stat st;
    int *m = msg;
    reply = 0;
    if (sendf("MSG %d %d %d %d %d %d %d %d %d\n", m[0], m[1], m[2], m[3], m[4], m[5], m[6], m[7], m[8])
            || wait_reply(env, thiz)) return -1;
    snprintf(path, sizeof path, "%sallegato.%d", dir, m[3]);
    if (m[3] > 0 && stat(path, &st) == 0) {
        if (upload(env, thiz, path, m[3], m[2])) return -1;
        unlink(path);
    }
    (*env)->CallVoidMethod(env, thiz, m_done);
    jfail(env);
    return 0;
}

/* Sends the queue and handles the centre's lines until stopcore or a lost link. */
static void session(JNIEnv *env, jobject thiz, int ping) {
    while (!stop) {
        int queued = login_code ? 0 : (*env)->CallIntMethod(env, thiz, m_check), p[5];
        if (jfail(env)) queued = 0;
        if (queued == 1) {
            if (transmit(env, thiz)) return;
            continue;
        }
        if (ping > 0 && time(NULL) - last_tx >= ping) {
            pthread_mutex_lock(&mu);
            memcpy(p, pos, sizeof p);
            pthread_mutex_unlock(&mu);
            if (sendf("PING %d %d %d %d %d %d\n", p[0], p[1], p[2], p[3], p[4], pollable)) return;
        }
        if (pump(env, thiz, 250) < 0) return;
    }
}

/* Waits before the next attempt. The queue is still checked, so a stop or restart that waits for
 * an empty queue happens while the centre is away. */
static void idle(JNIEnv *env, jobject thiz, int ms) {
    long t0 = now_ms();
    while (!stop && now_ms() - t0 < ms) {
        usleep(250000);
        (*env)->CallIntMethod(env, thiz, m_check);
        jfail(env);
    }
}

static void copy_string(JNIEnv *env, jstring js, char *out, size_t size) {
    const char *s = js ? (*env)->GetStringUTFChars(env, js, NULL) : NULL;
    snprintf(out, size, "%s", s ? s : "");
    if (s) (*env)->ReleaseStringUTFChars(env, js, s);
}

JNIEXPORT void JNICALL F(runcore)(JNIEnv *env, jobject thiz, jstring filesDir, jstring deviceId,
                                  jstring serverIP, jint port, jint pingTimeout) {
    jclass c = (*env)->GetObjectClass(env, thiz);
    char id[256], host[256];
    if (!(m_check = (*env)->GetMethodID(env, c, "checkTxQueue", "()I"))
            || !(m_done = (*env)->GetMethodID(env, c, "notifyTxDone", "()V"))
            || !(m_link = (*env)->GetMethodID(env, c, "notifyLinkStatus", "(IZI)V"))
            || !(m_upload = (*env)->GetMethodID(env, c, "uploadFile", "(IILjava/nio/ByteBuffer;)V"))
            || !(m_doc = (*env)->GetMethodID(env, c, "nuovaConsegna", "(Ljava/lang/String;)V"))
            || !(m_track = (*env)->GetMethodID(env, c, "setTracciamentoAttivo", "(Z)I"))) return;
    copy_string(env, filesDir, dir, sizeof dir);
    copy_string(env, deviceId, id, sizeof id);
    copy_string(env, serverIP, host, sizeof host);
    while (!stop) {
        int unreachable, s, up = 0;
        link_status(env, thiz, 9, 0, 1);
        if ((s = open_link(host, port, &unreachable)) < 0) {
            link_status(env, thiz, unreachable ? 10 : -1, 1, 2);
            idle(env, thiz, RETRY_MS);
            continue;
        }
        pthread_mutex_lock(&wmu);
        pthread_mutex_lock(&mu);
        fd = s;
        pthread_mutex_unlock(&mu);
        pthread_mutex_unlock(&wmu);
        reply = 0;
        if (sendf("LOGIN %s %d\n", *id ? id : "-", pollable) == 0 && wait_reply(env, thiz) == 0) {
            up = 1;
            link_status(env, thiz, login_code, login_code != 0, login_code ? 3 : 0);
            session(env, thiz, pingTimeout);
        } else if (!stop) {
            link_status(env, thiz, -1, 1, 2);
        }
        close_link();
        idle(env, thiz, up ? 1000 : RETRY_MS);
    }
    stop = 0;
}

/* Stops a running core only, so no stale request ends the next one at once. */
JNIEXPORT void JNICALL F(stopcore)(JNIEnv *env, jobject thiz) {
    jclass c = (*env)->GetObjectClass(env, thiz);
    jfieldID running = (*env)->GetStaticFieldID(env, c, "uploaderRunning", "Z");
    if (jfail(env) || (*env)->GetStaticBooleanField(env, c, running)) stop = 1;
}

JNIEXPORT void JNICALL F(preparamsg)(JNIEnv *env, jobject thiz, jint attribute, jint type,
        jint eventCode, jint attachmentId, jint latitude, jint longitude, jint speed, jint bearing,
        jint time) {
    int m[9] = {attribute, type, eventCode, attachmentId, latitude, longitude, speed, bearing, time};
    memcpy(msg, m, sizeof m);
}

JNIEXPORT void JNICALL F(setinterrogabile)(JNIEnv *env, jobject thiz, jboolean interrogabile) {
    pollable = interrogabile ? 1 : 0;
}

JNIEXPORT void JNICALL F(notifyposition)(JNIEnv *env, jobject thiz, jint latitude, jint longitude,
                                         jint speed, jint bearing, jint time) {
    pthread_mutex_lock(&mu);
    pos[0] = latitude;
    pos[1] = longitude;
    pos[2] = speed;
    pos[3] = bearing;
    pos[4] = time;
    pthread_mutex_unlock(&mu);
}

/* Called by uploadFile on the uploader thread: sends the attachment and waits for its ACKFILE.
 * 0 when the centre acknowledged it, -1 otherwise. */
JNIEXPORT jint JNICALL F(sendfile)(JNIEnv *env, jobject thiz, jint nr, jint event, jobject buf) {
    char *p = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL, head[64];
    jlong n = buf ? (*env)->GetDirectBufferCapacity(env, buf) : -1;
    struct timespec t;
    int r;
    pthread_mutex_lock(&mu);
    if (up_state != 1 || up_id != nr || fd < 0 || !p || n < 0) {
        pthread_mutex_unlock(&mu);
        return -1;
    }
    up_state = 2;
    pthread_mutex_unlock(&mu);
    snprintf(head, sizeof head, "FILE %d %d %ld\n", (int) nr, (int) event, (long) n);
    pthread_mutex_lock(&wmu);
    r = write_all(head, strlen(head)) || write_all(p, n) ? -1 : 0;
    pthread_mutex_unlock(&wmu);
    free(p);
    clock_gettime(CLOCK_REALTIME, &t);
    t.tv_sec += REPLY_MS / 1000;
    pthread_mutex_lock(&mu);
    while (!r && up_state == 2 && fd >= 0 && pthread_cond_timedwait(&cv, &mu, &t) != ETIMEDOUT) {
    }
    up_result = r = up_state == 3 ? 0 : -1;
    up_state = 4;
    pthread_cond_broadcast(&cv);
    pthread_mutex_unlock(&mu);
    return r;
}
