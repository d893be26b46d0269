/*
 * Stand-in for the on-device speech engine behind Whisper.java (native library tcwhisper), for
 * desktop tests. It checks that the model file can be opened but never reads it, and hands the
 * audio on to Debian's pocketsphinx with its US English model (MODELDIR comes from build.sh).
 * The result has the same JSON shape the app reads: one segment holding every word heard.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pocketsphinx.h>
#include <sphinxbase/err.h>

#ifndef MODELDIR
#define MODELDIR "/usr/share/pocketsphinx/model"
#endif

/* A growable output buffer; on a failed allocation `ok` drops to 0 and later appends do nothing. */
typedef struct { char *s; size_t n, cap; int ok; } buf_t;

static void put(buf_t *b, const char *s, size_t len) {
  if (!b->ok) return;
  if (b->n + len + 1 > b->cap) {
    size_t cap = b->cap ? b->cap : 256;
    while (b->n + len + 1 > cap) cap *= 2;
    char *s2 = realloc(b->s, cap);
    if (!s2) { b->ok = 0; return; }
    b->s = s2; b->cap = cap;
  }
  memcpy(b->s + b->n, s, len);
  b->n += len;
  b->s[b->n] = 0;
}

static void puts_(buf_t *b, const char *s) { put(b, s, strlen(s)); }

static void putf(buf_t *b, double seconds) {
  char tmp[32];
  put(b, tmp, (size_t) snprintf(tmp, sizeof tmp, "%.2f", seconds));
}

/* Writes s as a JSON string literal (with its quotes). */
static void putq(buf_t *b, const char *s, size_t len) {
  put(b, "\"", 1);
  for (size_t i = 0; i < len; i++) {
    unsigned char c = (unsigned char) s[i];
    char tmp[8];
    if (c == '"' || c == '\\') { tmp[0] = '\\'; tmp[1] = (char) c; put(b, tmp, 2); }
    else if (c < 0x20) put(b, tmp, (size_t) snprintf(tmp, sizeof tmp, "\\u%04x", c));
    else put(b, (const char *) &c, 1);
  }
  put(b, "\"", 1);
}

/* Length of the word without a trailing "(2)"-style alternate-pronunciation mark; 0 for fillers. */
static size_t word_len(const char *w) {
  if (!w || !*w || *w == '<' || *w == '[' || strncmp(w, "++", 2) == 0) return 0;
  size_t n = strlen(w);
  if (n > 2 && w[n - 1] == ')') {
    const char *open = strrchr(w, '(');
    if (open && open > w) n = (size_t) (open - w);
  }
  return n;
}

JNIEXPORT jlong JNICALL Java_ae_jalrodor_tclogger_Whisper_init(JNIEnv *env, jclass cls, jstring modelPath) {
  (void) cls;
  if (!modelPath) return 0;
  const char *path = (*env)->GetStringUTFChars(env, modelPath, NULL);
  if (!path) return 0;
  FILE *f = fopen(path, "rb");
  (*env)->ReleaseStringUTFChars(env, modelPath, path);
  if (!f) return 0;
  fclose(f);
  err_set_logfp(NULL);
  cmd_ln_t *config = cmd_ln_init(NULL, ps_args(), TRUE,
      "-hmm", MODELDIR "/en-us/en-us",
      "-lm", MODELDIR "/en-us/en-us.lm.bin",
      "-dict", MODELDIR "/en-us/cmudict-en-us.dict",
      "-dither", "yes",
      "-remove_silence", "no",
      NULL);
  if (!config) return 0;
  ps_decoder_t *ps = ps_init(config);
  cmd_ln_free_r(config); /* the decoder keeps its own reference */
  return (jlong) (intptr_t) ps;
}

JNIEXPORT jbyteArray JNICALL Java_ae_jalrodor_tclogger_Whisper_transcribe(JNIEnv *env, jclass cls, jlong handle,
    jfloatArray pcm, jstring lang) {
  (void) cls; (void) lang;
  ps_decoder_t *ps = (ps_decoder_t *) (intptr_t) handle;
  buf_t out = { NULL, 0, 0, 1 }, text = { NULL, 0, 0, 1 }, words = { NULL, 0, 0, 1 };
  double t0 = 0, t1 = 0;
  int count = 0;
  jsize n = pcm ? (*env)->GetArrayLength(env, pcm) : 0;
  if (ps && n > 0) {
    int16_t *raw = malloc((size_t) n * sizeof *raw);
    jfloat *in = raw ? (*env)->GetFloatArrayElements(env, pcm, NULL) : NULL;
    if (in) {
      for (jsize i = 0; i < n; i++) {
        float v = in[i] * 32767.0f;
        raw[i] = (int16_t) (v > 32767.0f ? 32767 : v < -32768.0f ? -32768 : v);
      }
      (*env)->ReleaseFloatArrayElements(env, pcm, in, JNI_ABORT);
      double fps = cmd_ln_int32_r(ps_get_config(ps), "-frate");
      if (fps <= 0) fps = 100;
      if (ps_start_utt(ps) >= 0) {
        ps_process_raw(ps, raw, (size_t) n, FALSE, TRUE);
        ps_end_utt(ps);
        for (ps_seg_t *seg = ps_seg_iter(ps); seg; seg = ps_seg_next(seg)) {
          const char *w = ps_seg_word(seg);
          size_t len = word_len(w);
          if (!len) continue;
          int sf, ef;
          ps_seg_frames(seg, &sf, &ef);
          double start = sf / fps, end = (ef + 1) / fps;
          if (!count) t0 = start;
          t1 = end;
          if (count) { put(&text, " ", 1); put(&words, ",", 1); }
          put(&text, w, len);
          put(&words, "[", 1); putf(&words, start); put(&words, ",", 1); putf(&words, end);
          put(&words, ",", 1); putq(&words, w, len); put(&words, "]", 1);
          count++;
        }
      }
    }
    free(raw);
  }
  puts_(&out, "{\"lang\":\"en\",\"segments\":[");
  if (count) {
    puts_(&out, "{\"t0\":"); putf(&out, t0);
    puts_(&out, ",\"t1\":"); putf(&out, t1);
    puts_(&out, ",\"text\":"); putq(&out, text.s, text.n);
    puts_(&out, ",\"w\":["); put(&out, words.s, words.n);
    puts_(&out, "]}");
  }
  puts_(&out, "]}");
  jbyteArray result = NULL;
  if (out.ok && text.ok && words.ok && (result = (*env)->NewByteArray(env, (jsize) out.n)))
    (*env)->SetByteArrayRegion(env, result, 0, (jsize) out.n, (const jbyte *) out.s);
  free(out.s); free(text.s); free(words.s);
  return result;
}

JNIEXPORT void JNICALL Java_ae_jalrodor_tclogger_Whisper_free(JNIEnv *env, jclass cls, jlong handle) {
  (void) env; (void) cls;
  if (handle) ps_free((ps_decoder_t *) (intptr_t) handle);
}
