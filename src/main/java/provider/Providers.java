/*
 * Installs a provider into the JVM-wide provider list, first removing any provider registered
 * under the same name, so the add is never skipped as a duplicate.
 */
package provider;

import java.security.Provider;
import java.security.Security;

/**
 * Puts security providers into java.security.Security.
 */
public final class Providers {

    private Providers() {
    }

    /**
     * A provider already there under the same name (the platform's own "BC") gives way to this one.
     */
    public static void install(Provider provider) {
        Security.removeProvider(provider.getName());
        Security.addProvider(provider);
    }
}
