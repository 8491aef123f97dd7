package com.velderex.vplayer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Java wrapper over a native player. Native state is tied to mNativeContext, and native events
 * arrive through postEventFromNative. They are handled on the EventHandler's looper thread.
 */
public class MediaPlayer
{
	
  public interface OnBufferingUpdateListener
  {
    void onBufferingUpdate(MediaPlayer mp, int percent);
  }
    
  public interface OnCompletionListener
  {	
    void onCompletion(MediaPlayer mp);
  }

  public interface OnErrorListener
  {
    boolean onError(MediaPlayer mp, int what, int extra);
  }

  public interface OnInfoListener
  {
    boolean onInfo(MediaPlayer mp, int what, int extra);
  }  
  
  public interface OnPreparedListener
  {
    void onPrepared(MediaPlayer mp);
  }
  
  public interface OnSeekCompleteListener
  {
  }

  public interface OnVideoSizeChangedListener
  {
    void onVideoSizeChanged(MediaPlayer mp, int width, int height);
  }

  public static final int MEDIA_ERROR_UNKNOWN           = 1;
  public static final int MEDIA_ERROR_SERVER_DIED       = 100;
  public static final int MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK = 200;
  public static final int MEDIA_ERROR_INVALID_DATA      = -1094995529;
  public static final int MEDIA_ERROR_PROTOCOL_NOT_FOUND= -1330794744;
  
  public static final int MEDIA_INFO_UNKNOWN            = 1;
  public static final int MEDIA_INFO_VIDEO_TRACK_LAGGING= 700;
  public static final int MEDIA_INFO_BAD_INTERLEAVING   = 800;
  public static final int MEDIA_INFO_NOT_SEEKABLE       = 801;
  public static final int MEDIA_INFO_FRAMERATE_VIDEO    = 900;
  public static final int MEDIA_INFO_FRAMERATE_AUDIO    = 901;
  public static final int MEDIA_INFO_METADATA_UPDATE    = 802;
  
  public static final int AV_DROP_LEVEL_NONE			  = 0;
  public static final int AV_DROP_LEVEL_SKIP_DECODE	  = 1;
  public static final int AV_DROP_LEVEL_DROP_FRAME	  = 2;
  
  private static final String TAG = "MediaPlayer";

  /**
   * handleMessage switches on these codes, so they must match the what values the native side
   * posts.
   */
  private static final int MEDIA_NOP               = 0;
  private static final int MEDIA_PREPARED          = 1;
  private static final int MEDIA_PLAYBACK_COMPLETE = 2;
  private static final int MEDIA_BUFFERING_UPDATE  = 3;
  private static final int MEDIA_SEEK_COMPLETE     = 4;
  private static final int MEDIA_SET_VIDEO_SIZE    = 5;
  private static final int MEDIA_INFO              = 200;
  private static final int MEDIA_ERROR             = 100;

  /**
   * Runs once when the class loads, before any instance reaches native_setup.
   */
  static
  {
    native_init();
  }

  private long mNativeContext; // accessed by native methods
  private SurfaceHolder mSurfaceHolder;
  private Surface mSurface;
  private EventHandler mEventHandler;
  private PowerManager.WakeLock mWakeLock = null;
  private boolean mScreenOnWhilePlaying;
  private boolean mStayAwake;
    
  public MediaPlayer()
  {
	Looper looper;
	// Events are delivered on the creating thread's looper if it has one, otherwise on the main
	// looper. With neither, events are dropped in postEventFromNative.
	if ((looper = Looper.myLooper()) != null)
	{
      mEventHandler = new EventHandler(this, looper);
	}
	else if ((looper = Looper.getMainLooper()) != null)
	{
      mEventHandler = new EventHandler(this, looper);
    }
	else
	{
      mEventHandler = null;
    }
	// Called last, so mEventHandler is already set before the native side can post anything.
	native_setup(new WeakReference<MediaPlayer>(this));
  }
    
  private class EventHandler extends Handler
  {
    private MediaPlayer player;
    
    public EventHandler(MediaPlayer player, Looper looper)
    {
      super(looper);
      this.player = player;
    }
    
    @Override
	public void handleMessage(Message msg)
    {
      // A zero native context means there is no native player, so queued messages are dropped
      // instead of reaching listeners.
      if (player.mNativeContext == 0)
      {
        Log.w(TAG, "mediaplayer went away with unhandled events");
        return;
      }

      switch(msg.what)
      {
        case MEDIA_NOP: // ignore
          break;

        case MEDIA_PREPARED:
          if (mOnPreparedListener != null) mOnPreparedListener.onPrepared(player);
          return;

        case MEDIA_PLAYBACK_COMPLETE:
          if (mOnCompletionListener != null) mOnCompletionListener.onCompletion(player);
          // Completion and error both clear the awake state, which drops the wake lock and
          // keep-screen-on.
          stayAwake(false);
          return;

        case MEDIA_BUFFERING_UPDATE:
          if (mOnBufferingUpdateListener != null) mOnBufferingUpdateListener.onBufferingUpdate(player, msg.arg1);
          return;

        case MEDIA_SEEK_COMPLETE:
          return;

        case MEDIA_SET_VIDEO_SIZE:
          if (mOnVideoSizeChangedListener != null)	mOnVideoSizeChangedListener.onVideoSizeChanged(player, msg.arg1, msg.arg2);
          return;

        case MEDIA_ERROR:
          Log.e(TAG, "Error (" + msg.arg1 + "," + msg.arg2 + ")");
          boolean error_was_handled = false;
          if (mOnErrorListener != null) error_was_handled = mOnErrorListener.onError(player, msg.arg1, msg.arg2);
          // Completion also fires after an error unless the error listener returned true. With no
          // error listener it always fires.
          if (mOnCompletionListener != null && ! error_was_handled)	mOnCompletionListener.onCompletion(player);          
          stayAwake(false);
          return;

        case MEDIA_INFO:
	    // Lagging notices are not logged but still reach the info listener.
	    if (msg.arg1 != MEDIA_INFO_VIDEO_TRACK_LAGGING)
	    {
              Log.i(TAG, "Info (" + msg.arg1 + "," + msg.arg2 + ")");
	    }
          if (mOnInfoListener != null) mOnInfoListener.onInfo(player, msg.arg1, msg.arg2);
          return;

        default:
          Log.e(TAG, "Unknown message type " + msg.what);
      }
    }
  }
  
  /*
   * Called from native code when an interesting event happens.  This method
   * just uses the EventHandler system to post the event to the handler's thread.
   * We use a weak reference to the original MediaPlayer object so that the native
   * code is safe from the object disappearing from underneath it. 
     (This is the cookie passed to native_setup().) 
   */
  private static void postEventFromNative(Object mediaplayer_ref, // weak ref of MediaPlayer Java obj
    int what, 	 // event type (see above)
    int arg1, 	 // event-dependent parameter
    int arg2, 	 // event-dependent parameter 
    Object obj)  // object pass to event-dependent code
  {
    MediaPlayer mp = (MediaPlayer) (((WeakReference<?>) mediaplayer_ref).get());
    // The player may already have been garbage collected; the event is then dropped.
    if (mp == null)
    {
      return;
    }

    if (mp.mEventHandler != null)
    {
      Message m = mp.mEventHandler.obtainMessage(what, arg1, arg2, obj);
      mp.mEventHandler.sendMessage(m);
    }
  }

  private OnPreparedListener mOnPreparedListener;
  public void setOnPreparedListener(OnPreparedListener listener)
  {
    mOnPreparedListener = listener;
  }
    
  private OnCompletionListener mOnCompletionListener;
  public void setOnCompletionListener(OnCompletionListener listener)
  {
    mOnCompletionListener = listener;
  }

  private OnBufferingUpdateListener mOnBufferingUpdateListener;
  public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener)
  {
    mOnBufferingUpdateListener = listener;
  }

  public void setOnSeekCompleteListener(OnSeekCompleteListener listener)
  {
  }
    
  private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
  public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener)
  {
    mOnVideoSizeChangedListener = listener;
  }

  private OnErrorListener mOnErrorListener;
  public void setOnErrorListener(OnErrorListener onErrorListener)
  {
	  mOnErrorListener = onErrorListener;
  }
  
  private OnInfoListener mOnInfoListener;
  public void setOnInfoListener(OnInfoListener onInfoListener)
  {
	  mOnInfoListener = onInfoListener;
  }
  
  /*
   * Update the MediaPlayer's video surface.
   * Call after setting a new display surface.
   */
  private native void _setVideoSurface(Surface surface);

  /**
   * Set the MediaPlayer's SurfaceHolder for playing back video on the display.
   * Call this before prepare/preparAsync() or during playback to change surfaces.
   *
   * @param sh Surface holder to bind playback video to 
   */
  public void setDisplay(SurfaceHolder sh)
  {
    mSurfaceHolder = sh;
    // Passing null detaches video output. The previous holder's keep-screen-on flag is then left
    // as it was.
    mSurface = (sh != null) ? sh.getSurface() : null;
    _setVideoSurface(mSurface);
    updateSurfaceScreenOn();
  }

  /**
   * Sets a Surface to render the video into, with no holder. Passing null detaches video output.
   */
  public void setSurface(Surface surface)
  {
    mSurfaceHolder = null;
    mSurface = surface;
    _setVideoSurface(mSurface);
    updateSurfaceScreenOn();
  }

  /**
   * Sets the audio stream type.
   * 
   * @param streamtype the audio stream type
   * @see android.media.AudioManager#STREAM_ALARM
   * @see android.media.AudioManager#STREAM_MUSIC
   * @see android.media.AudioManager#STREAM_NOTIFICATION 
   */
  public native void setAudioStreamType(int streamtype);
	
  private static final boolean isContentMediaUri(Uri uri)
  {
	String scheme = uri.getScheme();
	String authority = uri.getAuthority();
	// Only content URIs of the media store authority are looked up as file paths. Both parts are
	// compared ignoring case.
	return (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme) && MediaStore.AUTHORITY.equalsIgnoreCase(authority));	
  }
  
  private static String Uri2Path(Context context, Uri uri)
  {
    String path = null;
    String[] proj = { MediaStore.Video.Media.DATA };

    Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);

    if(null != cursor)
    {
      try
      {
        // With several rows the last row's path wins. With no rows the result stays null.
        while(cursor.moveToNext())
        {
          path = cursor.getString(0);
        }
      }
      finally
      {
        cursor.close();
      }
    }

    return path;
  }

  /**
   * Sets the data source as a content Uri.
   *
   * @param context the Context to use when resolving the Uri
   * @param uri the Content URI of the data you want to play
   * @param headers the headers to be sent together with the request for the data
   */
  public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException
  {
	  setDataSource(context, uri, headers, null);
  }
  public void setDataSource(Context context, Uri uri, Map<String, String> headers, Map<String, String> uri_query_params) throws IOException
  {	
    String url_path = null;
	if (isContentMediaUri(uri))
	{
      url_path = Uri2Path(context, uri);
	}
	// Falls back to the URI string when no lookup was made or it found nothing.
	if (url_path == null)
	{
      url_path = uri.toString();
	}
	if (url_path.startsWith("file://"))
	{
      url_path = Uri.decode(url_path.substring(7));
	}
	int keys_cnt = 0;
	String[] keys = null;
	String[] values = null;
	// All headers collapse into one "headers" entry, and each query parameter gets its own entry.
	// For example, 2 headers and 3 parameters give 4 entries.
	if (headers != null && headers.size() > 0)
	{
	  keys_cnt = 1;
	  if (uri_query_params != null && uri_query_params.size() > 0)
	  {
        keys_cnt += uri_query_params.size();
	  }
	}
	else if (uri_query_params != null && uri_query_params.size() > 0)
	{
      keys_cnt = uri_query_params.size();
	}
	
	if (keys_cnt > 0)
	{
      keys = new String[keys_cnt];
      values = new String[keys_cnt];
      int idx = 0;
	  if (headers != null && headers.size() > 0)
	  {
	    // Each header becomes one "Name: value\r\n" line, e.g. Range=bytes=0- gives "Range:
	    // bytes=0-\r\n".
	    StringBuffer headers_buf = new StringBuffer();
	    for (Map.Entry<String, String> entry : headers.entrySet())
	    {
          headers_buf.append(entry.getKey());
          headers_buf.append(": ");
          headers_buf.append(entry.getValue());
          headers_buf.append("\r\n");
	    }
	    keys[0] = "headers";
	    values[0] = headers_buf.toString();
	    // Query parameters start at index 1 when the headers entry exists, otherwise at 0.
	    idx = 1;
	  }
	  if (uri_query_params != null && uri_query_params.size() > 0)	  
	  {
	    for (Map.Entry<String, String> entry: uri_query_params.entrySet())
	    {
          keys[idx] = entry.getKey();
	      values[idx] = entry.getValue();
	      idx ++;
	    }
	  }
	}
  
	// keys and values are both null when there are no headers and no parameters.
	_setDataSource(url_path, keys, values);
  }
 
  /**
   * Sets the data source as a file or URL
   *
   * @param path the filename or URL of the data to play
   */
  public void setDataSource(String path) throws IOException
  {
    // A null path throws NullPointerException here.
    if (path.startsWith("file://"))
	{
      path = Uri.decode(path.substring(7));
	}
    _setDataSource(path, null, null);
  }

  private native void _setDataSource(String path, String[] keys, String[] values) throws IOException;

  /**
   * Prepares the player for playback, asynchronously.
   */
  public native void prepareAsync();
	
  /**
   * Prepares the player for playback, synchronously.
   */
  public native void prepare();
  
  /**
   * isHeld guards make repeated calls no-ops. mStayAwake is set even without a wake lock, so
   * keep-screen-on still follows playback.
   */
  private void stayAwake(boolean awake)
  {
    if (mWakeLock != null)
    {
      if (awake && !mWakeLock.isHeld())
      {
        mWakeLock.acquire();
      }
      else if (!awake && mWakeLock.isHeld())
      {
        mWakeLock.release();
      }
    }
    mStayAwake = awake;
    updateSurfaceScreenOn();
  }
  
  /**
   * Starts or resumes playback.
   */
  public void start()
  {
	// The awake state is taken before native start, and cleared before native stop and pause.
	stayAwake(true);
    _start();
  }
  private native void _start();	
 
  /**
   * Stops playback.
   */
  public void stop()
  {
	stayAwake(false);
    _stop();
  }
  private native void _stop();
 
  /**
   * Pauses playback. Call start() to resume.
   */
  public void pause()
  {
	stayAwake(false);
    _pause();
  }
  private native void _pause();
  
  /**
   * Set the low-level power management behavior for this MediaPlayer.  This
   * can be used when the MediaPlayer is not playing through a SurfaceHolder
   * set with {@link #setDisplay(SurfaceHolder)} and thus can use the 
   * high-level {@link #setScreenOnWhilePlaying(boolean)} feature.
   * 
   * <p>This function has the MediaPlayer access the low-level power manager
   * service to control the device's power usage while playing is occurring.
   * The parameter is a combination of {@link android.os.PowerManager} wake flags.
   * Use of this method requires {@link android.Manifest.permission#WAKE_LOCK}
   * permission.
   * By default, no attempt is made to keep the device awake during playback.
   * 
   * @param context the Context to use
   * @param mode    the power/wake mode to set
   * @see android.os.PowerManager
   */
  public void setWakeMode(Context context, int mode)
  {
    boolean waswakelocked = false;
    // A held old lock is released and the new one acquired again, so a mode change during playback
    // keeps the device awake.
    if (mWakeLock != null)
    {
      if (mWakeLock.isHeld())
      {
        mWakeLock.release();
        waswakelocked = true;
      }
      mWakeLock = null;
    }
    
    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    // ON_AFTER_RELEASE is always added to the caller's flags. Without reference counting, one
    // release undoes any number of acquires.
    mWakeLock = pm.newWakeLock(mode|PowerManager.ON_AFTER_RELEASE, MediaPlayer.class.getName());
    mWakeLock.setReferenceCounted(false);
    if (waswakelocked)
    {
      mWakeLock.acquire();
    }
  }
	
  /**
   * Control whether we should use the attached SurfaceHolder to keep the
   * screen on while video playback is occurring.  This is the preferred
   * method over {@link #setWakeMode} where possible, since it doesn't
   * require that the application have permission for low-level wake lock
   * access.
   * 
   * @param screenOn Supply true to keep the screen on, false to allow it
   * to turn off.
   */
  public void setScreenOnWhilePlaying(boolean screenOn)
  {
    // Only a real change triggers a keep-screen-on update.
    if (mScreenOnWhilePlaying != screenOn)
    {
      mScreenOnWhilePlaying = screenOn;
      updateSurfaceScreenOn();
    }
  }
  public native int getVideoWidth();
  public native int getVideoHeight();

  /**
   * Checks whether the MediaPlayer is playing.
   * 
   * @return true if currently playing, false otherwise
   */
  public native boolean isPlaying();
  
  /**
   * Seeks to specified time position.
   * 
   * @param msec the offset in milliseconds from the start to seek to
   */
  public native void seekTo(int msec);
	
  public native int getCurrentPosition();

  public native int getDuration();

  public int[] getSampleAspectRatio()
  {
    return _getSampleAspectRatio();
  }
  private native int[] _getSampleAspectRatio(); 
  
  /**
   * Set a flag to indicate whether we should use OpenMAX for video decoding
   */
  public void setUseIOMX(boolean useIOMX)
  {
    _setUseIOMX(useIOMX);
  }
  private native void _setUseIOMX(boolean useIOMX);
  
  /**
   * Set a flag to indicate whether we should use MediaCodec for video decoding
   */
  public void setUseMediaCodec(boolean useMediaCodec)
  {
    _setUseMediaCodec(useMediaCodec);
  }
  private native void _setUseMediaCodec(boolean useMediaCodec);
  
  /**
   * Releases resources associated with this MediaPlayer object.
   */
  public void release()
  {
	// Native release comes first, then the surface is detached and the awake state dropped.
	_release();
	_setVideoSurface(null);
    stayAwake(false);
    updateSurfaceScreenOn();
  }	
  private native void _release();	
	
  /**
   * Resets the MediaPlayer to its uninitialized state. After calling
   * this method, you will have to initialize it again by setting the
   * data source and calling prepare().
   */
  public void reset()
  {
	// Clears the awake state before the native reset.
	stayAwake(false);  
    _reset();
    // make sure none of the listeners get called anymore
    mEventHandler.removeCallbacksAndMessages(null);
  }	
  private native void _reset();
  
  /**
   * Resume MediaPlayer from suspend state.
   */
  public boolean resume()
  {
    // A negative native result means failure, and the wake state is then left unchanged.
    if (native_suspend_resume(false) < 0)
      return false;

    // The awake state is taken again only if playback is actually running after resume.
    if (isPlaying())
      stayAwake(true);
    return true;
  }

  /**
   * Suspend MediaPlayer.
   */
  public boolean suspend()
  {
    // On failure nothing is cleared and pending events stay queued.
    if (native_suspend_resume(true) < 0)
      return false;
    
    stayAwake(false);
    // drop all pending events
    mEventHandler.removeCallbacksAndMessages(null);
    return true;
  }
  private native int native_suspend_resume(boolean isSuspend);
  
  private native void native_setVolume(float leftVolume, float rightVolume);

  /**
   * Sets the volume on this player.
   * 
   * @param leftVolume left volume scalar
   * @param rightVolume right volume scalar
   */
  public void setVolume(float leftVolume, float rightVolume)
  {
    native_setVolume(leftVolume, rightVolume);
  }
    
  public native void selectAudioChannel(boolean isLeft, boolean isStereo);

  public void selectAudioTrack(int index)
  {
    _selectAudioTrack(index);
  }
  private native void _selectAudioTrack(int index);
    
  public void startAudioRecord(String path)
  {
    _startAudioRecord(path);
  }
  private native void _startAudioRecord(String path);
    
  public void stopAudioRecord()
  {
    _stopAudioRecord();
  }
  private native void _stopAudioRecord();
  
  public void writeAudioRecordBuffer(byte[] audioData, int bytes)
  {
    _writeAudioRecordBuffer(audioData, bytes);
  }
  private native void _writeAudioRecordBuffer(byte[] audioData, int bytes);
  
  private final native void native_setup(Object mediaplayer_this);
  private final native void native_finalize();
	
  /**
   * native_finalize runs when the object is collected, whether or not release() was called.
   */
  @Override
  protected void finalize()
  {
    native_finalize();
  }
  
  public void setVideoFrameDrop(int drop_status)
  {
    _setVideoFrameDrop(drop_status);
  }
  private native void _setVideoFrameDrop(int drop_status);
  
  public int getAudioTrackNum()
  {
    return _getAudioTrackNum();
  }	
  private native int  _getAudioTrackNum();  
  public int getAudioSampleRate()
  {
    return _getAudioSampleRate();
  }
  private native int _getAudioSampleRate();
	
  private native final static void native_init();
  private static native String nativeDetectCharset(String data);
  public static String detectCharset(String data)
  {
    return nativeDetectCharset(data);
  }
  
  private void updateSurfaceScreenOn()
  {
    if (mSurfaceHolder != null)
    {
      // The screen stays on only while the option is set and playback holds the awake state.
      mSurfaceHolder.setKeepScreenOn(mScreenOnWhilePlaying && mStayAwake);
    }
  }
}
