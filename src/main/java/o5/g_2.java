package o5;

/**
 * Thrown by b_2.K. The message is passed unchanged to jcifs.CIFSException.
 */
public class g_2 extends jcifs.CIFSException {
  public g_2(String message) {
    super(message);
  }
}
