/*
 * Binds suggested members to rows showing a username, a full name, a badge for suggested members,
 * an avatar, and the first top post's image as background. Each row has a follow button, and
 * tapping the background opens the member's profile. Following is optimistic: the member is marked
 * followed before the request, the button changes on success, and the flag is reset on failure.
 */
package com.elmenia.main.feed;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elmenia.R;
import com.elmenia.main.globals.profile.ProfileFragment;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.models.Member;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import org.json.JSONObject;

public class PostSuggestedUserAdapter extends RecyclerView.Adapter<PostSuggestedUserAdapter.MyViewHolder> {

    /**
     * Taken from the fragment in the constructor, so the fragment must be attached then; it serves
     * the Glide loads and follow requests.
     */
    private Context context;
    private List<Member> members;
    private BaseFragment containerFragment;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView tvUsername, tvFullname, suggested_list_item_is_followed_btn;
        private ImageView ivSuggestedUser, ivDishBg, ivBadge;

        public MyViewHolder(View view) {
            super(view);
            tvUsername = (TextView) view.findViewById(R.id.tvUsername);
            tvFullname = (TextView) view.findViewById(R.id.tvFullname);
            suggested_list_item_is_followed_btn = (TextView) view.findViewById(R.id.suggested_list_item_is_followed_btn);
            ivSuggestedUser = (CircleImageView) view.findViewById(R.id.ivSuggestedUser);
            ivDishBg = (ImageView) view.findViewById(R.id.ivDishBg);
            ivBadge = (ImageView) view.findViewById(R.id.ivBadge);
        }
    }

    public PostSuggestedUserAdapter(BaseFragment containerFragment, List<Member> members) {
        this.context = containerFragment.getContext();
        this.members = members;
        this.containerFragment = containerFragment;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.suggested_user_list_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final Member member = members.get(position);

        holder.tvUsername.setText(member.getUsername());
        holder.tvFullname.setText(member.getFirst_name() + " " + member.getLast_name());

        if (member.is_suggested()) {
            holder.ivBadge.setVisibility(View.VISIBLE);
        } else {
            holder.ivBadge.setVisibility(View.GONE);
        }
        String image_url = member.getImage_url();

        if (!image_url.startsWith("http")) {
            image_url = "http://" + image_url;
        }

        Glide.with(context).load(image_url).thumbnail(0.3f).into(holder.ivSuggestedUser);
        // get(0) requires at least one top post; when that post has no image, the background load
        // is skipped.
        if (member.getTop_posts().get(0).getImage_url() != null) {
            String image_url1 = member.getTop_posts().get(0).getImage_url();
            if (!image_url1.startsWith("http")) {
               image_url1 = "http://" + image_url1;
            }
            Glide.with(context).load(image_url1).thumbnail(0.3f).into(holder.ivDishBg);
        }

        if (member.isAlready_followed()) {
            holder.suggested_list_item_is_followed_btn.setBackgroundResource(R.drawable.following_btn);
            holder.suggested_list_item_is_followed_btn.setText("FOLLOWING");
        } else {
            holder.suggested_list_item_is_followed_btn.setBackgroundResource(R.drawable.suggested_rounded_button);
            holder.suggested_list_item_is_followed_btn.setText("FOLLOW");

        }

        holder.suggested_list_item_is_followed_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before the request, so further taps while it is in flight or
                // after success send nothing.
                if (!member.isAlready_followed()) {
                    member.setAlready_followed(true);
                    // The id is sent with a trailing comma, e.g. 42 becomes "42,".
                    new WNDhttpRequest.Builder(context, "follow_members", HttpMethod.POST)
                            .addParams("followee_ids", member.getId() + ",")
                            .sendCookie()
                            .build(new OnServerResponseListener() {
                                @Override
                                public void onSuccess(JSONObject object, Handler handler) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            holder.suggested_list_item_is_followed_btn.setBackgroundResource(R.drawable.following_btn);
                                            holder.suggested_list_item_is_followed_btn.setText("FOLLOWING");
                                        }
                                    });
                                }
                                @Override
                                public void onFailure(JSONObject object) {
                                    // Only the flag is reset; the button still reads FOLLOW, since
                                    // it changes only on success.
                                    Log.wtf("TAG", "Fail: " + object);
                                    member.setAlready_followed(false);
                                }
                            });
                }
            }
        });

        holder.ivDishBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                containerFragment.changeFragment(ProfileFragment.getInstance(member.getId()), true, true, false);
            }
        });
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    @Override
    public long getItemId(int position) {
        // Returns the position itself as the id.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so RecyclerView reuses a holder only for the same
        // position.
        return position;
    }
}
