package n6;

public interface e_2 {
}
