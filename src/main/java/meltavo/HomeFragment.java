package meltavo;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velderex.receiver.app.HelpActivity;
import com.velderex.receiver.app.HomeActivity;
import com.velderex.receiver.app.SettingActivity;
import com.velderex.receiver.app.VeldeRexAppImpl;
import com.velderex.receiver.castapp.R;

/**
 * Phone start screen: the Cast friendly name, "ready to cast", and the Settings / Help / Exit
 * actions that GuideFragment offers on TV devices; Help here opens HelpActivity.
 */
public class HomeFragment extends Fragment {

    private TextView nameView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);

        nameView = new TextView(getContext());
        root.addView(nameView);

        TextView readyView = new TextView(getContext());
        readyView.setText(R.string.ready_to_cast);
        root.addView(readyView);

        addButton(root, R.string.dlna_guide_setting_action_title, v ->
                startActivity(new Intent(requireActivity(), SettingActivity.class)));
        addButton(root, R.string.dlna_guide_help_action_title, v ->
                startActivity(new Intent(requireActivity(), HelpActivity.class)));
        addButton(root, R.string.dlna_guide_exit_action_title, v ->
                ((HomeActivity) requireActivity()).showExitDialog());
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read on every return, so a name changed in the settings is shown.
        nameView.setText(VeldeRexAppImpl.getInstance().getSettings().getCastName());
    }

    private static void addButton(LinearLayout root, int titleRes, View.OnClickListener listener) {
        Button button = new Button(root.getContext());
        button.setText(titleRes);
        button.setOnClickListener(listener);
        root.addView(button);
    }
}
