package o6;

public interface e_2 {
  Object getValue();
}
