/*
 * STAND-IN, not the speech engine: libAcNlp, the JNI side of
 * com.ixlator.android.media.acnlpauxiliary.AcNlpApi. The device's native NLP engine cannot be had
 * here. Every native method returns success (0) and reports the events the Java side waits for,
 * in order, from one engine thread (event 1 on the caller's thread, before the call returns):
 *   ACNLPListSet         event 11 (list set finished) with {"type":T,"result":"ok"}; a status query
 *                        ("info") returns 4194304 when a private list (type 2) is stored, else 2097152
 *   ACNLPRecognizePrepare event 1 (prepared)
 *   ACNLPRecognize       event 12 (listening), then, once something is said, event 6 with the result JSON
 *   ACNLPRecognizeEnd    event 7 (recognize end); it, like ACNLPTerminate, stops the listening
 * It recognizes no speech: in place of the microphone it takes what the user says as text from the
 * file "heard.txt" in the engine's rw_dir (given to ACNLPInit); a recognition listens until that
 * file appears (and removes it) or about five seconds pass with nothing said. A contacts
 * recognition (type 2, 4 or 6) answers every contact of the stored private list whose first, middle
 * or last name is each of the words said (case ignored), one result a contact; a devices
 * recognition (16) answers the words said as the device; nothing said, no match or any other
 * recognition has no results.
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
#include <strings.h>
#include <unistd.h>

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
static char heard_path[1040];
static int listening = 0;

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

/* Whether the user said something: then out is the text of rw_dir/heard.txt (removed once read)
 * without quotes, backslashes and line ends. */
static int heard(char *out, size_t size)
{
	FILE *f = fopen(heard_path, "r");
	size_t n = 0;
	int c;
	out[0] = '\0';
	if (f == NULL)
		return 0;
	while ((c = fgetc(f)) != EOF && n + 1 < size)
		if (c != '"' && c != '\\' && c != '\n' && c != '\r')
			out[n++] = (char) c;
	out[n] = '\0';
	fclose(f);
	unlink(heard_path);
	return 1;
}

/* Whether every word of words is the first, middle or last name of the contact. */
static int names_match(const char *words, const char *first, const char *middle, const char *last)
{
	char copy[256], *word, *save;
	int any = 0;
	snprintf(copy, sizeof(copy), "%s", words);
	for (word = strtok_r(copy, " ", &save); word != NULL; word = strtok_r(NULL, " ", &save)) {
		if (strcasecmp(word, first) != 0 && strcasecmp(word, middle) != 0 && strcasecmp(word, last) != 0)
			return 0;
		any = 1;
	}
	return any;
}

static char *recognition_result(int type, const char *said)
{
	size_t size = 4096, len;
	char *json = malloc(size);
	const char *contact, *end;
	char id[256], first[256], middle[256], last[256];
	int count = 0;

	len = snprintf(json, size, "{\"operation\":%d,\"results\":[", type);
	if (type == 16 && said[0] != '\0') {
		len += snprintf(json + len, size - len, "{\"type\":\"private\",\"device\":\"%s\",\"options\":[]}", said);
		count = 1;
	}
	pthread_mutex_lock(&lock);
	contact = private_list != NULL ? strstr(private_list, "\"contacts\":[{") : NULL;
	if (contact != NULL)
		contact += strlen("\"contacts\":[");
	while ((type & 6) != 0 && contact != NULL && *contact == '{' && (end = strchr(contact, '}')) != NULL) {
		json_string(contact, end, "contactId", id, sizeof(id));
		json_string(contact, end, "firstName", first, sizeof(first));
		json_string(contact, end, "middleName", middle, sizeof(middle));
		json_string(contact, end, "lastName", last, sizeof(last));
		if (names_match(said, first, middle, last)) {
			if (len + 2048 > size)
				json = realloc(json, size *= 2);
			len += snprintf(json + len, size - len, "%s{\"type\":\"private\",\"firstname\":\"%s\",\"lastname\":\"%s\","
					"\"confidence\":\"100\",\"options\":[{\"contactId\":\"%s\",\"firstname\":\"%s\",\"lastname\":\"%s\"}]}",
					count > 0 ? "," : "", first, last, id, first, last);
			count++;
		}
		contact = end[1] == ',' ? end + 2 : NULL;
	}
	pthread_mutex_unlock(&lock);
	snprintf(json + len, size - len, "],\"numOfResults\":%d}", count);
	return json;
}

/* One recognition: arg is its type and the listening number it belongs to (a later recognition,
 * a recognize end or a terminate starts another). */
static void *listen_for_speech(void *arg)
{
	int *job = arg;
	char said[256], *result;
	int i, current, spoke = 0;
	for (i = 0; i < 100 && !spoke; i++) {
		pthread_mutex_lock(&lock);
		current = job[1] == listening;
		pthread_mutex_unlock(&lock);
		if (!current)
			break;
		spoke = heard(said, sizeof(said));
		if (spoke || i == 99) {
			result = recognition_result(job[0], spoke ? said : "");
			post_event(6, 0, result);
			free(result);
		} else {
			usleep(50000);
		}
	}
	free(job);
	return NULL;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_acnlpauxiliary_AcNlpApi_ACNLPInit(JNIEnv *env, jobject thiz,
		jstring strParams, jobject cb, jobject appContext)
{
	pthread_t thread;
	const char *s;
	char dir[1024];
	(*env)->GetJavaVM(env, &jvm);
	if (strParams != NULL) {
		s = (*env)->GetStringUTFChars(env, strParams, NULL);
		json_string(s, s + strlen(s), "rw_dir", dir, sizeof(dir));
		snprintf(heard_path, sizeof(heard_path), "%s/heard.txt", dir);
		(*env)->ReleaseStringUTFChars(env, strParams, s);
	}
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
	pthread_mutex_lock(&lock);
	listening++;
	pthread_mutex_unlock(&lock);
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
	jobject cb;
	pthread_mutex_lock(&lock);
	cb = callback != NULL ? (*env)->NewLocalRef(env, callback) : NULL;
	pthread_mutex_unlock(&lock);
	if (cb != NULL) {
		(*env)->CallIntMethod(env, cb, report, 1, 0, NULL, NULL);
		(*env)->DeleteLocalRef(env, cb);
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_acnlpauxiliary_AcNlpApi_ACNLPRecognize(JNIEnv *env, jobject thiz,
		jint lNLPType, jstring strParams)
{
	pthread_t thread;
	int *job = malloc(2 * sizeof(int));
	pthread_mutex_lock(&lock);
	job[0] = lNLPType;
	job[1] = ++listening;
	pthread_mutex_unlock(&lock);
	post_event(12, 0, NULL);
	if (pthread_create(&thread, NULL, listen_for_speech, job) != 0) {
		free(job);
		return -1;
	}
	pthread_detach(thread);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_acnlpauxiliary_AcNlpApi_ACNLPRecognizeEnd(JNIEnv *env, jobject thiz,
		jint lNLPType, jstring strParams)
{
	pthread_mutex_lock(&lock);
	listening++;
	pthread_mutex_unlock(&lock);
	post_event(7, 0, NULL);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ixlator_android_media_acnlpauxiliary_AcNlpApi_ACNLPPlay(JNIEnv *env, jobject thiz,
		jint lType, jstring strParams)
{
	return 0;
}
