package i5;

public class d_2 extends Exception {
  public d_2(String message) {
    super(message);
  }
}
