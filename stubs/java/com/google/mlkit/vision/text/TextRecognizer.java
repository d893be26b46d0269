// Stand-in for the text-recognition library's type: the recognizer; closeable.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

public interface TextRecognizer extends java.io.Closeable {
  /** Starts recognition and returns its task. */
  Task<Text> process(InputImage image);

  @Override void close();
}
