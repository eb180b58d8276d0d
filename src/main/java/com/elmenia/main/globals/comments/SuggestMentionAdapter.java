/*
 * Lists member suggestions for an '@' mention. Each row shows the username and a profile image
 * loaded with Picasso. Tapping a row sends the username to whichever of CommentsFragment or
 * EditCommentFragment was given to the constructor, through its addMentsion, which rewrites the
 * comment text.
 */
package com.elmenia.main.globals.comments;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.elmenia.R;
import com.elmenia.util.models.Member;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class SuggestMentionAdapter extends RecyclerView.Adapter<SuggestMentionAdapter.ViewHolder> {

    private Context context;
    private ArrayList<Member> members;
    private CommentsFragment commentsFragment;
    /**
     * Exactly one of these two is set by the chosen constructor, and the click goes to that one.
     */
    private EditCommentFragment editCommentFragment;

    public SuggestMentionAdapter(Context context, ArrayList<Member> members, CommentsFragment commentsFragment) {
        this.context = context;
        this.members = members;
        this.commentsFragment = commentsFragment;
    }

    public SuggestMentionAdapter(Context context, ArrayList<Member> members, EditCommentFragment editCommentFragment) {
        this.context = context;
        this.members = members;
        this.editCommentFragment = editCommentFragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.suggest_mentsion_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        holder.tvName.setText(members.get(position).getUsername());

        String url = members.get(position).getImage_url();
        if(!url.startsWith("http")) {
            url = "http://" + url;
        }

        // The app icon is shown as a placeholder until the image loads.
        Picasso.with(context)
                .load(url)
                .placeholder(R.drawable.app_icon)
                .into(holder.ivProfile);

        // The whole row container is the tap target, not just the name, and the username is looked
        // up by the position captured at bind time.
        holder.item_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(commentsFragment != null) {
                    commentsFragment.addMentsion(members.get(position).getUsername());
                }
                else if(editCommentFragment != null) {
                    editCommentFragment.addMentsion(members.get(position).getUsername());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count comes straight from the list passed to the constructor, which is the
        // Gson-parsed "members" array in EditCommentFragment.
        return members.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private CircleImageView ivProfile;
        private TextView tvName;
        private LinearLayout item_container;

        public ViewHolder(View itemView) {
            super(itemView);
            ivProfile = itemView.findViewById(R.id.ivProfile);
            tvName = itemView.findViewById(R.id.tvName);
            item_container = itemView.findViewById(R.id.item_container);
        }
    }
}
