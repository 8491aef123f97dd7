package meltavo;

/**
 * Does nothing, as named.
 */
public final class NoopHelper {

    private NoopHelper() {
    }

    public static void doNothing() {
    }
}
