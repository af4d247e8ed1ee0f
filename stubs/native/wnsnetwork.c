/*
 * Stand-in for libwnsnetwork_v1.3, the native network library (another product's binary) that
 * com.tencent.wns.network.ConnectionImpl loads. It implements ConnectionImpl's native methods:
 * one worker thread per connection runs a message loop, connects with a timeout, writes a send
 * queue keyed by cookie (the request seqNo), reads, reports send (514) and receive (515)
 * timeouts, and frames type 2 (HttpConnection) packets as HTTP POSTs. Every event goes back,
 * one at a time and only from the worker thread, through ConnectionImpl.postEventFromNative.
 * Its companion libnetworkbase_v1.3 (networkbase.c) only has to load.
 *
 * Argument order, as Session passes it:
 *   connect(ip, port, proxyIp, proxyPort, connectTimeoutMs, unused)
 *   SendData(buf, cookie, sendTimeoutMs, recvTimeoutMs)
 */
#define _GNU_SOURCE
#include <jni.h>

#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <sys/socket.h>

/* event ids, as MSG_ID_* in ConnectionImpl */
#define ON_START 0
#define ON_CONNECT 1
#define ON_DISCONNECT 2
#define ON_ERROR 3
#define ON_TIMEOUT 4
#define ON_RECV 5
#define ON_SENDBEGIN 6
#define ON_SENDEND 7
#define ON_MSGPROC 8

/* reason and error codes Session understands */
#define REASON_SEND_TIMEOUT 514 /* Session forces a reconnect */
#define REASON_RECV_TIMEOUT 515 /* Session fails the request and counts it */
#define ERR_SOCKET 516          /* peer close or I/O error; anything but 526 */

#define MAX_MESSAGES 1024
#define RECV_CHUNK (64 * 1024)
#define DEFAULT_CONNECT_TIMEOUT_MS 20000
#define MAX_POLL_MS 1000
#define MAX_DONE 8192

enum { CMD_MSG, CMD_CONNECT, CMD_CONNECT_FAIL, CMD_DISCONNECT };
enum { SOCK_IDLE, SOCK_CONNECTING, SOCK_CONNECTED };

/* An entry of the worker's FIFO: a posted message, or socket work asked for by connect() and
 * disconnect(), so that both run on the worker in the order they were asked for. */
typedef struct Cmd {
	struct Cmd *next;
	int kind;
	int uMsg, refNo, lParam; /* CMD_MSG */
	int timeoutMs;           /* CMD_CONNECT */
	int err;                 /* CMD_CONNECT_FAIL */
	struct sockaddr_storage addr;
	socklen_t addrLen;
} Cmd;

typedef struct SendItem {
	struct SendItem *next;
	int cookie;
	int recvTimeout;
	int64_t sendDeadline; /* 0: none */
	int begun;
	size_t len, off;
	unsigned char data[];
} SendItem;

typedef struct {
	int cookie;
	int64_t deadline;
} RecvTimer;

typedef struct {
	int cookie;
	int reason;
} Fired;

typedef struct Conn {
	jobject weakRef;
	int type;
	pthread_mutex_t mu;
	int wake[2];
	int refs;
	int started, stopped, alive;

	Cmd *cmdHead, *cmdTail;
	int msgCount;
	int sockCmds; /* queued or taken, not yet done */

	SendItem *sendHead, *sendTail;

	RecvTimer *timers;
	int nTimers, capTimers;

	int *done;
	int nDone, capDone;

	char hostIp[64];
	int hostPort;
	char proxyIp[64];
	int useProxy;

	/* touched by the worker only */
	int sock;
	int sockState;
	int64_t connectDeadline;
	unsigned sockGen;
} Conn;

static JavaVM *g_vm;
static jclass g_class;
static jfieldID g_ctx;
static jmethodID g_post;
static jmethodID g_log;
static jclass g_integer;
static jmethodID g_valueOf;

static int64_t now_ms(void) {
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return (int64_t) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static void wake_locked(Conn *c) {
	if (c->wake[1] >= 0) {
		char b = 1;
		ssize_t r = write(c->wake[1], &b, 1);
		(void) r; /* a full pipe already wakes the worker */
	}
}

static int is_stopped(Conn *c) {
	pthread_mutex_lock(&c->mu);
	int s = c->stopped;
	pthread_mutex_unlock(&c->mu);
	return s;
}

static void clear_exception(JNIEnv *env) {
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

/* ---------- delivery (worker thread only) ---------- */

static void emit(Conn *c, JNIEnv *env, int what, int a1, int a2, jobject obj) {
	if (is_stopped(c)) {
		return;
	}
	(*env)->CallStaticVoidMethod(env, g_class, g_post, c->weakRef, what, a1, a2, obj);
	clear_exception(env);
}

static void emit_msg(Conn *c, JNIEnv *env, int uMsg, int refNo, int lParam) {
	jobject ref = (*env)->CallStaticObjectMethod(env, g_integer, g_valueOf, refNo);
	if (ref == NULL || (*env)->ExceptionCheck(env)) {
		clear_exception(env);
		return;
	}
	emit(c, env, ON_MSGPROC, uMsg, lParam, ref);
	(*env)->DeleteLocalRef(env, ref);
}

static void emit_bytes(Conn *c, JNIEnv *env, const unsigned char *p, int n) {
	jbyteArray arr = (*env)->NewByteArray(env, n);
	if (arr == NULL) {
		clear_exception(env);
		return;
	}
	(*env)->SetByteArrayRegion(env, arr, 0, n, (const jbyte *) p);
	if ((*env)->ExceptionCheck(env)) {
		clear_exception(env);
		(*env)->DeleteLocalRef(env, arr);
		return;
	}
	emit(c, env, ON_RECV, 0, 0, arr);
	(*env)->DeleteLocalRef(env, arr);
}

static void wlog(Conn *c, JNIEnv *env, const char *fmt, ...) __attribute__((format(printf, 3, 4)));

static void wlog(Conn *c, JNIEnv *env, const char *fmt, ...) {
	if (g_log == NULL || is_stopped(c)) {
		return;
	}
	char buf[256];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(buf, sizeof(buf), fmt, ap);
	va_end(ap);
	jstring s = (*env)->NewStringUTF(env, buf);
	if (s == NULL) {
		clear_exception(env);
		return;
	}
	(*env)->CallStaticVoidMethod(env, g_class, g_log, 3, s);
	clear_exception(env);
	(*env)->DeleteLocalRef(env, s);
}

/* ---------- queues (caller holds the mutex) ---------- */

static void drop_sends_locked(Conn *c, int unsentOnly, int onlyCookie, int cookie) {
	SendItem **pp = &c->sendHead;
	SendItem *last = NULL;
	while (*pp != NULL) {
		SendItem *it = *pp;
		if ((!unsentOnly || !it->begun) && (!onlyCookie || it->cookie == cookie)) {
			*pp = it->next;
			free(it);
		} else {
			last = it;
			pp = &it->next;
		}
	}
	c->sendTail = last;
}

static void add_timer_locked(Conn *c, int cookie, int64_t deadline) {
	if (c->nTimers == c->capTimers) {
		int cap = c->capTimers ? c->capTimers * 2 : 16;
		RecvTimer *t = realloc(c->timers, cap * sizeof(RecvTimer));
		if (t == NULL) {
			return;
		}
		c->timers = t;
		c->capTimers = cap;
	}
	c->timers[c->nTimers].cookie = cookie;
	c->timers[c->nTimers].deadline = deadline;
	c->nTimers++;
}

static void add_done_locked(Conn *c, int cookie) {
	if (c->nDone == MAX_DONE) {
		/* forget the older half; only recent cookies can still be in flight */
		memmove(c->done, c->done + MAX_DONE / 2, (MAX_DONE / 2) * sizeof(int));
		c->nDone = MAX_DONE / 2;
	}
	if (c->nDone == c->capDone) {
		int cap = c->capDone ? c->capDone * 2 : 64;
		int *d = realloc(c->done, cap * sizeof(int));
		if (d == NULL) {
			return;
		}
		c->done = d;
		c->capDone = cap;
	}
	c->done[c->nDone++] = cookie;
}

static void push_cmd_locked(Conn *c, Cmd *cmd) {
	cmd->next = NULL;
	if (c->cmdTail != NULL) {
		c->cmdTail->next = cmd;
	} else {
		c->cmdHead = cmd;
	}
	c->cmdTail = cmd;
	if (cmd->kind == CMD_MSG) {
		c->msgCount++;
	} else {
		c->sockCmds++;
	}
	wake_locked(c);
}

static void free_cmds(Cmd *cmd) {
	while (cmd != NULL) {
		Cmd *n = cmd->next;
		free(cmd);
		cmd = n;
	}
}

static void conn_free(JNIEnv *env, Conn *c) {
	if (c->sock >= 0) {
		close(c->sock);
	}
	if (c->wake[0] >= 0) {
		close(c->wake[0]);
		close(c->wake[1]);
	}
	free_cmds(c->cmdHead);
	drop_sends_locked(c, 0, 0, 0);
	free(c->timers);
	free(c->done);
	if (env != NULL && c->weakRef != NULL) {
		(*env)->DeleteGlobalRef(env, c->weakRef);
	}
	pthread_mutex_destroy(&c->mu);
	free(c);
}

/* ---------- socket work (worker thread only) ---------- */

static void close_sock(Conn *c) {
	if (c->sock >= 0) {
		close(c->sock);
		c->sock = -1;
		c->sockGen++;
	}
	c->sockState = SOCK_IDLE;
}

/* Peer close or I/O error: close, then ON_DISCONNECT, then ON_ERROR. */
static void io_fail(Conn *c, JNIEnv *env, int err) {
	close_sock(c);
	pthread_mutex_lock(&c->mu);
	drop_sends_locked(c, 0, 0, 0);
	c->nTimers = 0;
	pthread_mutex_unlock(&c->mu);
	wlog(c, env, "connection closed, errno %d", err);
	emit(c, env, ON_DISCONNECT, 0, 0, NULL);
	emit(c, env, ON_ERROR, ERR_SOCKET, 0, NULL);
}

static void open_sock(Conn *c, JNIEnv *env, Cmd *cmd) {
	close_sock(c);
	int s = socket(cmd->addr.ss_family, SOCK_STREAM | SOCK_NONBLOCK | SOCK_CLOEXEC, 0);
	if (s < 0) {
		int err = errno;
		emit(c, env, ON_CONNECT, 0, err, NULL);
		return;
	}
	int one = 1;
	setsockopt(s, IPPROTO_TCP, TCP_NODELAY, &one, sizeof(one));
	c->sock = s;
	c->sockGen++;
	if (connect(s, (struct sockaddr *) &cmd->addr, cmd->addrLen) == 0) {
		c->sockState = SOCK_CONNECTED;
		emit(c, env, ON_CONNECT, 1, 0, NULL);
	} else if (errno == EINPROGRESS || errno == EINTR) {
		c->sockState = SOCK_CONNECTING;
		c->connectDeadline = now_ms() + cmd->timeoutMs;
	} else {
		int err = errno;
		close_sock(c);
		wlog(c, env, "connect failed, errno %d", err);
		emit(c, env, ON_CONNECT, 0, err, NULL);
	}
}

/* Step 2: every entry queued before this step, in order. */
static void run_cmds(Conn *c, JNIEnv *env) {
	pthread_mutex_lock(&c->mu);
	Cmd *list = c->cmdHead;
	c->cmdHead = c->cmdTail = NULL;
	c->msgCount = 0;
	pthread_mutex_unlock(&c->mu);

	while (list != NULL) {
		Cmd *cmd = list;
		list = cmd->next;
		if (is_stopped(c)) {
			free(cmd);
			free_cmds(list);
			return;
		}
		switch (cmd->kind) {
		case CMD_MSG:
			emit_msg(c, env, cmd->uMsg, cmd->refNo, cmd->lParam);
			break;
		case CMD_CONNECT:
			pthread_mutex_lock(&c->mu);
			c->sockCmds--;
			pthread_mutex_unlock(&c->mu);
			open_sock(c, env, cmd);
			break;
		case CMD_CONNECT_FAIL:
			pthread_mutex_lock(&c->mu);
			c->sockCmds--;
			pthread_mutex_unlock(&c->mu);
			close_sock(c);
			emit(c, env, ON_CONNECT, 0, cmd->err, NULL);
			break;
		case CMD_DISCONNECT:
			pthread_mutex_lock(&c->mu);
			c->sockCmds--;
			pthread_mutex_unlock(&c->mu);
			close_sock(c);
			emit(c, env, ON_DISCONNECT, 0, 0, NULL);
			break;
		}
		free(cmd);
	}
}

/* Step 3: returns 1 when the connect finished (either way). */
static int check_connect(Conn *c, JNIEnv *env, short rev) {
	if (rev & (POLLOUT | POLLERR | POLLHUP)) {
		int err = 0;
		socklen_t len = sizeof(err);
		if (getsockopt(c->sock, SOL_SOCKET, SO_ERROR, &err, &len) < 0) {
			err = errno;
		}
		if (err == 0) {
			c->sockState = SOCK_CONNECTED;
			emit(c, env, ON_CONNECT, 1, 0, NULL);
		} else {
			close_sock(c);
			wlog(c, env, "connect failed, errno %d", err);
			emit(c, env, ON_CONNECT, 0, err, NULL);
		}
		return 1;
	}
	if (now_ms() >= c->connectDeadline) {
		close_sock(c);
		wlog(c, env, "connect timed out");
		emit(c, env, ON_CONNECT, 0, ETIMEDOUT, NULL);
		return 1;
	}
	return 0;
}

/* Step 4 */
static void do_read(Conn *c, JNIEnv *env, unsigned char *buf) {
	ssize_t n = recv(c->sock, buf, RECV_CHUNK, 0);
	if (n > 0) {
		pthread_mutex_lock(&c->mu);
		c->nTimers = 0; /* any byte disarms every receive timer */
		pthread_mutex_unlock(&c->mu);
		emit_bytes(c, env, buf, (int) n);
	} else if (n == 0) {
		io_fail(c, env, 0);
	} else if (errno != EAGAIN && errno != EWOULDBLOCK && errno != EINTR) {
		io_fail(c, env, errno);
	}
}

/* Step 5: writes the head of the send FIFO until it would block. */
static void do_write(Conn *c, JNIEnv *env) {
	unsigned gen = c->sockGen;
	for (;;) {
		if (c->sockGen != gen || c->sockState != SOCK_CONNECTED) {
			return;
		}
		pthread_mutex_lock(&c->mu);
		SendItem *it = c->sendHead;
		if (it == NULL || c->sockCmds > 0 || c->stopped) {
			pthread_mutex_unlock(&c->mu);
			return;
		}
		if (!it->begun) {
			it->begun = 1;
			int cookie = it->cookie;
			pthread_mutex_unlock(&c->mu);
			emit(c, env, ON_SENDBEGIN, cookie, 0, NULL);
			continue; /* the callback may have changed the queue or the socket: check again */
		}
		ssize_t n = send(c->sock, it->data + it->off, it->len - it->off, MSG_NOSIGNAL);
		if (n > 0) {
			it->off += (size_t) n;
			if (it->off < it->len) {
				pthread_mutex_unlock(&c->mu);
				continue;
			}
			int cookie = it->cookie;
			c->sendHead = it->next;
			if (c->sendHead == NULL) {
				c->sendTail = NULL;
			}
			add_done_locked(c, cookie);
			if (it->recvTimeout > 0) {
				add_timer_locked(c, cookie, now_ms() + it->recvTimeout);
			}
			free(it);
			pthread_mutex_unlock(&c->mu);
			emit(c, env, ON_SENDEND, cookie, 0, NULL);
		} else {
			int err = errno;
			pthread_mutex_unlock(&c->mu);
			if (n < 0 && (err == EAGAIN || err == EWOULDBLOCK || err == EINTR)) {
				return;
			}
			io_fail(c, env, err);
			return;
		}
	}
}

/* Step 6: send deadline of the head item (514), receive timers (515). */
static void check_timers(Conn *c, JNIEnv *env) {
	pthread_mutex_lock(&c->mu);
	int64_t now = now_ms();
	Fired *fired = malloc((c->nTimers + 1) * sizeof(Fired));
	int nFired = 0;
	if (fired == NULL) {
		pthread_mutex_unlock(&c->mu);
		return;
	}
	SendItem *it = c->sendHead;
	if (it != NULL && it->sendDeadline != 0 && now >= it->sendDeadline) {
		c->sendHead = it->next;
		if (c->sendHead == NULL) {
			c->sendTail = NULL;
		}
		fired[nFired].cookie = it->cookie;
		fired[nFired++].reason = REASON_SEND_TIMEOUT;
		free(it);
	}
	int kept = 0;
	for (int i = 0; i < c->nTimers; i++) {
		if (now >= c->timers[i].deadline) {
			fired[nFired].cookie = c->timers[i].cookie;
			fired[nFired++].reason = REASON_RECV_TIMEOUT;
		} else {
			c->timers[kept++] = c->timers[i];
		}
	}
	c->nTimers = kept;
	pthread_mutex_unlock(&c->mu);
	for (int i = 0; i < nFired; i++) {
		wlog(c, env, "timeout cookie %d reason %d", fired[i].cookie, fired[i].reason);
		emit(c, env, ON_TIMEOUT, fired[i].cookie, fired[i].reason, NULL);
	}
	free(fired);
}

static int poll_timeout_locked(Conn *c, int64_t now) {
	int64_t next = now + MAX_POLL_MS;
	if (c->cmdHead != NULL) {
		return 0;
	}
	if (c->sockState == SOCK_CONNECTING && c->connectDeadline < next) {
		next = c->connectDeadline;
	}
	if (c->sendHead != NULL && c->sendHead->sendDeadline != 0 && c->sendHead->sendDeadline < next) {
		next = c->sendHead->sendDeadline;
	}
	for (int i = 0; i < c->nTimers; i++) {
		if (c->timers[i].deadline < next) {
			next = c->timers[i].deadline;
		}
	}
	return next <= now ? 0 : (int) (next - now);
}

static void release(Conn *c, JNIEnv *env) {
	pthread_mutex_lock(&c->mu);
	int r = --c->refs;
	pthread_mutex_unlock(&c->mu);
	if (r == 0) {
		conn_free(env, c);
	}
}

static void *worker(void *arg) {
	Conn *c = arg;
	JNIEnv *env = NULL;
	JavaVMAttachArgs aa = { JNI_VERSION_1_6, "wnsnetwork", NULL };
	unsigned char *buf = malloc(RECV_CHUNK);
	if (buf == NULL || (*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &env, &aa) != JNI_OK) {
		free(buf);
		pthread_mutex_lock(&c->mu);
		c->alive = 0;
		pthread_mutex_unlock(&c->mu);
		release(c, NULL); /* the Java object still holds a reference: no free here */
		return NULL;
	}

	emit(c, env, ON_START, 0, 0, NULL);

	while (!is_stopped(c)) {
		struct pollfd p[2];
		int n = 1;
		p[0].fd = c->wake[0];
		p[0].events = POLLIN;
		p[0].revents = 0;

		pthread_mutex_lock(&c->mu);
		int timeout = poll_timeout_locked(c, now_ms());
		int wantOut = c->sendHead != NULL;
		pthread_mutex_unlock(&c->mu);

		if (c->sock >= 0) {
			p[1].fd = c->sock;
			p[1].events = c->sockState == SOCK_CONNECTING ? POLLOUT
				: (short) (POLLIN | (wantOut ? POLLOUT : 0));
			p[1].revents = 0;
			n = 2;
		}
		unsigned gen = c->sockGen;
		int r = poll(p, n, timeout);
		short rev = (r > 0 && n == 2) ? p[1].revents : 0;

		/* 1. drain the wake pipe */
		if (r > 0 && (p[0].revents & POLLIN)) {
			char tmp[64];
			while (read(c->wake[0], tmp, sizeof(tmp)) > 0) {
			}
		}
		if (is_stopped(c)) {
			break;
		}

		/* 2. queued messages and socket work */
		run_cmds(c, env);
		pthread_mutex_lock(&c->mu);
		int pending = c->sockCmds;
		pthread_mutex_unlock(&c->mu);
		if (is_stopped(c) || pending > 0 || gen != c->sockGen) {
			continue; /* revents belong to a socket that is gone or about to go */
		}

		/* 3. connect completion or deadline */
		if (c->sockState == SOCK_CONNECTING) {
			if (check_connect(c, env, rev)) {
				continue;
			}
		}

		/* 4. read */
		if (c->sockState == SOCK_CONNECTED && (rev & (POLLIN | POLLHUP | POLLERR))) {
			do_read(c, env, buf);
		}

		/* 5. write */
		if (!is_stopped(c) && gen == c->sockGen && c->sockState == SOCK_CONNECTED) {
			do_write(c, env);
		}

		/* 6. timers */
		if (!is_stopped(c)) {
			check_timers(c, env);
		}
	}

	close_sock(c);
	free(buf);
	pthread_mutex_lock(&c->mu);
	c->alive = 0;
	pthread_mutex_unlock(&c->mu);
	release(c, env);
	(*g_vm)->DetachCurrentThread(g_vm);
	return NULL;
}

/* ---------- JNI ---------- */

#define JNI_FN(name) Java_com_tencent_wns_network_ConnectionImpl_##name

static Conn *get_conn(JNIEnv *env, jobject thiz) {
	return (Conn *) (intptr_t) (*env)->GetLongField(env, thiz, g_ctx);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	(void) reserved;
	g_vm = vm;
	return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL JNI_FN(native_1init)(JNIEnv *env, jclass clazz) {
	(*env)->GetJavaVM(env, &g_vm);
	g_class = (*env)->NewGlobalRef(env, clazz);
	g_ctx = (*env)->GetFieldID(env, clazz, "mNativeContext", "J");
	if (g_ctx == NULL) {
		return; /* NoSuchFieldError is pending and reaches Java */
	}
	g_post = (*env)->GetStaticMethodID(env, clazz, "postEventFromNative",
		"(Ljava/lang/Object;IIILjava/lang/Object;)V");
	if (g_post == NULL) {
		return;
	}
	g_log = (*env)->GetStaticMethodID(env, clazz, "printLog", "(ILjava/lang/String;)V");
	if (g_log == NULL) {
		(*env)->ExceptionClear(env);
	}
	jclass integer = (*env)->FindClass(env, "java/lang/Integer");
	if (integer == NULL) {
		return;
	}
	g_integer = (*env)->NewGlobalRef(env, integer);
	g_valueOf = (*env)->GetStaticMethodID(env, integer, "valueOf", "(I)Ljava/lang/Integer;");
}

JNIEXPORT void JNICALL JNI_FN(native_1setup)(JNIEnv *env, jobject thiz, jobject weakRef,
		jint type, jint useThread) {
	(void) useThread; /* always one worker thread */
	Conn *c = calloc(1, sizeof(Conn));
	if (c == NULL) {
		return;
	}
	c->weakRef = (*env)->NewGlobalRef(env, weakRef);
	c->type = type;
	c->refs = 1;
	c->sock = -1;
	c->wake[0] = c->wake[1] = -1;
	pthread_mutex_init(&c->mu, NULL);
	if (pipe2(c->wake, O_NONBLOCK | O_CLOEXEC) != 0) {
		c->wake[0] = c->wake[1] = -1;
	}
	(*env)->SetLongField(env, thiz, g_ctx, (jlong) (intptr_t) c);
}

JNIEXPORT void JNICALL JNI_FN(native_1finalize)(JNIEnv *env, jobject thiz) {
	Conn *c = get_conn(env, thiz);
	if (c == NULL) {
		return;
	}
	(*env)->SetLongField(env, thiz, g_ctx, (jlong) 0);
	pthread_mutex_lock(&c->mu);
	c->stopped = 1;
	wake_locked(c);
	pthread_mutex_unlock(&c->mu);
	release(c, env);
}

JNIEXPORT jboolean JNICALL JNI_FN(start)(JNIEnv *env, jobject thiz) {
	Conn *c = get_conn(env, thiz);
	if (c == NULL) {
		return JNI_FALSE;
	}
	pthread_mutex_lock(&c->mu);
	if (c->started || c->stopped || c->wake[0] < 0) {
		int ok = c->started && c->alive && !c->stopped;
		pthread_mutex_unlock(&c->mu);
		return ok ? JNI_TRUE : JNI_FALSE;
	}
	c->started = 1;
	c->alive = 1;
	c->refs++; /* the worker's reference */
	pthread_mutex_unlock(&c->mu);

	pthread_t t;
	pthread_attr_t attr;
	pthread_attr_init(&attr);
	pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
	int rc = pthread_create(&t, &attr, worker, c);
	pthread_attr_destroy(&attr);
	if (rc != 0) {
		pthread_mutex_lock(&c->mu);
		c->alive = 0;
		c->refs--;
		pthread_mutex_unlock(&c->mu);
		return JNI_FALSE;
	}
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI_FN(stop)(JNIEnv *env, jobject thiz) {
	Conn *c = get_conn(env, thiz);
	if (c == NULL) {
		return JNI_FALSE;
	}
	pthread_mutex_lock(&c->mu);
	c->stopped = 1; /* the worker closes the socket and exits; nothing is joined */
	wake_locked(c);
	pthread_mutex_unlock(&c->mu);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI_FN(PostMessage)(JNIEnv *env, jobject thiz, jint uMsg,
		jint refNo, jint lParam) {
	Conn *c = get_conn(env, thiz);
	if (c == NULL) {
		return JNI_FALSE;
	}
	Cmd *cmd = calloc(1, sizeof(Cmd));
	if (cmd == NULL) {
		return JNI_FALSE;
	}
	cmd->kind = CMD_MSG;
	cmd->uMsg = uMsg;
	cmd->refNo = refNo;
	cmd->lParam = lParam;
	pthread_mutex_lock(&c->mu);
	int ok = c->started && c->alive && !c->stopped && c->msgCount < MAX_MESSAGES;
	if (ok) {
		push_cmd_locked(c, cmd);
	}
	pthread_mutex_unlock(&c->mu);
	if (!ok) {
		free(cmd);
	}
	return ok ? JNI_TRUE : JNI_FALSE;
}

static int parse_addr(const char *ip, int port, struct sockaddr_storage *ss, socklen_t *len) {
	if (ip == NULL || port <= 0 || port > 65535) {
		return 0;
	}
	memset(ss, 0, sizeof(*ss));
	struct sockaddr_in *a4 = (struct sockaddr_in *) ss;
	struct sockaddr_in6 *a6 = (struct sockaddr_in6 *) ss;
	if (inet_pton(AF_INET, ip, &a4->sin_addr) == 1) {
		a4->sin_family = AF_INET;
		a4->sin_port = htons((uint16_t) port);
		*len = sizeof(*a4);
		return 1;
	}
	if (inet_pton(AF_INET6, ip, &a6->sin6_addr) == 1) {
		a6->sin6_family = AF_INET6;
		a6->sin6_port = htons((uint16_t) port);
		*len = sizeof(*a6);
		return 1;
	}
	return 0;
}

static void copy_jstring(JNIEnv *env, jstring s, char *out, size_t cap) {
	out[0] = 0;
	if (s == NULL) {
		return;
	}
	const char *p = (*env)->GetStringUTFChars(env, s, NULL);
	if (p == NULL) {
		clear_exception(env);
		return;
	}
	snprintf(out, cap, "%s", p);
	(*env)->ReleaseStringUTFChars(env, s, p);
}

/* The result comes as ON_CONNECT from the worker; bad arguments also return false. */
JNIEXPORT jboolean JNICALL JNI_FN(connect)(JNIEnv *env, jobject thiz, jstring ip, jint port,
		jstring proxyIp, jint proxyPort, jint timeoutMs, jint unused) {
	(void) unused;
	Conn *c = get_conn(env, thiz);
	if (c == NULL) {
		return JNI_FALSE;
	}
	Cmd *cmd = calloc(1, sizeof(Cmd));
	if (cmd == NULL) {
		return JNI_FALSE;
	}
	char host[64]; /* longer than any address, so a cut name stays invalid */
	char proxy[64];
	copy_jstring(env, ip, host, sizeof(host));
	copy_jstring(env, proxyIp, proxy, sizeof(proxy));
	int useProxy = proxy[0] != 0;
	int ok = useProxy ? parse_addr(proxy, proxyPort, &cmd->addr, &cmd->addrLen)
		: parse_addr(ip != NULL ? host : NULL, port, &cmd->addr, &cmd->addrLen);
	cmd->kind = ok ? CMD_CONNECT : CMD_CONNECT_FAIL;
	cmd->err = EINVAL;
	cmd->timeoutMs = timeoutMs > 0 ? timeoutMs : DEFAULT_CONNECT_TIMEOUT_MS;

	pthread_mutex_lock(&c->mu);
	if (c->stopped) {
		pthread_mutex_unlock(&c->mu);
		free(cmd);
		return JNI_FALSE;
	}
	drop_sends_locked(c, 0, 0, 0);
	c->nTimers = 0;
	c->nDone = 0;
	snprintf(c->hostIp, sizeof(c->hostIp), "%s", host);
	c->hostPort = port;
	snprintf(c->proxyIp, sizeof(c->proxyIp), "%s", proxy);
	c->useProxy = useProxy;
	push_cmd_locked(c, cmd);
	pthread_mutex_unlock(&c->mu);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL JNI_FN(wakeUp)(JNIEnv *env, jobject thiz) {
	Conn *c = get_conn(env, thiz);
	if (c == NULL) {
		return;
	}
	pthread_mutex_lock(&c->mu);
	wake_locked(c);
	pthread_mutex_unlock(&c->mu);
}

JNIEXPORT jboolean JNICALL JNI_FN(isRunning)(JNIEnv *env, jobject thiz) {
	Conn *c = get_conn(env, thiz);
	if (c == NULL) {
		return JNI_FALSE;
	}
	pthread_mutex_lock(&c->mu);
	int r = c->started && c->alive && !c->stopped;
	pthread_mutex_unlock(&c->mu);
	return r ? JNI_TRUE : JNI_FALSE;
}

/* Drops what is queued and closes the socket on the worker, which then sends ON_DISCONNECT.
 * The set of sent cookies is kept: OnDisconnect still asks isSendDone. */
JNIEXPORT jboolean JNICALL JNI_FN(disconnect)(JNIEnv *env, jobject thiz) {
	Conn *c = get_conn(env, thiz);
	if (c == NULL) {
		return JNI_FALSE;
	}
	Cmd *cmd = calloc(1, sizeof(Cmd));
	if (cmd == NULL) {
		return JNI_FALSE;
	}
	cmd->kind = CMD_DISCONNECT;
	pthread_mutex_lock(&c->mu);
	if (c->stopped) {
		pthread_mutex_unlock(&c->mu);
		free(cmd);
		return JNI_FALSE;
	}
	drop_sends_locked(c, 0, 0, 0);
	c->nTimers = 0;
	push_cmd_locked(c, cmd);
	pthread_mutex_unlock(&c->mu);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI_FN(SendData)(JNIEnv *env, jobject thiz, jbyteArray buf,
		jint cookie, jint sendTimeoutMs, jint recvTimeoutMs) {
	Conn *c = get_conn(env, thiz);
	if (c == NULL || buf == NULL) {
		return JNI_FALSE;
	}
	jsize len = (*env)->GetArrayLength(env, buf);
	if (len <= 0) {
		return JNI_FALSE;
	}
	char head[512];
	int headLen = 0;
	pthread_mutex_lock(&c->mu);
	if (c->type == 2) {
		/* the same head SpeedTest.httpPack builds */
		int v6 = strchr(c->hostIp, ':') != NULL;
		if (c->useProxy) {
			headLen = snprintf(head, sizeof(head),
				"POST /upload HTTP/1.1\r\nUser-Agent: Mozilla/4.0\r\nConnection:keep-alive\r\n"
				"Host:%s\r\nx-online-host:%s%s%s:%d\r\nContent-Length:%d\r\n\r\n",
				c->proxyIp, v6 ? "[" : "", c->hostIp, v6 ? "]" : "", c->hostPort, (int) len);
		} else {
			headLen = snprintf(head, sizeof(head),
				"POST /upload HTTP/1.1\r\nUser-Agent: Mozilla/4.0\r\nConnection:keep-alive\r\n"
				"Host:%s\r\nContent-Length:%d\r\n\r\n",
				c->hostIp, (int) len);
		}
	}
	pthread_mutex_unlock(&c->mu);

	SendItem *it = malloc(sizeof(SendItem) + (size_t) headLen + (size_t) len);
	if (it == NULL) {
		return JNI_FALSE;
	}
	memcpy(it->data, head, (size_t) headLen);
	(*env)->GetByteArrayRegion(env, buf, 0, len, (jbyte *) (it->data + headLen));
	if ((*env)->ExceptionCheck(env)) {
		free(it);
		return JNI_FALSE;
	}
	it->next = NULL;
	it->cookie = cookie;
	it->recvTimeout = recvTimeoutMs;
	it->sendDeadline = sendTimeoutMs > 0 ? now_ms() + sendTimeoutMs : 0;
	it->begun = 0;
	it->len = (size_t) headLen + (size_t) len;
	it->off = 0;

	pthread_mutex_lock(&c->mu);
	if (c->stopped) {
		pthread_mutex_unlock(&c->mu);
		free(it);
		return JNI_FALSE;
	}
	if (c->sendTail != NULL) {
		c->sendTail->next = it;
	} else {
		c->sendHead = it;
	}
	c->sendTail = it;
	wake_locked(c);
	pthread_mutex_unlock(&c->mu);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI_FN(isSendDone)(JNIEnv *env, jobject thiz, jint cookie) {
	Conn *c = get_conn(env, thiz);
	if (c == NULL) {
		return JNI_FALSE;
	}
	int found = 0;
	pthread_mutex_lock(&c->mu);
	for (int i = c->nDone - 1; i >= 0 && !found; i--) {
		found = c->done[i] == cookie;
	}
	pthread_mutex_unlock(&c->mu);
	return found ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL JNI_FN(removeAllSendData)(JNIEnv *env, jobject thiz) {
	Conn *c = get_conn(env, thiz);
	if (c == NULL) {
		return;
	}
	pthread_mutex_lock(&c->mu);
	drop_sends_locked(c, 1, 0, 0);
	pthread_mutex_unlock(&c->mu);
}

JNIEXPORT void JNICALL JNI_FN(removeSendData)(JNIEnv *env, jobject thiz, jint cookie) {
	Conn *c = get_conn(env, thiz);
	if (c == NULL) {
		return;
	}
	pthread_mutex_lock(&c->mu);
	drop_sends_locked(c, 1, 1, cookie);
	pthread_mutex_unlock(&c->mu);
}
