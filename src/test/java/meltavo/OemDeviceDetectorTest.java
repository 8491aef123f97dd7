/*
 * Checks how OemDeviceDetector maps a distribution channel and one Build field to channel codes,
 * models, tiers and device matches. device() writes the Build field and then loads a new copy of
 * the detector through its own class loader, so the copy starts from that value. The channel is
 * then chosen by name, and the queries are called reflectively on the same copy. set() changes
 * only the channel of the copy the last device() call made, and does not read Build again.
 */
package meltavo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.util.ReflectionHelpers.callStaticMethod;

import android.os.Build;
import java.io.InputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

// Build is read at class init and no call goes back to a store channel: each case loads a fresh
// copy of the class.
@RunWith(RobolectricTestRunner.class)
public class OemDeviceDetectorTest {
  /**
   * The copy made by the latest device() call; set() and q() act on it until the next device()
   * call replaces it.
   */
  private Class<?> c;

  private void device(String channel, String buildField, String value) throws Exception {
    // The Build field must be written before the copy is loaded, because writing it afterwards
    // would not reach a copy that has already initialized.
    ReflectionHelpers.setStaticField(Build.class, buildField, value);
    ClassLoader app = OemDeviceDetector.class.getClassLoader();
    String name = OemDeviceDetector.class.getName();
    c = new ClassLoader(app) {
      @Override
      protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
        // Only names that start with the detector's name, such as its nested DistributionChannel,
        // are defined anew. Everything else, Build included, comes from the parent loader, so the
        // copy sees the Build values the test wrote.
        if (!n.startsWith(name)) return super.loadClass(n, resolve);
        // Returning a class this loader already defined keeps defineClass from being called twice
        // for one name, which would throw LinkageError.
        Class<?> done = findLoadedClass(n);
        if (done != null) return done;
        // The bytes come from the same .class resource the app loader uses, so the copy's code is
        // the same and only its static state is new.
        try (InputStream in = app.getResourceAsStream(n.replace('.', '/') + ".class")) {
          byte[] b = in.readAllBytes();
          return defineClass(n, b, 0, b.length);
        } catch (Exception e) {
          throw new ClassNotFoundException(n, e);
        }
      }
    }.loadClass(name);
    set(channel);
  }

  private void set(String channel) {
    // The String parameter type is given so reflection finds the one-argument setChannelByName.
    callStaticMethod(c, "setChannelByName", ClassParameter.from(String.class, channel));
  }

  /**
   * Calls a no-argument static query on the current copy and returns its boxed result, so the
   * asserts compare Boolean, Integer or String values.
   */
  private Object q(String method) {
    return callStaticMethod(c, method);
  }

  @Test
  public void setChannelByNameSwitchesOnlyToOemChannels() throws Exception {
    device("AmazonAppStore", "MODEL", "Pixel");
    set("oem_kts");
    // The lower-case name "oem_kts" does not move the channel off the store channel it started on.
    assertEquals(true, q("isGooglePlayChannel"));
    assertEquals("Pixel", q("getChannelModel"));
    // On this channel, model "Pixel" does not count as a match.
    assertEquals(false, q("matchesDeviceInfo"));
    set("OEM_KTS");
    set("GooglePlayStore");
    // The store name does not replace an OEM channel, so OEM_KTS, set just before, stays in
    // effect.
    assertEquals(true, q("isKtsChannel"));
  }

  @Test
  public void codesModelsAndMatchesFollowChannelTables() throws Exception {
    device("OEM_VIVITEK", "MODEL", "q9");
    assertEquals(128, q("getChannelCode")); // the first of two "Q9" entries, case ignored
    device("OEM_SUNIL", "MODEL", "m201");
    // Model "m201" on OEM_SUNIL gives 26.
    assertEquals(26, q("getChannelCode"));
    set("OEM_TDX");
    // Changing the channel keeps the model read at load ("m201") and gives OEM_TDX's code, 50.
    assertEquals(50, q("getChannelCode"));
    device("OEM_NovoTech", "BOARD", "NovoX");
    // OEM_NovoTech gives code 0 and takes its model from BOARD rather than MODEL.
    assertEquals(0, q("getChannelCode"));
    assertEquals("NovoX", q("getChannelModel"));
    assertEquals(true, q("matchesDeviceInfo"));
    device("OEM_NovoTech", "BOARD", "novoX");
    // Matching is case-sensitive: "novoX" fails where "NovoX" passed.
    assertEquals(false, q("matchesDeviceInfo"));
    device("OEM_SCREENEO", "MODEL", "NPX999");
    // Model "NPX999" on OEM_SCREENEO gives 208.
    assertEquals(208, q("getChannelCode"));
    set("OEM_ACTIONTEC");
    // With the same model "NPX999", OEM_ACTIONTEC does not match but OEM_ALPINE does.
    assertEquals(false, q("matchesDeviceInfo"));
    set("OEM_ALPINE");
    assertEquals(true, q("matchesDeviceInfo"));
    device("OEM_AVER", "MANUFACTURER", "AVer Information Inc");
    // OEM_AVER reads MANUFACTURER, and the whole string is reported as the model.
    assertEquals(90, q("getChannelCode"));
    assertEquals("AVer Information Inc", q("getChannelModel"));
  }

  @Test
  public void tiersNarrowPerChannelAndModel() throws Exception {
    device("OEM_SUNIL", "MODEL", "XS");
    // On OEM_SUNIL, model "XS" is tertiary.
    assertEquals(true, q("isOemTertiary"));
    device("OEM_SUNIL", "MODEL", "A23");
    // Model "A23" is not restricted on OEM_SUNIL.
    assertEquals(false, q("isOemRestricted"));
    device("OEM_VIVITEK", "MODEL", "Z1H");
    assertEquals(true, q("isOemRestricted"));
    // Z1H on OEM_VIVITEK is restricted without being secondary, so one tier does not imply the
    // other.
    assertEquals(false, q("isOemSecondary"));
    device("GooglePlayStore", "MODEL", "Z1H");
    // The same model on the store channel is tertiary, so tiers depend on the channel as well as
    // the model.
    assertEquals(true, q("isOemTertiary"));
  }
}
