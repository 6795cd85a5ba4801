/*
 * Shows one recipe and lets the user act on it: rating, favourites, servings, shopping list,
 * notes, their own review and other people's reviews. onCreateView builds a Recipe from recipe_id,
 * fills every block from its JSON and wires the handlers. User actions go through Recipe methods;
 * server replies arrive through Volley listeners, which update counters and show toasts. The
 * handlers share the fields recipe, portions and the comment paging values. setRecipeID must come
 * before onCreateView, because the Recipe is built there. onStart reports the view once and runs a
 * one-shot onStartRunnable, which the login flow uses to finish an action after signing in.
 */
package ru.dalnoto.myrecipes_microwave.recipes;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Response;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.NativeAd;
import com.appodeal.ads.NativeMediaView;
import com.appodeal.ads.native_ad.views.NativeAdViewAppWall;
import com.squareup.picasso.Picasso;
import com.yandex.mobile.ads.nativeads.NativeAdEventListener;
import com.yandex.mobile.ads.nativeads.NativeAdLoader;
import com.yandex.mobile.ads.nativeads.NativeGenericAd;
import com.yandex.mobile.ads.nativeads.template.NativeBannerView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalnoto.myrecipes_microwave.MainActivity;
import ru.dalnoto.myrecipes_microwave.R;
import ru.dalnoto.myrecipes_microwave.abstracts.MyFragment;
import ru.dalnoto.myrecipes_microwave.abstracts.MyListItem;
import ru.dalnoto.myrecipes_microwave.classes.FragmentsManager;
import ru.dalnoto.myrecipes_microwave.classes.Recipe;
import ru.dalnoto.myrecipes_microwave.classes.Shopping;
import ru.dalnoto.myrecipes_microwave.classes.Utility;
import ru.dalnoto.myrecipes_microwave.profile.LoginFragment;
import ru.dalnoto.myrecipes_microwave.utils.Network;

public class RecipeFragment extends MyFragment {

    private final String CLASS_NAME = "RECIPE_FRAGMENT";
    /**
     * Length in milliseconds of each half of the review-list fade, so one re-render fades out for
     * 150 ms and back in for 150 ms.
     */
    private final int FADE_ANIM_DURATION = 150;
    /**
     * One-shot action that onStart runs and then clears. The login path in setRecipeMyRate sets it
     * on the reopened fragment to apply the pending vote.
     */
    private Runnable onStartRunnable;
    /**
     * Rebuilt on every onCreateView from recipe_id. Every handler in this class reads and writes
     * recipe data through this object.
     */
    public Recipe recipe;
    private int recipe_id;
    private TextView txtPortionsCount;
    private TextView txtPortions;
    /**
     * Handed to FragmentsManager.setCurFragment in onStart so the manager knows this screen is
     * current.
     */
    protected int fragment_idx = FragmentsManager.FRM_RECIPE;
    /**
     * Current serving count. It starts from the JSON "portions" (1 when missing); the minus button
     * stops at 1 and the plus button stops at 10.
     */
    private int portions;
    private ScrollView scrollView;
    private CheckBox chkAllChecker;
    private Button addNotesButton;
    private TextView txtNotesText;
    private Button addCommentButton;
    private ImageView imgMyCommentEdit;
    private ImageView imgMyCommentDelete;
    private TextView txtMyComment;
    private NativeBannerView mNativeBannerView;
    private NativeAdLoader mNativeAdLoader;
    private ImageView iconFavority;
    private ImageView iconBigLike;
    private ImageView iconBigDislike;
    private TextView txtLike;
    private TextView txtDislike;
    // данные для блока отзывов
    private Spinner spinnerUseful;
    private MyFragment parent;
    /**
     * Zero-based page of the review list; the shown page label is this plus one.
     */
    private int curCommentsPage = 0;
    /**
     * Page count for the current sort, refreshed by createCommentsBlock; the next button will not
     * go past it.
     */
    private int curCommentsPagesCount = 0;
    /**
     * Makes sure the recipe view is sent to the server at most once per setRecipeID.
     */
    private boolean isOpenStatSended = false;
    /**
     * Tab layout shared through FragmentsManager, so listeners added here outlive this view unless
     * removed.
     */
    private TabLayout tl;
    /**
     * Kept so the next onCreateView can remove the listener it replaces.
     */
    private TabLayout.OnTabSelectedListener tabSelectedListener;
    /**
     * Number shown before the ad title in showNativeAd's snackbar; it goes up by one for each ad
     * shown.
     */
    private int mNativeCounter = 0;

    public Runnable getOnStartRunnable() {
        return onStartRunnable;
    }

    public void setOnStartRunnable(Runnable onStartRunnable) {
        this.onStartRunnable = onStartRunnable;
    }

    /**
     * Same as getInstance(MainActivity) with a null activity.
     */
    public static RecipeFragment getInstance() {
        return getInstance((MainActivity) null);
    }

    /**
     * The arguments bundle stays empty; the recipe id is not passed here but through setRecipeID.
     */
    public static RecipeFragment getInstance(MainActivity activity) {

        Bundle arguments = new Bundle();
        RecipeFragment fragment = new RecipeFragment();
        fragment.setArguments(arguments);
        fragment.activity = activity;
        return fragment;
    }

    /**
     * Stores the calling fragment in parent instead of setting the activity.
     */
    public static RecipeFragment getInstance(MyFragment parent) {

        Bundle arguments = new Bundle();
        RecipeFragment fragment = new RecipeFragment();
        fragment.setArguments(arguments);
        fragment.parent = parent;
        return fragment;
    }

    /**
     * Clearing the flag lets a newly opened recipe be reported again in onStart. Its comments
     * start on the first page.
     */
    public void setRecipeID(int id) {
        this.recipe_id = id;
        this.isOpenStatSended = false;
        this.curCommentsPage = 0;
    }

    /**
     * Sets the title, layout and tab-layout index that MyFragment uses to inflate and label this
     * screen.
     */
    public RecipeFragment() {
        this.title_res_id = R.string.recipeTitle;
        this.layout_res_id = R.layout.recipe;
        this.tab_layout_index = FragmentsManager.TL_RECIPE;
    }

    /**
     * Called each time the fragment's view is needed. It reloads the recipe and rebinds every
     * block and handler, so a new recipe_id shows up on the reused view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(CLASS_NAME, "call onCreateView");
        isBackClicked = false;
        onShow();
        // The view is inflated only once. Later calls reuse it, and each setOnClickListener below
        // replaces the handler from the previous call.
        if (rootView == null) {
            rootView = super.onCreateView(inflater, container, savedInstanceState);
        }
        final ImageView imgPhoto = (ImageView) rootView.findViewById(R.id.imgPhoto);
        final ImageView imgAuthor = (ImageView) rootView.findViewById(R.id.imgAuthor);
        final TextView txtAuthor = (TextView) rootView.findViewById(R.id.txtAuthor);
        final TextView txtRecipeName = (TextView) rootView.findViewById(R.id.recipe_name);
        final TextView txtMessagesCount = (TextView) rootView.findViewById(R.id.txtMessagesCount);
        txtLike = (TextView) rootView.findViewById(R.id.txtLike);
        txtDislike = (TextView) rootView.findViewById(R.id.txtDislike);
        final TextView txtRecipeDur = (TextView) rootView.findViewById(R.id.txtRecipeDur);
        iconFavority = (ImageView) rootView.findViewById(R.id.iconFavority);
        final ImageView iconShare = (ImageView) rootView.findViewById(R.id.iconShare);
        final TextView txtMenu = (TextView) rootView.findViewById(R.id.txtMenu);
        final TextView txtRecipeAppliance = (TextView) rootView.findViewById(R.id.txtRecipeAppliance);
        final TextView txtRecipeDescription = (TextView) rootView.findViewById(R.id.txtRecipeDescription);
        final JSONObject json;
        tl = (FragmentsManager.getFragmentTablayout(tab_layout_index));
        scrollView = (ScrollView) rootView.findViewById(R.id.recipeScrollView);
        // Uses whatever recipe_id holds at this moment, which is 0 if setRecipeID was never
        // called.
        recipe = new Recipe(getActivity(), recipe_id);
        recipe.setClient(this.client);
        json = recipe.getJson();
        // optString gives an empty string when the key is missing, which leads to the no-review
        // state of the controls.
        final String myComment = recipe.getMycomment().optString("comment");
        // 0 means no vote; 1 and -1 match setRateIconsValue.
        final int myRate = recipe.getJson().optInt("myrate", 0);
        portions = json.optInt("portions", 1);
        final String descr = recipe.getJson().optString("descr");

        final ImageView iconMessage = (ImageView) rootView.findViewById(R.id.iconMessage);
        // Tapping the message icon scrolls smoothly to the review block.
        iconMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.recipeScrollView);
                View childView = rootView.findViewById(R.id.clCommentsBlock);
                scrollToView(scrollView, childView);
            }
        });

        // getString throws when "imgUrl" is missing. The catch then leaves the photo view as it
        // was.
        try {
            String imgUrl = json.getString("imgUrl");
            Picasso.with(getActivity())
                    .load(imgUrl)
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.no_connection)
                    .error(R.drawable.no_connection)
                    .into(imgPhoto);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The avatar is cropped to a circle. The alert drawable shows while it loads and avatar3
        // shows if the load fails.
        try {
            String avatar = json.getString("avatar");
            Picasso.with(getActivity())
                    .load(avatar)
                    .fit()
                    .centerCrop()
                    .transform(new CropCircleTransformation())
                    .placeholder(R.drawable.alert)
                    .error(R.drawable.avatar3)
                    .into(imgAuthor);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Spinner spinnerDoze = (Spinner) rootView.findViewById(R.id.spinnerDoze);
        // A new serving choice recomputes the nutrition text; see showCaloricInfo for how the
        // position is used.
        spinnerDoze.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showCaloricInfo(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Draws the nutrition text at once for the current selection rather than waiting for the
        // listener.
        showCaloricInfo(spinnerDoze.getSelectedItemPosition());


        iconBigLike = (ImageView) rootView.findViewById(R.id.iconBigLike);
        iconBigDislike = (ImageView) rootView.findViewById(R.id.iconBigDislike);
        // рисуем значки в зависимости от сохраненного ранее рейтинга
        setRateIconsValue(myRate);
        // One try for all these fields: the first missing key throws, and every later line in the
        // block is skipped, including the favourite icon and the appliance row.
        try {
            txtAuthor.setText(json.getString("author"));
            txtRecipeName.setText(json.getString("title"));
            txtMessagesCount.setText(json.getString("commentCount"));
            txtLike.setText(json.getString("rlike"));
            txtDislike.setText(json.getString("rdislike"));
            txtRecipeDur.setText(Utility.minutesToSring(json.getInt("duration")));
            updateFavorityView();
            txtMenu.setText(recipe.loadMenuTypes());
            String appliance = recipe.loadAppliance();
            // The appliance row, both icon and text, shows only when the recipe names one.
            if (!appliance.isEmpty()) {
                txtRecipeAppliance.setText(appliance);
                rootView.findViewById(R.id.iconRecipeAppliance).setVisibility(View.VISIBLE);
                txtRecipeAppliance.setVisibility(View.VISIBLE);
            } else {
                rootView.findViewById(R.id.iconRecipeAppliance).setVisibility(View.GONE);
                txtRecipeAppliance.setVisibility(View.GONE);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The description is HTML and is rendered through Html.fromHtml; an empty description
        // hides the view.
        if (!descr.isEmpty()) {
            txtRecipeDescription.setText(Html.fromHtml(descr));
            txtRecipeDescription.setVisibility(View.VISIBLE);
        } else {
            txtRecipeDescription.setVisibility(View.GONE);
        }

        // Toggles the favourite. val is the new state, true when "fav" is now 0. The icon is then
        // redrawn, and the snackbar text and colour follow val.
        iconFavority.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    boolean val = (json.getInt("fav") == 0);
                    recipe.updateFavority(val);
                    updateFavorityView();
                    Utility.showSnackbar(
                            view,
                            val ? getString(R.string.recipeAddToFavority) : getString(R.string.recipeDelFromFavority),
                            getResources().getColor(val ? R.color.colorGreen1 : R.color.colorAccent)
                    );
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        iconShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int def_portions = recipe.getJson().optInt("portions", 1);
                // Scale factor for the shared text. Example: 2 default servings shown as 5 gives
                // 2.5. If the JSON has no portions, it counts 1 serving, as the screen shows.
                float curPortionsRate = (float) portions / def_portions;
                String chooseTitle = getString(R.string.recipeShareViaTitle);
                String sharerSubject = String.format(getString(R.string.recipeShareSubject), json.optString("title"));
                String sharerText = Html.fromHtml(recipe.createShareBodyText(curPortionsRate)).toString();
                Utility.share(activity, chooseTitle, sharerSubject, sharerText);

            }
        });

        // A like sends 1 to setRecipeMyRate; the dislike handler below sends -1.
        iconBigLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setRecipeMyRate(1);
            }
        });

        iconBigDislike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setRecipeMyRate(-1);
            }
        });

        final ListView lv = (ListView) rootView.findViewById(R.id.listIngredients);
        // A tap on an ingredient checkbox updates both the adapter's item and the recipe's
        // composition entry at the same position. addIngredientsToShoppingList reads the adapter's
        // items.
        RecipeIngredientsAdapterListener recipeIngredientsAdapterListener = new RecipeIngredientsAdapterListener() {
            @Override
            public void OnClickListener(View itemView, int position) {
                CheckBox chkBox = (CheckBox) itemView;
                RecipeIngredientsAdapter adapter = (RecipeIngredientsAdapter) lv.getAdapter();
                MyListItem item = adapter.getData().get(position);
                item.setChecked(chkBox.isChecked());
                recipe.checkCompositionItem(position, chkBox.isChecked());
            }
        };
        RecipeIngredientsAdapter adapter = new RecipeIngredientsAdapter(getActivity(), recipeIngredientsAdapterListener);
        // ArrayList.clone copies the list but not its items, so the adapter and the recipe hold
        // the same MyListItem objects.
        adapter.setData((ArrayList<MyListItem>) recipe.getComposition().clone());
        lv.setAdapter(adapter);
        // Sizes the ListView to its rows so that, inside the ScrollView, it shows the whole list
        // instead of scrolling on its own.
        Utility.setListViewHeightBasedOnChildren(lv);

        chkAllChecker = (CheckBox) rootView.findViewById(R.id.chkAllChecker);
        chkAllChecker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Walks the row views the ListView currently has and uses each index i as the
                // composition position. setChecked changes the checkbox without firing its click
                // listener.
                for (int i = 0; i < lv.getChildCount(); i++) {
                    CheckBox chk = (CheckBox) lv.getChildAt(i).findViewById(R.id.checkBox);
                    CheckBox allChecker = (CheckBox) view;
                    chk.setChecked(allChecker.isChecked());
                    recipe.checkCompositionItem(i, allChecker.isChecked());
                }
            }
        });

        // The select-all box starts unchecked each time the view is built.
        chkAllChecker.setChecked(false);

        Button addToCartButton = (Button) rootView.findViewById(R.id.addToCartButton);
        addToCartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addIngredientsToShoppingList(lv);
            }
        });

        txtPortionsCount = (TextView) rootView.findViewById(R.id.txtPortionsCount);
        txtPortionsCount.setText(Integer.toString(portions));

        txtPortions = (TextView) rootView.findViewById(R.id.txtPortions);
        // getQuantityString picks the plural form for the count and also inserts the number into
        // it.
        String portionsStr = getResources().getQuantityString(R.plurals.portion_plurals, portions, portions);
        txtPortions.setText(portionsStr);

        ImageView iconDecPortion = (ImageView) rootView.findViewById(R.id.iconDecPortion);
        ImageView iconIncPortion = (ImageView) rootView.findViewById(R.id.iconIncPortion);

        // Decreasing stops at 1: from 1 the count stays 1, but the text and quantities are still
        // refreshed.
        iconDecPortion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, getString(R.string.recipeDecPortion), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
                if (portions - 1 > 0) {
                    portions--;
                }
                txtPortionsCount.setText(Integer.toString(portions));
                recalcIngredients(portions, lv);
                String portionsStr = getResources().getQuantityString(R.plurals.portion_plurals, portions, portions);
                txtPortions.setText(portionsStr);
            }
        });

        // Increasing stops at 10: from 10 the count stays 10. Each step rescales the ingredients
        // against the recipe's default servings.
        iconIncPortion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, getString(R.string.recipeIncPortion), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
                if (portions + 1 <= 10) {
                    portions++;
                }
                txtPortionsCount.setText(Integer.toString(portions));
                recalcIngredients(portions, lv);
                String portionsStr = getResources().getQuantityString(R.plurals.portion_plurals, portions, portions);
                txtPortions.setText(portionsStr);
            }
        });

        // Fills the cooking steps from recipe.getCooking().
        createCookingBlock();

        Button startCookingButton = (Button) rootView.findViewById(R.id.startCookingButton);
        // For now this button only shows a snackbar.
        startCookingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Клик по startCookingButton", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        ImageView imageEditNotes = (ImageView) rootView.findViewById(R.id.imageEditNotes);
        // The edit icon, the add button and a tap on the notes text all open the same notes
        // dialog.
        imageEditNotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editNotes();
            }
        });

        addNotesButton = (Button) rootView.findViewById(R.id.addNotesButton);
        addNotesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editNotes();
            }
        });

        txtNotesText = (TextView) rootView.findViewById(R.id.txtNotesText);
        // optString gives an empty string when there are no notes, so the add button shows and the
        // text is cleared.
        try {
            String notes = json.optString("notes");
            if (!notes.isEmpty()) {
                addNotesButton.setVisibility(View.GONE);
                txtNotesText.setText(notes);
            } else {
                addNotesButton.setVisibility(View.VISIBLE);
                txtNotesText.setText("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        txtNotesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editNotes();
            }
        });

        /**
         * Блок отзывов
         */
        imgMyCommentDelete = (ImageView) rootView.findViewById(R.id.imgMyCommentDelete);
        // Review block: delete asks for confirmation first, while edit, add and a tap on the
        // review text all go to editMyComment.
        imgMyCommentDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteRecipeMyComment();
            }
        });

        imgMyCommentEdit = (ImageView) rootView.findViewById(R.id.imgMyCommentEdit);
        imgMyCommentEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editMyComment();
            }
        });

        addCommentButton = (Button) rootView.findViewById(R.id.addCommentButton);
        addCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editMyComment();
            }
        });

        txtMyComment = (TextView) rootView.findViewById(R.id.txtMyComment);
        txtMyComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editMyComment();
            }
        });

        // Sets the review controls from the saved review loaded above.
        showRecipeMyCommentControls(myComment);

        spinnerUseful = (Spinner) rootView.findViewById(R.id.spinnerUseful);
        // A new sort order goes back to page 0 and re-renders the list with a fade.
        spinnerUseful.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                curCommentsPage = 0;

                hideAndShowCommentsBlock();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // First render of the review list. It also sets curCommentsPagesCount, which the next
        // button depends on.
        createCommentsBlock();

        Button btnCommentNavPrev = (Button) rootView.findViewById(R.id.btnCommentNavPrev);
        btnCommentNavPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Going back stops at page 0, and nothing is re-rendered at the first page.
                if ((curCommentsPage - 1) >= 0) {
                    curCommentsPage--;
                    hideAndShowCommentsBlock();
                }
            }
        });

        Button btnCommentNavNext = (Button) rootView.findViewById(R.id.btnCommentNavNext);
        btnCommentNavNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Going forward stops at the last page, curCommentsPagesCount - 1.
                if ((curCommentsPage + 1) < curCommentsPagesCount) {
                    curCommentsPage++;
                    hideAndShowCommentsBlock();

                }
            }
        });

        // Tab 0 goes back once, guarded by isBackClicked, which is reset in onCreateView. Tabs 1
        // to 3 scroll to the photo, ingredients and cooking blocks. Reselecting a tab runs the
        // same code. The listener of an earlier onCreateView is removed from the shared tab layout
        // first.
        tl.removeOnTabSelectedListener(tabSelectedListener);
        tabSelectedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.d(CLASS_NAME, "call onTabSelected tab:" + tab.getText() + " position:" + tab.getPosition());
                if (tab.getPosition() == 0 && isBackClicked == false) {
                    onBackPressed();
                    isBackClicked = true;
                    scrollView.scrollTo(0, 0);
                } else if (tab.getPosition() == 1) {
                    View childView = rootView.findViewById(R.id.clPhotoBlock);
                    scrollToView(scrollView, childView);
                } else if (tab.getPosition() == 2) {
                    View childView = rootView.findViewById(R.id.clIngredientsBlock);
                    scrollToView(scrollView, childView);
                } else if (tab.getPosition() == 3) {
                    View childView = rootView.findViewById(R.id.clCookingBlock);
                    scrollToView(scrollView, childView);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                onTabSelected(tab);
            }
        };
        tl.addOnTabSelectedListener(tabSelectedListener);

        // Нативный баннер

        Log.d(CLASS_NAME, "NATIVE BLOCK" );
        // Passes the placement name "RecipeTop" and the three ad views from this layout to
        // activity.adm.showNativeAd.
        activity.adm.showNativeAd("RecipeTop", rootView.findViewById(R.id.native_template), rootView.findViewById(R.id.native_ad_view_app_wall), rootView.findViewById(R.id.appodeal_media_view_content));

        return rootView;
    }

    /**
     * Attaches a listener that only logs the ad's open, close and leave-app events, then puts the
     * ad into mNativeBannerView and makes it visible. mNativeBannerView must be assigned before
     * this is called.
     */
    private void bindNativeAd(NativeGenericAd nativeGenericAd) {
        // Register a native event listener to get ad lifecycle callbacks.
        nativeGenericAd.setAdEventListener(new NativeAdEventListener() {
            @Override
            public void onAdClosed() {
                // Called when an ad has been closed.
                Log.d(CLASS_NAME, "onAdClosed");
            }

            @Override
            public void onAdLeftApplication() {
                // Called when an ad causes the user to leave the app.
                Log.d(CLASS_NAME, "onAdLeftApplication");

            }

            @Override
            public void onAdOpened() {
                // Called when an ad is opened over the current interface of the app.
                Log.d(CLASS_NAME, "onAdOpened");

            }
        });
        mNativeBannerView.setAd(nativeGenericAd);
        mNativeBannerView.setVisibility(View.VISIBLE);

    }

    /**
     * Takes the first Appodeal native ad, if one is loaded, and shows it.
     */
    public void showNativeAd() {
        List<NativeAd> ads = Appodeal.getNativeAds(1);
        // With no native ad loaded there is nothing to show.
        if (ads.isEmpty()) return;
        NativeAd ad = ads.get(0);
        // The snackbar shows the running counter and the ad title, for example "0 Title" for the
        // first ad.
        Utility.showSnackbar(
                rootView,
                (mNativeCounter++ + " " + ad.getTitle()),
                Color.BLUE
        );
        NativeAdViewAppWall adView;
        if (ad != null) {
            // These ad views are looked up in the activity, not in rootView.
            adView = activity.findViewById(R.id.native_ad_view_app_wall);
            adView.setNativeAd(ad);
            NativeMediaView nativeMediaView = (NativeMediaView) activity.findViewById(R.id.appodeal_media_view_content); // добавляем класс для проигрывания медиа контента.
            // A video ad is given the media view to play in; otherwise that view is hidden.
            if (ad.containsVideo()) {
                ad.setNativeMediaView(nativeMediaView);
            } else { // добавляем деактивацию медиаконтента.
                nativeMediaView.setVisibility(View.GONE);
            }
            // Registers the whole ad view for clicks and impressions, then shows it.
            ad.registerViewForInteraction(adView);
            adView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the user's vote for the recipe. If offline, it shows a toast and stops. A signed-in
     * user gets a snackbar for any non-zero vote, even when the vote matches the stored one, and
     * in that case nothing is sent. A negative user ID shows the login prompt. Any other ID sends
     * the vote and redraws the icons at once, without waiting for the reply.
     */
    public void setRecipeMyRate(int rate) {
        Log.d(CLASS_NAME, "call setRecipeMyRate rate:" + rate);
        int connectionStatus = Network.getConnectivityStatus(activity);
        if (connectionStatus == Network.TYPE_NOT_CONNECTED) {
            Utility.showToast(
                    getString(R.string.needInetConnection),
                    getResources().getColor(R.color.colorAccent)
            );
            return;
        }
        // The snackbar comes before the same-vote check, so tapping the same icon again still
        // shows it.
        if (client.getUserID() > 0) {
            if (rate != 0) {
                Utility.showSnackbar(
                        rootView,
                        (rate > 0) ? getString(R.string.recipeMyCommentSetLike) : getString(R.string.recipeMyCommentSetDisLike),
                        getResources().getColor((rate > 0) ? R.color.colorGreen1 : R.color.colorAccent)
                );
            }
        }
        // "myrate" defaults to 0, so a vote of 0 with no stored value also returns here.
        if (recipe.getJson().optInt("myrate") == rate) {
             return;
        }

        // Only negative IDs count as signed out; an ID of 0 passes on to the request below.
        if (client.getUserID() < 0) {
            showNeedLogin(
                    R.string.needLoginMessage,
                    new Runnable() {
                        @Override
                        public void run() {
                            // Opens the login screen with FRM_LOGIN. After login, FRM_RECIPE
                            // reopens the recipe, which applies the vote in onStart.
                            LoginFragment loginFragment = (LoginFragment) FragmentsManager.changeContentFragment(FragmentsManager.FRM_LOGIN, false);
                            loginFragment.setAfterLoginRun(
                                    new Runnable() {
                                        // val carries the vote into the anonymous Runnable; init
                                        // stores it and returns the Runnable so it can be passed
                                        // inline.
                                        int val;
                                        @Override
                                        public void run() {
                                            RecipeFragment recipeFragment = (RecipeFragment) FragmentsManager.changeContentFragment(FragmentsManager.FRM_RECIPE);
                                            recipeFragment.setOnStartRunnable(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Runs on the new fragment's onStart. After login
                                                    // the ID check passes, so the vote is sent there.
                                                    recipeFragment.setRecipeMyRate(val);
                                                }
                                            });
                                        }
                                        public Runnable init(int val) {
                                            this.val = val;
                                            return this;
                                        }
                                    }.init(rate)
                            );
                        }
                    },
                    null
            );
            return;
        }
        // The reply carries new_rlike and new_rdislike. These update the recipe and both counters;
        // if the reply cannot be parsed, it is only logged and the counters stay as they are.
        recipe.setRecipeMyRate(rate, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(CLASS_NAME, "call recipe.setRecipeMyRate.onResponse:" + response);
                try {
                    JSONObject json = new JSONObject(response);
                    recipe.updateRecipeRates(json.optInt("new_rlike"), json.optInt("new_rdislike"));
                    txtLike.setText(Integer.toString(json.optInt("new_rlike")));
                    txtDislike.setText(Integer.toString(json.optInt("new_rdislike")));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        // The icons change right away, whatever the server later answers.
        setRateIconsValue(rate);
    }

    /**
     * Shows a dialog that cannot be dismissed by tapping outside. Each button closes it and then
     * runs its runnable if one was given; a null runnable is skipped.
     */
    private void showNeedLogin(int messageResId, final Runnable runOkButton, final Runnable cancelButton) {
        Log.d(CLASS_NAME, "call showNeedLogin");

        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle(activity.getString(R.string.warningAlerTitle)).setMessage(activity.getString(messageResId));
        alert.setCancelable(false)
                .setNegativeButton(this.getString(R.string.needLoginCancelButton),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                if (cancelButton != null) cancelButton.run();
                            }
                        });
        alert.setPositiveButton(this.getString(R.string.needLoginOkButton),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.d(CLASS_NAME, "Cancel btn");
                        dialog.cancel();
                        if (runOkButton != null) runOkButton.run();
                    }
                });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    /**
     * Adds every checked ingredient in the adapter to the shopping list, with the recipe id and
     * the current serving count. If none is checked, it shows an error toast instead of the
     * success snackbar.
     */
    public void addIngredientsToShoppingList(ListView lv) {
        Log.d(CLASS_NAME, "call addIngredientsToShoppingList");
        Shopping shopping = new Shopping(activity);
        RecipeIngredientsAdapter adapter = (RecipeIngredientsAdapter) lv.getAdapter();
        int selectedCount = 0;
        for (MyListItem item : adapter.getData()) {
            if (item.getChecked()) {
                Log.d(CLASS_NAME, "ADD " + item.getTitle());
                shopping.addIngredient(recipe.getRecipeID(), this.portions, item);
                selectedCount++;
            }
        }
        adapter.getMult();
        if (selectedCount == 0) {
            Utility.showToast(
                    getString(R.string.recipeErrorNoSelectedIngredients),
                    getResources().getColor(R.color.colorAccent)
            );
        } else {
            Utility.showSnackbar(
                    rootView,
                    getString(R.string.recipeIngredientsAdded),
                    getResources().getColor(R.color.colorGreen1));
        }
    }

    /**
     * Rescales the shown quantities by current over default servings, computed as a float; 5
     * servings of a 2-serving recipe gives 2.5. Unlike sharing, a missing "portions" throws here,
     * and the quantities are left unscaled.
     */
    private void recalcIngredients(int portions, ListView lv) {
        Log.d(CLASS_NAME, "call recalcIngredients portions:" + portions);
        try {
            int def_portions = recipe.getJson().getInt("portions");
            RecipeIngredientsAdapter adapter = (RecipeIngredientsAdapter) lv.getAdapter();
            adapter.recalcIngredients((float) portions / (float) def_portions);
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Opens the notes dialog with this fragment as its parent; changeRecipeNotes is the public
     * method that saves and shows new notes.
     */
    public void editNotes() {
        Log.d(CLASS_NAME, "call editNotes");
        RecipeNotesDialogFragment notesDialog = new RecipeNotesDialogFragment();
        notesDialog.setParent(getThis());
        notesDialog.show(getActivity().getSupportFragmentManager(), "NotesDialog");
    }

    /**
     * Opens the review dialog. If offline, it shows a toast and stops; if the user ID is negative,
     * it offers login first. After login, the recipe screen is reopened and the dialog is shown
     * with getThis(), which is this fragment, the one that started the login.
     */
    public void editMyComment() {
        Log.d(CLASS_NAME, "call editMyComment");
        int connectionStatus = Network.getConnectivityStatus(activity);
        if (connectionStatus == Network.TYPE_NOT_CONNECTED) {
            Utility.showToast(
                    getString(R.string.needInetConnection),
                    getResources().getColor(R.color.colorAccent)
            );
            return;
        }
        if (client.getUserID() < 0) {
            showNeedLogin(
                    R.string.needLoginMessage,
                    new Runnable() {
                        @Override
                        public void run() {

                            final LoginFragment loginFragment = (LoginFragment) FragmentsManager.changeContentFragment(FragmentsManager.FRM_LOGIN, false);
                            loginFragment.setAfterLoginRun(
                                    new Runnable() {
                                        @Override
                                        public void run() {

                                            RecipeFragment recipeFragment = (RecipeFragment)FragmentsManager.changeContentFragment(FragmentsManager.FRM_RECIPE);
                                            RecipeMyCommentDialogFragment myCommentDialogFragment = new RecipeMyCommentDialogFragment();
                                            myCommentDialogFragment.setParent(getThis());
                                            myCommentDialogFragment.show(getActivity().getSupportFragmentManager(), "MyCommenDialog");
                                        }
                                    }
                            );
                        }
                    },
                    null
            );
            return;
        }
        RecipeMyCommentDialogFragment myCommentDialogFragment = new RecipeMyCommentDialogFragment();
        myCommentDialogFragment.setParent(getThis());
        myCommentDialogFragment.show(getActivity().getSupportFragmentManager(), "MyCommenDialog");
    }

    /**
     * Builds the two nutrition lines. The parameter is the serving spinner position. Position 0
     * divides by 1 and shows the stored values. Any other position divides every value by
     * weight/100: weight 250 and caloric 500 give 250/100 = 2.5, so it shows 100 g and 200 kcal. A
     * missing key reads as NaN through optDouble.
     */
    public void showCaloricInfo(int radioGroupID) {
        String[] keyName = {"weigth", "caloric", "protein", "fat", "carbohydrate"};
        HashMap<String, Double> vars = new HashMap<String, Double>();
        try {
            for (int i = 0; i < keyName.length; i++) {
                vars.put(keyName[i], recipe.getJson().optDouble(keyName[i]));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Double radioRate;
        radioRate = (radioGroupID == 0) ? 1.0 : vars.get("weigth") / 100;
        String info = "";
        String info1 = "";
        Double value = 0.0;
        String g = getActivity().getString(R.string.recipeInfoGramm);

        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
        symbols.setGroupingSeparator(' ');
        symbols.setDecimalSeparator('.');
        // "###.0" always gives one decimal and no required integer digit, so 12.34 shows as "12.3"
        // and 0.5 as ".5".
        DecimalFormat decimalFormat = new DecimalFormat("###.0", symbols);

        for (int i = 0; i < keyName.length; i++) {
            value = 0.0;
            try {
                value = vars.get(keyName[i]) / radioRate;
            } catch (Exception e) {
                e.printStackTrace();
            }
            switch (keyName[i]) {
                case "weigth":
                    // Weight and calories are cut to whole numbers by intValue, so 199.9 shows as
                    // 199.
                    info += value.intValue() + " " + getActivity().getString(R.string.recipeGramm) + " / ";
                    break;
                case "caloric":
                    info += value.intValue() + " " + getActivity().getString(R.string.textKkal);
                    break;
                case "protein":
                    info1 += getActivity().getString((R.string.recipeProtein)) + " " + decimalFormat.format( value ) + g + ", ";
                    break;
                case "fat":
                    info1 += getActivity().getString((R.string.recipeFat)) + " " + decimalFormat.format( value ) + g + ", ";
                    break;
                case "carbohydrate":
                    info1 += getActivity().getString((R.string.recipeCarbohydrate)) + " " + decimalFormat.format( value ) + g;
                    break;
            }
        }
        TextView txtRecipeCalInfo = (TextView) rootView.findViewById(R.id.txtRecipeCalInfo);
        txtRecipeCalInfo.setText(info);

        TextView txtRecipeCalInfo1 = (TextView) rootView.findViewById(R.id.txtRecipeCalInfo1);
        txtRecipeCalInfo1.setText(info1);
    }

    /**
     * Saves the notes through the recipe, shows them and hides the add-notes button, then confirms
     * with a green snackbar.
     */
    public void changeRecipeNotes(String notes) {
        Log.d(CLASS_NAME, "call changeRecipeNotes notes: " + notes);
        recipe.updateNotes(notes);
        txtNotesText.setText(notes);
        addNotesButton.setVisibility(View.GONE);
        Utility.showSnackbar(
                rootView,
                getString(R.string.recipeNotesSaved),
                getResources().getColor(R.color.colorGreen1));
    }

    /**
     * Sends the review only when it differs from the saved one, but always redraws the controls at
     * once. The success toast needs status "success" in the reply. Any other status shows nothing,
     * and a reply that cannot be parsed shows the error toast.
     */
    public void changeRecipeMyComment(String comment) {
        Log.d(CLASS_NAME, "call changeRecipeMyComment comment:" + comment);
        if (!recipe.getMycomment().optString("comment").equals(comment)) {
            recipe.updateMyComment(comment, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d(CLASS_NAME, "call recipe.updateMyComment.onResponse:" + response);
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.optString("status").equals("success")) {
                            Utility.showToast(
                                    getString(R.string.recipeCommentSended),
                                    getResources().getColor(R.color.colorGreen1));


                        }
                    } catch (Exception e) {
                        Utility.showToast(
                                getString(R.string.recipeCommentSendError),
                                getResources().getColor(R.color.colorAccent));

                        e.printStackTrace();
                    }
                }
            });
        }
        showRecipeMyCommentControls(comment);

    }

    /**
     * With an empty review it shows the placeholder text and the add button. With text it shows
     * the text and the edit and delete icons.
     */
    public void showRecipeMyCommentControls(String comment) {
        Log.d(CLASS_NAME, "call showRecipeMyCommentControls comment:" + comment);
        txtMyComment.setText(!comment.isEmpty() ? comment : getString(R.string.recipeMyCommentEmpty));
        if (!comment.isEmpty()) {
            addCommentButton.setVisibility(View.GONE);
            imgMyCommentEdit.setVisibility(View.VISIBLE);
            imgMyCommentDelete.setVisibility(View.VISIBLE);
        } else {
            addCommentButton.setVisibility(View.VISIBLE);
            imgMyCommentEdit.setVisibility(View.GONE);
            imgMyCommentDelete.setVisibility(View.GONE);
        }
    }

    /**
     * 1 fills the like icon, -1 the dislike icon, 0 leaves both unfilled.
     */
    public void setRateIconsValue(int rate) {

        // Values other than -1, 0 and 1 leave both icons unchanged.
        if (rate == 0) {
            iconBigLike.setImageResource(R.drawable.big_like);
            iconBigDislike.setImageResource(R.drawable.big_dislike);
        }

        if (rate == 1) {
            iconBigLike.setImageResource(R.drawable.big_likef);
            iconBigDislike.setImageResource(R.drawable.big_dislike);
        }

        if (rate == -1) {
            iconBigLike.setImageResource(R.drawable.big_like);
            iconBigDislike.setImageResource(R.drawable.big_dislikef);
        }

    }

    /**
     * Asks for confirmation. On yes it sends the delete with the saved comment_id, or -1 when
     * there is none, and clears the review controls at once instead of waiting for the reply.
     */
    private void deleteRecipeMyComment() {
        Log.d(CLASS_NAME, "call deleteRecipeMyComment");

        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle(activity.getString(R.string.warningAlerTitle)).setMessage(getString(R.string.recipeConfirmDelete));
        alert.setCancelable(false)
                .setNegativeButton(getString(R.string.recipeConfirmDeleteNo),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Log.d(CLASS_NAME, "No btn");
                                dialog.cancel();
                            }
                        });
        alert.setPositiveButton(getString(R.string.recipeConfirmDeleteYes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.d(CLASS_NAME, "Yes btn");
                        dialog.cancel();
                        recipe.deleteMyComment(recipe.getMycomment().optInt("comment_id", -1), new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.d(CLASS_NAME, "call recipe.deleteMyComment.onResponse:" + response);
                                try {
                                    JSONObject json = new JSONObject(response);
                                    if (json.optString("status").equals("success")) {
                                        Utility.showToast(
                                                getString(R.string.recipeCommentDeleted),
                                                getResources().getColor(R.color.colorGreen1));


                                    }
                                } catch (Exception e) {
                                    Utility.showToast(
                                            getString(R.string.recipeCommentSendError),
                                            getResources().getColor(R.color.colorAccent));

                                    e.printStackTrace();
                                }
                            }
                        });
                        showRecipeMyCommentControls("");
                    }
                });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    private void createCookingBlock() {
        LayoutInflater ltInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout ln = (LinearLayout) rootView.findViewById(R.id.lnCooking);
        // Removes the steps from an earlier build so a reused view does not show them twice.
        ln.removeAllViews();
        for (MyListItem item : recipe.getCooking()) {
            View cookingItem = ltInflater.inflate(R.layout.recipe_cooking_item, null);
            ImageView img = (ImageView) cookingItem.findViewById(R.id.imgStepPhoto);
            int imgFile = item.getJson().optInt("image_id", -1);
            // A step without "image_id", or with a value of 0 or less, has its photo view removed
            // from the row, so it takes no space.
            if (imgFile <= 0) {
                ((ViewGroup) cookingItem).removeView(img);
            } else {
                Picasso.with(getActivity())
                        .load(item.getJson().optString("url"))
                        .fit()
                        .centerCrop()
                        .placeholder(R.drawable.alert)
                        .error(R.drawable.avatar)
                        .into(img);
            }
            TextView titleStep = (TextView) cookingItem.findViewById(R.id.titleStep);
            // The step number comes from the item's quantity, cast to int, and is put into the
            // step-title format string.
            titleStep.setText(String.format(getActivity().getString(R.string.recipeCookingStepTitle), (int) item.getQty()));
            TextView stepInfo = (TextView) cookingItem.findViewById(R.id.txtStepInfo);
            stepInfo.setText(item.getTitle());
            ln.addView(cookingItem);
        }
    }

    /**
     * Rebuilds the current page of reviews. It sets the 1-based page label, picks the sort and
     * refreshes the page count, which drives the navigation bar. Then it inflates one row per
     * review with date, author, text, rate and vote icons.
     */
    public void createCommentsBlock() {
        LayoutInflater ltInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout ln = (LinearLayout) rootView.findViewById(R.id.lnComments);
        ln.removeAllViews();
        TextView txtPaqeNumber = (TextView) rootView.findViewById(R.id.txtPaqeNumber);
        txtPaqeNumber.setText(Integer.toString(curCommentsPage + 1));
        // Spinner position 0 sends sort 0; every other position sends 1, the sort by rate.
        int sortByRate = spinnerUseful.getSelectedItemPosition() == 0 ? 0 : 1;
        // Review dates come as year-month-day and are shown as day.month.two-digit year.
        SimpleDateFormat fromUser = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat myFormat = new SimpleDateFormat("dd.MM.yy");
        curCommentsPagesCount = recipe.getCommentsPagesCount(sortByRate);
        // The navigation bar is hidden when there are fewer than 2 pages and shown again when a
        // later rebuild has more.
        if (curCommentsPagesCount < 2) {
            ((ConstraintLayout) rootView.findViewById(R.id.clNavigation)).setVisibility(View.GONE);
        } else {
            ((ConstraintLayout) rootView.findViewById(R.id.clNavigation)).setVisibility(View.VISIBLE);
        }
        ArrayList<MyListItem> data = recipe.loadComments(curCommentsPage, sortByRate);
        for (final MyListItem item : data) {
            View recipeComment = ltInflater.inflate(R.layout.recipe_comment, null);
            final View commentItem = recipeComment;
            try {
                // Links the row view to the item. setOtherCommentRateIcons finds the icons through
                // it, so this must come before that call.
                item.setData(commentItem);
                Date date = fromUser.parse(item.getJson().getString("dt"));
                ((TextView) recipeComment.findViewById(R.id.txtCommentDate)).setText(myFormat.format(date));
                ((TextView) recipeComment.findViewById(R.id.txtCommentAuthor)).setText(item.getJson().getString("user_name"));
                ((TextView) recipeComment.findViewById(R.id.txtCommentText)).setText(item.getTitle());
                ImageView imgCommentLike = (ImageView) commentItem.findViewById(R.id.imgCommentLike);
                // The tag carries the review item to the shared click handler.
                imgCommentLike.setTag(item);
                imgCommentLike.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setOtherCommentRate(view, 1);
                    }
                });
                ImageView imgCommentDisLike = (ImageView) commentItem.findViewById(R.id.imgCommentDisLike);
                imgCommentDisLike.setTag(item);
                imgCommentDisLike.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setOtherCommentRate(view, -1);
                    }
                });
                setOtherCommentRateIcons(item);
            } catch (Exception e) {
                // A review with a bad date or a missing field leaves the rest of its row unfilled,
                // but the row is still added.
                e.printStackTrace();
            }
            ln.addView(recipeComment);
        }

    }

    /**
     * Applies a vote on someone else's review. Only when it differs from the stored vote does it
     * send the request and adjust the total locally by removing the old vote and adding the new
     * one. A snackbar is shown either way.
     */
    private void setOtherCommentRate(View view, int newRate) {
        MyListItem item = (MyListItem) view.getTag();
        Log.d(CLASS_NAME, "call sendOtherCommentRate comment_id:" + item.getId() + " rate:" + newRate);
        int oldRate = item.getJson().optInt("myrate");
        if (oldRate != newRate) {
            recipe.setRecipeCommentRate(item.getId(), newRate, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d(CLASS_NAME, "call otherCommentRate.onResponse:" + response);

                }
            });

            try {
                int oldCommentRateVal = item.getJson().optInt("rate");
                // A total of 5 with old vote -1 and new vote 1 becomes 5 + 1 + 1 = 7; switching
                // from 0 to -1 gives 4.
                int newCommentRateVal = oldCommentRateVal - oldRate + newRate;
                item.getJson().put("myrate", newRate);
                item.getJson().put("rate", newCommentRateVal);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            setOtherCommentRateIcons(item);

            // если стоит сортировка по полезности, то комменты надо переставить местами
            if (spinnerUseful.getSelectedItemPosition() == 1) {
                hideAndShowCommentsBlock();
            }
        }
        Utility.showSnackbar(
                rootView,
                (newRate > 0) ? getString(R.string.recipeCommentLike) : getString(R.string.recipeMyCommentDisLike),
                getResources().getColor((newRate > 0) ? R.color.colorGreen1 : R.color.colorAccent)
        );
    }

    /**
     * Shows the review's total and its vote icons in the row linked by setData. Only votes 1 and
     * -1 change the icons; any other value keeps the icons of the freshly inflated row.
     */
    public void setOtherCommentRateIcons(MyListItem item) {
        Log.d(CLASS_NAME, "call setOtherCommentRateIcons comment:" + item);
        View view = (View) item.getData();
        ImageView like = (ImageView) view.findViewById(R.id.imgCommentLike);
        ImageView dislike = (ImageView) view.findViewById(R.id.imgCommentDisLike);
        int rateVal = item.getJson().optInt("myrate", 0);
        TextView txt = (TextView) view.findViewById(R.id.txtCommentRate);
        txt.setText(Integer.toString(item.getJson().optInt("rate")));


        if (rateVal == 1) {
            like.setImageResource(R.drawable.big_likef);
            dislike.setImageResource(R.drawable.big_dislike);
        }

        if (rateVal == -1) {
            like.setImageResource(R.drawable.big_like);
            dislike.setImageResource(R.drawable.big_dislikef);
        }

    }

    /**
     * A "fav" of 1 shows the filled icon, any other value the empty one. A missing key leaves the
     * icon as it is.
     */
    private void updateFavorityView() {
        try {
            iconFavority.setImageResource((recipe.getJson().getInt("fav") == 1) ? R.drawable.favority1 : R.drawable.favority);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds up each view's left and top offsets from the child up to mainParent, recursing through
     * the parents. Example: a view at top 40 inside a block at top 300 of the scroll content gives
     * y = 340. The view must sit inside mainParent.
     */
    private void getDeepChildOffset(final ViewGroup mainParent, final ViewParent parent, final View child, final Point accumulatedOffset) {
        ViewGroup parentGroup = (ViewGroup) parent;
        accumulatedOffset.x += child.getLeft();
        accumulatedOffset.y += child.getTop();
        if (parentGroup.equals(mainParent)) {
            return;
        }
        getDeepChildOffset(mainParent, parentGroup.getParent(), parentGroup, accumulatedOffset);
    }

    /**
     * Only the vertical offset is used; the scroll goes to the top edge of the view.
     */
    private void scrollToView(final ScrollView scrollView, final View view) {

        final Point childOffset = new Point(0, 0);
        getDeepChildOffset(scrollView, view.getParent(), view, childOffset);

        scrollView.smoothScrollTo(0, childOffset.y);
    }

    private AlphaAnimation fadeAnimation(float from, float to, long duration) {
        Log.d(CLASS_NAME, "call fadeAnimation startAlpha:" + from + " endAlpha:" + to + " duration:" + duration);
        AlphaAnimation animation = new AlphaAnimation(from, to);
        animation.setDuration(duration);
        // fillAfter keeps the end alpha, so the list stays invisible between the fade-out and the
        // rebuild.
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * Fades the review list out, rebuilds it with createCommentsBlock when the fade ends, then
     * fades it back in.
     */
    private void hideAndShowCommentsBlock() {

//Указываем анимацию для блока отзывов:
        AlphaAnimation animation = fadeAnimation(1.0f, 0.0f, FADE_ANIM_DURATION);
//Запускаем анимацию:
        LinearLayout ln = (LinearLayout) rootView.findViewById(R.id.lnComments);
        ln.startAnimation(animation);

//Добавляем обработчик событий, который будет вызван после того, как анимация закончится
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                createCommentsBlock();
                AlphaAnimation revAnim = fadeAnimation(0.0f, 1.0f, FADE_ANIM_DURATION);
                ln.startAnimation(revAnim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Marks this screen as current, scrolls to the top, and sends the view report once if
     * statistics are enabled. Then it runs and clears any pending onStartRunnable, so that action
     * happens only once.
     */
    @Override
    public void onStart() {
        Log.d(CLASS_NAME, "call RecipeFragment.onStart");
        super.onStart();
        FragmentsManager.setCurFragment(fragment_idx);
        onShow();
        // Each time the fragment starts, it shows the recipe from the top.
        scrollView.scrollTo(0, 0);
        if (!isOpenStatSended && activity.getSendStatistics()) {
            client.sendRecipeViewToServer(recipe_id);
            isOpenStatSended = true;
        }
        if (onStartRunnable != null) {
            onStartRunnable.run();
            onStartRunnable = null;
        }


    }

    @Override
    public void onShow() {
        super.onShow();
        // The recipe screen always closes the activity's search menu.
        activity.collapseSearchMenu();
    }

    /**
     * Scrolls to the top and lets FragmentsManager restore the back stack by this class's simple
     * name. It always returns true.
     */
    @Override
    public boolean onBackPressed() {
        Log.d(CLASS_NAME, "call RecipeFragment.onBackPressed");
        scrollView.scrollTo(0, 0);

        FragmentsManager.restoreBackStack(this.getClass().getSimpleName());
        return true;
    }

    /**
     * Gives anonymous inner classes a reference to the fragment, since this inside them is the
     * inner object.
     */
    public RecipeFragment getThis(){
        return this;
    }



}
