/*
 * Shows a caller-supplied list of posts as a vertical scrolling list, opened at a chosen post,
 * under a toolbar with a title and a back button. The caller must call setPosts before the view is
 * built, because onFirstTime hands that same list to a PostsAdapter and scrolls to the stored
 * position. The title comes from the "title" argument, and the back icon closes the fragment.
 */
package com.elmenia.main.globals;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmenia.R;
import com.elmenia.main.globals.adapters.PostsAdapter;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.models.Member;
import com.elmenia.util.models.Post;

import java.util.ArrayList;

public class UsersFragmentLinear extends BaseFragment {

    /**
     * Adapter position the list jumps to when the view is first built, as passed to setPosts.
     */
    private int positionToScroll;
    private int countOfPosts;
    private String title;

    private RecyclerView postsRecycler;
    private TextView tvToolbarTitle;
    private ImageView ivBack;
    private ArrayList<Post> posts;
    private PostsAdapter regularPostAdapter;


    /**
     * Posts arrive through setPosts, so nothing is fetched here.
     */
    @Override
    protected void loadData() {

    }

    @Override
    public View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_users_linear, container, false);

        findViews(view);
        setListeners();

        if (getArguments() != null) {
            // A missing "title" key yields an empty title; with no arguments at all, title stays
            // null.
            title = getArguments().getString("title", "");
        }

        tvToolbarTitle.setText(title);

        // The adapter shares the list given to setPosts; the last flag comes from whether the
        // current member is an admin.
        regularPostAdapter = new PostsAdapter(this, posts, false, false, Member.getCurrentMember().isIs_admin());
        postsRecycler.setLayoutManager(new LinearLayoutManager(context));
        postsRecycler.setAdapter(regularPostAdapter);
        ((SimpleItemAnimator) postsRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        postsRecycler.scrollToPosition(positionToScroll);
        regularPostAdapter.notifyDataSetChanged();

        return view;
    }

    private void findViews(View view) {
        tvToolbarTitle = (TextView) view.findViewById(R.id.tvToolbarTitle);
        ivBack = (ImageView) view.findViewById(R.id.ivBack);

        postsRecycler = (RecyclerView) view.findViewById(R.id.postsRecycler);
    }

    private void setListeners() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });
    }


    /**
     * Stores references only and must be called before the fragment's view is created, since
     * onFirstTime reads these fields once; position is an index into posts.
     */
    public void setPosts(ArrayList<Post> posts, int position, int countOfPosts) {
        this.posts = posts;
        this.positionToScroll = position;
        this.countOfPosts = countOfPosts;

    }

}
