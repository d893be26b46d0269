// Stand-in for the text-recognition library's type: hands out recognizers.
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.internal.TesseractRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

public final class TextRecognition {
  private TextRecognition() {}

  /** Gets a recognizer for the options. */
  public static TextRecognizer getClient(TextRecognizerOptions options) { return new TesseractRecognizer(options); }
}
