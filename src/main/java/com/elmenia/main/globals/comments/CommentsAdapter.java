/*
 * Binds the comments of one post to swipeable RecyclerView rows that show the author's avatar,
 * name, badge, relative time and text, with tappable @mentions and #hashtags. Tapping a name,
 * avatar, mention or hashtag asks the containing BaseFragment to switch to a profile or hashtag
 * screen. Rows written by the current member can be swiped open to edit or delete. Edit opens
 * EditCommentFragment with this adapter and the PostsAdapter. Delete calls the delete_comment
 * endpoint and, on success, removes the comment here and from the parent post, then updates the
 * toolbar count. The comments list comes from the caller and is changed in place by removal and
 * editComment.
 */
package com.elmenia.main.globals.comments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.klinker.android.link_builder.Link;
import com.klinker.android.link_builder.LinkBuilder;
import com.squareup.picasso.Picasso;
import com.elmenia.R;
import com.elmenia.main.globals.HashtagFragment;
import com.elmenia.main.globals.adapters.PostsAdapter;
import com.elmenia.main.globals.profile.ProfileFragment;
import com.elmenia.util.Methods;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.models.Comment;
import com.elmenia.util.models.Member;
import com.elmenia.util.models.Mention;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.ViewHolder> {

    /**
     * Kept as the caller's own list rather than a copy, so removals and edits made here also
     * change the caller's list.
     */
    private final ArrayList<Comment> comments;
    private final Context context;
    /**
     * Id of the member who was signed in when the adapter was built, read only once; each
     * comment's author is compared with it to decide who may swipe a row.
     */
    private final int userId;
    /**
     * Index of the parent post inside postsAdapter, used to remove the comment there and to
     * refresh that post's row.
     */
    private int postPosition;
    private PostsAdapter postsAdapter;
    private int postId;
    /**
     * Text view whose text setTitle replaces with the current comment count.
     */
    private TextView toolbar;
    private BaseFragment containerFragment;
    /**
     * Remembers each row's open or closed swipe state by key, so a recycled view gets back the
     * state of the comment it now shows.
     */
    private final ViewBinderHelper viewBinderHelper = new ViewBinderHelper();

    public CommentsAdapter(Context context, ArrayList<Comment> comments, int postPosition, int postId, TextView toolbar, PostsAdapter postsAdapter, BaseFragment containerFragment) {
        this.comments = comments;
        this.context = context;
        this.postPosition = postPosition;
        this.postId = postId;
        this.toolbar = toolbar;
        this.postsAdapter = postsAdapter;
        this.containerFragment = containerFragment;
        userId = Member.getCurrentMember().getId();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View contactView = inflater.inflate(R.layout.comment_list_item, parent, false);

        return new ViewHolder(contactView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        final Comment comment = comments.get(position);

        // Keyed by comment id, so the swipe state follows the comment rather than the reused view.
        viewBinderHelper.bind(holder.swipeLayout, "" + comment.getId());

        String date = comment.getCreate_date();
        // Expects create_date to have at least 19 characters: the date in the first ten and the
        // time in characters 11 to 18. The single character between them, whatever it is, is
        // replaced by a space so the pattern below matches.
        String new_date = date.substring(0,10);
        String new_time = date.substring(11, 19);
        SimpleDateFormat dateFormat= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            Date _date = dateFormat.parse(new_date + " " + new_time);
            holder.tv_create_time.setText(Methods.getTimeAgo(_date.getTime()));
        } catch (ParseException e) {
            // If parsing fails, the time view is not set and keeps whatever text the recycled row
            // showed before.
            e.printStackTrace();
        }
        String thumb = comment.getMember().getThumbnail_url();

        if (!thumb.startsWith("http")) {
            thumb = "http://" + thumb;
        }

        Picasso.with(context)
                .load(thumb)
                .placeholder(R.drawable.app_icon)
                .into(holder.ivUser);

        holder.tvUsername.setText(comment.getMember().getUsername());
        // Visibility is set in both branches because a recycled row may still show the badge from
        // an earlier comment.
        if(comment.getMember().is_suggested()) holder.ivBadge.setVisibility(View.VISIBLE);
        else holder.ivBadge.setVisibility(View.GONE);
        holder.tvComment.setText(comment.getText());

        // Splits on single spaces only, so each word is checked on its own and keeps any
        // punctuation attached to it.
        String words[] = comment.getText().split(" ");
        for (int i=0; i < words.length; i++) {
            addLink(words[i], comment, holder.tvComment);
        }

        holder.tvUsername.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                containerFragment.changeFragment(ProfileFragment.getInstance(comment.getMember().getId()), true, true, false);
            }
        });

        holder.ivUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                containerFragment.changeFragment(ProfileFragment.getInstance(comment.getMember().getId()), true, true, false);
            }
        });

        // Only the author of a comment can swipe it open to edit or delete it
        if(userId == comment.getMember().getId()){
            holder.swipeLayout.setLockDrag(false);
            // This is set on the shared helper, so it applies to every row: opening one row closes
            // any other.
            viewBinderHelper.setOpenOnlyOne(true);
            holder.swipeLayout.setMinFlingVelocity(2);
            holder.editContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EditCommentFragment fragment = new EditCommentFragment();
                    fragment.setPostsAdapter(postsAdapter);
                    fragment.setCommentsAdapter(CommentsAdapter.this);
                    Bundle args = new Bundle();
                    args.putInt("comment_id", comment.getId());
                    // This is the position captured when this row was bound.
                    args.putInt("comment_position", position);
                    args.putInt("post_position", postPosition);
                    args.putInt("post_id", postId);
                    args.putString("comment_text", comment.getText());
                    fragment.setArguments(args);
                    containerFragment.changeFragment(fragment, true, true, false);
                }
            });
            holder.deleteContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Casts context to Activity, so the adapter must be built with an Activity
                    // context for the delete dialog to open.
                    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                    View layout = inflater.inflate(R.layout.dialog_layout,null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setView(layout);
                    final AlertDialog dialog = builder.create();
                    TextView title = (TextView) layout.findViewById(R.id.tv_dialog_title);
                    title.setText("Are you sure you want to delete your comment?");
                    Button cancelBtn = (Button) layout.findViewById(R.id.btn_cancel);
                    cancelBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    Button deleteBtn = (Button) layout.findViewById(R.id.btn_okay);
                    deleteBtn.setText("delete");
                    deleteBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Sends the comment id with the session cookie. onFailure does
                            // nothing, so the dialog stays open and the list is unchanged.
                            new WNDhttpRequest.Builder(context, "delete_comment", HttpMethod.POST).addParams("id", comment.getId()).sendCookie().build(new OnServerResponseListener() {
                                @Override
                                public void onSuccess(JSONObject response, Handler handler) {
                                    Log.i("tag", position+"");
                                    // The list and view changes are posted through the handler
                                    // passed with the response rather than run directly inside the
                                    // callback.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(postsAdapter != null) {
                                                Log.d("TAG", "postsAdapter not null");
                                                // The parent post's copy is found by the
                                                // comment's id, since its list may differ from
                                                // this one.
                                                postsAdapter.removeComment(postPosition, comment.getId());
                                                // Removes the comment at the position captured when
                                                // the row was bound.
                                                comments.remove(position);
                                                notifyItemRemoved(position);
                                                // Rebinds the rows from the removed index onward, so
                                                // their click handlers capture their new positions.
                                                notifyItemRangeChanged(position, getItemCount());
                                                // With 2 comments before the delete, the size is now
                                                // 1 and the toolbar reads 1 comment.
                                                setTitle(comments.size());
                                                postsAdapter.notifyItemChanged(postPosition);
                                            }
                                            // The dialog closes even when postsAdapter is null, in
                                            // which case nothing is removed from the list.
                                            dialog.dismiss();
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(JSONObject response) {}
                            });
                        }
                    });
                    dialog.show();
                }
            });
        } else {
            // Locked on every bind because a recycled view may have been unlocked for one of the
            // member's own comments earlier.
            holder.swipeLayout.setLockDrag(true);
        }
    }


    @Override
    public int getItemCount() {
        return comments.size();
    }

    /**
     * Looks up every view in the row once, when the holder is created, so binding needs no further
     * findViewById calls.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView ivUser, ivBadge;
        public TextView tv_create_time;
        public TextView tvUsername;
        public TextView tvComment;
        public LinearLayout  editContainer, deleteContainer;
        public SwipeRevealLayout swipeLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            ivUser = (ImageView) itemView.findViewById(R.id.ivUser);
            ivBadge = (ImageView) itemView.findViewById(R.id.ivBadge);
            tv_create_time = (TextView) itemView.findViewById(R.id.tv_create_time);
            tvUsername = (TextView) itemView.findViewById(R.id.tvUsername);
            tvComment = (TextView) itemView.findViewById(R.id.tvComment);
            editContainer = (LinearLayout) itemView.findViewById(R.id.editContainer);
            deleteContainer = (LinearLayout) itemView.findViewById(R.id.deleteContainer);
            swipeLayout = (SwipeRevealLayout) itemView.findViewById(R.id.swipeLayout);
        }
    }

    /**
     * Uses the singular only for exactly one: 1 gives 1 comment, 0 gives 0 comments and 3 gives 3
     * comments.
     */
    public void setTitle(int size){
        if(size == 1){
            toolbar.setText("1 comment");
        } else {
            toolbar.setText(size + " comments");
        }
    }

    // Turns @mentions and #hashtags in the comment text into clickable links
    private void addLink(final String text, final Comment comment, TextView textView){
        // Empty words come from repeated or leading spaces in the split; they are skipped so that
        // charAt(0) is never called on an empty string.
        if(!text.isEmpty()) {
            switch (text.charAt(0)) {
                case '@':
                    Link link = new Link(text)
                            .setBold(true)
                            .setUnderlined(false)
                            .setHighlightAlpha(0f)
                            .setTextColor(context.getResources().getColor(R.color.colorPrimaryDark))
                            .setOnClickListener(new Link.OnClickListener() {
                                @Override
                                public void onClick(String s) {
                                    // Strips the leading @ and compares the rest with each
                                    // mention's username, so @sam is matched against sam. It opens
                                    // the profile of every mention that matches; if none match,
                                    // the tap does nothing.
                                    ArrayList<Mention> mentions = comment.getMentions();
                                    for(int i = 0; i < mentions.size(); i++){
                                        if(text.substring(1, text.length()).equals(mentions.get(i).getUsername())){
                                            containerFragment.changeFragment(ProfileFragment.getInstance(mentions.get(i).getId()), true, true, false);
                                        }
                                    }
                                }
                            });
                    // Each word is applied to the text view by its own LinkBuilder call.
                    LinkBuilder.on(textView).addLink(link).build();
                    break;
                case '#':
                    // Reuses the variable declared in the @ case, since all cases of a switch
                    // share one scope.
                    link = new Link(text)
                            .setBold(true)
                            .setUnderlined(false)
                            .setHighlightAlpha(0f)
                            .setTextColor(context.getResources().getColor(R.color.colorPrimaryDark))
                            .setOnClickListener(new Link.OnClickListener() {
                                @Override
                                public void onClick(String s) {
                                    HashtagFragment fragment = new HashtagFragment();
                                    Bundle args = new Bundle();
                                    // The hashtag is passed with its leading # still attached.
                                    args.putString("hashtag", text);
                                    fragment.setArguments(args);
                                    containerFragment.changeFragment(fragment, true, true, false);
                                }
                            });
                    LinkBuilder.on(textView).addLink(link).build();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Changes only the model and calls no notify method, so the row shows the new text only when
     * it is next bound.
     */
    public void editComment(int position, String newText) {
        comments.get(position).setText(newText);
    }
}
