package com.velderex.receiver.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.i_2;
import androidx.leanback.widget.j_2;

import com.velderex.receiver.castapp.R;

import java.util.List;

import meltavo.AboutFragment;
import meltavo.SettingsStore;

public class GuideFragment extends androidx.leanback.app.a_2 {
    private SettingsStore appSettings;

    /**
     * Throws ClassCastException unless the object being cast is a HomeActivity.
     */
    private HomeActivity getHomeActivity() {
        return (HomeActivity)this.u1();
    }

    @Override
    public void f2(List actions, Bundle savedInstanceState) {
        j_2.a_2 settingBuilder = new j_2.a_2(this.r());
        // Ids 1, 2 and 3 are the values m2 branches on, so a change here needs the matching change
        // there.
        actions.add(settingBuilder.d(1L).f(R.string.dlna_guide_setting_action_title).b(false).g());
        actions.add((new j_2.a_2(this.r())).d(2L).f(R.string.dlna_guide_help_action_title).b(false).g());
        actions.add((new j_2.a_2(this.r())).d(3L).f(R.string.dlna_guide_exit_action_title).b(false).g());
    }

    @Override
    public i_2.a_2 k2(Bundle savedInstanceState) {
        // The settings are read here, so the friendly name shown is the one stored at this moment.
        this.appSettings= VeldeRexAppImpl.getInstance().getSettings();
        return new i_2.a_2(this.appSettings.getChromecastFriendlyName(), this.a0(R.string.ready_to_cast), this.a0(R.string.app_name), null);
    }

    @Override
    public void m2(j_2 action) {
        long actionId = action.b();
        if(1L == actionId) {
            this.P1(new Intent(this.u1(), SettingActivity.class));
        }
        else if(2L == actionId) {
            Fragment fragment = new AboutFragment();
            this.u1().J().l().n(R.id.fragmentContainer, fragment).f(fragment.toString()).g();
        }
        else if(3L == actionId) {
            // Exit does not finish anything here; it goes through the HomeActivity overlay prompt.
            this.getHomeActivity().showOverlayPrompt();
        }

    }

    @Override
    public int r2() {
        return R.style.Theme_App_LeanbackWizard;
    }
}
