// Stand-in for the text-recognition library's (minified) type: recognizer options.
package L0;

public class a_2 {
  /** Default options. */
  public static final a_2 c = new a_2();
}
