/*
 * STAND-IN, not the speech engine: libAcNlp, the JNI side of
 * com.ixlator.android.media.acnlpauxiliary.AcNlpApi. The device's native NLP engine cannot be had
 * here. Every native method returns success (0) and reports the events the Java side waits for,
 * in order, from one engine thread, as the engine does:
 *   ACNLPListSet         event 11 (list set finished) with {"type":T,"result":"ok"}; a status query
 *                        ("info") returns 4194304 when a private list (type 2) is stored, else 2097152
 *   ACNLPRecognizePrepare event 1 (prepared)
 *   ACNLPRecognize       event 12 (listening), then event 6 with the result JSON
 *   ACNLPRecognizeEnd    event 7 (recognize end)
 * It recognizes no speech: a contacts recognition (type 2, 4 or 6) always "hears" the first
 * contact of the stored private list, a devices recognition (16) the device "mobile", and any
 * other recognition has no results.
 *
 * Build (x86 and Arm alike):
 *   JH=$(dirname $(dirname $(readlink -f $(which javac))))
 *   gcc -shared -fPIC -O2 -I$JH/include -I$JH/include/linux -o libAcNlp.so AcNlp.c -lpthread
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct standin_event {
	int descriptor;
	int error;
	char *results;
	struct standin_event *next;
} standin_event;

static JavaVM *jvm = NULL;
static jobject callback = NULL;
static jmethodID report = NULL;
static standin_event *queue_head = NULL, *queue_tail = NULL;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cond = PTHREAD_COND_INITIALIZER;
static int worker_started = 0;
static char *private_list = NULL;

static void post_event(int descriptor, int error, const char *results)
{
	standin_event *e = calloc(1, sizeof(*e));
	e->descriptor = descriptor;
	e->error = error;
	e->results = results != NULL ? strdup(results) : NULL;
	pthread_mutex_lock(&lock);
	if (queue_tail != NULL)
		queue_tail->next = e;
	else
		queue_head = e;
	queue_tail = e;
	pthread_cond_signal(&cond);
	pthread_mutex_unlock(&lock);
}

static void *worker(void *arg)
{
	JNIEnv *env;
	(void) arg;
	if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL) != JNI_OK)
		return NULL;
	for (;;) {
		standin_event *e;
		jobject cb;
		jstring results;
		pthread_mutex_lock(&lock);
		while (queue_head == NULL)
			pthread_cond_wait(&cond, &lock);
		e = queue_head;
		queue_head = e->next;
		if (queue_head == NULL)
			queue_tail = NULL;
		cb = callback != NULL ? (*env)->NewLocalRef(env, callback) : NULL;
		pthread_mutex_unlock(&lock);
		if (cb != NULL) {
			results = e->results != NULL ? (*env)->NewStringUTF(env, e->results) : NULL;
			(*env)->CallIntMethod(env, cb, report, e->descriptor, e->error, results, NULL);
			if ((*env)->ExceptionCheck(env)) {
				(*env)->ExceptionDescribe(env);
				(*env)->ExceptionClear(env);
			}
			if (results != NULL)
				(*env)->DeleteLocalRef(env, results);
			(*env)->DeleteLocalRef(env, cb);
		}
		free(e->results);
		free(e);
	}
	return NULL;
}

/* Copies the JSON string value of key found between from and to (escapes kept), or "" if absent. */
static void json_string(const char *from, const char *to, const char *key, char *out, size_t size)
{
	char pattern[64];
	const char *p;
	size_t n = 0;
	snprintf(pattern, sizeof(pattern), "\"%s\":\"", key);
	out[0] = '\0';
	p = strstr(from, pattern);
	if (p == NULL || p >= to)
		return;
	p += strlen(pattern);
	while (p < to && *p != '"' && n + 2 < size) {
		if (*p == '\\')
			out[n++] = *p++;
		out[n++] = *p++;
	}
	out[n] = '\0';
}

static char *recognition_result(int type)
{
	char *json = malloc(4096);
	const char *contact, *end;
	char id[256], first[512], last[512];

	if (type == 16) {
		snprintf(json, 4096, "{\"operation\":16,\"numOfResults\":1,\"results\":[{\"type\":\"private\","
				"\"device\":\"mobile\",\"options\":[]}]}");
		return json;
	}
	pthread_mutex_lock(&lock);
	contact = private_list != NULL ? strstr(private_list, "\"contacts\":[{") : NULL;
	if ((type & 6) != 0 && contact != NULL) {
		end = strchr(contact, '}');
		json_string(contact, end, "contactId", id, sizeof(id));
		json_string(contact, end, "firstName", first, sizeof(first));
		json_string(contact, end, "lastName", last, sizeof(last));
		snprintf(json, 4096, "{\"operation\":%d,\"numOfResults\":1,\"results\":[{\"type\":\"private\","
				"\"firstname\":\"%s\",\"lastname\":\"%s\",\"confidence\":\"100\",\"options\":[{"
				"\"contactId\":\"%s\",\"firstname\":\"%s\",\"lastname\":\"%s\"}]}]}",
				type, first, last, id, first, last);
	} else {
		snprintf(json, 4096, "{\"operation\":%d,\"numOfResults\":0,\"results\":[]}", type);
	}
	pthread_mutex_unlock(&lock);
	return json;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_acnlpauxiliary_AcNlpApi_ACNLPInit(JNIEnv *env, jobject thiz,
		jstring strParams, jobject cb, jobject appContext)
{
	pthread_t thread;
	(*env)->GetJavaVM(env, &jvm);
	pthread_mutex_lock(&lock);
	if (callback != NULL)
		(*env)->DeleteGlobalRef(env, callback);
	callback = cb != NULL ? (*env)->NewGlobalRef(env, cb) : NULL;
	if (cb != NULL)
		report = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, cb), "iAcNlpCallbackEventReport",
				"(IILjava/lang/String;Ljava/lang/String;)I");
	if (!worker_started && pthread_create(&thread, NULL, worker, NULL) == 0) {
		pthread_detach(thread);
		worker_started = 1;
	}
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_acnlpauxiliary_AcNlpApi_ACNLPTerminate(JNIEnv *env, jobject thiz,
		jint lTimeOutToClose)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_acnlpauxiliary_AcNlpApi_ACNLPListSet(JNIEnv *env, jobject thiz,
		jstring strParams)
{
	const char *s, *p;
	int type = 0;
	jint ret = 0;
	char result[64];

	if (strParams == NULL)
		return -1;
	s = (*env)->GetStringUTFChars(env, strParams, NULL);
	if (strstr(s, "\"info\"") != NULL) {
		pthread_mutex_lock(&lock);
		ret = private_list != NULL ? 4194304 : 2097152;
		pthread_mutex_unlock(&lock);
	} else {
		p = strstr(s, "\"type\":");
		if (p != NULL)
			type = atoi(p + strlen("\"type\":"));
		if (type == 2) {
			pthread_mutex_lock(&lock);
			free(private_list);
			private_list = strdup(s);
			pthread_mutex_unlock(&lock);
		}
		snprintf(result, sizeof(result), "{\"type\":%d,\"result\":\"ok\"}", type);
		post_event(11, 0, result);
	}
	(*env)->ReleaseStringUTFChars(env, strParams, s);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_acnlpauxiliary_AcNlpApi_ACNLPParameterSet(JNIEnv *env, jobject thiz,
		jstring strParams)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_acnlpauxiliary_AcNlpApi_ACNLPRecognizePrepare(JNIEnv *env,
		jobject thiz, jint lNLPType, jstring strParams)
{
	post_event(1, 0, NULL);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_acnlpauxiliary_AcNlpApi_ACNLPRecognize(JNIEnv *env, jobject thiz,
		jint lNLPType, jstring strParams)
{
	char *result = recognition_result(lNLPType);
	post_event(12, 0, NULL);
	post_event(6, 0, result);
	free(result);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_acnlpauxiliary_AcNlpApi_ACNLPRecognizeEnd(JNIEnv *env, jobject thiz,
		jint lNLPType, jstring strParams)
{
	post_event(7, 0, NULL);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_acnlpauxiliary_AcNlpApi_ACNLPPlay(JNIEnv *env, jobject thiz,
		jint lType, jstring strParams)
{
	return 0;
}
