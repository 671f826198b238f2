/*
 * STAND-IN, not the media engine: shared helpers of the JNI stand-ins in this folder
 * (libAudioEngineAC, libVideoEngineAC). The device's native media engine cannot be had here; the
 * stand-ins implement every native method of the Java side, return success, and keep what each
 * Set call is given so that the matching Get call reports it back.
 *
 * Values are kept per call name and channel: primitive arguments as ints, object arguments as
 * global references whose fields a Get call copies into the object it is handed. Boxed out
 * parameters (Integer, Boolean, Short) get their value written into them, except for the shared
 * instances that Java's valueOf caches hand out, which are never written.
 */
#ifndef STANDIN_STORE_H
#define STANDIN_STORE_H

#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <pthread.h>

#define STANDIN_MAX_ENTRIES 256
#define STANDIN_MAX_VALUES 10

typedef struct {
	char name[48];
	int channel;
	int used;
	jint ints[STANDIN_MAX_VALUES];
	jobject objs[STANDIN_MAX_VALUES];
} standin_entry;

static standin_entry standin_entries[STANDIN_MAX_ENTRIES];
static pthread_mutex_t standin_lock = PTHREAD_MUTEX_INITIALIZER;

/* Finds the entry kept for name and channel; creates it when create is set. */
static standin_entry *standin_find(const char *name, int channel, int create)
{
	int i;
	standin_entry *free_entry = NULL;
	for (i = 0; i < STANDIN_MAX_ENTRIES; i++) {
		standin_entry *e = &standin_entries[i];
		if (e->used && e->channel == channel && strcmp(e->name, name) == 0)
			return e;
		if (!e->used && free_entry == NULL)
			free_entry = e;
	}
	if (!create || free_entry == NULL)
		return NULL;
	memset(free_entry, 0, sizeof(*free_entry));
	strncpy(free_entry->name, name, sizeof(free_entry->name) - 1);
	free_entry->channel = channel;
	free_entry->used = 1;
	return free_entry;
}

static void standin_keep_int(const char *name, int channel, int index, jint value)
{
	standin_entry *e;
	pthread_mutex_lock(&standin_lock);
	e = standin_find(name, channel, 1);
	if (e != NULL)
		e->ints[index] = value;
	pthread_mutex_unlock(&standin_lock);
}

static void standin_copy_fields(JNIEnv *env, jobject src, jobject dst);

/* Keeps value, or a copy of its fields when copy is set (the caller may change its object later). */
static void standin_keep_obj(JNIEnv *env, const char *name, int channel, int index, jobject value, int copy)
{
	standin_entry *e;
	if (value != NULL && copy) {
		jobject clone = (*env)->AllocObject(env, (*env)->GetObjectClass(env, value));
		standin_copy_fields(env, value, clone);
		value = clone;
	}
	pthread_mutex_lock(&standin_lock);
	e = standin_find(name, channel, 1);
	if (e != NULL) {
		if (e->objs[index] != NULL)
			(*env)->DeleteGlobalRef(env, e->objs[index]);
		e->objs[index] = value != NULL ? (*env)->NewGlobalRef(env, value) : NULL;
	}
	pthread_mutex_unlock(&standin_lock);
}

/* Writes value into a boxed Integer, Boolean or Short unless it is a cached shared instance. */
static void standin_set_boxed(JNIEnv *env, jobject box, jint value)
{
	jclass cls;
	const char *type;
	const char *sig;
	jmethodID valueOf;
	jobject cached;
	jvalue arg;
	jfieldID fid;

	if (box == NULL)
		return;
	cls = (*env)->GetObjectClass(env, box);
	if ((*env)->IsInstanceOf(env, box, (*env)->FindClass(env, "java/lang/Integer"))) {
		type = "I"; sig = "(I)Ljava/lang/Integer;"; arg.i = value;
	} else if ((*env)->IsInstanceOf(env, box, (*env)->FindClass(env, "java/lang/Boolean"))) {
		type = "Z"; sig = "(Z)Ljava/lang/Boolean;"; arg.z = value ? JNI_TRUE : JNI_FALSE;
	} else if ((*env)->IsInstanceOf(env, box, (*env)->FindClass(env, "java/lang/Short"))) {
		type = "S"; sig = "(S)Ljava/lang/Short;"; arg.s = (jshort) value;
	} else {
		return;
	}
	valueOf = (*env)->GetStaticMethodID(env, cls, "valueOf", sig);
	cached = (*env)->CallStaticObjectMethodA(env, cls, valueOf, &arg);
	if ((*env)->IsSameObject(env, cached, box))
		return;
	fid = (*env)->GetFieldID(env, cls, "value", type);
	if (type[0] == 'I')
		(*env)->SetIntField(env, box, fid, arg.i);
	else if (type[0] == 'Z')
		(*env)->SetBooleanField(env, box, fid, arg.z);
	else
		(*env)->SetShortField(env, box, fid, arg.s);
}

/* Copies every non-static field of src into dst, through java.lang.reflect: the fields of src's
 * class and its superclasses, as far as dst is of that class (a subclass kept, its base class asked). */
static void standin_copy_fields(JNIEnv *env, jobject src, jobject dst)
{
	jclass cls, classCls, fieldCls, modifierCls;
	jmethodID getFields, setAccessible, get, set, getModifiers, isStatic;
	jobjectArray fields;
	jsize i, n;

	if (src == NULL || dst == NULL)
		return;
	classCls = (*env)->FindClass(env, "java/lang/Class");
	fieldCls = (*env)->FindClass(env, "java/lang/reflect/Field");
	modifierCls = (*env)->FindClass(env, "java/lang/reflect/Modifier");
	getFields = (*env)->GetMethodID(env, classCls, "getDeclaredFields", "()[Ljava/lang/reflect/Field;");
	setAccessible = (*env)->GetMethodID(env, fieldCls, "setAccessible", "(Z)V");
	get = (*env)->GetMethodID(env, fieldCls, "get", "(Ljava/lang/Object;)Ljava/lang/Object;");
	set = (*env)->GetMethodID(env, fieldCls, "set", "(Ljava/lang/Object;Ljava/lang/Object;)V");
	getModifiers = (*env)->GetMethodID(env, fieldCls, "getModifiers", "()I");
	isStatic = (*env)->GetStaticMethodID(env, modifierCls, "isStatic", "(I)Z");
	for (cls = (*env)->GetObjectClass(env, src); cls != NULL; cls = (*env)->GetSuperclass(env, cls)) {
		if (!(*env)->IsInstanceOf(env, dst, cls))
			continue;
		fields = (jobjectArray) (*env)->CallObjectMethod(env, cls, getFields);
		n = (*env)->GetArrayLength(env, fields);
		for (i = 0; i < n; i++) {
			jobject f = (*env)->GetObjectArrayElement(env, fields, i);
			jint mods = (*env)->CallIntMethod(env, f, getModifiers);
			if (!(*env)->CallStaticBooleanMethod(env, modifierCls, isStatic, mods)) {
				jobject v;
				(*env)->CallVoidMethod(env, f, setAccessible, JNI_TRUE);
				v = (*env)->CallObjectMethod(env, f, get, src);
				(*env)->CallVoidMethod(env, f, set, dst, v);
			}
			if ((*env)->ExceptionCheck(env)) {
				(*env)->ExceptionClear(env);
			}
			(*env)->DeleteLocalRef(env, f);
		}
	}
}

/* Reports a kept int into a boxed out parameter. */
static __attribute__((unused)) void standin_give_int(JNIEnv *env, const char *name, int channel, int index, jobject box)
{
	standin_entry *e;
	jint value = 0;
	int found = 0;
	pthread_mutex_lock(&standin_lock);
	e = standin_find(name, channel, 0);
	if (e != NULL) {
		value = e->ints[index];
		found = 1;
	}
	pthread_mutex_unlock(&standin_lock);
	if (found)
		standin_set_boxed(env, box, value);
}

/* Reports a kept object into the object the caller hands in. */
static __attribute__((unused)) void standin_give_obj(JNIEnv *env, const char *name, int channel, int index, jobject dst)
{
	standin_entry *e;
	jobject src = NULL;
	pthread_mutex_lock(&standin_lock);
	e = standin_find(name, channel, 0);
	if (e != NULL && e->objs[index] != NULL)
		src = (*env)->NewLocalRef(env, e->objs[index]);
	pthread_mutex_unlock(&standin_lock);
	if (src != NULL)
		standin_copy_fields(env, src, dst);
}

/* Forgets everything kept (engine terminate). */
static void standin_forget_all(JNIEnv *env)
{
	int i, j;
	pthread_mutex_lock(&standin_lock);
	for (i = 0; i < STANDIN_MAX_ENTRIES; i++) {
		for (j = 0; j < STANDIN_MAX_VALUES; j++)
			if (standin_entries[i].objs[j] != NULL)
				(*env)->DeleteGlobalRef(env, standin_entries[i].objs[j]);
		memset(&standin_entries[i], 0, sizeof(standin_entries[i]));
	}
	pthread_mutex_unlock(&standin_lock);
}

#endif
