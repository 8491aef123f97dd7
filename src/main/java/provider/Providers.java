package provider;

import java.security.Provider;
import java.security.Security;

/**
 * Puts security providers into java.security.Security.
 */
public final class Providers {

    private Providers() {
    }

    public static void install(Provider provider) {
        Security.addProvider(provider);
    }
}
