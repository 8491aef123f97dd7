/*
 * Adapts DLNA renderer events to DmrActivity. Each method forwards its argument unchanged to the
 * matching static method, which posts the work to the activity shown or, for a state change,
 * launches the activity first.
 */
package meltavo;

import dlna.DmrStateEvents;

public class DmrActivityCallbacks implements DmrStateEvents.DmrStateListener {

    @Override
    public void onStart() {
        DmrActivity.onVideoStart();
    }

    @Override
    public void onPause() {
        DmrActivity.onVideoPause();
    }

    @Override
    public void onSeek(float value) {
        DmrActivity.onVideoSeek(value);
    }

    @Override
    public void onStop() {
        DmrActivity.onVideoStop();
    }

    @Override
    public void onVolume(float value) {
        DmrActivity.setVolumeScale(value);
    }

    @Override
    public void onStateChanged(DmrStateEvents.DmrState dmrState) {
        DmrActivity.onPlayerStateChanged(dmrState);
    }

    @Override
    public void onPlayingChanged(int value) {
        DmrActivity.setPlaying(value);
    }
}
