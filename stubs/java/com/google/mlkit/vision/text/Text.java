// Stand-in for the text-recognition library's type: a recognition result.
package com.google.mlkit.vision.text;

/**
 * Holds only the whole string; ML Kit's Text also gives text blocks, lines and elements.
 */
public class Text {
  private final String text;

  public Text(String text) { this.text = text; }

  /** The recognized text. */
  public String getText() { return text; }
}
