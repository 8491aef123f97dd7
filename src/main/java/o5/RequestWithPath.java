/*
 * Declares only setters for a path, a three-part UNC path and the resolve-in-DFS flag, plus four
 * string getters.
 */
package o5;

public interface RequestWithPath extends CommonServerMessageBlock {
  /**
   * setFullUNCPath takes three strings. V, c, i and k each return one.
   */
  void setFullUNCPath(String domain, String server, String fullPath);

  String V();

  String c();

  String i();

  String k();

  void setResolveInDfs(boolean enabled);

  void setPath(String path);
}
