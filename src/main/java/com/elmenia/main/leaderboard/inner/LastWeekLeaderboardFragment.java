/*
 * Shows one leaderboard's members in a list whose first row is the current user, carrying the rank
 * and points fetched for that board. getLeaderboardPoints asks the server for rank and points and,
 * on success, chains into getLeaderboardMembers, which turns the member array into rows on the
 * handler and switches between the list and the empty-state container. Both requests remember the
 * board id they were sent with and drop the answer if setLeaderboardId has changed it since.
 * leaderboardId, rank and points are shared state, and members is the same list the adapter shows.
 * onFirstTime must run first, since it creates the list and the adapter the responses use.
 */
package com.elmenia.main.leaderboard.inner;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elmenia.R;
import com.elmenia.login.activities.SuggestedUsersAdapterNewRecycler;
import com.elmenia.main.camera.CreatePostActivity;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.custom_views.lists.EdgeDetectionLinearLayoutManager;
import com.elmenia.util.custom_views.lists.EdgeDetectionListener;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.models.Member;
import com.elmenia.util.permissions.PermissionManager;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LastWeekLeaderboardFragment extends BaseFragment
{
	private RecyclerView lastWeekRecyclerView;
	/**
	 * Set by setLeaderboardId; rank and points are then overwritten by each accepted
	 * get_leaderboard response and read when the current user's row is built.
	 */
	private int leaderboardId, rank, points;
	/**
	 * Handed to the adapter and changed only in runnables posted to the response handler.
	 */
	private ArrayList<Member> members;
	private SuggestedUsersAdapterNewRecycler usersAdapter;
	private LinearLayout noLeaderboardFoundContainer;
	/**
	 * Created in setListeners, which has to run before onFirstTime passes it to the RecyclerView;
	 * its edge callback does nothing.
	 */
	EdgeDetectionLinearLayoutManager edgeDetectionLinearLayoutManager;
	private Button postBtn;

	@Override
	protected View onFirstTime(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.fragment_last_week_leader, container, false);

		// findViews must come before setListeners, because the post button's listener is attached
		// to the view found here.
		findViews(view);
		setListeners();

		members = new ArrayList<>();
		lastWeekRecyclerView.setLayoutManager(edgeDetectionLinearLayoutManager);
		usersAdapter = new SuggestedUsersAdapterNewRecycler(context, R.layout.suggested_users_list_item, members, false, false, false, true, this);
		lastWeekRecyclerView.setAdapter(usersAdapter);

		return view;
	}

	private void findViews(View view)
	{
		lastWeekRecyclerView = (RecyclerView) view.findViewById(R.id.lastWeekRecyclerView);
		noLeaderboardFoundContainer = (LinearLayout) view.findViewById(R.id.noLeaderboardsFoundContainer);
		postBtn = (Button) view.findViewById(R.id.postBtn);
	}

	private void setListeners() {
		edgeDetectionLinearLayoutManager = new EdgeDetectionLinearLayoutManager(context, new EdgeDetectionListener() {
			@Override
			public void handleEdge(int edge) {

			}
		});

		postBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// The post screen opens only when the camera and storage permissions don't have to
				// be requested first.
				if (!PermissionManager.needToGetPermission(getActivity(), PermissionManager.CREATE_POST_PERMISSIONS_REQUEST_CODE, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					startActivity(new Intent(context, CreatePostActivity.class));
				}

			}
		});

	}

	@Override
	protected void onOtherTime(View view)
	{
		super.onOtherTime(view);
		// The list is emptied before both fetches and refilled once a non-empty members response
		// arrives.
		members.clear();
		getLeaderboardMembers();
		getLeaderboardPoints();
	}

	public void setLeaderboardId(int leaderboardId, int rank, int points)
	{
		this.leaderboardId = leaderboardId;
		this.rank = rank;
		this.points = points;

		// Without a context no request can be built, so before then the values are only stored.
		if (context != null)
			getLeaderboardPoints();
	}

	private void getLeaderboardPoints()
	{
		// An answer for a board that a change of city has replaced meanwhile is dropped.
		final int requestedId = leaderboardId;
		new WNDhttpRequest.Builder(context, "get_leaderboard", HttpMethod.GET)
				.addParams("id", requestedId)
				.addParams("includes", "rank")
				.sendCookie()
				.build(new OnServerResponseListener()
				{
					@Override
					public void onSuccess(JSONObject response, Handler handler)
					{
						if (requestedId != leaderboardId)
							return;
						try
						{
							// The server may send the rank as the text "null", which becomes 0;
							// "7" parses to 7.
							String sRank = response.getString("rank");
							sRank = sRank.equals("null") ? "0" : sRank;
							rank = Integer.parseInt(sRank);
							points = response.getInt("points");

							// Chained here so the current user's row is rebuilt with the rank and
							// points just received.
							getLeaderboardMembers();
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(JSONObject errorObject)
					{
					}
				});
	}

	public void getLeaderboardMembers()
	{
		final int requestedId = leaderboardId;
		new WNDhttpRequest.Builder(context, "list_leaderboard_members", HttpMethod.GET)
				.addParams("leaderboard_id", requestedId)
				.addParams("includes", "already_followed")
				.sendCookie()
				.build(new OnServerResponseListener()
				{
					@Override
					public void onSuccess(JSONObject response, Handler handler)
					{
						if (requestedId != leaderboardId)
							return;
						try
						{
							JSONArray jsonArray = response.getJSONArray("members");
							Type type = new TypeToken<ArrayList<Member>>()
							{
							}.getType();
							// Gson maps each element of the members array to a Member.
							final ArrayList<Member> temp = new Gson().fromJson(jsonArray.toString(), type);

							// An empty array leaves the list untouched and only shows the
							// empty-state container.
							if (temp.size() > 0)
							{
								// The list and the views are changed only inside the runnable
								// posted to the handler.
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										Member currMember = Member.getCurrentMember();
										members.clear();

										// A local row for the current user: only id, username,
										// image, points and rank are filled, and rank and points
										// are read when the runnable runs.
										Member myMem = new Member(currMember.getId(), currMember.getUsername(), null, 0,
												null, null, false, 0, 0, 0, 0, 0, 0, 0, null, points, false, false, false,
												false, null, null, null, null, 0, 0, 0, 0, 0, 0,
												0, null, 0, currMember.getImage_url(), rank, null, null, 0, "");
										myMem.setRanked(true);
										members.add(myMem);
										// The server's members follow the user's row, so three
										// fetched members give four rows.
										members.addAll(temp);

										usersAdapter.refreshMembers(members);
										usersAdapter.notifyDataSetChanged();
										lastWeekRecyclerView.setVisibility(View.VISIBLE);
										noLeaderboardFoundContainer.setVisibility(View.GONE);
									}
								});
							}
							else
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										lastWeekRecyclerView.setVisibility(View.GONE);
										noLeaderboardFoundContainer.setVisibility(View.VISIBLE);
									}
								});
							}
						}
						catch (JSONException e)
						{
							// A malformed response changes neither the list nor the views.
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(JSONObject errorObject)
					{
					}
				});
	}

	@Override
	protected void loadData()
	{
		// The members request sent directly here may answer before the points request; the chained
		// call then rebuilds the list with the new rank and points.
		getLeaderboardPoints();
		getLeaderboardMembers();
	}
}
