/*
 * Base fragment for the app's screens. The owner sets activity, the layout and title resource ids
 * and the tab index before the fragment is created. onCreate then takes the shared database from
 * MyApplication and the API client from the activity. onCreateView inflates the layout once and
 * keeps it. onShow pushes the title to the action bar and selects the tab through
 * FragmentsManager. Each lifecycle callback logs its name and fragment index through MyClass, and
 * the selection methods are no-op defaults for subclasses to override.
 */
package ru.dalnoto.myrecipes_microwave.abstracts;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.dalnoto.myrecipes_microwave.MainActivity;
import ru.dalnoto.myrecipes_microwave.classes.APIClient;
import ru.dalnoto.myrecipes_microwave.classes.FragmentsManager;

public class MyFragment extends Fragment {

    /*======================================================================================
    constant section
    ======================================================================================*/
    private final String CLASS_NAME = "MY_FRAGMENT";

    /*======================================================================================
    variable section
    ======================================================================================*/
    public MyFragment parent;
    /**
     * Must be set before onCreate, which reads its client; getApplication, onShow and
     * changeActionBar also go through it.
     */
    public MainActivity activity;
    protected Context ctx;
    protected SQLiteDatabase db;
    protected APIClient client;
    /**
     * layout_res_id must be set before onCreateView and title_res_id before onShow, because an
     * unset id stays 0, and 0 is not a valid resource.
     */
    protected int title_res_id,
                  layout_res_id,
                  tab_layout_index,
                  previousFragment;
    /**
     * FRM_NONE means no index has been given yet; the constructor sets it again along with the
     * other indexes.
     */
    protected int fragment_idx = FragmentsManager.FRM_NONE;
    /**
     * Overwritten from title_res_id on every onShow, so a value given through setTabTitle lasts
     * only until the next show.
     */
    protected String tabTitle;
    protected boolean isBackClicked;
    protected View rootView;

    /*======================================================================================
    getter/setter section
    ======================================================================================*/
    public int getFragmentIdx() {
        return fragment_idx;
    }

    public void setFragmentIdx(int fragmentIdx) {
        this.fragment_idx = fragmentIdx;
    }

    public int getPreviousFragment() {
        return previousFragment;
    }

    public void setPreviousFragment(int previousFragment) {
        this.previousFragment = previousFragment;
    }

    public MyApplication getApplication() {
        return (MyApplication) activity.getApplicationContext();
    }

    public int getTitleResourceID() {
        return title_res_id;
    }

    public void setTabTitle(String tabTitle) {
        this.tabTitle = tabTitle;
    }

    public String getTabTitle() {
        return tabTitle;
    }

    public int getLayoutResID() {
        return layout_res_id;
    }

    public void setLayoutResID(int layoutResID) {
        this.layout_res_id = layoutResID;
    }

    public int getTabLayoutIndex() {
        return tab_layout_index;
    }

    public void setTabLayoutIndex(int tabLayoutID) {
        this.tab_layout_index = tabLayoutID;
    }

    /*======================================================================================
    constructor section
    ======================================================================================*/
    public MyFragment() {
        super();
        // Android recreates fragments through this public no-argument constructor, so a recreated
        // instance starts with these none markers.
        fragment_idx = FragmentsManager.FRM_NONE;
        tab_layout_index = FragmentsManager.TL_NONE;
        previousFragment = FragmentsManager.FRM_NONE;
        isBackClicked = false;
    }

    /*======================================================================================
    local class section
    ======================================================================================*/
    public static class Log {
        public static int d(String tag, String msg) {
            return MyClass.Log.d(tag, msg);
        }
    }

    /*======================================================================================
    overridable section
    ======================================================================================*/
    // fragment lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(CLASS_NAME, "call onCreate " + fragment_idx);
        super.onCreate(savedInstanceState);
        // The database comes through getActivity(), while the client comes through the activity
        // field; both must refer to a live activity at this point.
        db = ((MyApplication) this.getActivity().getApplicationContext()).database;
        client = activity.client;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(CLASS_NAME, "call onCreateView " + fragment_idx);
        // The inflated view is kept and handed back on later calls, so returning to the fragment
        // reuses the same views and their state instead of inflating again. Because attachToRoot
        // is false, container only supplies layout parameters.
        if (rootView == null)
            rootView = inflater.inflate(layout_res_id, container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(CLASS_NAME, "call onActivityCreated " + fragment_idx);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        Log.d(CLASS_NAME, "call onStart " + fragment_idx);
        super.onStart();
    }

    @Override
    public void onResume() {
        Log.d(CLASS_NAME, "call onResume " + fragment_idx);
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(CLASS_NAME, "call onPause " + fragment_idx);
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.d(CLASS_NAME, "call onStop " + fragment_idx);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        Log.d(CLASS_NAME, "call onDestroyView " + fragment_idx);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Log.d(CLASS_NAME, "call onDestroy " + fragment_idx);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        Log.d(CLASS_NAME, "call onDetach " + fragment_idx);
        super.onDetach();
    }


    /**
     * Hook for subclasses; the base version only logs and answers false.
     */
    public boolean onBackPressed() {
        Log.d(CLASS_NAME, "call onBackPressed " + fragment_idx);
        return false;
    }

    // переопределить при наследовании
    public void onShow() {
        Log.d(CLASS_NAME, "call onShow " + fragment_idx);

        // The title is read again from title_res_id on each show. It is then put in the action
        // bar, and the tab layout is switched to tab_layout_index, which stays TL_NONE unless it
        // was set.
        tabTitle = activity.getString(title_res_id);
        changeActionBar(tabTitle);
        FragmentsManager.changeFragmentTablayout(tab_layout_index);
    }

    public void changeActionBar(String title) {
        if (activity!=null && activity.getSupportActionBar() != null) {
            // A null title falls back to the string of title_res_id. Nothing happens when the
            // activity or its action bar is missing.
            String actionTitle = (title==null) ? getString(title_res_id):title;
            activity.getSupportActionBar().setTitle(actionTitle);
        }
    }

    /**
     * -1 stands for no selection. The setters below ignore their input, so a subclass that tracks
     * a category or recipe overrides all four methods.
     */
    public int getSelectedCat() {
        return -1;
    }

    public int getSelectedRecipe() {
        return -1;
    }

    public void setSelectedCat(int cat_id) {
    }

    public void setSelectedRecipe(int recipe_id) {
    }

    @Override
    public Context getContext() {
        // The first non-null context found is cached in ctx: first this fragment's activity, then
        // the parent fragment's activity. The second covers calls made while this fragment is
        // detached but its parent is not. When neither is available, null is returned and nothing
        // is cached.
        if (ctx==null)
            ctx = getActivity();
        if (ctx==null && parent!=null)
            ctx = parent.getActivity();
        return ctx;
    }

}
