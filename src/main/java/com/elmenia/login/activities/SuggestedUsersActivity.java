/*
 * On create it asks the server for suggested members, fills the list the adapter shows and marks
 * every row; the member then toggles rows in the adapter. Done walks the same list, sends the ids
 * still marked in one follow request and moves on to MainActivity, or moves on at once when none
 * is marked. The members list is shared by the adapter, the response callback and Done, and the
 * callback changes it only inside the Runnable it posts to the handler it is given.
 */
package com.elmenia.login.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elmenia.R;
import com.elmenia.main.MainActivity;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.models.Member;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Last onboarding step: suggests members to follow, all chosen at first. Done follows the chosen
 * ones and opens MainActivity with the extras this screen was given.
 */
public class SuggestedUsersActivity extends AppCompatActivity {

    private RecyclerView suggestedUsersRecycler;
    /**
     * Passed to the adapter and later filled in place; Done reads each row's flag from this same
     * list.
     */
    private ArrayList<Member> members;
    private SuggestedUsersAdapterNewRecycler adapter;
    /**
     * Read once in onCreate and handed on to MainActivity unchanged.
     */
    private boolean isFromFacebook;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggested_users);
        isFromFacebook = getIntent().getBooleanExtra("isFromFacebook", false);
        suggestedUsersRecycler = (RecyclerView) findViewById(R.id.suggestedUsersRecycler);
        findViewById(R.id.doneBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                followChosenMembers();
            }
        });

        // In suggested mode the adapter only flips each row's flag; Done sends the follows.
        members = new ArrayList<>();
        adapter = new SuggestedUsersAdapterNewRecycler(this, R.layout.suggested_users_list_item, members, true, false, false, false, null);
        suggestedUsersRecycler.setLayoutManager(new LinearLayoutManager(this));
        suggestedUsersRecycler.setAdapter(adapter);
        getSuggestedMembers();
    }

    private void getSuggestedMembers() {
        // Asks for the first page only (offset 0). No later page is ever requested here, and the
        // session cookie identifies the member.
        WNDhttpRequest.Builder builder = new WNDhttpRequest.Builder(this, "suggest_members", HttpMethod.GET)
                .addParams("offset", 0)
                .addParams("suggest_facebook", false)
                .sendCookie();
        // No city is known when the location step was skipped or failed.
        if (Member.getMemberCity() != null)
            builder.addParams("city_id", Member.getMemberCity().getId());
        builder.build(new OnServerResponseListener() {
            @Override
            public void onSuccess(JSONObject response, Handler handler) {
                try {
                    // Gson needs the TypeToken to build an ArrayList of Member rather than of raw
                    // maps, because the generic type is erased at runtime. A missing "members"
                    // array lands in the catch and leaves the list empty, so Done then goes
                    // straight to MainActivity.
                    final ArrayList<Member> temp = new Gson().fromJson(response.getJSONArray("members").toString(),
                            new TypeToken<ArrayList<Member>>() {
                            }.getType());
                    // The list and the adapter are changed through the handler the response
                    // supplies, not directly in the callback.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            members.addAll(temp);
                            // Must run after addAll, so that the rows just added are the ones
                            // marked.
                            adapter.selectAllItems();
                        }
                    });
                } catch (JSONException e) {
                    Log.d("TAG", "getSuggestedMembers catch error: " + e);
                }
            }

            @Override
            public void onFailure(JSONObject error) {
                // Nothing is shown to the member. The list stays empty and Done just opens
                // MainActivity.
                Log.d("TAG", "getSuggestedMembers onFailure error: " + error);
            }
        });
    }

    /**
     * Sends the chosen ids as one list ending in a comma, e.g. "3,7,". MainActivity opens once
     * the request is answered, whatever the answer.
     */
    private void followChosenMembers() {
        // Example: members 3 and 7 marked and 5 unmarked gives "3,7,", and the trailing comma is
        // sent as it is.
        String ids = "";
        for (Member member : members)
            if (member.isAlready_followed())
                ids += member.getId() + ",";
        // An empty choice sends no request, so followee_ids is never sent empty.
        if (ids.isEmpty()) {
            openMainActivity();
            return;
        }
        new WNDhttpRequest.Builder(this, "follow_members", HttpMethod.POST)
                .addParams("followee_ids", ids)
                .sendCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject response, Handler handler) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                openMainActivity();
                            }
                        });
                    }

                    @Override
                    public void onFailure(JSONObject error) {
                        Log.d("TAG", "follow_members onFailure error: " + error);
                        openMainActivity();
                    }
                });
    }

    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("isFromFacebook", isFromFacebook);
        // Passes null on when this screen got no facebook_image.
        intent.putExtra("facebook_image", getIntent().getStringExtra("facebook_image"));
        // With CLEAR_TOP, an existing MainActivity in the task is reused and whatever sits above
        // it is cleared. finish() takes this screen off the back stack, so Back cannot return
        // here.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
