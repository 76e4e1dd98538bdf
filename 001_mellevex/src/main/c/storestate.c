/*
 * libStoreState: the native side of mellevex.util.StoreState.
 *
 * It keeps a study's <study folder>/.info/storestate.rec in the ".rec" format of IMProperties (one
 * "Key: value" line per entry; "Key=value" is read too; blank and '#' lines are skipped), and
 * locks a study with flock(2) on <study folder>/.info/storestate.lock, so that no two processes
 * (nor two StoreState objects) modify one study at once. The study folder is the one
 * RepositoryHandler.getLocation(RepositoryHandler.DATA, study) gives; a file is written as
 * "Version: <StoreState.m_currentStorestateVersion>" and its other entries.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/file.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>
#include "mellevex_util_StoreState.h"

#define MAX_ENTRIES 64
#define MAX_LOCKS 256
#define LOCK_WAIT_MS 30000

typedef struct {
	int n;
	char *key[MAX_ENTRIES];
	char *value[MAX_ENTRIES];
} record;

/* the locks StoreState.lock() holds in this process: study folder and lock file */
static struct {
	char *dir;
	int fd;
} locks[MAX_LOCKS];
static pthread_mutex_t locks_mutex = PTHREAD_MUTEX_INITIALIZER;

/* option of modify() -> the attribute it sets */
static const char *const OPTIONS[][2] = {
	{ "--setowner", "OwnerDevice" }, { "--owner", "StudyOwner" }, { "--retrieved", "Retrieved" },
	{ "--stagestate", "StageState" }, { "--processmode", "ProcessMode" }, { "--dontedit", "DontEdit" },
};

static char *copy_string(JNIEnv *env, jstring s)
{
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	char *copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return copy;
}

/* the study folder, or NULL when the repository is not set */
static char *study_dir(JNIEnv *env, jstring study)
{
	jclass rh = (*env)->FindClass(env, "mellevex/util/RepositoryHandler");
	if (rh == NULL)
		return NULL;
	jobject data = (*env)->GetStaticObjectField(env, rh, (*env)->GetStaticFieldID(env, rh, "DATA", "Ljava/lang/String;"));
	jmethodID get = (*env)->GetStaticMethodID(env, rh, "getLocation", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
	jstring dir = (*env)->CallStaticObjectMethod(env, rh, get, data, study);
	return dir == NULL || (*env)->ExceptionCheck(env) ? NULL : copy_string(env, dir);
}

static char *current_version(JNIEnv *env, jclass cls)
{
	jfieldID f = (*env)->GetStaticFieldID(env, cls, "m_currentStorestateVersion", "Ljava/lang/String;");
	return copy_string(env, (*env)->GetStaticObjectField(env, cls, f));
}

static char *path_in(const char *dir, const char *name)
{
	char *path = malloc(strlen(dir) + strlen(name) + 8);
	sprintf(path, "%s/.info%s%s", dir, *name ? "/" : "", name);
	return path;
}

static int mkdirs(char *path)
{
	for (char *p = strchr(path + 1, '/'); p != NULL; p = strchr(p + 1, '/')) {
		*p = 0;
		mkdir(path, 0775);
		*p = '/';
	}
	return mkdir(path, 0775) == 0 || errno == EEXIST ? 0 : -1;
}

/* waits up to LOCK_WAIT_MS for the study's lock; returns its file descriptor, or -1 */
static int take_lock(const char *dir)
{
	char *info = path_in(dir, ""), *path = path_in(dir, "storestate.lock");
	int fd = mkdirs(info) == 0 ? open(path, O_RDWR | O_CREAT | O_CLOEXEC, 0664) : -1;
	free(info);
	free(path);
	struct timespec pause = { 0, 50 * 1000000 };
	for (int waited = 0; fd >= 0 && flock(fd, LOCK_EX | LOCK_NB) != 0; waited += 50) {
		if (waited >= LOCK_WAIT_MS) {
			close(fd);
			return -1;
		}
		nanosleep(&pause, NULL);
	}
	return fd;
}

static void release_lock(int fd)
{
	flock(fd, LOCK_UN);
	close(fd);
}

static char *trim(char *s)
{
	while (*s == ' ' || *s == '\t')
		s++;
	char *end = s + strlen(s);
	while (end > s && strchr(" \t\r\n", end[-1]))
		*--end = 0;
	return s;
}

static int find(record *r, const char *key)
{
	for (int i = 0; i < r->n; i++)
		if (strcmp(r->key[i], key) == 0)
			return i;
	return -1;
}

/* sets key to value; an empty value removes the key */
static void set(record *r, const char *key, const char *value)
{
	int i = find(r, key);
	if (i >= 0 && !*value) {
		free(r->key[i]);
		free(r->value[i]);
		r->n--;
		memmove(r->key + i, r->key + i + 1, (r->n - i) * sizeof(char *));
		memmove(r->value + i, r->value + i + 1, (r->n - i) * sizeof(char *));
	} else if (i >= 0) {
		free(r->value[i]);
		r->value[i] = strdup(value);
	} else if (*value && r->n < MAX_ENTRIES) {
		r->key[r->n] = strdup(key);
		r->value[r->n++] = strdup(value);
	}
}

static void clear(record *r)
{
	for (int i = 0; i < r->n; i++) {
		free(r->key[i]);
		free(r->value[i]);
	}
	r->n = 0;
}

static void read_record(const char *path, record *r)
{
	FILE *in = fopen(path, "r");
	char line[4096];
	while (in != NULL && fgets(line, sizeof line, in) != NULL) {
		char *s = trim(line), *sep = strpbrk(s, ":=");
		if (*s != '#' && sep != NULL && sep > s) {
			*sep = 0;
			set(r, trim(s), trim(sep + 1));
		}
	}
	if (in != NULL)
		fclose(in);
}

/* writes the record with the current version through a temporary file; returns 0 on success */
static int write_record(const char *dir, record *r, const char *version)
{
	char *path = path_in(dir, "storestate.rec"), *tmp = malloc(strlen(path) + 32);
	sprintf(tmp, "%s.%ld", path, (long)getpid());
	set(r, "Version", version);
	FILE *out = fopen(tmp, "w");
	int failed = out == NULL;
	for (int i = 0; !failed && i < r->n; i++)
		failed = fprintf(out, "%s: %s\n", r->key[i], r->value[i]) < 0;
	failed = (out != NULL && fclose(out) != 0) || failed || rename(tmp, path) != 0;
	if (failed)
		unlink(tmp);
	free(path);
	free(tmp);
	return failed ? -1 : 0;
}

/* adds (add != 0) or removes the device in the StagedDevices list */
static void change_staged(record *r, const char *device, int add)
{
	int i = find(r, "StagedDevices");
	char *list = strdup(i >= 0 ? r->value[i] : ""), *save = NULL;
	char *result = calloc(1, strlen(list) + strlen(device) + 2);
	int present = 0;
	for (char *t = strtok_r(list, " \t", &save); t != NULL; t = strtok_r(NULL, " \t", &save)) {
		if (strcmp(t, device) == 0)
			present = 1;
		if (strcmp(t, "NULL") != 0 && (add || strcmp(t, device) != 0))
			strcat(strcat(result, *result ? " " : ""), t);
	}
	if (add && !present)
		strcat(strcat(result, *result ? " " : ""), device);
	set(r, "StagedDevices", result);
	free(list);
	free(result);
}

/* applies one option of modify(); returns 0, or -1 for an unknown option */
static int apply(record *r, const char *option, const char *value)
{
	if (strcmp(option, "--setstaged") == 0 || strcmp(option, "--removedevice") == 0) {
		int add = option[2] == 's';
		change_staged(r, value, add);
		int owner = find(r, "OwnerDevice");
		if (!add && owner >= 0 && strcmp(r->value[owner], value) == 0)
			set(r, "OwnerDevice", "");
		return 0;
	}
	for (size_t i = 0; i < sizeof OPTIONS / sizeof OPTIONS[0]; i++) {
		if (strcmp(option, OPTIONS[i][0]) == 0) {
			set(r, OPTIONS[i][1], value);
			return 0;
		}
	}
	return -1;
}

JNIEXPORT jboolean JNICALL Java_mellevex_util_StoreState_lock(JNIEnv *env, jclass cls, jstring study)
{
	char *dir = study_dir(env, study);
	int fd = dir == NULL ? -1 : take_lock(dir);
	pthread_mutex_lock(&locks_mutex);
	int i = 0;
	while (i < MAX_LOCKS && locks[i].dir != NULL)
		i++;
	if (fd >= 0 && i < MAX_LOCKS) {
		locks[i].dir = dir;
		locks[i].fd = fd;
	} else {
		if (fd >= 0)
			release_lock(fd);
		free(dir);
		fd = -1;
	}
	pthread_mutex_unlock(&locks_mutex);
	return fd >= 0;
}

JNIEXPORT jboolean JNICALL Java_mellevex_util_StoreState_unlock(JNIEnv *env, jclass cls, jstring study)
{
	char *dir = study_dir(env, study);
	int found = 0;
	pthread_mutex_lock(&locks_mutex);
	for (int i = 0; dir != NULL && !found && i < MAX_LOCKS; i++) {
		if (locks[i].dir != NULL && strcmp(locks[i].dir, dir) == 0) {
			release_lock(locks[i].fd);
			free(locks[i].dir);
			locks[i].dir = NULL;
			found = 1;
		}
	}
	pthread_mutex_unlock(&locks_mutex);
	free(dir);
	return found;
}

/* with mode CREATE_ONLY (0) only a new file is written, with EXISTING_ONLY (1) only an
 * existing one, with EDIT_ANY (2) either; mods are option/value pairs */
JNIEXPORT jboolean JNICALL Java_mellevex_util_StoreState_modify(JNIEnv *env, jclass cls, jstring study, jint mode,
								jobjectArray mods, jboolean locked)
{
	char *dir = study_dir(env, study);
	int fd = dir == NULL || locked ? -1 : take_lock(dir);
	if (dir == NULL || (!locked && fd < 0)) {
		free(dir);
		return JNI_FALSE;
	}
	char *path = path_in(dir, "storestate.rec");
	int exists = access(path, F_OK) == 0, ok = mode == 2 || mode == (exists ? 1 : 0);
	record r = { 0 };
	if (ok && exists)
		read_record(path, &r);
	jsize n = (*env)->GetArrayLength(env, mods);
	for (jsize i = 0; ok && i < n; i += 2) {
		char *option = copy_string(env, (*env)->GetObjectArrayElement(env, mods, i));
		char *value = i + 1 < n ? copy_string(env, (*env)->GetObjectArrayElement(env, mods, i + 1)) : NULL;
		ok = value != NULL && apply(&r, option, value) == 0;
		free(option);
		free(value);
	}
	if (ok) {
		char *info = path_in(dir, ""), *version = current_version(env, cls);
		ok = mkdirs(info) == 0 && write_record(dir, &r, version) == 0;
		free(info);
		free(version);
	}
	clear(&r);
	if (fd >= 0)
		release_lock(fd);
	free(path);
	free(dir);
	return ok;
}

/* rewrites an existing file in the current format and version */
JNIEXPORT jboolean JNICALL Java_mellevex_util_StoreState_convert(JNIEnv *env, jclass cls, jstring study, jboolean locked)
{
	char *dir = study_dir(env, study);
	int fd = dir == NULL || locked ? -1 : take_lock(dir);
	char *path = dir == NULL ? NULL : path_in(dir, "storestate.rec");
	int ok = path != NULL && (locked || fd >= 0) && access(path, F_OK) == 0;
	if (ok) {
		record r = { 0 };
		char *version = current_version(env, cls);
		read_record(path, &r);
		ok = write_record(dir, &r, version) == 0;
		clear(&r);
		free(version);
	}
	if (fd >= 0)
		release_lock(fd);
	free(path);
	free(dir);
	return ok;
}
