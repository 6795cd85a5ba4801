/*
 * Runs the app's main screen: it sets up the toolbar, navigation drawer, drawer header, tab bars,
 * search action and ad container, then hands every screen change to
 * FragmentsManager.changeContentFragment. onCreate must finish its setup in order: settings, font
 * scaling, layout inflation, drawer and header, then FragmentsManager.Init before the main tab
 * listener and the first fragment. Drawer items, main tabs, the search item and the shopping
 * action all lead to fragment ids. The back key and a user collapse of the search view go to the
 * current fragment's onBackPressed. searchHandlerBlocked lets collapseSearchMenu close the search
 * view without that back step.
 */
package ru.dalnoto.myrecipes_microwave;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import ru.dalnoto.myrecipes_microwave.abstracts.MyActivity;
import ru.dalnoto.myrecipes_microwave.abstracts.MyApplication;
import ru.dalnoto.myrecipes_microwave.abstracts.MyClass;
import ru.dalnoto.myrecipes_microwave.abstracts.MyFragment;
import ru.dalnoto.myrecipes_microwave.classes.APIClient;
import ru.dalnoto.myrecipes_microwave.classes.Ads;
import ru.dalnoto.myrecipes_microwave.classes.FragmentsManager;
import ru.dalnoto.myrecipes_microwave.classes.Settings;
import ru.dalnoto.myrecipes_microwave.classes.User;
import ru.dalnoto.myrecipes_microwave.classes.Utility;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends MyActivity implements NavigationView.OnNavigationItemSelectedListener {

    private static final String CLASS_NAME = "MAIN_ACTIVITY";

    public Toolbar toolbar;
    public AppBarLayout appbar;
    public NavigationView navigationView;
    public MenuItem searchMenuItem;

    public APIClient client;

    /**
     * The drawer's header view, set in onCreate before getUserInfo reads its text views.
     */
    protected View header;
    public Ads adm;

    /**
     * One tab bar per TABLAYOUT_* index. The slots start as null and are filled elsewhere.
     * changeTablayout calls a method on every slot, so all three must be set before it runs.
     */
    public TabLayout tabLayouts[] = {null, null, null};


    public static final int TABLAYOUT_MAIN = 0;
    public static final int TABLAYOUT_RECIPE = 1;
    public static final int TABLAYOUT_SHOPPING = 2;

    /**
     * Defaults to true but is replaced in onCreate by whether the "settings_send_stats" record
     * equals "1".
     */
    protected boolean settings_send_stat = true;

    /**
     * Set by collapseSearchMenu and cleared after each collapse. It only suppresses the back
     * handling of the one collapse that collapseSearchMenu starts.
     */
    private boolean searchHandlerBlocked = false;


    public void setupDefaultFont(){

        // Installs a Calligraphy configuration built with the builder's defaults; onCreate calls
        // it only for screens narrower than 400dp.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder().build());

    }
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context is what lets Calligraphy apply its fonts to views inflated by
        // this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Requires header to be set. When user_author_id is empty, absent (optString then gives "") or
     * "-1", the header keeps the placeholder name and email from string resources; otherwise it
     * shows the stored nick and email.
     */
    public void getUserInfo(){
        User user = ((MyApplication)getApplicationContext()).user;
        user.loadUserData();
        String username =  getString(R.string.username);
        String email =  getString(R.string.email);
        String uid =  user.getData().optString("user_author_id");
        if(!uid.isEmpty() && !uid.equals("-1")) {
            username    =   user.getData().optString("user_nick");
            email       =   user.getData().optString("user_email");
        }

        TextView txtUsername = (TextView)header.findViewById(R.id.txtUsername);
        TextView txtEmail = (TextView)header.findViewById(R.id.txtEmail);

        txtUsername.setText(username);
        txtEmail.setText(email);
    }

    public boolean getSendStatistics(){
        return settings_send_stat;
    }
    public void setSendStatistics(boolean sendStatistics){
        settings_send_stat = sendStatistics;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Settings st = new Settings(this);
        settings_send_stat = st.getRecord("settings_send_stats").equals("1");

        Utility.setCtx(this);

        client = new APIClient(this);


        // db is inherited from MyActivity and must already be open here.
        Log.d(CLASS_NAME, "db version:"+db.getVersion());

        Configuration config = getResources().getConfiguration();
       // On narrow screens with an enlarged system font the scale is forced back to 1. Example:
       // density 2.0 and fontScale 1.3 give scaledDensity 2.0 instead of 2.6, so sp text is drawn
       // at normal size. This runs before setContentView so the inflated layout already uses the
       // reset metrics.
       if (config.screenWidthDp < 400 && config.fontScale > 1 ) {
            config.fontScale = 1;
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            metrics.scaledDensity = config.fontScale * metrics.density;
            getResources().updateConfiguration(config, metrics);
        }
        if (config.screenWidthDp < 400) {
            setupDefaultFont();
        }



        setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        appbar = (AppBarLayout) findViewById(R.id.appbar);
        setSupportActionBar(toolbar);


        Utility.getDisplaySize();

        // Настройка рекламного блока
        FrameLayout adContainer = (FrameLayout)findViewById(R.id.adContainer);
        adContainer.setBackgroundColor(Color.TRANSPARENT);



        // drawer
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // Registering the toggle as drawer listener and calling syncState keeps the toolbar's
        // drawer icon in step with the drawer's open state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        drawer.setFitsSystemWindows(true);
        drawer.setStatusBarBackgroundColor(ContextCompat.getColor(this, R.color.statusBarBgColor));


        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Index 0 is the first header view of the navigation drawer, which holds the user and
        // version text views.
        header = navigationView.getHeaderView(0);



        getUserInfo();

        try {
            TextView txtAppVersionName = (TextView)header.findViewById(R.id.txtAppVersionName);
            PackageInfo pInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            String version = pInfo.versionName;
            int verCode = pInfo.versionCode;
            // Shows name and code, e.g. versionName "1.2" and versionCode 5 give "v1.2 (5)";
            // tapping it opens the configuration dialog. Any failure here, such as a missing view
            // or package info, is printed and leaves the header without version text.
            txtAppVersionName.setText(String.format("v%s (%d)", version, verCode));
            txtAppVersionName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showConfigurationDetails();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }



        // fragment  manager

        FragmentsManager.Init(this, R.id.fragmentContainer);

        FragmentsManager.getFragmentTablayout(FragmentsManager.TL_MAIN).addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int fragmentId = FragmentsManager.FRM_NONE;
                Log.d(CLASS_NAME, "call onTabSelected "+tab.getText());

                switch (tab.getPosition()){
                    case FragmentsManager.TL_MAIN_BEGIN:
                        fragmentId = FragmentsManager.FRM_BEGIN;
                        break;

                    case FragmentsManager.TL_MAIN_CATS:
                        // The "NO_CLICK" tag works once: the tag is cleared and fragmentId stays
                        // FRM_NONE, which is still passed to changeContentFragment, so the next
                        // selection of the tab opens its fragment.
                        if(tab.getTag()!=null && tab.getTag().toString().equals("NO_CLICK")) {
                            tab.setTag(null);
                        } else {
                            fragmentId = FragmentsManager.FRM_CATEGORIES;
                        }
                        break;

                    case FragmentsManager.TL_MAIN_MENUS:
                        if(tab.getTag()!=null && tab.getTag().toString().equals("NO_CLICK")) {
                            tab.setTag(null);
                        } else {
                            fragmentId = FragmentsManager.FRM_MENUS;
                        }
                        break;

                    case FragmentsManager.TL_MAIN_FAVORITY:
                        fragmentId = FragmentsManager.FRM_FAVORITY;
                        break;
                }

                FragmentsManager.changeContentFragment(fragmentId);

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Log.d(CLASS_NAME, "call onTabUnselected "+tab);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                Log.d(CLASS_NAME, "call onTabReselected "+tab);

                int fid = FragmentsManager.FRM_NONE;
                // Reselecting reloads only the categories and menus tabs; a reselected begin or
                // favourites tab changes nothing.
                switch (tab.getPosition()){
                    case FragmentsManager.TL_MAIN_CATS:
                        fid = FragmentsManager.FRM_CATEGORIES;
                        break;

                    case FragmentsManager.TL_MAIN_MENUS:
                        fid = FragmentsManager.FRM_MENUS;
                        break;
                }

                if(fid != FragmentsManager.FRM_NONE) {
                    FragmentsManager.changeContentFragment(fid);
                }

            }
        });

        FragmentsManager.changeContentFragment(FragmentsManager.FRM_INIT, false);
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    public void initAdvertising(final String page, String cfgUrls){
        Log.d(CLASS_NAME, "call initAdvertising cfg_url:"+cfgUrls );

        // A null configuration is replaced with an empty string before it reaches Ads.
        if(cfgUrls==null){
            cfgUrls = "";
        }

        // The first call only creates Ads and attaches its container, without calling showAds;
        // later calls show ads with the given page.
        if(adm==null) {
            FrameLayout adm_container = (FrameLayout)findViewById(R.id.adContainer);
            adm = new Ads(this, cfgUrls);
            adm.setAdContainer(adm_container);

        } else {
            adm.showAds(page, null);
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(CLASS_NAME, "call onBackPressed");

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // An open drawer takes the back press first; only when it is closed does the current
        // fragment get it.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {

            // Assumes FragmentsManager has a current fragment. If its onBackPressed returns true
            // the press is consumed; otherwise the default back behaviour runs, and any exception
            // it throws is printed.
            MyFragment fragment = FragmentsManager.getFragment(FragmentsManager.getCurFragment());

            if (fragment.onBackPressed()) {
                // no actions
            } else {
                try {
                    super.onBackPressed();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Requires searchMenuItem from onCreateOptionsMenu. The flag is set before collapsing so the
     * collapse listener skips the fragment's back handling this time.
     */
    public void collapseSearchMenu(){
        Log.d(CLASS_NAME, "call collapseSearchMenu");

        searchHandlerBlocked = true;
        searchMenuItem.collapseActionView();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        final SearchView searchView = (SearchView)menu.findItem(R.id.action_search).getActionView();
        searchView.setQueryHint(getString(R.string.searchQueryHint));

        searchMenuItem = menu.findItem(R.id.action_search);
        // Expanding the search view opens the search fragment. A collapse by the user, when not
        // blocked, goes to the current fragment's onBackPressed, so the user leaves search just as
        // with the back key.
        MenuItemCompat.OnActionExpandListener mOnActionExpandListener = new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                showSearchFragment();
                return true; // Return true to expand action view
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                MyFragment fragment;

                if(!searchHandlerBlocked) {
                    int cf = FragmentsManager.getCurFragment();
                    fragment = FragmentsManager.getFragment(cf);
                    if (fragment != null) {
                        fragment.onBackPressed();
                    }
                }
                searchHandlerBlocked = false;
                return true;  // Return true to collapse action view
            }
        };
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, mOnActionExpandListener);

        return  true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_search) {
            return true;
        } else if(id ==  R.id.action_shopping){
            showShoppingList();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        Log.d(CLASS_NAME, "call onNavigationItemSelected "+"item:"+item);


        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_begin) {
            FragmentsManager.changeContentFragment(FragmentsManager.FRM_BEGIN);
        } else if (id == R.id.nav_categories) {
            FragmentsManager.changeContentFragment(FragmentsManager.FRM_CATEGORIES);
        } else if (id == R.id.nav_menu) {
            FragmentsManager.changeContentFragment(FragmentsManager.FRM_MENUS);
        } else if (id == R.id.nav_favority) {
            FragmentsManager.changeContentFragment(FragmentsManager.FRM_FAVORITY);
        } else if (id == R.id.nav_my_recipes) {
            // nothing to show for this item
        } else if (id == R.id.nav_settings) {
            FragmentsManager.changeContentFragment(FragmentsManager.FRM_SETTINGS);
        } else if (id == R.id.nav_cart) {
            showShoppingList();
        } else if (id == R.id.nav_profile) {
            FragmentsManager.changeContentFragment(FragmentsManager.FRM_PROFILE);
        } else if (id == R.id.nav_feedback) {
            FragmentsManager.changeContentFragment(FragmentsManager.FRM_FEEDBACK);
        }

        // The drawer is closed after every item, including ones that change no fragment; returning
        // true marks the item as selected.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    public void showSearchFragment(){
        FragmentsManager.changeContentFragment(FragmentsManager.FRM_SEARCH);
    }

    public void showShoppingList(){
        FragmentsManager.changeContentFragment(FragmentsManager.FRM_SHOPPING);
    }

    /**
     * Shows only the tab bar at nTab and hides the others; e.g. nTab 1 shows index 1 and hides 0
     * and 2. An index outside 0–2 hides all three.
     */
    public void changeTablayout(int nTab){
        int i;

        if(tabLayouts.length>0){
            for(i=0;i<tabLayouts.length;i++){
                tabLayouts[i].setVisibility(i==nTab ? View.VISIBLE : View.GONE);
            }
        }
    }


    public void showConfigurationDetails(){

        try {
            Configuration config = getResources().getConfiguration();
            // The pixel factor is densityDpi divided by 160 and rounded up, e.g. 480 gives 3 and
            // 420 gives 2.625, shown as 3.
            String str =  "locale: "+ config.locale + "\n" +
                    "densityDpi: "+config.densityDpi + "\n" +
                    "smallestScreenWidthDp: "+config.smallestScreenWidthDp + "\n" +
                    "screenWidthDp: "+config.screenWidthDp + "\n" +
                    "screenHeightDp: "+config.screenHeightDp + "\n" +
                    "qualifer: "+ getString(R.string.qualifier) + "\n\n" +
                    "Пиксельный коэффициент: "+(int)Math.ceil(config.densityDpi / 160.0);

            Utility.showAlert("Внимание!", str, false);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setStatusBarColor(int color){

        // Below API 21 the call does nothing. Clearing the translucent flag and setting
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for setStatusBarColor to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }

    }


    /**
     * Forwards debug logging to MyClass.Log.d so log calls in this class share its handling.
     */
    public static class Log{
        public static int d(String tag, String text){
            return MyClass.Log.d(tag, text);
        }
    }


}
