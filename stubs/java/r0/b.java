// Stand-in for the text-recognition library's (minified) type: completion listener.
package r0;

@FunctionalInterface
public interface b {
  void c(e_2 task);
}
