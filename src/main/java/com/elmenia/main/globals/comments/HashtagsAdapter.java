/*
 * Shows tag suggestions as text rows in one of three modes, chosen by the constructor. For
 * CommentsFragment or EditCommentFragment it lists Hashtag items with a '#' prefix, and tapping a
 * row passes the bare tag back to that fragment's addHashtag. For ResturantInfoTab it lists
 * TagOfResturant items as plain text, and no click target is set.
 */
package com.elmenia.main.globals.comments;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmenia.R;
import com.elmenia.main.globals.restaurant.inner.ResturantInfoTab;
import com.elmenia.util.models.Hashtag;
import com.elmenia.util.models.TagOfResturant;

import java.util.ArrayList;

public class HashtagsAdapter extends RecyclerView.Adapter<HashtagsAdapter.ViewHolder> {

    private Context context;
    private ArrayList<Hashtag> hashtags;
    /**
     * Each constructor sets exactly one of these three owners, and that owner fixes both the
     * display mode and who receives clicks.
     */
    private CommentsFragment commentsFragment;
    private EditCommentFragment editCommentFragment;
    private ResturantInfoTab resturantInfoTab;
    private ArrayList<TagOfResturant> resturatnTags;

    public HashtagsAdapter(Context context, ArrayList<Hashtag> hashtags, CommentsFragment commentsFragment) {
        this.context = context;
        this.hashtags = hashtags;
        this.commentsFragment = commentsFragment;
    }

    public HashtagsAdapter(Context context, ArrayList<Hashtag> hashtags, EditCommentFragment editCommentFragment) {
        this.context = context;
        this.hashtags = hashtags;
        this.editCommentFragment = editCommentFragment;
    }

    public HashtagsAdapter(Context context, ArrayList<TagOfResturant> resturatnTags, ResturantInfoTab resturantInfoTab) {
        this.context = context;
        this.resturatnTags = resturatnTags;
        this.resturantInfoTab = resturantInfoTab;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hashtag_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // The mode is read from which field is non-null. Only the third constructor sets
        // resturantInfoTab, and it leaves hashtags null.
        if(resturantInfoTab!=null){
            holder.textView.setText(""+resturatnTags.get(position).getTag());
        }
        else{
            holder.textView.setText("#" + hashtags.get(position).getTag());
        }

        holder.textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(commentsFragment != null) {
                    // The click uses the position captured at bind time to look up the tag.
                    commentsFragment.addHashtag(hashtags.get(position).getTag());
                }
                else if(editCommentFragment != null) {
                    editCommentFragment.addHashtag(hashtags.get(position).getTag());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // hashtags is null only after the ResturantInfoTab constructor, so that mode counts
        // resturatnTags instead.
        if(hashtags!=null){
            return hashtags.size();
        }else{
            return resturatnTags.size();
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView textView;

        public ViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.tvHashtag);
        }
    }
}
