package discovery;

import android.content.Context;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import util.Logger2;
import util.NetUtils;

/**
 * The receivers' mDNS records, served by one jmdns responder on this device's current address.
 * start and stop are counted: each running receiver holds one start, and the responder closes
 * with the last stop, so stopping one receiver leaves the others' records up. Records are kept by
 * key, so two records of one type (AirPlay's and AirTunes' _raop._tcp) live side by side.
 * jmdns waits seconds for its goodbyes, so its calls run in order on the advertiser's own thread
 * and the caller's thread goes on at once.
 */
public final class ServiceAdvertiser {
  private static final String TAG = "ServiceAdvertiser";

  private static final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
      new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
    @Override
    public Thread newThread(Runnable r) {
      Thread t = new Thread(r, TAG);
      t.setDaemon(true);
      return t;
    }
  });

  private static int starts;

  private static boolean realtime;

  // only touched on the worker thread
  private static JmDNS jmdns;

  private static final Map<String, ServiceInfo> records = new HashMap<String, ServiceInfo>();

  private ServiceAdvertiser() {
  }

  public static synchronized void start(Context ctx) {
    if (starts++ > 0) {
      return;
    }
    final InetAddress addr = NetUtils.getCurrentAddress();
    final boolean rt = realtime;
    worker.execute(new Runnable() {
      @Override
      public void run() {
        try {
          // the responder's threads take the priority of the thread that creates them
          Thread.currentThread().setPriority(rt ? Thread.MAX_PRIORITY : Thread.NORM_PRIORITY);
          jmdns = JmDNS.create(addr, "MeltaVo-" + addr.getHostAddress().replace('.', '-'));
        } catch (Throwable e) {
          Logger2.error(TAG, "mDNS responder failed on " + addr, e);
        }
      }
    });
  }

  public static synchronized void stop() {
    if (starts > 0 && --starts == 0) {
      release();
    }
  }

  /** Closes the responder and drops every record, whatever the count. */
  public static synchronized void release() {
    starts = 0;
    // what is still queued is moot: closing says goodbye for every record
    worker.getQueue().clear();
    worker.execute(new Runnable() {
      @Override
      public void run() {
        records.clear();
        if (jmdns != null) {
          try {
            // says goodbye for every record first
            jmdns.close();
          } catch (Throwable e) {
            Logger2.error(TAG, "", e);
          }
          jmdns = null;
        }
      }
    });
  }

  public static synchronized void setRealtime(boolean value) {
    realtime = value;
  }

  /**
   * type is like "_airplay._tcp". jmdns carries one subtype per record, so the first of subtypes
   * is announced.
   */
  public static synchronized void register(final String key, final String type, final String name, final int port,
      final String[] subtypes, final Map<String, String> txt) {
    unregister(key);
    worker.execute(new Runnable() {
      @Override
      public void run() {
        if (jmdns == null) {
          Logger2.warn(TAG, "not started, " + key + " not registered");
          return;
        }
        String subtype = (subtypes != null && subtypes.length > 0) ? subtypes[0] : "";
        ServiceInfo info = ServiceInfo.create(type + ".local.", name, subtype, port, 0, 0, txt);
        try {
          jmdns.registerService(info);
          records.put(key, info);
        } catch (Throwable e) {
          Logger2.error(TAG, "register " + key, e);
        }
      }
    });
  }

  public static synchronized void unregister(final String key) {
    worker.execute(new Runnable() {
      @Override
      public void run() {
        ServiceInfo info = records.remove(key);
        if (info != null && jmdns != null) {
          jmdns.unregisterService(info);
        }
      }
    });
  }
}
