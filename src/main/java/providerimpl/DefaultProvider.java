/*
 * Wraps BouncyCastle in a provider of this app's own class: the private constructor builds a
 * single BouncyCastleProvider, takes its name, version and info, then copies every algorithm
 * entry.
 */
package providerimpl;

import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The app's security provider: BouncyCastle's ("BC"). BouncyCastleProvider is final, so this
 * provider takes over its name and all of its algorithm entries.
 */
public class DefaultProvider extends Provider {

    public DefaultProvider() {
        this(new BouncyCastleProvider());
    }

    private DefaultProvider(Provider bc) {
        super(bc.getName(), bc.getVersion(), bc.getInfo());
        putAll(bc);
    }
}
