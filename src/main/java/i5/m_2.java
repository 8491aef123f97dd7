package i5;

public interface m_2 {
}
