/*
 * Keeps the app's screens and tab bars in static state and switches the activity's content
 * container between them. Init must run first, since the other methods read the stored activity
 * and container id. getFragment builds each screen once and caches it by its FRM_ code;
 * changeContentFragment swaps it into the container and moves curFragment into prevFragment, which
 * changeToPreviousFragment uses to go back. changeFragmentTablayout shows one of three TL_-coded
 * tab bars and hides the one shown before, and restoreBackStack pops the fragment back stack by
 * entry name or closes the app when it is empty.
 */
package ru.dalnoto.myrecipes_microwave.classes;

import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import java.util.HashMap;

import ru.dalnoto.myrecipes_microwave.MainActivity;
import ru.dalnoto.myrecipes_microwave.R;
import ru.dalnoto.myrecipes_microwave.abstracts.MyClass;
import ru.dalnoto.myrecipes_microwave.abstracts.MyFragment;
import ru.dalnoto.myrecipes_microwave.begin.BeginStartFragment;
import ru.dalnoto.myrecipes_microwave.categories.CategoriesListFragment;
import ru.dalnoto.myrecipes_microwave.favority.FavorityListFragment;
import ru.dalnoto.myrecipes_microwave.feedback.FeedbackFragment;
import ru.dalnoto.myrecipes_microwave.init.InitFragment;
import ru.dalnoto.myrecipes_microwave.menus.MenusListFragment;
import ru.dalnoto.myrecipes_microwave.profile.LoginFragment;
import ru.dalnoto.myrecipes_microwave.profile.ProfileFragment;
import ru.dalnoto.myrecipes_microwave.profile.RegisterFragment;
import ru.dalnoto.myrecipes_microwave.recipes.RecipeFragment;
import ru.dalnoto.myrecipes_microwave.recipes.RecipesListFragment;
import ru.dalnoto.myrecipes_microwave.search.SearchFragment;
import ru.dalnoto.myrecipes_microwave.settings.SettingsFragment;
import ru.dalnoto.myrecipes_microwave.shopping.ShoppingListFragment;

public class FragmentsManager extends MyClass {
    private static final String CLASS_NAME="FRAGMENTS_MANAGER";

    /**
     * TL_ codes pick one of the bars tabs0, tabs1 and tabs2 in getFragmentTablayout; TL_NONE
     * matches none of them, so passing it hides every bar.
     */
    public  static final int TL_NONE=-1;
    public static final int TL_MAIN=0;
    public static final int TL_RECIPE=1;
    public static final int TL_SHOPPING=2;

    public static final int TL_MAIN_NONE=-1;
    public static final int TL_MAIN_BEGIN=0;
    public static final int TL_MAIN_CATS=1;
    public static final int TL_MAIN_MENUS=2;
    public static final int TL_MAIN_FAVORITY=3;

    /**
     * FRM_ codes key the fragments cache and are the values held in curFragment and prevFragment;
     * FRM_ADD_RECIPE has no case in getFragment, so it yields no screen.
     */
    public static final int FRM_NONE=-1;
    public static final int FRM_BEGIN=0;
    public static final int FRM_CATEGORIES=1;
    public static final int FRM_FAVORITY=2;
    public static final int FRM_SEARCH=3;
    public static final int FRM_RECIPES=4;
    public static final int FRM_RECIPE=5;
    public static final int FRM_SHOPPING=6;
    public static final int FRM_SETTINGS=7;
    public static final int FRM_PROFILE=8;
    public static final int FRM_ADD_RECIPE=9;
    public static final int FRM_INIT=10;
    public static final int FRM_LOGIN=11;
    public static final int FRM_REGISTER=12;
    public static final int FRM_FEEDBACK=13;
    public static final int FRM_MENUS=14;

    public static int getCurFragment() {
        return curFragment;

    }


    /**
     * Sets the current screen code without any transaction; changeContentFragment then returns
     * null for that same code, since it treats it as already shown.
     */
    public static void setCurFragment(int value) {
        Log.d(CLASS_NAME, "call setCurFragment:"+value);
        curFragment=value;

    }

    /**
     * Codes of the screen shown now and of the one before it, as changeContentFragment and
     * setCurFragment leave them; both start at FRM_NONE.
     */
    protected static int curFragment=FRM_NONE;
    /**
     * The TL_ code last passed to changeFragmentTablayout, whose bar is hidden on the next change.
     */
    protected static int lastTabLayout=TL_NONE;
    protected static int prevFragment=FRM_NONE;

    /**
     * Stays null until Init runs, and getFragment passes it to every screen's getInstance.
     */
    protected static MainActivity activity;
    protected static int containerLayoutId;

    /**
     * Holds one fragment per FRM_ code for the life of the process, so each revisit to a screen
     * reuses the same fragment object.
     */
    protected static HashMap<Integer, MyFragment> fragments=new HashMap<Integer, MyFragment>();
    protected static HashMap<Integer, TabLayout>  tablayouts=new HashMap<Integer, TabLayout>();


    /**
     * All three tab bars start hidden; lastTabLayout is still TL_NONE, so the first
     * changeFragmentTablayout call only shows a bar.
     */
    public static void Init(MainActivity _activity, int _containerLayoutId) {
        activity=_activity;
        containerLayoutId=_containerLayoutId;
        int[] tls=new int[]{R.id.tabs0, R.id.tabs1, R.id.tabs2};
        for(int tlid:tls)
            activity.findViewById(tlid).setVisibility(View.GONE);

    }


    /**
     * Creates the screen for an FRM_ code through its class's getInstance on first request and
     * caches it. A code with no case, such as FRM_NONE or FRM_ADD_RECIPE, leaves _fragment null;
     * that null is stored and returned, and the caller gets no screen.
     */
    public static MyFragment getFragment(int fragment) {
        MyFragment _fragment=fragments.get(fragment);
        if(_fragment==null) {
            switch(fragment) {
                case FRM_BEGIN:
                    _fragment=BeginStartFragment.getInstance(activity);
                    break;
                case FRM_CATEGORIES:
                    _fragment=CategoriesListFragment.getInstance(activity);
                    break;
                case FRM_RECIPE:
                    _fragment=RecipeFragment.getInstance(activity);
                    break;
                case FRM_RECIPES:
                    _fragment=RecipesListFragment.getInstance(activity);
                    break;
                case FRM_SHOPPING:
                    _fragment=ShoppingListFragment.getInstance(activity);
                    break;
                case FRM_FAVORITY:
                    _fragment=FavorityListFragment.getInstance(activity);
                    break;
                case FRM_SEARCH:
                    _fragment=SearchFragment.getInstance(activity);
                    break;
                case FRM_SETTINGS:
                    _fragment=SettingsFragment.getInstance(activity);
                    break;
                case FRM_FEEDBACK:
                    _fragment=FeedbackFragment.getInstance(activity);
                    break;
                case FRM_PROFILE:
                    _fragment=ProfileFragment.getInstance(activity);
                    break;
                case FRM_INIT:
                    _fragment=InitFragment.getInstance(activity);
                    break;
                case FRM_MENUS:
                    _fragment=MenusListFragment.getInstance(activity);
                    break;
                case FRM_LOGIN:
                    _fragment=LoginFragment.getInstance(activity);
                    break;
                case FRM_REGISTER:
                    _fragment=RegisterFragment.getInstance(activity);
                    break;

            }

            fragments.put(fragment, _fragment);
        }

        return _fragment;

    }


    /**
     * This takes a TL_ code, not an FRM_ code. Unlike getFragment, the
     * result is never put into tablayouts, so the view is looked up again on every call.
     */
    public static TabLayout getFragmentTablayout(int tabLayoutCode) {
        TabLayout tl=tablayouts.get(tabLayoutCode);
        if(tl==null) {
            switch(tabLayoutCode) {
                case TL_MAIN:
                    tl=(TabLayout) activity.findViewById(R.id.tabs0);
                    break;
                case TL_RECIPE:
                    tl=(TabLayout) activity.findViewById(R.id.tabs1);
                    break;
                case TL_SHOPPING:
                    tl=(TabLayout) activity.findViewById(R.id.tabs2);
                    break;

            }

        }

        return tl;

    }


    /**
     * Hides the bar of the previous code and shows the bar for value, returning it or null.
     * TL_NONE or an unknown code finds no view, so nothing is shown, yet it is still stored as
     * lastTabLayout.
     */
    public static TabLayout changeFragmentTablayout(int value) {
        TabLayout tl=getFragmentTablayout(lastTabLayout);
        if(tl!=null)
            tl.setVisibility(View.GONE);
        tl=getFragmentTablayout(value);
        if(tl!=null)
            tl.setVisibility(View.VISIBLE);
        lastTabLayout=value;
        return tl;

    }


    /**
     * Goes to prevFragment without a back-stack entry. Because changeContentFragment makes the
     * screen being left the new prevFragment, repeated calls toggle between two screens: with cur
     * CATEGORIES and prev BEGIN, one call gives cur BEGIN and prev CATEGORIES, and the next
     * returns to CATEGORIES. With prevFragment at FRM_NONE there is no screen and nothing changes.
     */
    public static MyFragment changeToPreviousFragment() {
        return changeContentFragment(prevFragment, false);

    }


    public static MyFragment changeContentFragment(int index) {
        return changeContentFragment(index, true);

    }


    /**
     * Returns null without any change when index is already current or has no screen; otherwise it
     * returns the fragment, even when the transaction threw and the codes were set back.
     */
    public static MyFragment changeContentFragment(int index, boolean enableBackStack) {
        Log.d(CLASS_NAME, "call changeContentFragment index:"+index+" enableBackStack:"+enableBackStack);
        if(index==curFragment) {
            Log.d(CLASS_NAME, "WARNING! curFragment = index");
            return null;
        }
        MyFragment fragment=getFragment(index);
        if(fragment!=null) {
            // When a recipe is opened from the shopping list, the recipe screen's own
            // previous-screen value is left as it was instead of being set to FRM_SHOPPING.
            if(!(index==FRM_RECIPE&&curFragment==FRM_SHOPPING))
                fragment.setPreviousFragment(curFragment);
            // The current and previous screens are updated before the transaction is committed, and
            // set back if the commit below throws.
            int lastPrevFragment=prevFragment;
            prevFragment=curFragment;
            curFragment=index;
            try {
                FragmentTransaction ft=activity.getSupportFragmentManager().beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.replace(containerLayoutId, fragment);
                // The entry is named by the fragment's simple class name, which is the name
                // restoreBackStack pops by.
                if(enableBackStack)
                    ft.addToBackStack(fragment.getClass().getSimpleName());
                ft.commit();
                // commit only schedules the replace on the main thread, so onShow runs before the
                // new fragment has been swapped in.
                fragment.onShow();
            }
            catch(Exception ex) {
                Log.d(CLASS_NAME, ex.getMessage());
                curFragment=prevFragment;
                prevFragment=lastPrevFragment;
            }

        }

        return fragment;

    }


    /**
     * With at least one back-stack entry, pops entries down to and including the one with this
     * name; with an empty back stack it finishes the activity and ends the process. curFragment
     * and prevFragment are not changed here.
     */
    public static void restoreBackStack(String name) {
        Log.d(CLASS_NAME, "call resterBackStack name:"+name);
        FragmentManager fm=activity.getSupportFragmentManager();
        if(fm.getBackStackEntryCount()>0) {
            fm.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        else {
            Log.d(CLASS_NAME, "Application quit!");
            activity.finish();
            System.exit(0);
        }

    }

}
