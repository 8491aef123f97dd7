package n6;

public interface c_2 {
}
