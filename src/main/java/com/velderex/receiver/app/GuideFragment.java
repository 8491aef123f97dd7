/*
 * Builds the leanback guided-step home screen: the guidance panel shows the cast friendly name
 * from the app settings with a ready-to-cast line, and three actions lead to the settings
 * activity, an about screen or the exit dialog. Clicks dispatch on action id, and the exit action
 * needs the host to be a HomeActivity.
 */
package com.velderex.receiver.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.velderex.receiver.castapp.R;

import java.util.List;

import meltavo.AboutFragment;
import meltavo.SettingsStore;

public class GuideFragment extends GuidedStepSupportFragment {
    private SettingsStore appSettings;

    private HomeActivity getHomeActivity() {
        // Throws ClassCastException if the host activity is not a HomeActivity; only the exit
        // branch calls this.
        return (HomeActivity)this.requireActivity();
    }

    @Override
    public void onCreateActions(List actions, Bundle savedInstanceState) {
        // Ids 1, 2 and 3 are the values onGuidedActionClicked branches on, so a change here needs the matching change
        // there.
        actions.add((new GuidedAction.Builder(this.getContext())).id(1L).title(R.string.dlna_guide_setting_action_title).hasNext(false).build());
        actions.add((new GuidedAction.Builder(this.getContext())).id(2L).title(R.string.dlna_guide_help_action_title).hasNext(false).build());
        actions.add((new GuidedAction.Builder(this.getContext())).id(3L).title(R.string.dlna_guide_exit_action_title).hasNext(false).build());
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        // Fetched here rather than at construction, so the name shown reflects the settings at the
        // time the guidance is built.
        this.appSettings= VeldeRexAppImpl.getInstance().getSettings();
        return new GuidanceStylist.Guidance(this.appSettings.getChromecastFriendlyName(), this.getString(R.string.ready_to_cast), this.getString(R.string.app_name), null);
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        long actionId = action.getId();
        if(1L == actionId) {
            this.startActivity(new Intent(this.requireActivity(), SettingActivity.class));
        }
        else if(2L == actionId) {
            Fragment fragment = new AboutFragment();
            // The about screen replaces whatever fragmentContainer holds and is pushed on the back
            // stack, so popping the back stack returns to this guide.
            this.requireActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).addToBackStack(fragment.toString()).commit();
        }
        else if(3L == actionId) {
            // Exit does not finish anything here; it goes through the HomeActivity exit dialog.
            this.getHomeActivity().showExitDialog();
        }

    }

    @Override
    public int onProvideTheme() {
        // Supplies the leanback wizard theme used to style the guidance panel and action list.
        return R.style.Theme_App_LeanbackWizard;
    }
}
