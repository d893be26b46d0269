// Stand-in for the text-recognition library's type: recognizer options.
package com.google.mlkit.vision.text.latin;

public class TextRecognizerOptions {
  /** Default options. */
  public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();
}
