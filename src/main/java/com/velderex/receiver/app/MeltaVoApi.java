package com.velderex.receiver.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.view.Surface;

/**
 * Remote interface of the receiver, exchanged over Binder.
 */
public interface MeltaVoApi extends IInterface {
    /**
     * Reads a nullable Parcelable written as an int flag followed by the object. A flag of 0 means
     * null, and nothing more is read.
     */
    abstract class ParcelHelper {
        private static <T extends Parcelable> T readNullableParcelable(Parcel in, Parcelable.Creator<T> creator) {
            return in.readInt() != 0 ? creator.createFromParcel(in) : null;
        }
    }

    /**
     * Server-side base class. Subclasses implement the methods, and each incoming call is
     * dispatched by its transaction code.
     */
    abstract class Stub extends Binder implements MeltaVoApi {
        /** Construct the stub and attach it to the interface. */
        public Stub() {
            // Clients must write this exact descriptor as their interface token, because
            // enforceInterface rejects any other.
            attachInterface(this, "com.velderex.receiver.app.MeltaVoAPI");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean success = false;

            // The token is checked only for user call codes. System codes such as
            // INTERFACE_TRANSACTION carry no token.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface("com.velderex.receiver.app.MeltaVoAPI");
            }

            switch (code) {

                case INTERFACE_TRANSACTION:
                    // Answers descriptor queries with the same string that attachInterface
                    // registered.
                    reply.writeString("com.velderex.receiver.app.MeltaVoAPI");
                    success = true;
                    break;

                // Codes are the literals 1 to 45, and FIRST_CALL_TRANSACTION is 1. Clients depend
                // on these numbers, so renumbering or reordering cases breaks them. Every reply
                // starts with writeNoException so the client's readException passes before any
                // result is read.
                case 1:
                    setServerName(data.readString());
                    reply.writeNoException();
                    success = true;
                    break;

                case 2:
                    String state = getState();
                    reply.writeNoException();
                    reply.writeString(state);
                    success = true;
                    break;

                case 3:
                    // Booleans travel as ints. Any nonzero value is read as true, and replies
                    // write 1 or 0.
                    setAutoStart(data.readInt() != 0);
                    reply.writeNoException();
                    success = true;
                    break;

                case 4:
                    boolean connected = isConnected();
                    reply.writeNoException();
                    reply.writeInt(connected ? 1 : 0);
                    success = true;
                    break;

                case 5:
                    setNetworkAddress(data.readString());
                    reply.writeNoException();
                    success = true;
                    break;

                case 6:
                    String sessionId = getSessionId();
                    reply.writeNoException();
                    reply.writeString(sessionId);
                    success = true;
                    break;

                case 7:
                    setAirplayEnabled(data.readInt() != 0);
                    reply.writeNoException();
                    success = true;
                    break;

                case 8:
                    boolean playing = isPlaying();
                    reply.writeNoException();
                    reply.writeInt(playing ? 1 : 0);
                    success = true;
                    break;

                case 9:
                    setAudioOutput(data.readString());
                    reply.writeNoException();
                    success = true;
                    break;

                case 10:
                    String deviceId = getDeviceId();
                    reply.writeNoException();
                    reply.writeString(deviceId);
                    success = true;
                    break;

                case 11:
                    setLoopEnabled(data.readInt() != 0);
                    reply.writeNoException();
                    success = true;
                    break;

                case 12:
                    boolean mirroring = isMirroring();
                    reply.writeNoException();
                    reply.writeInt(mirroring ? 1 : 0);
                    success = true;
                    break;

                case 13:
                    setPinCode(data.readString());
                    reply.writeNoException();
                    success = true;
                    break;

                case 14:
                    String mediaTitle = getMediaTitle();
                    reply.writeNoException();
                    reply.writeString(mediaTitle);
                    success = true;
                    break;

                case 15:
                    setFullscreen(data.readInt() != 0);
                    reply.writeNoException();
                    success = true;
                    break;

                case 16:
                    boolean secure = isSecure();
                    reply.writeNoException();
                    reply.writeInt(secure ? 1 : 0);
                    success = true;
                    break;

                case 17:
                    setDisplayName(data.readString());
                    reply.writeNoException();
                    success = true;
                    break;

                case 18:
                    String userAgent = getUserAgent();
                    reply.writeNoException();
                    reply.writeString(userAgent);
                    success = true;
                    break;

                case 19:
                    boolean ready = isReady();
                    reply.writeNoException();
                    reply.writeInt(ready ? 1 : 0);
                    success = true;
                    break;

                case 20:
                    setDebug(data.readInt() != 0);
                    reply.writeNoException();
                    success = true;
                    break;

                case 21:
                    boolean audioOnly = isAudioOnly();
                    reply.writeNoException();
                    reply.writeInt(audioOnly ? 1 : 0);
                    success = true;
                    break;

                case 22:
                    boolean paused = isPaused();
                    reply.writeNoException();
                    reply.writeInt(paused ? 1 : 0);
                    success = true;
                    break;

                case 23:
                    setVideoMode(data.readInt());
                    reply.writeNoException();
                    success = true;
                    break;

                case 24:
                    int volume = getVolume();
                    reply.writeNoException();
                    reply.writeInt(volume);
                    success = true;
                    break;

                case 25:
                    setQuality(data.readInt());
                    reply.writeNoException();
                    success = true;
                    break;

                case 26:
                    int port = getPort();
                    reply.writeNoException();
                    reply.writeInt(port);
                    success = true;
                    break;

                case 27:
                    setPort(data.readInt());
                    reply.writeNoException();
                    success = true;
                    break;

                case 28:
                    int latency = getLatency();
                    reply.writeNoException();
                    reply.writeInt(latency);
                    success = true;
                    break;

                case 29:
                    setRepeat(data.readInt() != 0);
                    reply.writeNoException();
                    success = true;
                    break;

                case 30:
                    boolean streaming = isStreaming();
                    reply.writeNoException();
                    reply.writeInt(streaming ? 1 : 0);
                    success = true;
                    break;

                case 31:
                    setMirrorEnabled(data.readInt() != 0);
                    reply.writeNoException();
                    success = true;
                    break;

                case 32:
                    boolean hdcpEnabled = isHdcpEnabled();
                    reply.writeNoException();
                    reply.writeInt(hdcpEnabled ? 1 : 0);
                    success = true;
                    break;

                case 33:
                    setTitle(data.readString());
                    reply.writeNoException();
                    success = true;
                    break;

                case 34:
                    String appVersion = getAppVersion();
                    reply.writeNoException();
                    reply.writeString(appVersion);
                    success = true;
                    break;

                case 35:
                    setOrientation(data.readInt());
                    reply.writeNoException();
                    success = true;
                    break;

                case 36:
                    int rotation = getRotation();
                    reply.writeNoException();
                    reply.writeInt(rotation);
                    success = true;
                    break;

                case 37:
                    setMuted(data.readInt() != 0);
                    reply.writeNoException();
                    success = true;
                    break;

                case 38:
                    boolean locked = isLocked();
                    reply.writeNoException();
                    reply.writeInt(locked ? 1 : 0);
                    success = true;
                    break;

                case 39:
                    setKeepAlive(data.readInt() != 0);
                    reply.writeNoException();
                    success = true;
                    break;

                case 40:
                    boolean loggingEnabled = isLoggingEnabled();
                    reply.writeNoException();
                    reply.writeInt(loggingEnabled ? 1 : 0);
                    success = true;
                    break;

                case 41:
                    setHdcpEnabled(data.readInt() != 0);
                    reply.writeNoException();
                    success = true;
                    break;

                case 42:
                    boolean recording = isRecording();
                    reply.writeNoException();
                    reply.writeInt(recording ? 1 : 0);
                    success = true;
                    break;

                case 43:
                    // A null binder yields a null callback. A binder from this process is used
                    // directly, and any other is wrapped in a proxy.
                    registerCallback(MeltaVoApiCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    success = true;
                    break;

                case 44:
                    // A long session id, then a nullable Surface in flag-plus-object form.
                    renderFrame(data.readLong(), ParcelHelper.readNullableParcelable(data, Surface.CREATOR));
                    reply.writeNoException();
                    success = true;
                    break;

                case 45:
                    seek(data.readLong());
                    reply.writeNoException();
                    success = true;
                    break;

                default:
                    // Unknown codes fall through to Binder's default handling.
                    success = super.onTransact(code, data, reply, flags);
            }

            return success;
        }
    }

    void setServerName(String name);

    String getState();

    void setAutoStart(boolean autostart);

    boolean isConnected();

    void setNetworkAddress(String address);

    String getSessionId();

    void setAirplayEnabled(boolean airplayEnabled);

    boolean isPlaying();

    void setAudioOutput(String output);

    String getDeviceId();

    void setLoopEnabled(boolean loop);

    boolean isMirroring();

    void setPinCode(String pin);

    String getMediaTitle();

    void setFullscreen(boolean fullscreen);

    boolean isSecure();

    void setDisplayName(String name);

    String getUserAgent();

    boolean isReady();

    void setDebug(boolean debug);

    boolean isAudioOnly();

    boolean isPaused();

    void setVideoMode(int mode);

    int getVolume();

    void setQuality(int quality);

    int getPort();

    void setPort(int port);

    int getLatency();

    void setRepeat(boolean repeat);

    boolean isStreaming();

    void setMirrorEnabled(boolean mirror);

    boolean isHdcpEnabled();

    void setTitle(String title);

    String getAppVersion();

    void setOrientation(int orientation);

    int getRotation();

    void setMuted(boolean mute);

    boolean isLocked();

    void setKeepAlive(boolean enabled);

    boolean isLoggingEnabled();

    void setHdcpEnabled(boolean enable);

    boolean isRecording();

    void registerCallback(MeltaVoApiCallback callback);

    void renderFrame(long sessionId, Surface surface);

    void seek(long sessionId);
}
