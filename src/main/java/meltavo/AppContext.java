package meltavo;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * What the application object offers to the rest of the app.
 */
public interface AppContext {

    Context getContext();

    SettingsStore getSettings();

    /** The app's image loader, configured on first use. */
    ImageLoader getImageLoader();
}
