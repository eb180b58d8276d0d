/*
 * Shows a restaurant's recent posts in a three-column grid and loads them 25 at a time.
 * onFirstTime builds the adapter over one shared list, installs an edge-detecting layout manager
 * and requests the first page; each bottom edge then requests the next page. The volatile loading
 * flag is set before each request and cleared on success or failure, so a bottom edge during a
 * request is ignored. The offset grows only when a page arrives, and resturantId must be set
 * before the view is built, because the first request reads it.
 */
package com.elmenia.main.globals.restaurant.inner;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elmenia.R;
import com.elmenia.main.globals.UsersFragment;
import com.elmenia.main.globals.adapters.UserPostsAdapter;
import com.elmenia.main.globals.restaurant.RestaurantFragment;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.custom_views.lists.EdgeDetectionGridLayoutManager;
import com.elmenia.util.custom_views.lists.EdgeDetectionListener;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.models.Post;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ResturantRecentTab extends BaseFragment {

	private RecyclerView recentRecylcer;
	private UserPostsAdapter adapter;
	/**
	 * Offset of the next page; it starts at 0 and grows by 25 per page received.
	 */
	private int offset = 0;
	/**
	 * Read in the edge callback and written both in the success runnable and in onFailure, hence
	 * volatile.
	 */
	private volatile boolean loading = false;
	/**
	 * Stays 0 until setResturantId is called; the first request from onFirstTime sends whatever
	 * value is here at that moment.
	 */
	private int resturantId;
	private ArrayList<Post> posts;
	private Handler handler;
	private View topLoading, bottomLoading, largeProgressBar;

	@Override
	public void onResume(){
		super.onResume();

		RestaurantFragment.mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("Restaurant")
				.setAction("Bar-Recent")
				.build());
	}

	@Override
	protected void loadData() {

	}

	@Override
	public View onFirstTime(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_resturant_recent_tab, container, false);
		
		findViews(view);
		
		posts = new ArrayList<Post>();
		// The adapter is given this list, which getRecentPosts appends to before notifying it.
		adapter = new UserPostsAdapter(context, posts, ResturantRecentTab.this);
		GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 3);
		recentRecylcer.setLayoutManager(gridLayoutManager);
		recentRecylcer.setAdapter(adapter);

		// Replaces the plain grid manager set just above with one that keeps three columns and
		// also reports edges.
		recentRecylcer.setLayoutManager(new EdgeDetectionGridLayoutManager(context, 3, new EdgeDetectionListener() {
			@Override
			public void handleEdge(int position) {
				Log.d("TAG", "edge: " + position);
				// 1 is the top edge, anything else the bottom
				if (position == 1) {
					// The top edge only flashes the top indicator; nothing is reloaded.
					displayLoadingIndicator(topLoading);
				} else if (!loading) {
					displayLoadingIndicator(bottomLoading);
					// The offset moves on only after a page has arrived, so each bottom edge asks
					// for the next page.
					Runtime.getRuntime().gc();
					getRecentPosts();
				}

			}
		}));
		
		getRecentPosts();

		return view;
	}

	private void getRecentPosts(){

		// Set before sending, so an edge reached while waiting does not send a second request for
		// the same offset.
		loading = true;
		displayLoadingIndicator(largeProgressBar);

		new WNDhttpRequest.Builder(context, "list_posts", HttpMethod.GET)
				.addParams("limit", 25)
				.addParams("offset", offset)
				.addParams("restaurant_id", resturantId)
				.addParams("includes", "comments,mentions,already_liked,already_wanted,already_commented,already_followed,already_followed_list,table")
				.sendCookie()
				.build(new OnServerResponseListener() {

					@Override
					public void onSuccess(final JSONObject response, Handler uiHandler) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								// Cleared before parsing, so a body that fails to parse still lets
								// the next edge load again.
								loading = false;
								try {
									String responseArrayString = response.getString("posts");
									Type type = new TypeToken<ArrayList<Post>>(){}.getType();
									ArrayList<Post> posts = new Gson().fromJson(responseArrayString, type);
									ResturantRecentTab.this.posts.addAll(posts);
									// Matches the request's limit of 25.
									offset += 25;
									adapter.notifyDataSetChanged();

								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});

					}

					@Override
					public void onFailure(JSONObject response) {
						// Clearing the flag without moving the offset lets the next bottom edge
						// retry the same page.
						loading = false;
					}
				});
	}

	private void findViews(View view) {
		recentRecylcer = (RecyclerView) view.findViewById(R.id.recentRecylcer);
		handler = new Handler();
		topLoading = view.findViewById(R.id.top_loading);
		bottomLoading = view.findViewById(R.id.bottom_loading);
		largeProgressBar = view.findViewById(R.id.large_progress_bar);
		RelativeLayout.LayoutParams largeProgressBarLayoutParams = (RelativeLayout.LayoutParams) largeProgressBar.getLayoutParams();
		largeProgressBar.setLayoutParams(largeProgressBarLayoutParams);
	}

	public void setResturantId(int resturantId){
		this.resturantId = resturantId;
	}

	/**
	 * Opens a UsersFragment whose arguments carry type 108 with the given count and position.
	 */
	public void changeToListAndScrollTo(final int position, final int count) {
			UsersFragment usersFragment = new UsersFragment();

			Bundle fragmentArguments = new Bundle();
			fragmentArguments.putInt("type", 108);
			fragmentArguments.putInt("count", count);
			fragmentArguments.putInt("position", position);

			usersFragment.setArguments(fragmentArguments);

			changeFragment(usersFragment, true, true, false);
	}

	/**
	 * Shows the view for a fixed two seconds, not until the load ends; the fragment's handler
	 * hides it again.
	 */
	private void displayLoadingIndicator(final View loadingView){
		loadingView.setVisibility(View.VISIBLE);
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				loadingView.setVisibility(View.GONE);
			}
		}, 2000);
	}
}
