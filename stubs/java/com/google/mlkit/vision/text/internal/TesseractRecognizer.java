// Stand-in for the text-recognition library's recognizer: recognition runs Debian's tesseract on a PNG of the bitmap.
package com.google.mlkit.vision.text.internal;

import android.graphics.Bitmap;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class TesseractRecognizer implements TextRecognizer {
  /**
   * The options are ignored and tesseract runs with its default language; ML Kit uses the options
   * to pick the script the recognizer reads.
   */
  public TesseractRecognizer(TextRecognizerOptions options) {}

  /** Starts recognition on a background thread and returns its task. */
  @Override public Task<Text> process(InputImage image) {
    TaskCompletionSource<Text> task = new TaskCompletionSource<>();
    Thread t = new Thread(() -> {
      String text;
      try {
        text = recognize(image.getBitmap());
      } catch (Exception e) {
        task.setException(e);
        return;
      }
      task.setResult(new Text(text));
    }, "ocr-recognize");
    t.setDaemon(true);
    t.start();
    return task.getTask();
  }

  static String recognize(Bitmap bitmap) throws IOException, InterruptedException {
    File png = File.createTempFile("ocr", ".png");
    try {
      try (OutputStream out = new FileOutputStream(png)) {
        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException("PNG encoding failed");
      }
      Process p = new ProcessBuilder("tesseract", png.getPath(), "stdout")
          .redirectError(ProcessBuilder.Redirect.DISCARD).start();
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      try (InputStream in = p.getInputStream()) { in.transferTo(buf); }
      int code = p.waitFor();
      if (code != 0) throw new IOException("tesseract exited with " + code);
      return buf.toString(StandardCharsets.UTF_8).trim();
    } finally {
      png.delete();
    }
  }

  /**
   * Does nothing here; ML Kit's close releases the recognizer.
   */
  @Override public void close() {}
}
