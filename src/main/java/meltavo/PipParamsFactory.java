/*
 * Creates an empty builder for an activity's picture-in-picture parameters.
 */
package meltavo;

import android.app.PictureInPictureParams;

public abstract class PipParamsFactory {
    public static PictureInPictureParams.Builder newPipParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }
}
