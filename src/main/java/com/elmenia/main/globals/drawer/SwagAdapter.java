package com.elmenia.main.globals.drawer;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.elmenia.R;
import com.elmenia.util.models.Member;
import com.elmenia.util.models.SwagContainer;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

/**
 * Binds one card per SwagContainer: a background, five avatars with coloured placeholders, and a
 * redeem button once all five slots are filled.
 */
public class SwagAdapter extends RecyclerView.Adapter<SwagAdapter.ViewHolder> {

    private final Context context;
    private final ArrayList<SwagContainer> swagContainers;

    public SwagAdapter(Context context, ArrayList<SwagContainer> swagContainers) {
        this.context = context;
        this.swagContainers = swagContainers;
    }

    /**
     * Called when RecyclerView needs a new {@link ViewHolder} of the given type to represent
     * an item.
     * This new ViewHolder should be constructed with a new View that can represent the items
     * of the given type. You can either create a new View manually or inflate it from an XML
     * layout file.
     * The new ViewHolder will be used to display items of the adapter using
     * {@link #onBindViewHolder(ViewHolder, int)}. Since it will be re-used to display different
     * items in the data set, it is a good idea to cache references to sub views of
     * the View to avoid unnecessary {@link View#findViewById(int)} calls.
     *
     * @param parent   The ViewGroup into which the new View will be added after it is bound to
     *                 an adapter position.
     * @param viewType The view type of the new View.
     * @return A new ViewHolder that holds a View of the given view type.
     * @see #getItemViewType(int)
     * @see #onBindViewHolder(ViewHolder, int)
     */
    @Override
    public SwagAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.swag_list_item, parent, false);
        return new SwagAdapter.ViewHolder(v);
    }

    /**
     * Called by RecyclerView to display the data at the specified position. This method should
     * update the contents of the {@link ViewHolder#itemView} to reflect the item at the given
     * position.
     * <p>
     * Note that unlike {@link ListView}, RecyclerView will not call this method
     * again if the position of the item changes in the data set unless the item itself is
     * invalidated or the new position cannot be determined. For this reason, you should only
     * use the <code>position</code> parameter while acquiring the related data item inside
     * this method and should not keep a copy of it. If you need the position of an item later
     * on (e.g. in a click listener), use {@link ViewHolder#getAdapterPosition()} which will
     * have the updated adapter position.
     * <p>
     * Override{@link #onBindViewHolder(ViewHolder, int, List)} instead if Adapter can
     * handle efficient partial bind.
     *
     * @param holder   The ViewHolder which should be updated to represent the contents of the
     *                 item at the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // What a card shows depends on its position, not on bind order: the first card gets swag2,
        // the second swag1, and every later card swag3.
        if (position == 0)
            holder.list_item_container.setBackgroundResource(R.drawable.swag2);
        else if (position == 1)
            holder.list_item_container.setBackgroundResource(R.drawable.swag1);
        else
            holder.list_item_container.setBackgroundResource(R.drawable.swag3);
        final SwagContainer swagContainer = swagContainers.get(position);
        // Image list entries map onto these views by index, so a container must hold at most five
        // images.
        CircleImageView imagesViews[] = new CircleImageView[]{
                holder.image1,
                holder.image2,
                holder.image3,
                holder.image4,
                holder.image5
        };
        // Fifteen placeholders in three colour groups of five.
        int demoImages[] = new int[]{
                R.drawable.swag_placeholder_red_one,
                R.drawable.swag_placeholder_red_two,
                R.drawable.swag_placeholder_red_three,
                R.drawable.swag_placeholder_red_four,
                R.drawable.swag_placeholder_red_five,
                R.drawable.swag_placeholder_blue_one,
                R.drawable.swag_placeholder_blue_two,
                R.drawable.swag_placeholder_blue_three,
                R.drawable.swag_placeholder_blue_four,
                R.drawable.swag_placeholder_blue_five,
                R.drawable.swag_placeholder_yellow_one,
                R.drawable.swag_placeholder_yellow_two,
                R.drawable.swag_placeholder_yellow_three,
                R.drawable.swag_placeholder_yellow_four,
                R.drawable.swag_placeholder_yellow_five,
        };
        int filledImageCounter = 0;
        for (int i = 0; i < swagContainer.getImages().size(); i++) {
            if (!swagContainer.getImages().get(i).isEmpty() && !swagContainer.getImages().get(i).equals("http"))
                filledImageCounter++;
            // The prefixed value is written back into the container's list. An empty slot becomes
            // "http", and a rebind sees that stored value.
            if (!swagContainer.getImages().get(i).startsWith("http")) {
                swagContainer.getImages().set(i, "http" + swagContainer.getImages().get(i));
            }
            // Placeholders are chosen by position, so the first card takes the red set, the
            // second blue and the third yellow.
            Picasso.with(context).load(swagContainer.getImages().get(i)).placeholder(demoImages[(position % 3) * 5 + i]).into(imagesViews[i]);
        }
        // Only a card whose five slots all count as filled swaps the avatars for the redeem
        // button.
        if (filledImageCounter == 5) {
            holder.imageContainer.setVisibility(View.INVISIBLE);
            holder.redeemBtn.setVisibility(View.VISIBLE);
        }else{
            holder.imageContainer.setVisibility(View.VISIBLE);
            holder.redeemBtn.setVisibility(View.GONE);
        }

        holder.redeemBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The greeting uses the current member's username; the rest is a form the user
                // fills in before sending.
                String s = "Hey " + Member.getCurrentMember().getUsername() + " Thanks for spreading the world about Wine n Dine ! We really appreciate it. PLease fill out the info below and we'll get out swag shipped out to you asap.  \n Thanks again! \n -Wine n Dine Team  \n \n" +
                        "MAILING ADDRESS INFO \n" +
                        " Full Name: \n" +
                        " Address: \n" +
                        " Apt#/Suite#: \n" +
                        " Zip Code: \n" +
                        " City: \n" +
                        " State: \n" +
                        " Cell Number: \n" +
                        " Favorite Part Of App: \n";

                Intent mailIntent = new Intent(Intent.ACTION_SEND);
                // EXTRA_EMAIL takes an array of addresses, not a single string.
                mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"swag@dinnerapp.example"});
                mailIntent.putExtra(Intent.EXTRA_SUBJECT, "It's Time To Get Some Swag");
                mailIntent.putExtra(Intent.EXTRA_TEXT, s);
                // This MIME type steers the chooser toward email apps.
                mailIntent.setType("message/rfc822");
                context.startActivity(Intent.createChooser(mailIntent, "Choose an Email client :"));

            }
        });

    }

    /**
     * Returns the total number of items in the data set held by the adapter.
     *
     * @return The total number of items in this adapter.
     */
    @Override
    public int getItemCount() {
        return swagContainers.size();
    }

    /**
     * Holds the five avatar views, the avatar row, the redeem button and the card container whose
     * background is set on each bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView image1, image2, image3, image4, image5;
        public LinearLayout imageContainer;
        public TextView redeemBtn;
        public RelativeLayout list_item_container;

        public ViewHolder(View itemView) {
            super(itemView);
            image1 = (CircleImageView) itemView.findViewById(R.id.image1);
            image2 = (CircleImageView) itemView.findViewById(R.id.image2);
            image3 = (CircleImageView) itemView.findViewById(R.id.image3);
            image4 = (CircleImageView) itemView.findViewById(R.id.image4);
            image5 = (CircleImageView) itemView.findViewById(R.id.image5);
            list_item_container = (RelativeLayout) itemView.findViewById(R.id.list_item_container);
            imageContainer = (LinearLayout) itemView.findViewById(R.id.imageContainer);
            redeemBtn = (TextView) itemView.findViewById(R.id.redeemBtn);
        }
    }
}
