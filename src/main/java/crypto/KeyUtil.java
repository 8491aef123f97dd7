package crypto;

import android.content.Context;

import com.velderex.receiver.app.VeldeRexAppImpl;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.SecureRandom;

import codec.HexUtil;
import util.Logger2;

/**
 * The device's Ed25519 identity. The private key is made once, kept in the app's files and read
 * back on later starts, so the advertised public key stays the same.
 */
public final class KeyUtil {
  private static String publicKey;

  private KeyUtil() {
  }

  // the public key as upper-case hex (64 characters)
  public static synchronized String getPublicKey() {
    if (publicKey == null) {
      publicKey = HexUtil.toHex(loadOrCreate(VeldeRexAppImpl.getInstance()).generatePublicKey().getEncoded());
    }
    return publicKey;
  }

  private static Ed25519PrivateKeyParameters loadOrCreate(Context ctx) {
    File file = new File(ctx.getFilesDir(), "ed25519.key");
    byte[] seed = new byte[Ed25519PrivateKeyParameters.KEY_SIZE];
    try {
      if (file.length() == seed.length) {
        FileInputStream in = new FileInputStream(file);
        try {
          if (in.read(seed) == seed.length) {
            return new Ed25519PrivateKeyParameters(seed, 0);
          }
        } finally {
          in.close();
        }
      }
    } catch (Throwable e) {
      Logger2.error("KeyUtil", "", e);
    }

    Ed25519PrivateKeyParameters key = new Ed25519PrivateKeyParameters(new SecureRandom());
    try {
      FileOutputStream out = new FileOutputStream(file);
      try {
        out.write(key.getEncoded());
      } finally {
        out.close();
      }
    } catch (Throwable e) {
      Logger2.error("KeyUtil", "", e);
    }
    return key;
  }
}
