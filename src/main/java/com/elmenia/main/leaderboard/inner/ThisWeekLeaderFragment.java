/*
 * Shows the weekly leaderboard tab: a countdown to the weekly deadline above a paged list of
 * members, headed by the current user's own row with rank and points. Creating the view starts the
 * countdown and asks the server for both the board's rank and points and its members. A successful
 * rank-and-points answer asks for members again, so the first page is rebuilt with the fresh
 * values. Scrolling to the bottom adds 25 to offset and fetches the next page, which is appended
 * to the list. leaderboardId, offset, rank and points are shared by these calls, and an answer is
 * dropped when leaderboardId has changed since its request was sent.
 */
package com.elmenia.main.leaderboard.inner;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.elmenia.util.models.Leaderboard;
import com.elmenia.util.models.Member;
import com.elmenia.util.permissions.PermissionManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThisWeekLeaderFragment extends BaseFragment {
    private TextView tvDaysCount, tvHoursCount, tvMinutesCount, tvSecoundsCount, tvText;
    private RecyclerView thisWeekRecyclerView;
    /**
     * members backs the adapter: it is passed in when the adapter is made and handed again through
     * refreshMembers after every page.
     */
    private ArrayList<Member> members, temp;
    private AppBarLayout appBarLayout;
    private SuggestedUsersAdapterNewRecycler usersAdapter;
    /**
     * offset is the index of the next page asked from the server. It is a multiple of 25, grown by
     * the bottom edge and reset to 0 by setLeaderboardId and onOtherTime.
     */
    private int offset;
    private ArrayList<Leaderboard> leaderboards;
    private ArrayList<Leaderboard> tempLeaderboards;
    private Handler handler;
    private CountDownTimer countDownTimer;
    private Button postBtn;
    /**
     * These start as given by setLeaderboardId and are replaced by each get_leaderboard answer.
     * The current user's row on the first page is built from them.
     */
    private int rank, points;

    private EdgeDetectionLinearLayoutManager edgeDetectionLinearLayoutManager;
    /**
     * Every request captures this id, and its answer is ignored if the id has changed by then. It
     * stays 0 until setLeaderboardId is called.
     */
    private int leaderboardId;
    private TextView tvtest;
    private LinearLayout noLeaderboardsFoundContainer;

    @Override
    public View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_this_week_leader, container, false);

        // findViews must run first, since setListeners and setCounter use the views it finds.
        // setListeners also builds the layout manager installed below.
        findViews(view);
        setListeners();
        setCounter();

        tempLeaderboards = new ArrayList<>();
        leaderboards = new ArrayList<>();
        members = new ArrayList<>();
        temp = new ArrayList<>();


        // The rank-and-points answer triggers a second members request, so the first page may
        // arrive twice. Each first page clears the list before filling it, so the rows are not
        // doubled.
        getLeaderboardMembers();
        getLeaderboardPoints();

        thisWeekRecyclerView.setLayoutManager(edgeDetectionLinearLayoutManager);

        // The adapter gets the same members list that the response callbacks fill.
        usersAdapter = new SuggestedUsersAdapterNewRecycler(context, R.layout.suggested_users_list_item, members, false, false, false, true, this);
        thisWeekRecyclerView.setAdapter(usersAdapter);

        return view;
    }

    @Override
    protected void loadData() {
        getLeaderboardPoints();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping the timer and the handler's pending restart keeps onTick and onFinish from
        // touching views after the fragment is gone.
        if (countDownTimer != null)
            countDownTimer.cancel();
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onOtherTime(View view) {
        super.onOtherTime(view);
        // Clearing members and offset makes the next answer a first page, which rebuilds the list
        // from the current user's row.
        members.clear();
        offset = 0;
        getLeaderboardMembers();
        getLeaderboardPoints();
        // The countdown that onDestroy stopped, when the tab was left, starts again.
        setCounter();
    }


    public void getLeaderboardMembers() {
        // An answer for a board that a change of city has replaced meanwhile is dropped.
        final int requestedId = leaderboardId;
        // The callback uses requestedOffset to tell whether this was the first page, because
        // offset may have moved by the time the answer arrives.
        final int requestedOffset = offset;
        new WNDhttpRequest.Builder(context, "list_leaderboard_members", HttpMethod.GET)
                .addParams("leaderboard_id", requestedId)
                .addParams("includes", "already_followed")
                .addParams("offset", offset)
                .sendCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject response, Handler responseHandler) {
                        if (requestedId != leaderboardId)
                            return;
                        try {
                            JSONArray members = response.getJSONArray("members");
                            Type listType = new TypeToken<ArrayList<Member>>() {
                            }.getType();
                            // Gson fills each Member from the JSON member objects. A missing
                            // members array throws JSONException, and the answer is only printed.
                            ArrayList<Member> temp = new Gson().fromJson(members.toString(), listType);

                            // An empty first page hides the list and header and shows the empty-state
                            // container. In that case the current user's row is not added either.
                            // An empty further page changes nothing.
                            if (temp.size() > 0) {
                                final boolean firstPage = requestedOffset == 0;
                                final ArrayList<Member> page = temp;
                                // The list is changed on the main thread, with the views.
                                responseHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The first page starts the list again; a further page is added
                                        // under the rows shown.
                                        if (firstPage) {
                                            Member member = Member.getCurrentMember();
                                            ThisWeekLeaderFragment.this.members.clear();
                                            // The current user is shown first with their own rank and points
                                            member = new Member(member.getId(), member.getUsername(), null, 0,
                                                    null, null, false, 0, 0, 0, 0, 0, 0, 0,
                                                    null, points, false, false, false, false,
                                                    null, null, null, null, 0, 0, 0, 0, 0, 0, 0,
                                                    null, 0, member.getImage_url(), rank, null, null, 0, "");
                                            member.setRanked(true);
                                            ThisWeekLeaderFragment.this.members.add(member);
                                        }
                                        ThisWeekLeaderFragment.this.members.addAll(page);
                                        // For a first page of 25, the list ends with 26 rows: the
                                        // user's row plus 25 members. Each further page adds up to
                                        // 25 more.
                                        usersAdapter.refreshMembers(ThisWeekLeaderFragment.this.members);
                                        usersAdapter.notifyDataSetChanged();
                                        appBarLayout.setVisibility(View.VISIBLE);
                                        thisWeekRecyclerView.setVisibility(View.VISIBLE);
                                        noLeaderboardsFoundContainer.setVisibility(View.GONE);
                                    }
                                });
                            } else if (requestedOffset == 0) {
                                responseHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        thisWeekRecyclerView.setVisibility(View.GONE);
                                        appBarLayout.setVisibility(View.GONE);
                                        noLeaderboardsFoundContainer.setVisibility(View.VISIBLE);

                                    }
                                });
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(JSONObject jsonObject) {
                        // A failed page gives its offset back, so the next edge asks for it again.
                        if (requestedOffset > 0 && offset == requestedOffset)
                            offset -= 25;
                    }
                });

    }

    private void findViews(View view) {
        appBarLayout = view.findViewById(R.id.appBarLayout);
        tvDaysCount = view.findViewById(R.id.tvDaysCount);
        tvHoursCount = view.findViewById(R.id.tvHoursCount);
        tvMinutesCount = view.findViewById(R.id.tvMinutesCount);
        tvSecoundsCount = view.findViewById(R.id.tvSecoundsCount);
        tvText = view.findViewById(R.id.tvText);
        thisWeekRecyclerView = view.findViewById(R.id.thisWeekRecyclerview);
        noLeaderboardsFoundContainer = view.findViewById(R.id.noLeaderboardsFoundContainer);
        postBtn = view.findViewById(R.id.postBtn);
    }

    private void setListeners() {

        edgeDetectionLinearLayoutManager = new EdgeDetectionLinearLayoutManager(context, new EdgeDetectionListener() {
            @Override
            public void handleEdge(int direction) {
                // The bottom edge loads the next page of 25 members.
                if (direction == EdgeDetectionListener.BOTTOM) {
                    // offset moves forward at once, before any answer, so two edges in a row ask
                    // for two different pages.
                    offset += 25;
                    getLeaderboardMembers();
                }
            }
        });

        postBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the camera screen only when no camera or storage permission still has to
                // be requested. Otherwise this tap does nothing more here.
                if (!PermissionManager.needToGetPermission(getActivity(), PermissionManager.CREATE_POST_PERMISSIONS_REQUEST_CODE,
                        Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    startActivity(new Intent(context, CreatePostActivity.class));
                }
            }
        });
    }

    /**
     * The rank and points passed here are shown until the get_leaderboard answer replaces them.
     * members is not cleared here; the first page's answer clears it.
     */
    public void setLeaderboardId(int leaderboardId, int rank, int points) {
        this.leaderboardId = leaderboardId;
        this.rank = rank;
        this.points = points;
        offset = 0;
        // Only rank and points are requested here. Their answer then requests members at offset 0.
        getLeaderboardPoints();
    }

    private void getLeaderboardPoints() {
        final int requestedId = leaderboardId;
        new WNDhttpRequest.Builder(context, "get_leaderboard", HttpMethod.GET)
                .addParams("id", requestedId)
                .addParams("includes", "rank")
                .sendCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject response, Handler responseHandler) {
                        if (requestedId != leaderboardId)
                            return;
                        try {
                            String rank2 = response.getString("rank");
                            // A rank of the text "null" becomes 0, so parseInt is given a number.
                            if(rank2.equals("null"))
                                rank2 = "0";
                            rank = Integer.parseInt(rank2);
                            points = response.getInt("points");
                            // Members are fetched only after rank and points are set, so the
                            // user's row on the first page uses the new values.
                            getLeaderboardMembers();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(JSONObject jsonObject) {

                    }
                });
    }

    /**
     * Sets the label beside the countdown. tvText exists only after onFirstTime has run findViews.
     */
    public void setTextToCounter(String text) {
        tvText.setText(text);
    }

    private void setCounter() {
        // One countdown at a time: one left running when the view comes back is replaced.
        if (countDownTimer != null)
            countDownTimer.cancel();

        TimeZone EST = TimeZone.getTimeZone("America/New_York");
        // startCalendar keeps the device's default zone. Both calendars give absolute
        // milliseconds, so their difference is real elapsed time whatever the zones are.
        Calendar startCalendar = Calendar.getInstance();
        Calendar futureCalendar = Calendar.getInstance();

        futureCalendar.setTimeZone(EST);

        futureCalendar.set(Calendar.HOUR_OF_DAY, 0);
        futureCalendar.set(Calendar.MINUTE, 0);
        futureCalendar.set(Calendar.SECOND, 0);
        // Steps forward one day at a time until New York's day of the week is Sunday. On a Sunday
        // it does not move.
        while (futureCalendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
            Log.i("TAG", futureCalendar.toString());

            futureCalendar.add(Calendar.DATE, 1);
        }

        futureCalendar.set(Calendar.HOUR, 19);


        long start = startCalendar.getTimeInMillis();
        long end = futureCalendar.getTimeInMillis();

        // Countdown to Sunday 19:00 New York time; if that has already passed, count to the next week's
        long result = end - start;
        // For example, if the target lies 2 hours in the past, -7,200,000 + 604,800,000 gives
        // 597,600,000 ms, which is 6 days 22 hours.
        if (result < 0)
            result = result + TimeUnit.MILLISECONDS.convert(7, TimeUnit.DAYS);
        countDownTimer = new CountDownTimer(result, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Each unit is taken off before the next is computed. For 90,061,000 ms: 1 day
                // leaves 3,661,000, 1 hour leaves 61,000, 1 minute leaves 1,000, and 1 second
                // remains, so the counter shows 01 01 01 01.
                long days = TimeUnit.MILLISECONDS.toDays(millisUntilFinished);
                millisUntilFinished -= TimeUnit.DAYS.toMillis(days);

                long hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished);
                millisUntilFinished -= TimeUnit.HOURS.toMillis(hours);

                long minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished);
                millisUntilFinished -= TimeUnit.MINUTES.toMillis(minutes);

                long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);

                // Values under 10 get a leading zero, so 5 shows as "05". Days are not capped, so
                // 10 or more show as they are.
                tvDaysCount.setText(days < 10 ? "0" + days : days + "");
                tvHoursCount.setText(hours < 10 ? "0" + hours : hours + "");
                tvMinutesCount.setText(minutes < 10 ? "0" + minutes : minutes + "");
                tvSecoundsCount.setText(seconds < 10 ? "0" + seconds : seconds + "");
            }

            @Override
            public void onFinish() {
                tvSecoundsCount.setText("00");
                // The handler is made on first use and kept, so onDestroy can remove the pending
                // restart.
                if (handler == null)
                    handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The restart computes a new target from the current time, half a second
                        // after the end.
                        setCounter();
                    }
                }, 500);
            }
        }.start();
    }
}
