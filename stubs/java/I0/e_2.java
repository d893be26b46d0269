// Stand-in for the text-recognition library's (minified) type: a recognition result.
package I0;

public class e_2 {
  /** The recognized text. */
  public final String a;

  public e_2(String a) { this.a = a; }
}
