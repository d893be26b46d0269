// Stand-in for the text-recognition library's (minified) type: success listener.
package r0;

@FunctionalInterface
public interface c_2 {
  void g(Object result);
}
