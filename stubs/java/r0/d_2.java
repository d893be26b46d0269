// Stand-in for the text-recognition library's (minified) type: failure listener.
package r0;

@FunctionalInterface
public interface d_2 {
  void a(Exception e);
}
