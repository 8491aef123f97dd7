package r5;

public interface j_2 {
}
