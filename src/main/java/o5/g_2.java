package o5;

/**
 * Thrown by b_2.K. The message is passed unchanged to i5.d_2.
 */
public class g_2 extends i5.d_2 {
  public g_2(String message) {
    super(message);
  }
}
