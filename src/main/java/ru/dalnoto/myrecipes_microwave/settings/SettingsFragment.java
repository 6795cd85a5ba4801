/*
 * Shows the settings tab with two check boxes, one for update checks and one for sending
 * statistics, each stored through a Settings object as the string "1" or "0". The view and its
 * listeners are built once in onCreateView and kept in rootView, so later calls reuse them.
 * onStart then reads both stored values back into the boxes and passes the statistics flag to the
 * activity. onCreateView must run before onStart, because onStart uses the settings object and
 * check boxes that onCreateView creates.
 */
package ru.dalnoto.myrecipes_microwave.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import ru.dalnoto.myrecipes_microwave.MainActivity;
import ru.dalnoto.myrecipes_microwave.R;
import ru.dalnoto.myrecipes_microwave.abstracts.MyFragment;
import ru.dalnoto.myrecipes_microwave.classes.FragmentsManager;
import ru.dalnoto.myrecipes_microwave.classes.Settings;

public class SettingsFragment extends MyFragment {
    private final String CLASS_NAME = "SETTINGS_FRAGMENT";

    /**
     * Passed to FragmentsManager.setCurFragment in onStart to mark this fragment as the current
     * one.
     */
    protected int fragment_idx = FragmentsManager.FRM_SETTINGS;

    /**
     * Created in onCreateView from the activity field and null before that.
     */
    protected Settings settings;

    protected CheckBox chkCheckUpdates;
    protected CheckBox chkSendStatistics;

    // Конструктор класса
    public SettingsFragment() {
        //инициализация вкладки
        title_res_id = R.string.tab_settings;
        layout_res_id = R.layout.tab_settings;
        tab_layout_index = FragmentsManager.TL_MAIN;
    }

    public static SettingsFragment getInstance() {
        // The cast picks the MainActivity overload, since a bare null would match both
        // getInstance(MainActivity) and getInstance(MyFragment).
        return getInstance((MainActivity) null);
    }

    /**
     * The activity goes into a field, not into the arguments Bundle, which stays empty.
     */
    public static SettingsFragment getInstance(MainActivity activity) {
        Bundle args = new Bundle();
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(args);
        fragment.activity = activity;
        return fragment;
    }

    /**
     * Sets only parent; this factory leaves the activity field untouched.
     */
    public static SettingsFragment getInstance(MyFragment parent) {
        Bundle args = new Bundle();
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(args);
        fragment.parent = parent;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        onShow();
        // The null check keeps one view per fragment instance: when the view is requested again,
        // the same rootView with its listeners is returned instead of being inflated anew.
        if (rootView == null) {
            rootView = super.onCreateView(inflater, container, savedInstanceState);
            settings = new Settings(activity);
            chkCheckUpdates = (CheckBox) rootView.findViewById(R.id.chkCheckUpdates);
            chkSendStatistics = (CheckBox) rootView.findViewById(R.id.chkSendStatistics);

            chkCheckUpdates.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Stores "1" for checked and "0" for unchecked; onStart compares with "1", so
                    // any other stored value reads as off.
                    settings.setRecord("settings_check_updates", isChecked ? "1" : "0");
                }
            });

            chkSendStatistics.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    settings.setRecord("settings_send_stats", isChecked ? "1" : "0");
                    // Also passes the new choice to the activity at once, rather than leaving it
                    // until the next onStart.
                    activity.setSendStatistics(isChecked);
                }
            });

        }
        return rootView;
    }

    @Override
    public void onStart() {
        Log.d(CLASS_NAME, "call BeginStartFragment.onStart");
        super.onStart();
        FragmentsManager.setCurFragment(fragment_idx);
        onShow();
        // Only the exact string "1" counts as on.
        boolean send_stats = settings.getRecord("settings_send_stats").equals("1");
        boolean check_updates = settings.getRecord("settings_check_updates").equals("1");

        // When the state actually changes, setChecked fires the listeners from onCreateView, which
        // write the same value back to Settings and to the activity.
        chkCheckUpdates.setChecked(check_updates);
        chkSendStatistics.setChecked(send_stats);
        activity.setSendStatistics(send_stats);
    }

    @Override
    public void onShow() {
        super.onShow();
        // Marks the settings entry as selected in the activity's navigation menu.
        activity.navigationView.getMenu().findItem(R.id.nav_settings).setChecked(true);
    }

    @Override
    public boolean onBackPressed() {
        Log.d(CLASS_NAME, "call BeginStartFragment.onBackPressed");
        // FragmentsManager restores the back stack keyed by this class's simple name; returning
        // true reports the press as handled.
        FragmentsManager.restoreBackStack(this.getClass().getSimpleName());
        return true;
    }
}
