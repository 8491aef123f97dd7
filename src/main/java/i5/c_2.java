package i5;

public interface c_2 {
}
