/*
 * Declares the receiver's settings and session operations and the Binder Stub that serves them to
 * other processes. A caller writes the interface token and the arguments into a Parcel;
 * Stub.onTransact checks the token, reads the arguments in order, calls the matching abstract
 * method and writes a no-exception marker followed by any return value. Codes 1 to 45 are the
 * numbering, mostly paired as set then get, and a client must send the same codes and argument
 * layout. Strings, ints, booleans as ints, longs, a callback binder and a nullable Surface are the
 * types carried.
 */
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
     * Holds static Parcel helpers; being abstract, it cannot be instantiated.
     */
    abstract class ParcelHelper {
        private static <T extends Parcelable> T readNullableParcelable(Parcel in, Parcelable.Creator<T> creator) {
            // Reads an int flag first: 0 yields null without reading further, any other value
            // means the object follows and is built by the given creator, so the writer must use
            // the same flag-then-object form.
            return in.readInt() != 0 ? creator.createFromParcel(in) : null;
        }
    }

    abstract class Stub extends Binder implements MeltaVoApi {
        /** Construct the stub and attach it to the interface. */
        public Stub() {
            // Registering the descriptor lets queryLocalInterface with the same string return this
            // object, so callers in the same process bypass Parcels.
            attachInterface(this, "com.velderex.receiver.app.MeltaVoAPI");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean success = false;

            // Only user call codes carry the token; system codes such as INTERFACE_TRANSACTION do
            // not, so checking them would fail. A token that does not match makes enforceInterface
            // throw.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface("com.velderex.receiver.app.MeltaVoAPI");
            }

            switch (code) {

                case INTERFACE_TRANSACTION:
                    // Answers a descriptor query with the interface string and no exception marker
                    // in front of it.
                    reply.writeString("com.velderex.receiver.app.MeltaVoAPI");
                    success = true;
                    break;

                case 1:
                    // String setters read one string, call the method and write only the
                    // no-exception marker; a null string arrives as null.
                    setOpenDialFriendlyName(data.readString());
                    reply.writeNoException();
                    success = true;
                    break;

                case 2:
                    // Getters write the marker first and the value after it, matching a reader
                    // that calls readException before reading the value.
                    String dialName = getOpenDialFriendlyName();
                    reply.writeNoException();
                    reply.writeString(dialName);
                    success = true;
                    break;

                case 3:
                    // Booleans arrive as ints, so any nonzero value, not just 1, counts as true.
                    setDialEnabled(data.readInt() != 0);
                    reply.writeNoException();
                    success = true;
                    break;

                case 4:
                    boolean dialEnabled = isDialEnabled();
                    reply.writeNoException();
                    // Booleans go back as 1 or 0.
                    reply.writeInt(dialEnabled ? 1 : 0);
                    success = true;
                    break;

                case 5:
                    setChromecastFriendlyName(data.readString());
                    reply.writeNoException();
                    success = true;
                    break;

                case 6:
                    String castName = getChromecastFriendlyName();
                    reply.writeNoException();
                    reply.writeString(castName);
                    success = true;
                    break;

                case 7:
                    setChromecastEnabled(data.readInt() != 0);
                    reply.writeNoException();
                    success = true;
                    break;

                case 8:
                    boolean castEnabled = isChromecastEnabled();
                    reply.writeNoException();
                    reply.writeInt(castEnabled ? 1 : 0);
                    success = true;
                    break;

                case 9:
                    setRendererFriendlyName(data.readString());
                    reply.writeNoException();
                    success = true;
                    break;

                case 10:
                    String rendererName = getRendererFriendlyName();
                    reply.writeNoException();
                    reply.writeString(rendererName);
                    success = true;
                    break;

                case 11:
                    setDlnaRendererEnabled(data.readInt() != 0);
                    reply.writeNoException();
                    success = true;
                    break;

                case 12:
                    boolean rendererEnabled = isDlnaRendererEnabled();
                    reply.writeNoException();
                    reply.writeInt(rendererEnabled ? 1 : 0);
                    success = true;
                    break;

                case 13:
                    setAirPlayDeviceName(data.readString());
                    reply.writeNoException();
                    success = true;
                    break;

                case 14:
                    String airPlayName = getAirPlayDeviceName();
                    reply.writeNoException();
                    reply.writeString(airPlayName);
                    success = true;
                    break;

                case 15:
                    setAirPlayEnabled(data.readInt() != 0);
                    reply.writeNoException();
                    success = true;
                    break;

                case 16:
                    boolean airPlayEnabled = isAirPlayEnabled();
                    reply.writeNoException();
                    reply.writeInt(airPlayEnabled ? 1 : 0);
                    success = true;
                    break;

                case 17:
                    setAirPlayPassword(data.readString());
                    reply.writeNoException();
                    success = true;
                    break;

                case 18:
                    String password = getAirPlayPassword();
                    reply.writeNoException();
                    reply.writeString(password);
                    success = true;
                    break;

                case 19:
                    // Unlike the other pairs, the getter has the lower code here: 19 reads and 20
                    // writes.
                    boolean blockNewConnection = isBlockNewConnection();
                    reply.writeNoException();
                    reply.writeInt(blockNewConnection ? 1 : 0);
                    success = true;
                    break;

                case 20:
                    setBlockNewConnection(data.readInt() != 0);
                    reply.writeNoException();
                    success = true;
                    break;

                case 21:
                    // Codes 21 and 22 only report state and take no arguments.
                    boolean activeSession = hasActiveAirPlaySession();
                    reply.writeNoException();
                    reply.writeInt(activeSession ? 1 : 0);
                    success = true;
                    break;

                case 22:
                    boolean busy = isAirPlayBusy();
                    reply.writeNoException();
                    reply.writeInt(busy ? 1 : 0);
                    success = true;
                    break;

                case 23:
                    // No range check is made here; the int goes straight to the method, and the
                    // same holds for codes 25, 27 and 35.
                    setPlaybackPlayer(data.readInt());
                    reply.writeNoException();
                    success = true;
                    break;

                case 24:
                    int playbackPlayer = getPlaybackPlayer();
                    reply.writeNoException();
                    reply.writeInt(playbackPlayer);
                    success = true;
                    break;

                case 25:
                    setResolution(data.readInt());
                    reply.writeNoException();
                    success = true;
                    break;

                case 26:
                    int resolution = getResolution();
                    reply.writeNoException();
                    reply.writeInt(resolution);
                    success = true;
                    break;

                case 27:
                    setOrientation(data.readInt());
                    reply.writeNoException();
                    success = true;
                    break;

                case 28:
                    int orientation = getOrientation();
                    reply.writeNoException();
                    reply.writeInt(orientation);
                    success = true;
                    break;

                case 29:
                    setRecord(data.readInt() != 0);
                    reply.writeNoException();
                    success = true;
                    break;

                case 30:
                    boolean recordEnabled = isRecordEnabled();
                    reply.writeNoException();
                    reply.writeInt(recordEnabled ? 1 : 0);
                    success = true;
                    break;

                case 31:
                    setRecordAudio(data.readInt() != 0);
                    reply.writeNoException();
                    success = true;
                    break;

                case 32:
                    boolean recordAudio = isRecordAudio();
                    reply.writeNoException();
                    reply.writeInt(recordAudio ? 1 : 0);
                    success = true;
                    break;

                case 33:
                    setRecordPath(data.readString());
                    reply.writeNoException();
                    success = true;
                    break;

                case 34:
                    String recordPath = getRecordPath();
                    reply.writeNoException();
                    reply.writeString(recordPath);
                    success = true;
                    break;

                case 35:
                    setAudioLatency(data.readInt());
                    reply.writeNoException();
                    success = true;
                    break;

                case 36:
                    int audioLatency = getAudioLatency();
                    reply.writeNoException();
                    reply.writeInt(audioLatency);
                    success = true;
                    break;

                case 37:
                    setAirTunesUiHidden(data.readInt() != 0);
                    reply.writeNoException();
                    success = true;
                    break;

                case 38:
                    boolean airTunesUiHidden = isAirTunesUiHidden();
                    reply.writeNoException();
                    reply.writeInt(airTunesUiHidden ? 1 : 0);
                    success = true;
                    break;

                case 39:
                    setMediaCodecEnabled(data.readInt() != 0);
                    reply.writeNoException();
                    success = true;
                    break;

                case 40:
                    boolean mediaCodecEnabled = isMediaCodecEnabled();
                    reply.writeNoException();
                    reply.writeInt(mediaCodecEnabled ? 1 : 0);
                    success = true;
                    break;

                case 41:
                    setNotificationHidden(data.readInt() != 0);
                    reply.writeNoException();
                    success = true;
                    break;

                case 42:
                    boolean notificationHidden = isNotificationHidden();
                    reply.writeNoException();
                    reply.writeInt(notificationHidden ? 1 : 0);
                    success = true;
                    break;

                case 43:
                    // asInterface turns a null binder into null, a binder from this process into
                    // its local object and any other binder into a proxy, so registerCallback can
                    // receive null.
                    registerCallback(MeltaVoApiCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    success = true;
                    break;

                case 44:
                    // A long session id, then a nullable Surface in flag-plus-object form.
                    setVideoSurface(data.readLong(), ParcelHelper.readNullableParcelable(data, Surface.CREATOR));
                    reply.writeNoException();
                    success = true;
                    break;

                case 45:
                    // Takes the same kind of long session id that code 44 reads.
                    releaseSession(data.readLong());
                    reply.writeNoException();
                    success = true;
                    break;

                default:
                    // Unknown codes fall through to Binder.onTransact, and its result is returned,
                    // so false tells the caller the code was not handled.
                    success = super.onTransact(code, data, reply, flags);
            }

            return success;
        }
    }

    /**
     * Codes 1 and 2; codes 3 to 12 follow the same set-then-get layout for the remaining name and
     * enabled pairs.
     */
    void setOpenDialFriendlyName(String name);

    String getOpenDialFriendlyName();

    void setDialEnabled(boolean enabled);

    boolean isDialEnabled();

    void setChromecastFriendlyName(String name);

    String getChromecastFriendlyName();

    void setChromecastEnabled(boolean enabled);

    boolean isChromecastEnabled();

    void setRendererFriendlyName(String name);

    String getRendererFriendlyName();

    void setDlnaRendererEnabled(boolean enabled);

    boolean isDlnaRendererEnabled();

    /**
     * Codes 13 to 16 cover this name and the enabled flag, in set-then-get order.
     */
    void setAirPlayDeviceName(String name);

    String getAirPlayDeviceName();

    void setAirPlayEnabled(boolean enabled);

    boolean isAirPlayEnabled();

    /**
     * Codes 17 and 18; the password travels as an ordinary string in the Parcel.
     */
    void setAirPlayPassword(String password);

    String getAirPlayPassword();

    boolean isBlockNewConnection();

    void setBlockNewConnection(boolean blocked);

    boolean hasActiveAirPlaySession();

    boolean isAirPlayBusy();

    /**
     * Codes 23 to 28 carry bare ints for player, resolution and orientation.
     */
    void setPlaybackPlayer(int player);

    int getPlaybackPlayer();

    void setResolution(int resolution);

    int getResolution();

    void setOrientation(int orientation);

    int getOrientation();

    /**
     * Codes 29 to 34 cover recording: two flags and the path string.
     */
    void setRecord(boolean enabled);

    boolean isRecordEnabled();

    void setRecordAudio(boolean enabled);

    boolean isRecordAudio();

    void setRecordPath(String path);

    String getRecordPath();

    /**
     * Codes 35 and 36.
     */
    void setAudioLatency(int latency);

    int getAudioLatency();

    void setAirTunesUiHidden(boolean hidden);

    boolean isAirTunesUiHidden();

    void setMediaCodecEnabled(boolean enabled);

    boolean isMediaCodecEnabled();

    void setNotificationHidden(boolean hidden);

    boolean isNotificationHidden();

    /**
     * Code 43; the argument is null when the caller sent a null binder.
     */
    void registerCallback(MeltaVoApiCallback callback);

    /**
     * Code 44; surface is null when the flag before it was 0.
     */
    void setVideoSurface(long sessionId, Surface surface);

    /**
     * Code 45.
     */
    void releaseSession(long sessionId);
}
