// Stand-in for the text-recognition library's (minified) type: the recognizer; closeable.
package I0;

public interface f_2 extends java.io.Closeable {
  @Override void close();
}
