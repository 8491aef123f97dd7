package o5;

/**
 * Single boolean query e. l_2.A takes a k_2 argument.
 */
public interface k_2 {
  boolean e();
}
