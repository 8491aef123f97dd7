package y6;

public interface a_2 {
  Object a();
}
