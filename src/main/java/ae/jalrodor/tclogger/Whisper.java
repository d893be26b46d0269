/*
 * Fetches model files into a local directory and wraps native transcription: init returns a handle
 * that transcribe uses and free releases. ensure downloads into a .part file and renames it to the
 * final name only after its checks pass.
 */
package ae.jalrodor.tclogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

// on-device speech-to-text through the native whisper library.
final class Whisper {

  // model files, downloaded from URL_ROOT when missing.
  static final String URL_ROOT = "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/";
  static final String BASE = "ggml-base-q5_1.bin";
  static final String SMALL = "ggml-small-q5_1.bin";

  static { System.loadLibrary("tcwhisper"); }

  /**
   * Gets the fraction done, 0 to 1, only when the server reports a length.
   */
  public interface Progress { void on(double fraction); }

  public static native long init(String modelPath);
  public static native byte[] transcribe(long handle, float[] pcm, String lang);
  public static native void free(long handle);

  public Whisper() {}

  public static File model(File root, String name) { return new File(root, name); }

  public static File ensure(File root, String name, Progress onProgress) throws Exception {
    File dest = model(root, name);
    // a file over 1 MB is taken as an already downloaded model.
    if (dest.exists() && dest.length() > 1_000_000) return dest;
    root.mkdirs();
    File part = new File(root, name + ".part");
    HttpURLConnection conn = (HttpURLConnection) new URL(URL_ROOT + name).openConnection();
    conn.setConnectTimeout(15000);
    conn.setReadTimeout(30000);
    conn.setInstanceFollowRedirects(true);
    // total is -1 when no length is sent, which skips both the progress reports and the size
    // check.
    long total = conn.getContentLengthLong();
    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
      byte[] buf = new byte[65536];
      long done = 0;
      long lastReport = 0;
      int n;
      while ((n = in.read(buf)) > 0) {
        out.write(buf, 0, n);
        done += n;
        // report progress roughly every megabyte.
        if (total > 0 && done - lastReport > 1_000_000) {
          // Example: with a 60,000,000-byte file and 65,536-byte reads, the first report comes
          // after 16 reads, at about 0.017.
          onProgress.on((double) done / total);
          lastReport = done;
        }
      }
    } catch (Exception e) {
      // Removes the partial file, then rethrows the original exception.
      part.delete();
      throw e;
    }
    if (total > 0 && part.length() != total) {
      part.delete();
      throw new IOException("Whisper model download incomplete");
    }
    // renameTo signals failure by returning false, so it is turned into an exception here.
    if (!part.renameTo(dest)) throw new Exception("Could not save the Whisper model");
    return dest;
  }

  public static String run(long handle, float[] samples, String language) {
    byte[] out = transcribe(handle, samples, language);
    // A null native result becomes an English-tagged JSON with no segments.
    return out == null ? "{\"lang\":\"en\",\"segments\":[]}" : new String(out, StandardCharsets.UTF_8);
  }
}
