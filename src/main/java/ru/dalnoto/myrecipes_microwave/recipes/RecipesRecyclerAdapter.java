/*
 * Shows a list of items, each carrying a JSON object, as recipe rows in a RecyclerView.
 * onCreateViewHolder inflates a row, and ViewHolder looks up its child views once.
 * onBindViewHolder reads fields from the item's JSON to fill those views, and Picasso loads the
 * photo and the avatar. The constructor keeps the caller's list reference, so the caller and the
 * adapter share the data. After the caller changes that list or swaps it with setmDataset, it
 * should call updateAdapterData so the rows are redrawn.
 */
package ru.dalnoto.myrecipes_microwave.recipes;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import org.json.JSONException;

import ru.dalnoto.myrecipes_microwave.R;
import ru.dalnoto.myrecipes_microwave.abstracts.MyListItem;
import ru.dalnoto.myrecipes_microwave.classes.Utility;

/**
 * RecyclerAdapter showing recipe rows built from JSON list items.
 */
public class RecipesRecyclerAdapter extends RecyclerView.Adapter<RecipesRecyclerAdapter.ViewHolder> {
    /**
     * Log tag, used only when the recipe photo fails to load.
     */
    private final static String CLASS_NAME = "RECIPE_RECYCLER_ADAPTER";
    /* Our dataset */
    private ArrayList<MyListItem> mDataset;

    public ArrayList<MyListItem> getmDataset() {
        return mDataset;
    }

    /**
     * Only swaps the reference and does not notify the RecyclerView, so a call to
     * updateAdapterData must follow.
     */
    public void setmDataset(ArrayList<MyListItem> mDataset) {
        this.mDataset = mDataset;
    }

    public RecipesRecyclerAdapter(ArrayList<MyListItem> myDataset) {
        mDataset = myDataset;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder vh = null;
        try {
            // attachToRoot is false because the RecyclerView attaches the row itself; passing
            // parent still gives the row its layout params.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tab_cats_recipes_row, parent, false);
            vh = new ViewHolder(v);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // position comes from the RecyclerView and indexes the shared list directly, so the list
        // must not shrink without a notify.
        final MyListItem currentItem = mDataset.get(position);

        // getString and getInt throw JSONException when a key is absent or cannot be converted;
        // binding then stops at that key and the exception is only printed.
        try {
            String imgUrl = currentItem.getJson().getString("imgUrl");
            // fit and centerCrop scale the image to the ImageView's measured size and crop any
            // overflow; the same drawable is shown while loading and on failure.
            Picasso.with(holder.imgRecipePhoto.getContext())
                    .load(imgUrl)
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.no_connection)
                    .error(R.drawable.no_connection)
                    .into(holder.imgRecipePhoto, new Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError() {
                            Log.d(CLASS_NAME, "Picasso imgRecipePhoto error");
                        }
                    });


            String avatarUrl = currentItem.getJson().getString("avatar");
            // The avatar is cropped to a circle, with one drawable shown while loading and a
            // different one on failure.
            Picasso.with(holder.imgAuthor.getContext())
                    .load(avatarUrl)
                    .fit()
                    .centerCrop()
                    .transform(new CropCircleTransformation())
                    .placeholder(R.drawable.alert)
                    .error(R.drawable.avatar3)
                    .into(holder.imgAuthor);

            holder.txtRecipeName.setText(currentItem.getJson().getString("title"));
            // These counts are read with getString, so a numeric JSON value is shown as its text
            // form.
            holder.txtMessagesCount.setText(currentItem.getJson().getString("commentCount"));
            holder.txtColories.setText(currentItem.getJson().getString("caloric"));
            holder.txtLike.setText(currentItem.getJson().getString("rlike"));
            holder.txtDislike.setText(currentItem.getJson().getString("rdislike"));

            // Only a fav value of exactly 1 gives the filled star; 0 or any other integer gives
            // the outline.
            int resource = (currentItem.getJson().getInt("fav") == 1) ? R.drawable.star : R.drawable.star_outline;

            holder.iconFavority.setImageResource(resource);
            holder.txtAuthor.setText(currentItem.getJson().getString("author"));

            // dur is compared as a whole number: 60 keeps the one-line layout, while 61 switches
            // to the two-line one.
            int dur = currentItem.getJson().getInt("duration");
            holder.txtRecipeDur.setText(Utility.minutesToSring(dur));
            // Durations over an hour take two lines, so tighten the layout
            if (dur > 60) {
                Context context = holder.txtRecipeDur.getContext();
                float d = context.getResources().getDimension(R.dimen.rec_list_dur2line_padding);
                // getDimension already returns pixels, so converting with COMPLEX_UNIT_PX returns
                // d unchanged.
                float result_padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                        d, context.getResources().getDisplayMetrics());

                holder.txtRecipeDur.setPadding (0, 0, 0, (int)result_padding);

                d = context.getResources().getDimension(R.dimen.rec_list_dur2line);
                holder.txtRecipeDur.setTextSize(TypedValue.COMPLEX_UNIT_PX, d);

                // -7sp is scaled by the display's scaled density (for example -14px at density 2);
                // this negative extra spacing pulls the two lines closer together.
                result_padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                        -7.f, context.getResources().getDisplayMetrics());

                holder.txtRecipeDur.setLineSpacing(result_padding, 1);

            } else {
                // A recycled holder may have shown a longer recipe, so the one-line layout is set
                // back.
                holder.txtRecipeDur.setPadding(0, 0, 0, 0);
                // getDimension returns pixels, so the size is set with the PX unit and is not
                // scaled a second time.
                holder.txtRecipeDur.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        holder.txtRecipeDur.getResources().getDimension(R.dimen.rec_list_dur));
                holder.txtRecipeDur.setLineSpacing(0, 1);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    @Override
    public int getItemCount() {
        // Reads the list's current size, which must match what the list held when the RecyclerView
        // was last notified.
        return mDataset.size();
    }

    /**
     * Rebinds every visible row, with no per-item change animations.
     */
    public void updateAdapterData() {
        notifyDataSetChanged();
    }

    /**
     * Holds the child views found once per inflated row so that binding does not search the view
     * tree each time.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imgRecipePhoto;
        public TextView txtRecipeName;
        public TextView txtMessagesCount;
        public TextView txtColories;
        public TextView txtLike;
        public TextView txtDislike;
        public ImageView iconFavority;
        public ImageView imgAuthor;
        public TextView txtAuthor;

        public TextView txtRecipeDur;

        public ViewHolder(View v) {
            super(v);

            // Each id must exist in tab_cats_recipes_row, because findViewById returns null for an
            // id it cannot find.
            imgRecipePhoto = (ImageView) v.findViewById(R.id.imgPhoto);
            txtRecipeName = (TextView) v.findViewById(R.id.recipe_name);
            txtMessagesCount = (TextView) v.findViewById(R.id.txtMessagesCount);
            txtColories = (TextView) v.findViewById(R.id.txtColories);
            txtLike = (TextView) v.findViewById(R.id.txtLike);
            txtDislike = (TextView) v.findViewById(R.id.txtDislike);
            iconFavority = (ImageView) v.findViewById(R.id.iconFavority);
            imgAuthor = (ImageView) v.findViewById(R.id.imgAuthor);
            txtAuthor = (TextView) v.findViewById(R.id.txtAuthor);
            txtRecipeDur = (TextView) v.findViewById(R.id.txtRecipeDur);

        }
    }

}
