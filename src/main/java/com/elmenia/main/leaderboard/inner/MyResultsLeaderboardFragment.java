/*
 * Lists the leaderboards the current user has been ranked on in one city. setCityId stores the
 * city id as text; setCity resolves it through get_city, keeps the numeric id and then calls
 * loadMyResult on the handler. loadMyResult asks for leaderboards ranked by the current user in
 * that city, replaces the adapter's list with the result, and switches between the list and the
 * empty-state container. A progress bar is visible while results load and is hidden again on every
 * handled outcome.
 */
package com.elmenia.main.leaderboard.inner;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elmenia.R;
import com.elmenia.main.camera.CreatePostActivity;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.models.Leaderboard;
import com.elmenia.util.models.Member;
import com.elmenia.util.permissions.PermissionManager;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyResultsLeaderboardFragment extends BaseFragment
{
	private RecyclerView myResultsRecycler;
	private LinearLayout noLeaderboardsFoundContainer;
	/**
	 * temp is replaced by each response; the runnables read the local copy taken from it.
	 */
	private ArrayList<Leaderboard> leaderboards, temp;
	private MyResultsAdapter myResultsAdapter;
	/**
	 * cityId is the numeric id returned by get_city, while CityId keeps the text the caller passed
	 * in; offset is sent with the request as it stands.
	 */
	private int userId, offset,cityId;
	private ProgressBar largeProgressBar;
	private String CityId;

	@Override
	protected View onFirstTime(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.fragment_my_result_leader, container, false);

		findViews(view);
		// Sent as ranked_by, so only boards that rank this user come back.
		userId = Member.getCurrentMember().getId();

		leaderboards = new ArrayList<>();
		temp = new ArrayList<>();
		myResultsAdapter = new MyResultsAdapter(context, leaderboards);
		myResultsRecycler.setLayoutManager(new LinearLayoutManager(context));
		myResultsRecycler.setAdapter(myResultsAdapter);

		return view;
	}

	@Override
	protected void onOtherTime(View view) {
		super.onOtherTime(view);
		loadData();
	}

	private void findViews(View view)
	{
		myResultsRecycler = (RecyclerView) view.findViewById(R.id.myResultsRecycler);
		noLeaderboardsFoundContainer = (LinearLayout) view.findViewById(R.id.noLeaderboardsFoundContainer);
		largeProgressBar = (ProgressBar) view.findViewById(R.id.large_progress_bar);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) largeProgressBar.getLayoutParams();
		largeProgressBar.setLayoutParams(params);
		view.findViewById(R.id.postBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The post screen opens only when the camera and storage permissions don't have to
				// be requested first.
				if (!PermissionManager.needToGetPermission(getActivity(), PermissionManager.CREATE_POST_PERMISSIONS_REQUEST_CODE, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					startActivity(new Intent(context, CreatePostActivity.class));
				}
			}
		});

	}



	public void loadMyResult()
	{
		largeProgressBar.setVisibility(View.VISIBLE);
		new WNDhttpRequest.Builder(context, "list_leaderboards", HttpMethod.GET)
				.addParams("ranked_by", userId)
				.addParams("city_id", cityId)
				.addParams("offset", offset)
				.sendCookie()
				.build(new OnServerResponseListener()
				{
					@Override
					public void onSuccess(JSONObject response, Handler handler)
					{
						Log.d("TAG", "loadMyResult onSuccess");
						try
						{
							JSONArray jsonArray = response.getJSONArray("leaderboards");
							Type type = new TypeToken<ArrayList<Leaderboard>>()
							{
							}.getType();
							temp = new Gson().fromJson(jsonArray.toString(), type);
							// A final local reference, because the posted runnable cannot read the
							// reassignable field the same way.
							final ArrayList<Leaderboard> loaded = temp;

							if (loaded.size() > 0)
							{
								handler.post(new Runnable() {
									@Override
									public void run() {
										// Each response replaces the rows instead of appending to
										// them.
										leaderboards.clear();
										leaderboards.addAll(loaded);
										noLeaderboardsFoundContainer.setVisibility(View.GONE);
										myResultsRecycler.setVisibility(View.VISIBLE);
										myResultsAdapter.notifyDataSetChanged();
										largeProgressBar.setVisibility(View.GONE);
									}
								});
							}
							else
							{
								handler.post(new Runnable() {
									@Override
									public void run() {
										// Clearing before notifying removes rows from an earlier
										// load when the new answer is empty.
										leaderboards.clear();
										myResultsAdapter.notifyDataSetChanged();
										myResultsRecycler.setVisibility(View.GONE);
										noLeaderboardsFoundContainer.setVisibility(View.VISIBLE);
										largeProgressBar.setVisibility(View.GONE);
									}
								});
							}
						}
						catch (JSONException e)
						{
							handler.post(new Runnable() {
								@Override
								public void run() {
									largeProgressBar.setVisibility(View.GONE);
								}
							});

							Log.d("TAG", "loadMyResult catch error: "+e);
						}
					}

					@Override
					public void onFailure(JSONObject errorObject)
					{
						largeProgressBar.setVisibility(View.GONE);
						Log.d("TAG", "loadMyResult onFailure error: "+errorObject);
					}
				});
	}
	public void setCity()
	{
		new WNDhttpRequest.Builder(context, "get_city", HttpMethod.GET)
				.addParams("id", CityId)
				.addParams("includes", "geo")
				.sendCookie()
				.build(new OnServerResponseListener()
				{
					@Override
					public void onSuccess(JSONObject response, Handler handler)
					{
						Log.d("TAG", "setCity onSuccess");
						try
						{
							cityId = response.getInt("id");


							// loadMyResult changes views, so it is posted to the handler instead
							// of running in the callback.
							handler.post(new Runnable() {
								@Override
								public void run() {
									loadMyResult();
								}
							});




						}
						catch (JSONException e)
						{
							// On a parse error or a failed request no results load, and the
							// progress bar was never shown.
							Log.d("TAG", "setCity catch error: "+e);

						}
					}

					@Override
					public void onFailure(JSONObject errorObject)
					{
						Log.d("TAG", "setCity onFailure error: "+errorObject);

					}
				});
	}
	@Override
	protected void loadData()
	{
		// Every load goes through get_city first, so results are requested with the resolved
		// numeric city id.
		setCity();

	}

	public void setCityId(String cityId)
	{
		this.CityId = cityId;

		// Before a context exists the id is only stored.
		if (context != null) {
			setCity();
		}
	}
}
