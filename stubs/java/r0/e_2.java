// Stand-in for the text-recognition library's (minified) type: a task.
package r0;

public abstract class e_2 {}
