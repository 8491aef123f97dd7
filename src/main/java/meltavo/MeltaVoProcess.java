/*
 * Runs a single background looper thread that starts, stops and re-announces several media
 * receiver services: AirPlay, AirTunes, Cast, a DLNA renderer, DMP, Samba, AllJoyn and OpenDial.
 * The public start and stop methods only post a message code. The handler callback then does the
 * work on this thread, so the running flags, ports and MAC fields are changed only there. Each
 * start runs its steps in a fixed order: a check on the billing thread, MAC resolution, pushing
 * settings into the native server, starting the server, reading back its ports, and then
 * publishing service records. A network change posts a message that unregisters and re-registers
 * every advertised record.
 */
package meltavo;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.view.Surface;
import android.widget.Toast;

import com.velderex.receiver.app.MeltaVoApiCallback;
import com.velderex.receiver.app.VeldeRexAppImpl;
import com.velderex.receiver.castapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import codec.HexUtil;
import crypto.KeyUtil;
import airplay.AirplayServer;
import app.media.bridge.MediaBridge;
import alljoyn.AllJoynSink;
import storage.StoragePaths;
import dial.DialServer;
import discovery.ServiceAdvertiser;
import app.smb.SambaClient;
import dlna.DmpService;
import dlna.DmrStateEvents;
import util.Logger2;
import util.NetUtils;

public class MeltaVoProcess extends HandlerThread {
  /**
   * Set in the constructor from NetUtils, and replaced by each onNetworkChanged call.
   */
  private InetAddress localAddress;

  /**
   * Receives a check message before each service start; see acquireSession.
   */
  private BillingLicenseThread billingThread;

  private VeldeRexAppImpl app;

  private SettingsStore settings;

  /**
   * Upper-case MAC with colons, used as the AirPlay deviceid. It is filled by resolveMacAddress.
   */
  private String macAddress;

  /**
   * Same MAC as hex with no separators. It is used in RAOP instance names, in the Cast "bs" entry
   * and as the byte source for the native server.
   */
  private String macCompact;

  /**
   * Hex MAC with its last byte incremented. It gives the AirTunes audio record a name distinct
   * from the RAOP record.
   */
  private String audioAddress;

  /**
   * Filled from AirplayServer.getPorts after startAirplay, so it may differ from the 7000 that was
   * requested.
   */
  private int raopPort;

  private int airplayPort;

  private int airtunesAudioPort;

  /**
   * Once true, resolveMacAddress returns at once, so every service shares the first identity
   * found.
   */
  private boolean macResolved;

  /**
   * The running flags below are read and written only inside message handling. That keeps starts
   * idempotent, and each stop acts only on what was started.
   */
  private boolean airplayRunning;

  private boolean airtunesRunning;

  private boolean rendererStarted;

  private boolean allJoynStarted;

  private boolean castRunning;

  private boolean dmpStarted;

  private boolean smbStarted;

  private boolean openDialStarted;

  private Handler handler;

  /**
   * Dispatches on msg.what. Each start code checks OEM support, starts only when not already
   * running, and sets its flag. Each stop code tears down only if that flag is set. Every listed
   * code returns true, even when the feature is unsupported. An unlisted code returns false.
   */
  private Handler.Callback messageCallback = new Handler.Callback() {
    @Override
    public boolean handleMessage(Message msg) {
      boolean handled = false;
      switch (msg.what) {
        case 100: {
          if (OemDeviceDetector.isAirplaySupported()) {
            if (!airplayRunning) {
              acquireSession();
              // The MAC must be resolved before applyAirtunesConfig, because
              // applyMacAddressSetting converts macCompact to bytes.
              resolveMacAddress();

              applyAirtunesConfig();

              Logger2.debug("MeltaVoProcess", "start airplay! deviceName="
                  + settings.getAirplayName());

              AirplayServer.startAirplay(app, 7000, 7000);

              // The actual ports are read after the start, because the records registered below
              // advertise them.
              int[] ports = new int[2];
              AirplayServer.getPorts(ports);
              raopPort = ports[0];
              airplayPort = ports[1];

              airplayRunning = true;

              // The advertiser is started before any record is registered on it.
              ServiceAdvertiser.start(app);

              registerRaopService();
              registerAirplayService();
            }

            handled = true;
            break;
          }

          Logger2.warn("MeltaVoProcess", "AirPlay Not Support");
          handled = true;
          break;
        }

        case 101: {
          if (airplayRunning) {
            Logger2.debug("MeltaVoProcess", "stop airplay!");

            // The server is stopped first, then its records are withdrawn, and then the advertiser
            // is released.
            AirplayServer.stopAirplay();

            unregisterRaopService();
            unregisterAirplayService();

            // The advertiser counts its starts: it closes only when no AirTunes or Cast record is left.
            ServiceAdvertiser.stop();

            airplayRunning = false;
          }

          handled = true;
          break;
        }

        case 300: {
          if (OemDeviceDetector.isDmrSupported()) {
            if (!rendererStarted) {
              acquireSession();

              // Pushes the realtime flag into DmrStateEvents before the renderer starts.
              applyRealtimeFlag();

              String udn = settings.getRendererUdn();

              String deviceName = settings.getRendererName();

              Logger2.debug("MeltaVoProcess", "start renderer! deviceName="
                  + deviceName);

              DmrStateEvents.start(app, deviceName, udn, 3500);

              rendererStarted = true;
            }

            handled = true;
            break;
          }

          Logger2.warn("MeltaVoProcess", "DMR Not Support");
          handled = true;
          break;
        }

        case 301: {
          if (rendererStarted) {
            Logger2.debug("MeltaVoProcess", "stop renderer!");
            DmrStateEvents.stop();

            rendererStarted = false;
          }

          handled = true;
          break;
        }

        case 200: {
          if (OemDeviceDetector.isAllJoynSupported()) {
            if (!allJoynStarted) {
              acquireSession();
              Logger2.debug("MeltaVoProcess", "start alljoyn audio sink!");
              AllJoynSink.start();
              allJoynStarted = true;
            }

            handled = true;
            break;
          }

          Logger2.warn("MeltaVoProcess", "AllJoyn Not Support");
          handled = true;
          break;
        }

        case 201: {
          if (allJoynStarted) {
            Logger2.debug("MeltaVoProcess", "stop alljoyn audio sink!");
            AllJoynSink.stop();
            allJoynStarted = false;
          }

          handled = true;
          break;
        }

        case 140: {
          if (OemDeviceDetector.isAirtunesSupported()) {
            if (!airtunesRunning) {
              acquireSession();

              resolveMacAddress();

              applyAirtunesConfig();

              Logger2.debug("MeltaVoProcess", "start airtunes! deviceName="
                  + settings.getAirplayName());

              // Unlike AirPlay, the AirTunes port comes back as the return value of startAirtunes,
              // with 6000 requested.
              airtunesAudioPort = AirplayServer.startAirtunes(app, 6000);

              airtunesRunning = true;

              ServiceAdvertiser.start(app);

              registerAirtunesAudioService();
            }

            handled = true;
            break;
          }

          Logger2.warn("MeltaVoProcess", "AirTunes Not Support");
          handled = true;
          break;
        }

        case 141: {
          if (airtunesRunning) {
            Logger2.debug("MeltaVoProcess", "stop airtunes!");

            AirplayServer.stopAirtunes();

            unregisterAirtunesAudioService();

            ServiceAdvertiser.stop();

            airtunesRunning = false;
          }

          handled = true;
          break;
        }

        case 400: {
          if (OemDeviceDetector.isCastSupported()) {
            if (!castRunning) {
              acquireSession();
              resolveMacAddress();
              // Runs before MediaBridge.init, so the MAC is pushed and config.json is copied into
              // the cast directory that init receives.
              applyCastConfig();

              String cfgPath = getCastDirectory();
              String udn = settings.getCastUdn();
              String deviceName = settings.getCastName();

              Logger2.debug("MeltaVoProcess", "start cast! deviceName="
                  + deviceName);

              MediaBridge.init(app, cfgPath, deviceName, udn, 8008, 8009);

              // castPortA is exposed through getCastPortA. castPortB is the port in the
              // _googlecast record.
              int[] ports = new int[2];
              MediaBridge.configure(ports);
              castPortA = ports[0];
              castPortB = ports[1];

              castRunning = true;

              ServiceAdvertiser.start(app);

              registerCastService();
            }

            handled = true;
            break;
          }

          Logger2.warn("MeltaVoProcess", "Cast Not Support");
          handled = true;
          break;
        }

        case 401: {
          if (castRunning) {
            Logger2.debug("MeltaVoProcess", "stop cast!");

            MediaBridge.release();

            unregisterCastService();

            ServiceAdvertiser.stop();

            castRunning = false;
          }

          handled = true;
          break;
        }

        case 500: {
          if (OemDeviceDetector.isDmpSupported()) {
            if (!dmpStarted) {
              acquireSession();
              Logger2.debug("MeltaVoProcess", "start dmp!");
              DmpService.start(app);
              dmpStarted = true;
            }

            handled = true;
            break;
          }

          Logger2.warn("MeltaVoProcess", "DMP Not Support");
          handled = true;
          break;
        }

        case 501: {
          if (dmpStarted) {
            Logger2.debug("MeltaVoProcess", "stop dmp!");
            DmpService.stop();
            dmpStarted = false;
          }

          handled = true;
          break;
        }

        case 600: {
          if (OemDeviceDetector.isSambaSupported()) {
            if (!smbStarted) {
              acquireSession();
              Logger2.debug("MeltaVoProcess", "start smb!");
              SambaClient.start(app);
              smbStarted = true;
            }

            handled = true;
            break;
          }

          Logger2.warn("MeltaVoProcess", "Samba Not Support");
          handled = true;
          break;
        }

        case 601: {
          if (smbStarted) {
            Logger2.debug("MeltaVoProcess", "stop smb!");
            SambaClient.stop();
            smbStarted = false;
          }

          handled = true;
          break;
        }

        case 800: {
          if (OemDeviceDetector.isOpenDialSupported()) {
            if (!openDialStarted) {
              // Here the realtime flag is applied before the billing check, unlike the other
              // starts.
              applyRealtimeFlag();
              acquireSession();
              String appPath = getDialDirectory();
              String udn = settings.getDialUdn();
              String deviceName = settings.getDialName();
              Logger2.debug("MeltaVoProcess", "start OpenDial! deviceName="
                  + deviceName);
              DialServer.start(app, appPath, deviceName, udn,
                  3600);
              openDialStarted = true;
            }

            handled = true;
            break;
          }

          Logger2.warn("MeltaVoProcess", "OpenDial Not Support");
          handled = true;
          break;
        }

        case 801: {
          if (openDialStarted) {
            Logger2.debug("MeltaVoProcess", "stop OpenDial!");
            DialServer.stop();
            openDialStarted = false;
          }

          handled = true;
          break;
        }

        // re-announce running services after a network change
        case 702: {
          restartServices();
          handled = true;
          break;
        }

        // Releases the DMR events and the advertiser for the services that use them, without
        // clearing any running flag.
        case 701: {
          releaseServices();
          handled = true;
          break;
        }
      }

      return handled;
    }
  };

  /**
   * Must be built with a context whose application object is a VeldeRexAppImpl. It assigns the
   * static callback fields of the four native bridges, so a second instance replaces the first
   * one's handlers.
   */
  public MeltaVoProcess(Context context) {
    super("MeltaVoProcess");

    // The application object must be a VeldeRexAppImpl, or this cast throws.
    app = (VeldeRexAppImpl) context.getApplicationContext();

    settings = app.getSettings();

    billingThread = app.getDlnaService();

    // setup callbacks
    DmrStateEvents.callback = new DmrActivityCallbacks();

    AirplayServer.callback = new AirPlayReceiverInvokeHandler(context);

    MediaBridge.listener = new CastReceiverInvokeHandler(context);

    DialServer.callback = new OpenDialHandler(context);

    if (OemDeviceDetector.isDebug()) {
      MediaBridge.setDebug(true);
      AirplayServer.setLogLevel(4);
    }

    // Captures the address at construction. Later updates arrive only through onNetworkChanged.
    localAddress = NetUtils.getLocalAddress();
  }

  /**
   * The DMR events are shared by Cast, the renderer and OpenDial. The advertiser is shared by
   * AirPlay, AirTunes and Cast. Each is released if any of its users is running.
   */
  private void releaseServices() {
    if (castRunning || rendererStarted || openDialStarted) {
      DmrStateEvents.release();
    }

    if (airplayRunning || airtunesRunning || castRunning) {
      ServiceAdvertiser.release();
    }
  }

  /**
   * Only runs when cast config is enabled. It rewrites config.json if the file is missing or the
   * stored version is not 1. The version is saved only after a full copy, so a failed copy is
   * retried on the next Cast start. Any error is logged and swallowed.
   */
  private void copyDefaultConfig() {
    try {
      File configFile = new File(getCastDirectory(), "config.json");
      if (OemDeviceDetector.isCastConfigEnabled()) {
        if (!configFile.exists() || 1 != settings
          .getConfigVersion()) {
          InputStream is = app.getResources().openRawResource(
            R.raw.config);

          FileOutputStream fos = new FileOutputStream(configFile);

          byte[] buf = new byte[64 * 1024];

          int len;
          // Copies in 64 KiB chunks until read returns -1 at end of stream.
          while ((len = is.read(buf)) > 0) {
            fos.write(buf, 0, len);
          }

          fos.close();
          is.close();

          settings.setConfigVersion(1);
        }
      }
    } catch (Throwable e) {
      Logger2.error("MeltaVoProcess", "", e);
    }
  }

  /**
   * Context.getDir gives an app-private directory, so the path is valid even on first use.
   */
  private String getCastDirectory() {
    // The private app directory is created if it does not exist.
    return app.getDir("cast", Context.MODE_PRIVATE).toString();
  }

  private String getDialDirectory() {
    return app.getDir("dial", Context.MODE_PRIVATE).toString();
  }

  /**
   * Lazily binds the handler to this thread's looper. start() must have been called first, because
   * HandlerThread.getLooper returns null while the thread is not alive. It is synchronized so that
   * concurrent callers share one handler.
   */
  private synchronized Handler getHandler() {
    if (null == handler) {
      handler = new Handler(getLooper(), messageCallback);
    }

    return handler;
  }

  /**
   * Tries three sources in turn, and each later one runs only while the MAC is still null or equal
   * to the fixed value it is checked against. The sources are WifiManager, NetUtils, and a MAC
   * stored in settings or randomly generated. If all three fail, a built-in constant is used. A
   * null MAC from WifiManager throws at toUpperCase, and that is logged and falls through to the
   * next source.
   */
  private void resolveMacAddress() {
    if (macResolved) {
      return;
    }

    try {
      wifiManager = (WifiManager) app
        .getSystemService(Context.WIFI_SERVICE);
      macAddress = wifiManager.getConnectionInfo().getMacAddress();
      macAddress = macAddress.toUpperCase(Locale.US);
      macCompact = macAddress.replace(":", "");
      macResolved = true;
    } catch (Throwable e) {
      Logger2.error("MeltaVoProcess", "Failed to get MAC Address by WifiManager",
          e);
    }

    try {
      if (null == macAddress || macAddress.equals("02:00:00:00:00:00")) {
        macAddress = NetUtils.getMacAddress();

        if (null != macAddress) {
          macAddress = macAddress.toUpperCase(Locale.US);
          macCompact = macAddress.replace(":", "");

          macResolved = true;
        } else {
          Logger2.warn("MeltaVoProcess", "Failed to get MAC Address by InetAddress");
        }
      }
    } catch (Throwable e) {
      Logger2.error("MeltaVoProcess",
          "Failed to get MAC Address by NetworkInterface", e);
    }

    // A stored value is used only when it has exactly 12 hex characters. Otherwise six random
    // bytes are generated and saved. This keeps a random identity stable across restarts.
    try {
      if (null == macAddress || macAddress.equals("02:00:00:00:00:00")) {
        byte[] macBytes = new byte[6];

        String savedMac = settings.getSavedMac();

        if (savedMac != null && 12 == savedMac.length()) {
          macBytes = HexUtil.toBytes(savedMac);
        } else {
          Random rand = new Random();
          rand.nextBytes(macBytes);
        }

        macAddress = HexUtil.toMacString(macBytes);
        macCompact = HexUtil.toHex(macBytes);

        if (null == savedMac || 12 != savedMac.length()) {
          settings.setSavedMac(macCompact);
        }

        macResolved = true;
      }
    } catch (Throwable e) {
      Logger2.error("MeltaVoProcess",
          "Failed to get MAC Address by Preference", e);
    }

    // Last resort, so macAddress and macCompact are never left null for the registrations.
    if (null == macAddress || macAddress.equals("02:00:00:00:00:00")) {
      macAddress = "C4:FF:71:FF:67:58";
      macCompact = "C4FF71FF6758";
    }

    try {
      // The audio identity is the MAC with its last byte plus one, and the increment does not
      // carry. For example, AABBCCDDEEFF becomes AABBCCDDEE00.
      audioAddress = macCompact;

      byte[] audioBytes = HexUtil.toBytes(audioAddress);
      audioBytes[5]++;

      audioAddress = HexUtil.toHex(audioBytes);
    } catch (Throwable e) {
      Logger2.error("MeltaVoProcess", "", e);
    }

    Logger2.debug("MeltaVoProcess", "mac: " + macAddress);
    Logger2.debug("MeltaVoProcess", "mac: " + macCompact);
    Logger2.debug("MeltaVoProcess", "mac: " + audioAddress);
  }

  /**
   * Every advertised record is first unregistered, and its advertiser start is balanced by a stop.
   * Then the advertiser is started again and the record re-registered, so each record is published
   * again after an address change. The DLNA side and Samba get their own network-change calls.
   */
  private void restartServices() {
    if (airplayRunning) {
      unregisterAirplayService();
      unregisterRaopService();

      ServiceAdvertiser.stop();
    }

    if (airtunesRunning) {
      unregisterAirtunesAudioService();

      ServiceAdvertiser.stop();
    }

    if (castRunning) {
      unregisterCastService();
      ServiceAdvertiser.stop();
    }

    if (airplayRunning) {
      ServiceAdvertiser.start(app);

      registerAirplayService();
      registerRaopService();
    }

    if (airtunesRunning) {
      ServiceAdvertiser.start(app);
      registerAirtunesAudioService();
    }

    if (castRunning) {
      ServiceAdvertiser.start(app);
      registerCastService();
    }

    if (castRunning || rendererStarted || openDialStarted || dmpStarted) {
      DmrStateEvents.onNetworkChanged();
    }

    if (smbStarted) {
      SambaClient.onNetworkChanged();
    }

    if (allJoynStarted) {
      // These post messages 201 then 200. They run after this message returns, in that order,
      // because they share the queue.
      stopAllJoynAudioSink();
      startAllJoynAudioSink();
    }
  }

  /**
   * Publishes the AirPlay record on airplayPort with the colon MAC as deviceid. Here "pw" is "1"
   * or "0" from isPasswordSet, while the RAOP record uses "true" or "false".
   */
  private boolean registerAirplayService() {
    String deviceName = settings.getAirplayName();

    Map<String, String> txt = new HashMap<String, String>();
    txt.put("deviceid", macAddress);
    txt.put("features", AirplayServer.getFeatures());
    txt.put("flags", "0x4");
    txt.put("model", "AppleTV3,1");
    txt.put("pw", (isPasswordSet() ? "1" : "0"));
    txt.put("rmodel", "MeltaVo3,1");
    txt.put("srcvers", "211.3");
    txt.put("pk", KeyUtil.getPublicKey());

    ServiceAdvertiser.register("_airplay._tcp",
        "_airplay._tcp", deviceName, airplayPort, null, txt);

    return true;
  }

  /**
   * The instance name is macCompact@name, for example AABBCCDDEEFF@Living Room. The string
   * "_raop._tcp" is both the record key and the service type, and unregisterRaopService removes
   * the record by that key.
   */
  private boolean registerRaopService() {

    String deviceName = settings.getAirplayName();

    Map<String, String> txt = new HashMap<String, String>();
    txt.put("txtvers", "1");
    txt.put("ch", "2");
    txt.put("cn", "0,1,2,3");
    txt.put("da", "true");
    txt.put("sm", "false");
    txt.put("et", "0,3,5");
    txt.put("md", "0,1,2");
    txt.put("pw", (isPasswordSet() ? "true" : "false"));
    txt.put("sv", "false");
    txt.put("sr", "44100");
    txt.put("ss", "16");
    txt.put("tp", "UDP");
    txt.put("vs", "211.3");
    txt.put("vn", "65537");
    txt.put("am", "AppleTV3,1");
    txt.put("rmodel", "MeltaVo3,1");
    txt.put("sf", "0x4");
    txt.put("pk", KeyUtil.getPublicKey());
    txt.put("ft", AirplayServer.getFeatures());

    ServiceAdvertiser.register("_raop._tcp",
        "_raop._tcp", macCompact + "@" + deviceName, raopPort, null, txt);

    return true;
  }

  /**
   * Registered under the key "_raop._tcp.2" but with the type "_raop._tcp", so it can coexist with
   * the AirPlay RAOP record. For example, with audioAddress AABBCCDDEE00 and name Room, the
   * instance is AABBCCDDEE00@Room(Audio).
   */
  private boolean registerAirtunesAudioService() {
    String deviceName = settings.getAirplayName() + "(Audio)";

    Map<String, String> txt = new HashMap<String, String>();
    txt.put("txtvers", "1");
    txt.put("cn", "0,1");
    txt.put("ch", "2");
    txt.put("ek", "1");
    txt.put("et", "0,1");
    txt.put("sv", "false");
    txt.put("tp", "UDP");
    txt.put("ss", "16");
    txt.put("sr", "44100");
    txt.put("md", "0,1,2");
    txt.put("vn", "3");
    txt.put("da", "true");
    txt.put("pw", (isPasswordSet() ? "true" : "false"));
    txt.put("fv", "76400.10");
    txt.put("vs", "105.1");
    txt.put("sf", "0x4");
    txt.put("am", "AirRecever3,1");

    ServiceAdvertiser.register("_raop._tcp.2",
        "_raop._tcp", audioAddress + "@" + deviceName, airtunesAudioPort,
        null, txt);

    return true;
  }

  /**
   * Dashes are stripped from the cast UDN, which serves as both "id" and "cd". The record is
   * published on castPortB together with the app id list. The list gains one more id when YouTube
   * support is detected.
   */
  private boolean registerCastService() {
    String deviceName = settings.getCastName();

    Map<String, String> txtEntries = new HashMap<String, String>();
    String uuid = settings.getCastUdn();
    uuid = uuid.replaceAll("-", "");

    txtEntries.put("bs", macCompact);
    txtEntries.put("ca", "4101");
    txtEntries.put("cd", uuid);
    txtEntries.put("fn", deviceName);
    txtEntries.put("ic", "/setup/icon.png");
    txtEntries.put("id", uuid);
    txtEntries.put("md", "MeltaVo");
    txtEntries.put("nf", "1");
    txtEntries.put("rm", "");
    txtEntries.put("rmodel", "MeltaVo");
    txtEntries.put("rs", "");
    txtEntries.put("st", "0");
    txtEntries.put("ve", "05");

    List<String> supportedApps = new ArrayList<String>();

    supportedApps.add("%9E5E7C8F47989526C9BCD95D24084F6F0B27C5ED");
    supportedApps.add("0F5096E8");
    supportedApps.add("674A0243");

    if (OemDeviceDetector.isYouTubeSupported()) {
      supportedApps.add("233637DE");
    }

    ServiceAdvertiser.register("_googlecast._tcp",
        "_googlecast._tcp", deviceName, castPortB, supportedApps
            .toArray(new String[] {}), txtEntries);

    return true;
  }

  /**
   * Called at the start of every service start, before any native server is touched.
   */
  private void acquireSession() {
    billingThread.sendCheckMessage();
  }

  /**
   * The AirPlay mode is applied before applyPinCode, so the pin step can override mode 2 with 0
   * when no valid pin exists. Each setter catches its own errors, so one failure does not skip the
   * rest.
   */
  private void applyAirtunesConfig() {
    applyRealtimeFlag();
    applyMacAddressSetting();

    applyDeviceName();
    applyMediaPath();
    applyHostName();
    applyAirplayMode();
    applyPinCode();
    applySyncDelay();

    applyDisplayMode();
    applyResolutionSettings();
    applyPasswordSetting();
    applyRecordSettings();
    applyOptionSetting();
  }

  /**
   * Cast needs only the realtime flag, the MAC and the option value, plus the default config file.
   */
  private void applyCastConfig() {
    applyRealtimeFlag();
    applyMacAddressSetting();

    applyOptionSetting();

    copyDefaultConfig();
  }

  /**
   * Each unregister key matches the first argument of the matching register call.
   */
  private void unregisterAirplayService() {
    ServiceAdvertiser.unregister("_airplay._tcp");
  }

  private void unregisterRaopService() {
    ServiceAdvertiser.unregister("_raop._tcp");
  }

  private void unregisterAirtunesAudioService() {
    ServiceAdvertiser.unregister("_raop._tcp.2");
  }

  private void unregisterCastService() {
    ServiceAdvertiser.unregister("_googlecast._tcp");
  }

  public void applyPasswordSetting() {
    try {
      AirplayServer.setPasswordSetting(settings.getPasswordSetting());
    } catch (Throwable e) {
      Logger2.error("MeltaVoProcess", "", e);
    }
  }

  /**
   * The record path is created and checked only when video recording is on. If it is still not a
   * directory, video and audio recording are both turned off and a toast shows the bad path.
   */
  public void applyRecordSettings() {
    try {
      boolean video = settings.isRecordVideo();
      boolean audio = settings.isRecordAudio();
      String dirPath = settings.getRecordPath();

      if (video) {
        File dir = new File(dirPath);
        if (!dir.exists()) {
          dir.mkdirs();
        }

        if (!dir.isDirectory()) {
          Logger2.warn("MeltaVoProcess", "invalid record path : " + dirPath);
          video = audio = false;

          Toast.makeText(app, "invalid record path : " + dirPath, Toast.LENGTH_LONG).show();
        }
      }

      AirplayServer.setRecordSettings(video, audio, dirPath);
    } catch (Throwable e) {
      Logger2.error("MeltaVoProcess", "", e);
    }
  }

  /**
   * Clamps the configured size to the screen. When the server reports rotation, it also clamps to
   * the swapped screen sides. For example, with 1920x1080 configured on a 1280x720 screen, the
   * result is 1280x720, or 720x720 when rotated.
   */
  public void applyResolutionSettings() {
    try {
      int[] configuredSize = new int[2];
      int[] screenSize = new int[2];
      settings.getResolution(configuredSize);

      DeviceUtilities.getScreenSize(screenSize);

      int maxWidth = configuredSize[0];
      int maxHeight = configuredSize[1];

      maxWidth = Math.min(screenSize[0], maxWidth);
      maxHeight = Math.min(screenSize[1], maxHeight);

      if (AirplayServer.isRotated()) {
        maxWidth = Math.min(screenSize[1], maxWidth);
        maxHeight = Math.min(screenSize[0], maxHeight);
      }

      AirplayServer.setMaxResolution(maxWidth, maxHeight);
    } catch (Throwable e) {
      Logger2.error("MeltaVoProcess", "", e);
    }
  }

  /**
   * Mirroring stays enabled only if the configured resolution passes
   * DeviceUtilities.isResolutionSupported.
   */
  public void applyDisplayMode() {
    try {
      boolean mirror = settings.isMirrorEnabled();

      if (mirror) {
        int[] sz = new int[2];
        settings.getResolution(sz);

        if (!DeviceUtilities.isResolutionSupported(sz[0], sz[1])) {
          mirror = false;
        }
      }

      AirplayServer.setMirrorEnabled(mirror);
    } catch (Throwable e) {
      Logger2.error("MeltaVoProcess", "", e);
    }
  }

  public void applyOptionSetting() {
    try {
      AirplayServer.setOption(settings.getOption());
    } catch (Throwable e) {
      Logger2.error("MeltaVoProcess", "", e);
    }
  }

  public void applyMediaPath() {
    try {
      AirplayServer.setMediaPath(StoragePaths.getMediaDir(app)
        .getAbsolutePath());
    } catch (Throwable e) {
      Logger2.error("MeltaVoProcess", "", e);
    }
  }

  public void applyHostName() {
    try {
      AirplayServer.setHostName(settings.getHostName());
    } catch (Throwable e) {
      Logger2.error("MeltaVoProcess", "", e);
    }
  }

  public void applyDeviceName() {
    try {
      AirplayServer.setDeviceName(settings.getAirplayName());
    } catch (Throwable e) {
      Logger2.error("MeltaVoProcess", "", e);
    }
  }

  /**
   * Depends on resolveMacAddress having run. If macCompact is still null, the conversion throws
   * and only a log entry results.
   */
  public void applyMacAddressSetting() {
    try {
      AirplayServer.setMacAddress(HexUtil.toBytes(macCompact));
    } catch (Throwable e) {
      Logger2.error("MeltaVoProcess", "", e);
    }
  }

  /**
   * A pin is passed on only if it is non-empty and every character is graphic. Otherwise the pin
   * is cleared, and a stored mode of 2 is replaced by 0 in the server but not in settings.
   */
  public synchronized void applyPinCode() {
    try {
      String pin = settings.getPinCode();

      if (!TextUtils.isEmpty(pin) && TextUtils.isGraphic(pin)) {
        AirplayServer.setPinCode(pin);
      } else {
        int mode = settings.getAirplayMode();
        AirplayServer.setPinCode(null);

        if (mode == 2) {
          AirplayServer.setAirplayMode(0);
        }
      }
    } catch (Throwable e) {
      Logger2.error("MeltaVoProcess", "", e);
    }
  }

  public void applyAirplayMode() {
    try {
      AirplayServer.setAirplayMode(settings.getAirplayMode());
    } catch (Throwable e) {
      Logger2.error("MeltaVoProcess", "", e);
    }
  }

  /**
   * The stored delay is overwritten with whatever the server reports after the set, so settings
   * follow the server's value.
   */
  public void applySyncDelay() {
    try {
      AirplayServer.setSyncDelay(settings.getSyncDelay());
      settings.setSyncDelay(AirplayServer.getSyncDelay());
    } catch (Throwable e) {
      Logger2.error("MeltaVoProcess", "", e);
    }
  }

  /**
   * The same flag goes to both the advertiser and the DMR events.
   */
  public void applyRealtimeFlag() {
    try {
      boolean realtime = settings.isRealtime();

      ServiceAdvertiser.setRealtime(realtime);
      DmrStateEvents.setRealtime(realtime);
    } catch (Throwable e) {
      Logger2.error("MeltaVoProcess", "", e);
    }
  }

  /**
   * Relies on MediaBridge.listener being the CastReceiverInvokeHandler assigned in the
   * constructor. It does nothing while the listener is null.
   */
  public void releaseSession(long session) {
    CastReceiverInvokeHandler cb = (CastReceiverInvokeHandler) MediaBridge
      .listener;
    if (null != cb) {
      cb.releaseSession(session);
    }
  }

  /**
   * Returns null unless YouTube support is detected. Otherwise it returns a fixed JSON list of
   * four app entries. Their "${CAST-PRIVATE-DATA}" template is left unexpanded here.
   */
  public String getCastAppsJson() {
    String data = null;

    if (OemDeviceDetector.isYouTubeSupported()) {
      data = "{\"applications\":["
        + "{\"resolution_height\":0,"
        + "\"whitelisting\":{\"headers\":1536,\"private_data\":\"unknown/unknown (unknown, unknown/unknown, )\","
        + "\"whitelisted_servers\":[\"*.youtube.com\"],"
        + "\"device_identification_flags\":6,"
        + "\"claim_set_template\":{\"youtube:privatedata\":\"${CAST-PRIVATE-DATA}\"}},"
        + "\"uses_ipc\":true,"
        + "\"display_name\":\"YouTube\","
        + "\"app_id\":\"233637DE\","
        + "\"url\":\"https://www.youtube.com/tv?castv=2.0\""
        + "},"

        + "{\"resolution_height\":0,"
        + "\"whitelisting\":{\"headers\":1536,\"private_data\":\"unknown/unknown (unknown, unknown/unknown, )\","
        + "\"whitelisted_servers\":[\"*.youtube.com\"],"
        + "\"device_identification_flags\":6,"
        + "\"claim_set_template\":{\"youtube:privatedata\":\"${CAST-PRIVATE-DATA}\"}},"
        + "\"uses_ipc\":true,"
        + "\"display_name\":\"YouTube Music\","
        + "\"app_id\":\"2DB7CC49\","
        + "\"url\":\"https://www.youtube.com/tv?castv=2.0&theme=m\""
        + "},"

        + "{\"resolution_height\":0,"
        + "\"whitelisting\":{\"headers\":1536,\"private_data\":\"unknown/unknown (unknown, unknown/unknown, )\","
        + "\"whitelisted_servers\":[\"*.youtube.com\"],"
        + "\"device_identification_flags\":6,"
        + "\"claim_set_template\":{\"youtube:privatedata\":\"${CAST-PRIVATE-DATA}\"}},"
        + "\"uses_ipc\":true,"
        + "\"display_name\":\"YouTube Gaming\","
        + "\"app_id\":\"D6EE3348\","
        + "\"url\":\"https://www.youtube.com/tv?castv=2.0&theme=g\""
        + "},"

        + "{\"resolution_height\":0,"
        + "\"whitelisting\":{\"headers\":1536,\"private_data\":\"unknown/unknown (unknown, unknown/unknown, )\","
        + "\"whitelisted_servers\":[\"*.youtube.com\"],"
        + "\"device_identification_flags\":6,"
        + "\"claim_set_template\":{\"youtube:privatedata\":\"${CAST-PRIVATE-DATA}\"}},"
        + "\"uses_ipc\":true,"
        + "\"display_name\":\"YouTube K\","
        + "\"app_id\":\"0354A290\","
        + "\"url\":\"https://www.youtube.com/tv?castv=2.0&theme=k\""
        + "}"
        + "]}";

    }

    return data;
  }

  /**
   * Stays 0 until a Cast start has read the ports.
   */
  public int getCastPortA() {
    return castPortA;
  }

  public InetAddress getLocalAddress() {
    return localAddress;
  }

  /**
   * Stricter than applyPinCode: a digits-only pin does not count, and the mode must be 2. For
   * example, "1234" gives false, while "ab12" with mode 2 gives true. Any exception also gives
   * false.
   */
  public boolean isPasswordSet() {
    boolean passwordSet = false;

    try {
      int pinMode = settings.getAirplayMode();

      String pin = settings.getPinCode();
      if (!TextUtils.isEmpty(pin) && TextUtils.isGraphic(pin)
          && !TextUtils.isDigitsOnly(pin) && pinMode == 2) {
        passwordSet = true;
      }
    } catch (Throwable e) {
      Logger2.error("MeltaVoProcess", "", e);
    }

    return passwordSet;
  }

  /**
   * May be called from any thread. Removing pending 702 messages before sending means a burst of
   * changes leads to one restart.
   */
  public void onNetworkChanged(InetAddress newAddress) {
    Logger2.debug("MeltaVoProcess", "networkChanged:  " + localAddress
        + " --> " + newAddress);

    localAddress = newAddress;

    getHandler().removeMessages(702);
    getHandler().sendEmptyMessage(702);
  }

  @Override
  protected void onLooperPrepared() {
  }

  public void setPlaybackListener(MeltaVoApiCallback listener) {
    CastReceiverInvokeHandler cb = (CastReceiverInvokeHandler) MediaBridge
      .listener;
    if (null != cb) {
      cb.setListener(listener);
    }
  }

  public void setVideoSurface(long session, Surface surface) {
    CastReceiverInvokeHandler cb = (CastReceiverInvokeHandler) MediaBridge
      .listener;
    if (null != cb) {
      cb.forwardSurface(session, surface);
    }
  }

  /**
   * Each start and stop method only queues its code and returns. The work runs later on this
   * thread, so a caller cannot tell from the return whether the service started.
   */
  public void startAirplay() {
    Logger2.debug("MeltaVoProcess", "startAirplay......");
    getHandler().sendEmptyMessage(100);
  }

  public void startAirtunes() {
    Logger2.debug("MeltaVoProcess", "startAirtunes......");
    getHandler().sendEmptyMessage(140);
  }

  public void startAllJoynAudioSink() {
    Logger2.debug("MeltaVoProcess", "startAllJoynAudioSink......");
    getHandler().sendEmptyMessage(
        200);
  }

  public void startCast() {
    Logger2.debug("MeltaVoProcess", "startCast......");
    getHandler().sendEmptyMessage(400);
  }

  public void startDmp() {
    Logger2.debug("MeltaVoProcess", "startDMP......");
    getHandler().sendEmptyMessage(500);
  }

  public void startMediaRenderer() {
    Logger2.debug("MeltaVoProcess", "startMediaRenderer......");
    getHandler().sendEmptyMessage(300);
  }

  public void startOpenDial() {
    Logger2.debug("MeltaVoProcess", "startOpenDial......");
    getHandler().sendEmptyMessage(800);
  }

  public void startSmbClient() {
    Logger2.debug("MeltaVoProcess", "startSmbClient......");
    getHandler().sendEmptyMessage(600);
  }

  /**
   * A stop queued before its start has run is handled after that start, since both go through the
   * same queue in order.
   */
  public void stopAirplay() {
    Logger2.debug("MeltaVoProcess", "stopAirplay......");
    getHandler().sendEmptyMessage(101);
  }

  public void stopAirtunes() {
    Logger2.debug("MeltaVoProcess", "stopAirtunes......");
    getHandler().sendEmptyMessage(141);
  }

  public void stopAllJoynAudioSink() {
    Logger2.debug("MeltaVoProcess", "stopAllJoynAudioSink......");
    getHandler().sendEmptyMessage(201);
  }

  public void stopCast() {
    Logger2.debug("MeltaVoProcess", "stopCast......");
    getHandler().sendEmptyMessage(401);
  }

  public void stopDmp() {
    Logger2.debug("MeltaVoProcess", "stopDMP......");
    getHandler().sendEmptyMessage(501);
  }

  public void stopMediaRenderer() {
    Logger2.debug("MeltaVoProcess", "stopMediaRenderer......");
    getHandler().sendEmptyMessage(301);
  }

  public void stopOpenDial() {
    Logger2.debug("MeltaVoProcess", "stopOpenDial......");
    getHandler().sendEmptyMessage(801);
  }

  public void stopSmbClient() {
    Logger2.debug("MeltaVoProcess", "stopSmbClient......");
    getHandler().sendEmptyMessage(601);
  }

  /**
   * Filled together with castPortB from MediaBridge.configure when Cast starts.
   */
  private int castPortA;

  private int castPortB;

  /**
   * Kept after resolveMacAddress, which is the only code that sets it.
   */
  private WifiManager wifiManager;
}
