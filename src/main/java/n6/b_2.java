package n6;

public interface b_2 {
}
