/*
 * Shows a restaurant's menu tab and picks one of three layouts when setResturant is given a
 * restaurant. With menus enabled, it fetches dishes and menus on a background thread and waits for
 * both. It then hands them to a sticky-header menu grid on the UI thread, or falls back when no
 * menus came. Otherwise it shows either a three-column grid of the restaurant's posts, when there
 * are fewer than 25, or its dishes sorted by score and split into four rated rubrics under sticky
 * headers. Reaching the list edge moves the shared offset on by 25 and reruns setResturant to
 * fetch the next page. setResturant uses views and lists set up in onFirstTime, so it must come
 * after it.
 */
package com.elmenia.main.globals.restaurant.inner;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.codewaves.stickyheadergrid.StickyHeaderGridLayoutManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.klinker.android.link_builder.Link;
import com.klinker.android.link_builder.LinkBuilder;
import com.squareup.picasso.Picasso;
import com.elmenia.R;
import com.elmenia.main.globals.UsersFragment;
import com.elmenia.main.globals.adapters.UserPostsAdapter;
import com.elmenia.main.globals.restaurant.RestaurantFragment;
import com.elmenia.main.globals.restaurant.SectionsAdapter;
import com.elmenia.main.globals.restaurant.inner.menus.NewMenuGridAdapter;
import com.elmenia.main.globals.restaurant.inner.menus.StickyHeaderDishesAdapter;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.custom_views.lists.EdgeDetectionListener;
import com.elmenia.util.custom_views.lists.EdgeDetectionStickyHeadeGridLayoutManager;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.models.Dish;
import com.elmenia.util.models.Member;
import com.elmenia.util.models.Menu;
import com.elmenia.util.models.Post;
import com.elmenia.util.models.Restaurant;
import com.elmenia.util.models.Section;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ResturantMenuTab extends BaseFragment {

	
	private CircleImageView ivProfile;
	private TextView tvUserCounts;

	private RecyclerView menuRecycler, imagesRecycler;
	private LinearLayout user_info_container;
	private UserPostsAdapter postsAdapter;
	private SectionsAdapter sectionsAdapter;
	private ImageView dot1, dot2, dot3, dot4, dot5;
	private ImageView[] dots;
	private Restaurant resturant;
	private ArrayList<Post> posts;
	private ArrayList<Section> sections;
	private ArrayList<Dish> newMenuDishesForImages;
	private ArrayList<Dish> dishes;
	private ArrayList<Menu> menus;
	private	ProgressBar loadingPb;

	/**
	 * Paging offset sent by both the posts request and the score-sorted dishes request; each
	 * bottom edge adds 25, so pages are asked for at 0, 25, 50.
	 */
	private int oldLess25Offset = 0;
	/**
	 * Created in findViews on the thread that builds the view, so runnables posted to it run
	 * there; it is also handed to the menu listener in getDataForNewMenu.
	 */
	private Handler handler;
	public static final String RESTAURANT_ID = "restaurant_id";
	private int lastBoldedHeaderPosition;
	private int menuPosition;
	private EdgeDetectionStickyHeadeGridLayoutManager mLayoutManager;
	/**
	 * True between onAttach and onDetach; the dishes callback checks it before posting UI work
	 * that calls getResources.
	 */
	private boolean attached;

	public ResturantMenuTab(){
		attached = false;
	}

	/**
	 * The id goes into the arguments bundle, which Android keeps when it recreates the fragment.
	 */
	public static BaseFragment getInstance(int restaurant_id){
		Bundle args = new Bundle();
		args.putInt(RESTAURANT_ID, restaurant_id);
		BaseFragment resturantMenuTab = new ResturantMenuTab();
		resturantMenuTab.setArguments(args);
		return resturantMenuTab;
	}

	@Override
	protected void loadData() {

	}

	@Override
	public View onFirstTime(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_resturant_menu, container, false);

		findViews(view);
		setListeners();
		// setResturant and the request callbacks append to these same list objects, so they must
		// exist before setResturant is called.
		dishes = new ArrayList<>();
		posts = new ArrayList<Post>();
		sections = new ArrayList<>();
		newMenuDishesForImages = new ArrayList<>();
		menus = new ArrayList<>();

		return view;
	}

	@Override
	public void onAttach(Context context){
		super.onAttach(context);

		attached = true;
	}

	@Override
	public void onDetach(){
		attached = false;

		super.onDetach();
	}

	@Override
	public void onResume(){
		super.onResume();

		// Logs an analytics event each time the tab resumes, through the static tracker held by
		// RestaurantFragment.
		RestaurantFragment.mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("Restaurant")
				.setAction("Bar-Menu")
				.build());
	}

	private void setListeners() {
		// Two-column sticky-header manager, kept in a field and installed only by the score-sorted
		// dishes branch of setResturant.
		mLayoutManager = new EdgeDetectionStickyHeadeGridLayoutManager(2, new EdgeDetectionListener() {

			@Override
			public void handleEdge(int position) {
				// Position 0 is the edge this tab treats as reaching the bottom; other positions
				// are ignored.
				if(position==0){
					showLoadingIndicator();
					oldLess25Offset+=25;
					Runtime.getRuntime().gc();
					// Rerunning setResturant with the larger offset fetches the next page through
					// whichever branch the restaurant selects; the score-sorted branch appends the
					// page and rebuilds every rubric.
					setResturant(resturant);
					Log.d("TAG","Working! reached bottom");
				}
			}
		});
	}

	/**
	 * The bar stays up for a fixed 500 ms, however long the request takes.
	 */
	private void showLoadingIndicator(){
		loadingPb.setVisibility(View.VISIBLE);
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				loadingPb.setVisibility(View.GONE);
				
			}
		}, 500);
	}
	/**
	 * Appends the page at oldLess25Offset to the list the posts adapter already shows. The list is
	 * changed and the adapter notified on the UI thread.
	 */
	private  void getOldMenuLess25() {
		// No limit parameter is sent here; the offset alone selects the page.
		new WNDhttpRequest.Builder(context, "list_posts", HttpMethod.GET)
				.addParams("includes", "comments,mentions,already_liked,already_wanted,already_commented,already_followed_list,already_followed,table")
				.addParams("offset", oldLess25Offset)
				.addParams("types", "0,1,2")
				.addParams("restaurant_id", resturant.getId())
				.sendCookie()
				.build(new OnServerResponseListener() {

					@Override
					public void onSuccess(JSONObject response, Handler uiHandler) {
						try {
							String responseArrayString = response.getString("posts");
							Type type = new TypeToken<ArrayList<Post>>(){}.getType();
							final ArrayList<Post> posts = new Gson().fromJson(responseArrayString, type);
							uiHandler.post(new Runnable() {
								
								@Override
								public void run() {
									// The qualified name is needed because the local list shadows
									// the field; the new page is appended to what the adapter
									// already shows.
									ResturantMenuTab.this.posts.addAll(posts);
									postsAdapter.notifyDataSetChanged();
									
								}
							});

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(JSONObject response) {
						
					}
				});
	}

	private void findViews(View view) {
		
		menuRecycler = (RecyclerView) view.findViewById(R.id.menuRecycler);

		imagesRecycler =(RecyclerView) view. findViewById(R.id.imagesRecycler);

		tvUserCounts = (TextView) view.findViewById(R.id.tvUserCounts);
		ivProfile = (CircleImageView) view.findViewById(R.id.ivProfile);
		user_info_container = (LinearLayout) view.findViewById(R.id.user_info_container);
		loadingPb = (ProgressBar) view.findViewById(R.id.bottom_loading);
		dot1 = (ImageView) view.findViewById(R.id.dot1);
		dot2 = (ImageView) view.findViewById(R.id.dot2);
		dot3 = (ImageView) view.findViewById(R.id.dot3);
		dot4 = (ImageView) view.findViewById(R.id.dot4);
		dot5 = (ImageView) view.findViewById(R.id.dot5);

		handler = new Handler();
		// Turning change animations off stops item changes from cross-fading rows; the cast relies
		// on the recycler's default animator, which is a SimpleItemAnimator.
		SimpleItemAnimator itemAnimator = (SimpleItemAnimator) menuRecycler.getItemAnimator();
		itemAnimator.setSupportsChangeAnimations(false);
	}

	/**
	 * Builds the tab for the given restaurant and is entered again on paging and on the no-menus
	 * fallback; a null restaurant is stored but changes nothing on screen.
	 */
	public void setResturant(Restaurant resturant){
		this.resturant = resturant;
		
		if(resturant != null){
			// A missing personalization counts as zero posts and zero wants, which hides the
			// counts line.
			int num_posts = resturant.getPersonalization() != null ? resturant.getPersonalization().getNum_posts() : 0;
			final int num_wants = resturant.getPersonalization() != null ? resturant.getPersonalization().getNum_wants() : 0;

			if(num_posts == 0 && num_wants == 0){
				tvUserCounts.setVisibility(View.GONE);
			}else{
				String profilePictureUrl = Member.getCurrentMember().getImage_url();
				if(!profilePictureUrl.startsWith("https://") && !profilePictureUrl.startsWith("http://")){
					profilePictureUrl = "https://" + profilePictureUrl;
				}
				Picasso.with(context).load(profilePictureUrl).placeholder(R.drawable.user_placeholder).into(ivProfile);
				String posts_wants = "You have " + num_posts+ " posts and "+num_wants + " wants here.";
				tvUserCounts.setText(posts_wants);
				
				// LinkBuilder finds links by their exact text, so these strings must match the
				// wording in posts_wants; with 3 posts and 2 wants it marks "3 posts" and "2
				// wants" in the sentence. Clicking the posts link does nothing.
				Link postsLink = new Link(num_posts + " posts").setUnderlined(false).setHighlightAlpha(0f).setTextColor(context.getResources().getColor(R.color.colorPrimaryDark)).setOnClickListener(new Link.OnClickListener() {
							@Override
							public void onClick(String clickedText) {
							}
						});
				final int currentUserWantsCount = num_wants;
				final Link wantsLink = new Link(num_wants + " wants").setUnderlined(false).setHighlightAlpha(0f).setTextColor(context.getResources().getColor(R.color.colorPrimaryDark)).setOnClickListener(new Link.OnClickListener() {
					@Override
					public void onClick(String clickedText) {
						// Opens UsersFragment for the current member with the wants count, adding
						// the restaurant id to that fragment's arguments before switching to it.
						BaseFragment fragment = UsersFragment.getInstance(207, Member.getCurrentMember().getId(), currentUserWantsCount);
						fragment.getArguments().putInt("restaurantId", resturant.getId());
						changeFragment(fragment, true, true, false);

					}

				});

				LinkBuilder.on(tvUserCounts)
						.addLink(postsLink)
						.addLink(wantsLink)
						.build();
			}
			
			
			if (resturant.isEnable_menus()){
				// Single-column manager, built before the request so the UI runnable can capture
				// it as a final local.
				final StickyHeaderGridLayoutManager stickyHeaderGridLayoutManager = new StickyHeaderGridLayoutManager(1);
				// The listener is called from the background thread with a null response once both
				// requests are done, so the response is ignored and all work is posted to the UI
				// thread.
				getDataForNewMenu(new OnServerResponseListener() {
					@Override
					public void onSuccess(JSONObject response, Handler uiHandler) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								// No menus came (list_menus failed or found none): the tab falls
								// back to the layout of a restaurant without menus.
								if (menus.isEmpty()) {
									// Clearing dishes keeps the list_dishes results from the menus
									// request out of the score-sorted branch, which builds its
									// rubrics from everything in this list.
									dishes.clear();
									resturant.setEnable_menus(false);
									setResturant(resturant);
									return;
								}
								Log.wtf("TAG", "Menus:" + menus.size());
								Log.wtf("TAG", "Dishes:" + dishes.size());
								menuRecycler.setLayoutManager(stickyHeaderGridLayoutManager);
								// The user-count block is hidden in the menu layout; the adapter
								// gets the shared dishes and menus lists.
								user_info_container.setVisibility(View.GONE);
								NewMenuGridAdapter newMenuGridAdapter = new NewMenuGridAdapter(context,resturant.getId(), dishes, menus, menuRecycler,ResturantMenuTab.this, resturant.getPersonalization());
								menuRecycler.setAdapter(newMenuGridAdapter);
							}
						});

					}

					@Override
					public void onFailure(JSONObject response) {
						Log.d("TAG", "new restaurant menu setRestaurant onFailure error: "  + response);
					}
				});

			}else {
				//CheckMy posts and dishes
				if(resturant.getUser_num_posts() ==0 && resturant.getUser_num_wants() ==0){
					user_info_container.setVisibility(View.GONE);
				}

				//Check if posts less than 25
				if(resturant.getNum_posts() < 25) {
					// Fewer than 25 posts fit in one page, so a posts grid is shown instead of
					// dish rubrics; getOldMenuLess25 fills the adapter's list afterwards.
					postsAdapter = new UserPostsAdapter(context, posts, ResturantMenuTab.this);
					GridLayoutManager layoutManager = new GridLayoutManager(context, 3);
					menuRecycler.setLayoutManager(layoutManager);
					menuRecycler.setAdapter(postsAdapter);

					getOldMenuLess25();
				}else{
					// Dishes are asked for in descending score, so within each rubric the
					// higher-scored dishes come first and take the capped slots.
					new WNDhttpRequest.Builder(context, "list_dishes", HttpMethod.GET)
							.addParams("includes", "already_wanted")
							.addParams("offset", oldLess25Offset)
							.addParams("sort", "-score")
							.addParams("restaurant_id", resturant.getId())
							.sendCookie()
							.build(new OnServerResponseListener() {

								@Override
								public void onSuccess(JSONObject response, Handler uiHandler) {
									try {
										String responseArrayString = response.getString("dishes");

										Type type = new TypeToken<ArrayList<Dish>>() {
										}.getType();
										ArrayList<Dish> dishes = new Gson().fromJson(responseArrayString, type);

										int[][] filterArguments = {
												// maxItemsInList first, minPostsCount second, minRating third
												{ 1, 3, 4 }, // out of this world
												{ 7, 0, 3 }, // must order
												{ -1, 0, 2 }, // worth trying
												{ -1, 0, 0 }, // avoid
										};

										List<List<Dish>> filteredDishesMap = new ArrayList<>();
										for (int i = 0; i < 4; i++) {
											filteredDishesMap.add(new ArrayList<Dish>());
										}

										// Appends the page to the dishes kept across pages, then
										// sorts every kept dish again from scratch; each dish goes
										// into the first rubric whose minimum posts and rating it
										// meets.
										synchronized (ResturantMenuTab.this.dishes) {
										ResturantMenuTab.this.dishes.addAll(dishes);
										for (int i = 0; i < ResturantMenuTab.this.dishes.size(); i++) {
											Dish currentDish = ResturantMenuTab.this.dishes.get(i);
											for (int j = 0; j < 4; j++) {
												boolean dishMatchFilters = currentDish.getNum_posts() >= filterArguments[j][1]
														&& Double.valueOf(currentDish.getRating()) >= filterArguments[j][2];
												// Example: a dish with 5 posts and rating 4.5 meets
												// row 0. If Out of this world already holds its one
												// dish, j moves to row 1, and the dish lands in Must
												// Order unless that already has 7. Row 2 has no cap,
												// so j never goes past it. A dish that meets no row
												// is left out.
												if (dishMatchFilters) {
													// full lists pass the dish on to the next rubric
													while (filterArguments[j][0] != -1 && filteredDishesMap.get(j).size() >= filterArguments[j][0]) {
														j++;
													}
													filteredDishesMap.get(j).add(currentDish);
													break;
												}
											}
										}
										}

										ArrayList<String> rubricList = new ArrayList<String>() {{
											add("Out of this world");
											add("Must Order");
											add("Worth trying");
											add("Avoid");
										}};
										// Walks backward so removing an empty rubric does not
										// shift the ones still to check, and removes title and
										// list together so their indices stay paired; with Must
										// Order empty the headers become Out of this world, Worth
										// trying, Avoid.
										for (int i = filteredDishesMap.size() - 1; i >= 0; i--) {
											if (filteredDishesMap.get(i).isEmpty()) {
												rubricList.remove(i);
												filteredDishesMap.remove(i);
											}
										}
										final StickyHeaderDishesAdapter headerDishesAdapter = new StickyHeaderDishesAdapter(context, rubricList, filteredDishesMap, ResturantMenuTab.this);

										// getResources in the runnable needs an attached fragment;
										// a response that arrives after detach never reaches the
										// screen.
										if (attached) {
											uiHandler.post(new Runnable() {
												@Override
												public void run() {
													mLayoutManager.setHeaderBottomOverlapMargin(getResources().getDimensionPixelSize(
															R.dimen.header_shadow_size));
													menuRecycler.setLayoutManager(mLayoutManager);
													menuRecycler.setAdapter(headerDishesAdapter);
													menuRecycler.setNestedScrollingEnabled(true);
													headerDishesAdapter.notifyAllSectionsDataSetChanged();
												}
											});
										}
									} catch (JSONException e) {
										Log.d("TAG", "old restaurant menu setRestaurant catch error: "  + e);
									}

								}

								@Override
								public void onFailure(JSONObject arg0) {
									Log.d("TAG", "old restaurant menu setRestaurant onFailure error: "  + arg0);
								}
							});
				}
			}

		}

	}

	/**
	 * Runs both requests from a new thread and calls join on the two returned threads before
	 * calling the listener; the dishes and menus lists are filled by the request callbacks, not
	 * passed through the listener.
	 */
	private void getDataForNewMenu(final OnServerResponseListener listener) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {

				// build returns the request's Thread; this request carries no offset or sort
				// parameters.
				final Thread dishesThread = new WNDhttpRequest.Builder(context, "list_dishes", HttpMethod.GET)
						.addParams("restaurant_id", resturant.getId())
						.sendCookie()
						.build(new OnServerResponseListener() {
							@Override
							public void onSuccess(JSONObject response, Handler uiHandler) {
								Type type = new TypeToken<ArrayList<Dish>>() {
								}.getType();

								try {
									ArrayList<Dish> dishesNew = new Gson().fromJson(response.getJSONArray("dishes").toString(), type);
									// Appends straight into the shared field from the callback,
									// without going through a UI handler.
									dishes.addAll(dishesNew);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onFailure(JSONObject response) {

							}
						});


				final Thread menusThread = new WNDhttpRequest.Builder(context, "list_menus", HttpMethod.GET)
						.addParams("restaurant_id", resturant.getId())
						.sendCookie()
						.build(new OnServerResponseListener() {

							@Override
							public void onSuccess(JSONObject response, Handler uiHandler) {

								try {
									String responseArrayString = response.getString("menus");

									Type type = new TypeToken<ArrayList<Menu>>() {}.getType();
									ArrayList<Menu> menusNew = new Gson().fromJson(responseArrayString, type);
									menus.addAll(menusNew);
								} catch (JSONException e) {
									e.printStackTrace();
								}

							}

							@Override
							public void onFailure(JSONObject response) {

							}
						});

				try {
					dishesThread.join();
					menusThread.join();
					// The fragment's handler, made on the view-building thread, is passed as the
					// UI handler, and the response is null.
					listener.onSuccess(null, handler);
				} catch (InterruptedException e) {
					// If interrupted while waiting, the listener is never called and the menu
					// layout is not set up.
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}


	/**
	 * Gives the dot at index the marked background and every other dot the plain one; an index
	 * outside dots leaves all dots plain.
	 */
	private void selectDotAt(int index) {
		for(int i = 0; i < dots.length; i++){
			if(i != index){
				dots[i].setBackgroundResource(R.drawable.dot);
			}else{
				dots[i].setBackgroundResource(R.drawable.marked_dot);
			}
		}
	}

	/**
	 * Opens a UsersFragment whose arguments carry type 108 together with the given count and
	 * position.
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

	public void setSelectedSectionPosition(int newSelectedIndex){
		Section selectedSection = null;
		if((selectedSection = menus.get(menuPosition).getSections().get(0)) != null){
			for(int i=0; i < newSelectedIndex; i++){
				int locationCounter = menus.get(menuPosition).getSections().get(i).getSection_dishes().size();
			}
		}
	}

	public void setDishes(Menu menu){

	}

	/**
	 * Stores the position, clears the bold flag of that section, then refreshes the sections
	 * adapter.
	 */
	public void setLastBoldedHeaderPosition(int lastBoldedHeaderPosition) {
		this.lastBoldedHeaderPosition = lastBoldedHeaderPosition;
		sections.get(lastBoldedHeaderPosition).setBold(false);
		sectionsAdapter.notifyDataSetChanged();
		
	}
	/**
	 * Despite the name, this sets the section at the given position to bold and refreshes the
	 * sections adapter.
	 */
	public void changeFontToRegularAtPostion(int currentBoldedHeaderPosition){
		sections.get(currentBoldedHeaderPosition).setBold(true);
		sectionsAdapter.notifyDataSetChanged();
	}


}
