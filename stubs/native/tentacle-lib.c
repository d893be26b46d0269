/*
 * Stand-in for the timecode device SDK's native library, written from its callers in this repo:
 * Tentacle.process, its class init, and the SWIG wrappers they use. Only those natives are here;
 * any other native method fails with UnsatisfiedLinkError on first use.
 *
 * TentacleAdvertisementInit takes its arguments as process() passes them, whatever the SWIG
 * parameter names say: manufacturer data, service data (unused: no caller shows its layout),
 * RSSI, the received time in seconds (the caller's clock), the identifier (address bytes) and the
 * name. The manufacturer data is the raw AD payload: company id 1087 little-endian (3F 04), then
 * byte 0 = 1, byte 1 = 1 (flags), 3 fps, 4 hours, 5 minutes, 6 seconds, 7 frames, 10 battery
 * (optional, else 0). It is valid only with that layout and fps 23..60, h<24, m<60, s<60, f<fps.
 * Drop frame is never advertised in that layout, so it is always false.
 *
 * Pointers cross as jlong, SWIG style. Devices live in a fixed cache owned by this library; the
 * owning wrappers that TentacleDeviceCacheGetDeviceForIdentifier hands out must not free them,
 * so delete_TentacleDevice does nothing.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define J(name) JNICALL Java_com_garvaren_android_sdk_swig_tentaclelibJNI_##name
#define PTR(type, p) ((type *) (intptr_t) (p))
#define ID_MAX 37              /* TENTACLE_ADVERTISEMENT_IDENTIFIER_LENGTH_MAX */
#define NAME_MAX_LEN 16        /* TENTACLE_ADVERTISEMENT_NAME_LENGTH_MAX */
#define DISAPPEARED 10.0       /* TENTACLE_DEVICE_DISAPPEARED_THRESHOLD, seconds */
#define UNAVAILABLE 600.0      /* TENTACLE_DEVICE_UNAVAILABLE_THRESHOLD, seconds */
#define CACHE_MAX 32

typedef struct {
  jboolean valid, dropFrame;
  int fps, h, m, s, f, battery;
  jbyte rssi;
  double received;             /* seconds, on the clock of the caller's timestamps */
  int idLen, nameLen;
  unsigned char id[ID_MAX];
  unsigned char name[NAME_MAX_LEN];
} ad_t;

typedef struct { int used; ad_t ad; } device_t;

static device_t cache[CACHE_MAX];
static double newest = -1e300; /* latest received time the cache has taken in */

/* Copies at most `max` bytes of a, bounded by len and by the array's own length. */
static int take(JNIEnv *env, jbyteArray a, jint len, unsigned char *out, int max) {
  if (!a || len <= 0) return 0;
  jsize n = (*env)->GetArrayLength(env, a);
  if (len < n) n = len;
  if (n > max) n = max;
  (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *) out);
  return n;
}

static device_t *find(const unsigned char *id, int len) {
  for (int i = 0; i < CACHE_MAX; i++)
    if (cache[i].used && cache[i].ad.idLen == len && !memcmp(cache[i].ad.id, id, len)) return &cache[i];
  return NULL;
}

JNIEXPORT jlong J(TentacleAdvertisementInit)(JNIEnv *env, jclass c, jbyteArray mfg, jint mfgLen,
    jbyteArray svc, jint svcLen, jbyte rssi, jdouble received, jbyteArray id, jint idLen,
    jbyteArray name, jint nameLen) {
  ad_t *ad = calloc(1, sizeof *ad);
  if (!ad) return 0;
  unsigned char raw[13];
  int n = take(env, mfg, mfgLen, raw, sizeof raw);
  const unsigned char *d = raw + 2;
  ad->rssi = rssi;
  ad->received = received;
  ad->idLen = take(env, id, idLen, ad->id, ID_MAX);
  ad->nameLen = take(env, name, nameLen, ad->name, NAME_MAX_LEN);
  if (n >= 2 + 8 && raw[0] == (1087 & 0xFF) && raw[1] == (1087 >> 8) && d[0] == 1 && d[1] == 1) {
    ad->fps = d[3]; ad->h = d[4]; ad->m = d[5]; ad->s = d[6]; ad->f = d[7];
    ad->battery = n > 2 + 10 ? d[10] : 0;
    ad->valid = ad->fps >= 23 && ad->fps <= 60 && ad->h < 24 && ad->m < 60 && ad->s < 60
        && ad->f < ad->fps;
  }
  return (jlong) (intptr_t) ad;
}

JNIEXPORT void J(delete_1TentacleAdvertisement)(JNIEnv *env, jclass c, jlong p) {
  free(PTR(ad_t, p));
}

JNIEXPORT void J(delete_1TentacleDevice)(JNIEnv *env, jclass c, jlong p) {
  /* Every device belongs to the cache (see the top comment). */
}

JNIEXPORT jboolean J(TentacleAdvertisement_1valid_1get)(JNIEnv *env, jclass c, jlong p, jobject o) {
  return p ? PTR(ad_t, p)->valid : JNI_FALSE;
}

JNIEXPORT jint J(TentacleAdvertisement_1frameRateInt_1get)(JNIEnv *env, jclass c, jlong p, jobject o) {
  return p ? PTR(ad_t, p)->fps : 0;
}

JNIEXPORT jshort J(TentacleAdvertisement_1battery_1get)(JNIEnv *env, jclass c, jlong p, jobject o) {
  return p ? (jshort) PTR(ad_t, p)->battery : 0;
}

JNIEXPORT jboolean J(TentacleAdvertisement_1dropFrame_1get)(JNIEnv *env, jclass c, jlong p, jobject o) {
  return p ? PTR(ad_t, p)->dropFrame : JNI_FALSE;
}

/* Borrowed: the address of the advertisement stored inside the cached device. */
JNIEXPORT jlong J(TentacleDevice_1advertisement_1get)(JNIEnv *env, jclass c, jlong p, jobject o) {
  return p ? (jlong) (intptr_t) &PTR(device_t, p)->ad : 0;
}

JNIEXPORT jint J(TentacleDeviceCacheGetSize)(JNIEnv *env, jclass c) {
  int n = 0;
  for (int i = 0; i < CACHE_MAX; i++) n += cache[i].used;
  return n;
}

/*
 * Copies a valid advertisement into its device's slot (adding the device if new, replacing the
 * longest-silent one when full) and returns the slot index, or -1 if rejected. An advertisement
 * older than the one already held is not taken.
 */
JNIEXPORT jint J(TentacleDeviceCacheProcess)(JNIEnv *env, jclass c, jlong p, jobject o) {
  ad_t *ad = PTR(ad_t, p);
  if (!ad || !ad->valid || ad->idLen == 0) return -1;
  device_t *d = find(ad->id, ad->idLen);
  if (!d) {
    d = &cache[0];
    for (int i = 0; i < CACHE_MAX; i++) {
      if (!cache[i].used) { d = &cache[i]; break; }
      if (cache[i].ad.received < d->ad.received) d = &cache[i];
    }
    d->used = 1;
  } else if (ad->received < d->ad.received) {
    return (jint) (d - cache);
  }
  d->ad = *ad;
  if (ad->received > newest) newest = ad->received;
  return (jint) (d - cache);
}

JNIEXPORT jlong J(TentacleDeviceCacheGetDeviceForIdentifier)(JNIEnv *env, jclass c, jbyteArray id, jint len) {
  unsigned char key[ID_MAX];
  int n = take(env, id, len, key, ID_MAX);
  return n ? (jlong) (intptr_t) find(key, n) : 0;
}

/*
 * This call has no clock argument, so the device's age is taken against the newest advertisement
 * the cache has received: asleep once silent for longer than the unavailable threshold while
 * other devices kept advertising.
 */
JNIEXPORT jboolean J(TentacleDeviceIsSleeping)(JNIEnv *env, jclass c, jlong p, jobject o) {
  device_t *d = PTR(device_t, p);
  return d && d->used && newest - d->ad.received > UNAVAILABLE;
}

/* `now` must be on the clock of the received times. An unknown device counts as disappeared. */
JNIEXPORT jboolean J(TentacleDeviceIsDisappeared)(JNIEnv *env, jclass c, jlong p, jobject o, jdouble now) {
  device_t *d = PTR(device_t, p);
  return !d || !d->used || now - d->ad.received > DISAPPEARED;
}

/*
 * Writes "HH:MM:SS:FF" (";" before the frames for drop frame): the advertised timecode advanced by
 * the whole frames elapsed between its receipt and `now`, wrapping at 24 hours. Writes what fits
 * in the array and returns the full length, or 0 without a valid device.
 */
JNIEXPORT jint J(TentacleDeviceTimecodeStringAtTimestamp)(JNIEnv *env, jclass c, jlong p, jobject o,
    jdouble now, jbyteArray out) {
  device_t *d = PTR(device_t, p);
  if (!d || !d->used || !d->ad.valid || !out) return 0;
  const ad_t *a = &d->ad;
  long long day = 86400LL * a->fps;
  /* NaN, negative or absurd ages advance nothing; the 1e-6 absorbs rounding at frame boundaries. */
  double elapsed = now - a->received;
  long long ahead = elapsed > 0 && elapsed < 1e12 ? (long long) (elapsed * a->fps + 1e-6) % day : 0;
  long long t = ((((long long) a->h * 60 + a->m) * 60 + a->s) * a->fps + a->f + ahead) % day;
  char s[16];
  int len = snprintf(s, sizeof s, "%02lld:%02lld:%02lld%c%02lld", t / (3600LL * a->fps),
      t / (60LL * a->fps) % 60, t / a->fps % 60, a->dropFrame ? ';' : ':', t % a->fps);
  jsize cap = (*env)->GetArrayLength(env, out);
  (*env)->SetByteArrayRegion(env, out, 0, len < cap ? len : cap, (const jbyte *) s);
  return len;
}
