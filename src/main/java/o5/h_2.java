package o5;

public interface h_2 {
}
