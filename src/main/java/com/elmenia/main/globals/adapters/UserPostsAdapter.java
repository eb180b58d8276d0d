/*
 * Shows posts as image tiles and, on tap, opens a UsersFragmentLinear at the tapped post through
 * whichever host fragment created the adapter. Each constructor stores one host out of five kinds,
 * and onBindViewHolder attaches the click behavior for the host field that is non-null, so at most
 * one branch applies. Before opening, four branches serialize data to "tempList.txt" in the app's
 * files directory: the whole list wrapped in PostsList for the profile, menu and recent hosts, and
 * the single tapped Post for dish search. Only the PostsFragment constructor sets up analytics,
 * and only its branch sends events.
 */
package com.elmenia.main.globals.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.elmenia.R;
import com.elmenia.main.globals.UsersFragment;
import com.elmenia.main.globals.UsersFragmentLinear;
import com.elmenia.main.globals.profile.inner.PostsFragment;
import com.elmenia.main.globals.restaurant.inner.ResturantMenuTab;
import com.elmenia.main.globals.restaurant.inner.ResturantRecentTab;
import com.elmenia.main.search.SearchDishesFragment;
import com.elmenia.util.AnalyticsApplication;
import com.elmenia.util.db.DataSource;
import com.elmenia.util.models.Post;
import com.elmenia.util.models.PostsList;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class UserPostsAdapter extends RecyclerView.Adapter<UserPostsAdapter.ViewHolder> {
    private final Context context;
    private UsersFragment usersFragment;
    private PostsFragment postsFragment;
    private ResturantRecentTab resturantRecentTab;
    private ResturantMenuTab resturantMenuTab;
    private final ArrayList<Post> posts;
    private SearchDishesFragment searchDishesFragment;
    private int id;
    private AnalyticsApplication analytics;
    /**
     * Created only by the PostsFragment constructor; it stays null for the other hosts, and only
     * the postsFragment branch uses it.
     */
    private Tracker mTracker;


    public UserPostsAdapter(Context context, ArrayList<Post> posts, ResturantRecentTab resturantRecentTab) {
        this.context = context;
        this.posts = posts;
        this.resturantRecentTab = resturantRecentTab;
    }

    public UserPostsAdapter(Context context, ArrayList<Post> posts, ResturantMenuTab resturantMenuTab) {
        this.context = context;
        this.posts = posts;
        this.resturantMenuTab = resturantMenuTab;
    }

    public UserPostsAdapter(Context context, ArrayList<Post> posts, int id, UsersFragment usersFragment) {
        this.context = context;
        this.posts = posts;
        this.id = id;
        this.usersFragment = usersFragment;
    }

    /**
     * Needs postsFragment to be attached to an activity whose Application is an
     * AnalyticsApplication; the screen view is sent each time this constructor runs.
     */
    public UserPostsAdapter(Context context, ArrayList<Post> posts, PostsFragment postsFragment) {
        this.context = context;
        this.posts = posts;
        this.postsFragment = postsFragment;
        analytics = (AnalyticsApplication) postsFragment.getActivity().getApplication();
        mTracker = analytics.getDefaultTracker();
        mTracker.setScreenName("User Profile - Other - Posts");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public UserPostsAdapter(Context context, ArrayList<Post> posts, SearchDishesFragment searchDishesFragment) {
        this.context = context;
        this.posts = posts;
        this.searchDishesFragment = searchDishesFragment;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.user_post_list_item, parent, false);
        return new UserPostsAdapter.ViewHolder(v);
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        ImageView postImageView = holder.postImageView;
        String thumbnail_url = posts.get(position).getThumbnail_url();
        String imageUrl = thumbnail_url.startsWith("https://") || thumbnail_url.startsWith("http://") ? thumbnail_url : "https://" + thumbnail_url;

        // thumbnail(0.5f) has Glide show a half-size version first while the full image loads.
        Glide.with(context)
                .load(imageUrl)
                .thumbnail(0.5f)
                .into(postImageView);

        // Profile grid: opens the linear view straight away, without writing the temp file or
        // passing a title.
        if (usersFragment != null) {
            postImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UsersFragmentLinear usersFragmentLinear = new UsersFragmentLinear();
                    // The linear view receives this same list, the tapped index to scroll to, and
                    // the count.
                    usersFragmentLinear.setPosts(posts, position, posts.size());
                    usersFragment.changeFragment(usersFragmentLinear, true, true, false);
                }
            });
        }

        if (searchDishesFragment != null) {
            // In dish search, tiles get a fixed height from the dishes_search_dimen resource and
            // are center-cropped to fill it.
            postImageView.getLayoutParams().height = (int) context.getResources().getDimension(R.dimen.dishes_search_dimen);
            postImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            postImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Records the tapped post's dish in DataSource first, so it is saved even if
                    // the file write fails.
                    DataSource.getInstance(context).saveDish(posts.get(position).getDish().getName(), posts.get(position).getDish().getId());

                    try {
                        Log.e("TAG", "START!");
                        // Each write recreates tempList.txt and replaces whatever an earlier tap
                        // left there; writeObject succeeds only if Post is Serializable.
                        File outFile = new File(context.getFilesDir(), "tempList.txt");
                        FileOutputStream fileOut = new FileOutputStream(outFile);
                        ObjectOutputStream objectOut = new ObjectOutputStream(fileOut);

                        objectOut.writeObject(posts.get(position));

                        fileOut.close();

                        // Navigation sits inside the try, so an IOException while writing skips
                        // opening the linear view and only prints the stack trace.
                        UsersFragmentLinear usersFragmentLinear = new UsersFragmentLinear();
                        usersFragmentLinear.setPosts(posts, position, posts.size());
                        searchDishesFragment.changeFragment(usersFragmentLinear, true, true, false);

                    } catch (FileNotFoundException f) {
                        f.printStackTrace();
                    } catch (IOException h) {
                        h.printStackTrace();
                    }

                }
            });
        }

        if (postsFragment != null) {
            postImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        Log.e("TAG", "START!");
                        File outFile = new File(context.getFilesDir(), "tempList.txt");
                        FileOutputStream fileOut = new FileOutputStream(outFile);
                        ObjectOutputStream objectOut = new ObjectOutputStream(fileOut);

                        // Wraps the whole list, so the file holds every post and not just the
                        // tapped one.
                        objectOut.writeObject(new PostsList(posts));

                        fileOut.close();

                        UsersFragmentLinear usersFragmentLinear = new UsersFragmentLinear();
                        usersFragmentLinear.setPosts(posts, position, posts.size());
                        Bundle bundle = new Bundle();
                        // UsersFragmentLinear reads the "Posts" title for its toolbar.
                        bundle.putString("title", "Posts");
                        usersFragmentLinear.setArguments(bundle);
                        postsFragment.changeFragment(usersFragmentLinear, true, true, false);
                        // Sent after navigation; mTracker is non-null here because postsFragment
                        // is only set by the constructor that creates the tracker.
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Profile")
                                .setAction("PostTapped")
                                .build());
                    } catch (FileNotFoundException f) {
                        f.printStackTrace();
                    } catch (IOException h) {
                        h.printStackTrace();
                    }
                }


            });
        }

        if (resturantMenuTab != null) {
            postImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Log.e("TAG", "START!");
                        File outFile = new File(context.getFilesDir(), "tempList.txt");
                        FileOutputStream fileOut = new FileOutputStream(outFile);
                        ObjectOutputStream objectOut = new ObjectOutputStream(fileOut);

                        // Same write-then-open flow as the profile branch, titled "Menu" and with
                        // no analytics.
                        objectOut.writeObject(new PostsList(posts));

                        fileOut.close();


                        UsersFragmentLinear usersFragmentLinear = new UsersFragmentLinear();
                        usersFragmentLinear.setPosts(posts, position, posts.size());
                        Bundle bundle = new Bundle();
                        bundle.putString("title", "Menu");
                        usersFragmentLinear.setArguments(bundle);
                        resturantMenuTab.changeFragment(usersFragmentLinear, true, true, false);
                    } catch (FileNotFoundException f) {
                        f.printStackTrace();
                    } catch (IOException h) {
                        h.printStackTrace();
                    }
                }


            });
        }

        if (resturantRecentTab != null) {
            postImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Log.e("TAG", "START!");
                        File outFile = new File(context.getFilesDir(), "tempList.txt");
                        FileOutputStream fileOut = new FileOutputStream(outFile);
                        ObjectOutputStream objectOut = new ObjectOutputStream(fileOut);

                        objectOut.writeObject(new PostsList(posts));

                        fileOut.close();

                        // Titled "Recent"; as in the other branches, the fragment gets the live
                        // list, not the copy just written to disk.
                        UsersFragmentLinear usersFragmentLinear = new UsersFragmentLinear();
                        usersFragmentLinear.setPosts(posts, position, posts.size());
                        Bundle bundle = new Bundle();
                        bundle.putString("title", "Recent");
                        usersFragmentLinear.setArguments(bundle);
                        resturantRecentTab.changeFragment(usersFragmentLinear, true, true, false);
                    } catch (FileNotFoundException f) {
                        f.printStackTrace();
                    } catch (IOException h) {
                        h.printStackTrace();
                    }
                }


            });
        }
    }


    @Override
    public int getItemCount() {
        return posts.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView postImageView;
        public LinearLayout list_item_container;

        public ViewHolder(final View itemView) {
            // Looks up postImageView and list_item_container once per holder; only the image
            // receives click listeners.
            super(itemView);
            postImageView = (ImageView) itemView.findViewById(R.id.postImageView);
            list_item_container = (LinearLayout) itemView.findViewById(R.id.list_item_container);
        }
    }


}
