/*
 * Lets the user find other members through a free-text search in loadData, Tastebuds suggestions
 * for the set city, and Facebook friends looked up by their Facebook IDs; findMembers fills the
 * same list from the phone numbers in contacts. findViews builds the default view: a SearchAdapter
 * list holding Facebook and Tastebuds rows, a recent-searches header and a delete-history row.
 * Each lookup switches to usersRecyclerView and replaces or extends the shared members list behind
 * usersAdapter. Server calls go through WNDhttpRequest with the session cookie, the 'members'
 * array is parsed with Gson, and list and view changes are posted through a Handler. Without a
 * Facebook login, tapping the Facebook row starts a login; its result reaches the callback
 * registered in facebookCallback through onActivityResult, and that callback then fetches the
 * friends.
 */
package com.elmenia.main.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elmenia.R;
import com.elmenia.login.activities.SuggestedUsersAdapterNewRecycler;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.db.DataSource;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.models.Member;
import com.elmenia.util.models.SearchListItem;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A BaseFragment whose view is built once in onFirstTime; context is stored in onAttach and used
 * by the adapters, the requests and the phone helper.
 */
public class SearchPeopleFragment extends BaseFragment {

    /**
     * searchRecylcer shows the fixed rows and recent searches, and usersRecyclerView shows found
     * members; each lookup shows usersRecyclerView and hides searchRecylcer, and resetToDefault
     * does the reverse.
     */
    private RecyclerView usersRecyclerView, searchRecylcer;
    private View topLoading, bottomLoading, largeProgressBar;
    private AnimationDrawable animationDrawable;
    /**
     * Sent as the offset parameter of the contact lookup and of the Tastebuds request; both start
     * at 0.
     */
    private int offset = 0, tasteBudsOffset = 0;
    /**
     * City sent with the Tastebuds request; it is set from outside through setCityId and is 0
     * until then.
     */
    private int cityId;
    private SearchAdapter searchAdapter;
    private ArrayList<SearchListItem> items;
    private LinearLayout noResultContainer, noFacebookFriendsContainer;
    private Handler handler;
    /**
     * contacts is the phone list that findMembers sends and is empty by default; facebookIDs
     * collects friend IDs for the Facebook lookup.
     */
    private String contacts = "", facebookIDs;
    private boolean isHavePermissionToContacts;
    private SuggestedUsersAdapterNewRecycler usersAdapter;
    /**
     * members is handed to usersAdapter once in onFirstTime; every lookup then clears or appends
     * to this same list and calls notifyDataSetChanged, rather than assigning a new list.
     */
    private ArrayList<Member> members;
    /**
     * Scratch result of the latest Gson parse, written by every request callback; callbacks copy
     * it into a final local before posting, so each runnable keeps its own result even if a later
     * callback overwrites the field.
     */
    private ArrayList<Member> temp;

    //Facebook
    private boolean isHavePermissionTOFacebook;
    /**
     * Receives the login result that onActivityResult forwards; it is created in findViews before
     * facebookCallback registers on it.
     */
    private CallbackManager callbackManager;
    private String token;

    @Override
    protected void loadData() {

    }

    @Override
    public View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_people, container, false);

        // findViews runs before usersAdapter exists; this works because the listeners it sets up
        // read usersAdapter only when tapped.
        findViews(view);

        members = new ArrayList<>();
        temp = new ArrayList<>();

        usersRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The adapter gets this fragment and the members list but is not attached here; each
        // lookup sets it on usersRecyclerView when it switches views.
        usersAdapter = new SuggestedUsersAdapterNewRecycler(context, R.layout.suggested_users_list_item, members, false, true, false, false, this);

        return view;
    }


    /**
     * Checks only that the SDK holds a current access token, not which permissions the token
     * carries.
     */
    public boolean isFaceBookLoggedIn() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    private void findViews(View view) {
        usersRecyclerView = (RecyclerView) view.findViewById(R.id.usersRecyclerView);
        searchRecylcer = (RecyclerView) view.findViewById(R.id.searchRecylcer);
        noResultContainer = (LinearLayout) view.findViewById(R.id.noResultContainer);
        // Created on the thread that builds the view; it runs the loading-indicator timer and the
        // search failure path.
        handler = new Handler();
        topLoading = view.findViewById(R.id.top_loading);
        bottomLoading = view.findViewById(R.id.bottom_loading);
        largeProgressBar = view.findViewById(R.id.large_progress_bar);

        RelativeLayout.LayoutParams fldParams = (RelativeLayout.LayoutParams) largeProgressBar.getLayoutParams();

        largeProgressBar.setLayoutParams(fldParams);

        noFacebookFriendsContainer = (LinearLayout) view.findViewById(R.id.noFacebookFriendsContainer);



        // Four fixed rows for searchAdapter: Facebook, Tastebuds, a recent-searches header whose
        // click does nothing, and a delete-history row.
        items = new ArrayList<>();
        //Facebook
        isHavePermissionTOFacebook = isFaceBookLoggedIn();
        // Must exist before facebookCallback registers on it and before onActivityResult forwards
        // to it.
        callbackManager = CallbackManager.Factory.create();
        facebookCallback();
        items.add(new SearchListItem("Facebook", R.drawable.search_people_facebook, true, false, "Add friends from Fackbook", isHavePermissionTOFacebook, true,  new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // getFacebookFriends appends each ID with +=, so the string is cleared on every
                // tap; the login path below relies on this reset too, since its success callback
                // fetches without clearing.
                facebookIDs = "";

                if (isHavePermissionTOFacebook) {
                    getFacebookFriends();

                    SearchFragment.mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Search-Users-Links")
                            .setAction("Facebook")
                            .build());
                } else {
                    // Passing the fragment sends the login result back to this fragment's
                    // onActivityResult, which hands it to callbackManager; on success the
                    // registered callback sets the flag and fetches the friends.
                    LoginManager.getInstance().logInWithReadPermissions(SearchPeopleFragment.this, Arrays.asList("user_friends"));
                }
            }
        }));

        //TasteBuds
        items.add(new SearchListItem("Tastebuds", R.drawable.search_poeople_tastebuds, true, false, "", true, true, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches to the member list before the request, so the results land in a visible
                // list that has an adapter.
                searchRecylcer.setVisibility(View.GONE);
                usersRecyclerView.setVisibility(View.VISIBLE);
                usersRecyclerView.setAdapter(usersAdapter);
                getTasteBuds();

                SearchFragment.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Search-Users-Links")
                        .setAction("Tastebuds")
                        .build());
            }
        }));

        items.add(new SearchListItem("RECENT SEARCHES", 0, true, false, "", true, false, new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        }));
        items.add(new SearchListItem("Delete search history", 0, false, true, "", true, false, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes stored people searches, then has the adapter re-read its items so the
                // recent searches vanish from the list.
                DataSource.getInstance(context).deletePeopleHistory();

                searchAdapter.loadItemsFromDataSource();
                searchAdapter.notifyDataSetChanged();
            }
        }));

        searchAdapter = new SearchAdapter(context, items, SearchPeopleFragment.this, 4);

        searchRecylcer.setLayoutManager(new LinearLayoutManager(context));
        searchRecylcer.setAdapter(searchAdapter);
    }

    private void getTasteBuds() {
        // Hides a no-Facebook-friends message left over from an earlier Facebook lookup.
        noFacebookFriendsContainer.setVisibility(View.GONE);
        displayLoadingIndicator(largeProgressBar);


        // suggest_facebook is sent as false, and the session cookie goes with the request; the
        // results come back as a 'members' array.
        new WNDhttpRequest.Builder(context, "suggest_members", HttpMethod.GET)
                .addParams("offset", tasteBudsOffset)
                .addParams("city_id", cityId)
                .addParams("suggest_facebook", false)
                .sendCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject response, Handler handler) {
                        Log.d("TAG", "getTasteBuds onSuccess");
                        try {
                            JSONArray jsonArray = response.getJSONArray("members");
                            Type token = new TypeToken<ArrayList<Member>>() {
                            }.getType();
                            temp = new Gson().fromJson(jsonArray.toString(), token);
                        } catch (JSONException e) {
                            Log.d("TAG", "getTasteBuds catch error: " + e);
                            // A missing or malformed 'members' array gives an empty list, so the
                            // runnable below clears members and shows the no-result message
                            // instead of keeping the old members.
                            temp = new ArrayList<>();
                        }
                        final ArrayList<Member> found = temp;
                        // This is the handler passed with the response, which shadows the
                        // fragment's field. The list and the views are changed through it.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Tastebuds results replace the current list, like the
                                // Facebook and contact lookups.
                                members.clear();
                                members.addAll(found);
                                Log.d("TAG", "members size: " + members.size());
                                if (members.size() == 0) {
                                    usersRecyclerView.setVisibility(View.GONE);
                                    noResultContainer.setVisibility(View.VISIBLE);
                                } else {
                                    noResultContainer.setVisibility(View.GONE);
                                    usersRecyclerView.setVisibility(View.VISIBLE);
                                    usersAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(JSONObject error) {
                        // Failures are only logged; the list and the messages keep their previous
                        // state, and the loading indicator still hides on its own timer.
                        Log.d("TAG", "getTasteBuds onFailure error: " + error);
                    }
                });
    }

    private void getFacebookFriends() {
        // Graph request for the logged-in user's friends using the current token; the callback
        // runs once executeAsync at the end completes.
        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/friends",
                null,
                com.facebook.HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        JSONObject object = response.getJSONObject();

                        try {
                            JSONArray jsonArray = object.getJSONArray("data");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // Each friend's id is appended with a trailing comma; friends 10
                                // and 20 turn an empty string into "10,20,", which is sent in a
                                // single find_members POST.
                                facebookIDs += jsonArray.getJSONObject(i).getString("id") + ",";
                            }

                            searchRecylcer.setVisibility(View.GONE);
                            usersRecyclerView.setVisibility(View.VISIBLE);
                            usersRecyclerView.setAdapter(usersAdapter);
                            displayLoadingIndicator(largeProgressBar);
                            // Reached only when the Graph response parsed; a JSONException above
                            // skips the member lookup and leaves the views as they were.
                            new WNDhttpRequest.Builder(context, "find_members", HttpMethod.POST)
                                    .addParams("facebook_ids", facebookIDs)
                                    .addParams("includes", "already_followed")
                                    .sendCookie()
                                    .build(new OnServerResponseListener() {
                                        @Override
                                        public void onSuccess(JSONObject response, Handler handler) {
                                            try {
                                                JSONArray jsonArray = response.getJSONArray("members");
                                                Type token = new TypeToken<ArrayList<Member>>() {
                                                }.getType();
                                                temp = new Gson().fromJson(jsonArray.toString(), token);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                // A parse failure yields an empty list, which leads
                                                // to the no-Facebook-friends message.
                                                temp = new ArrayList<>();
                                            }
                                            final ArrayList<Member> found = temp;
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    members.clear();
                                                    members.addAll(found);
                                                    // An empty result shows the Facebook-specific
                                                    // message rather than the generic one, so both the
                                                    // list and noResultContainer are hidden.
                                                    if (members.size() == 0) {
                                                        usersRecyclerView.setVisibility(View.GONE);
                                                        noResultContainer.setVisibility(View.GONE);
                                                        noFacebookFriendsContainer.setVisibility(View.VISIBLE);
                                                    } else {
                                                        noResultContainer.setVisibility(View.GONE);
                                                        usersRecyclerView.setVisibility(View.VISIBLE);
                                                        noFacebookFriendsContainer.setVisibility(View.GONE);
                                                        usersAdapter.notifyDataSetChanged();
                                                    }
                                                }
                                            });
                                        }

                                        // A failure leaves the list and the messages unchanged.
                                        @Override
                                        public void onFailure(JSONObject error) {
                                        }
                                    });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }
        );
        request.executeAsync();
        Log.i("TAG", "FACEBOOK IDS :  " + facebookIDs);
    }

    private void findMembers() {
        // Looks up members by the phone numbers in contacts, paged by offset.
        new WNDhttpRequest.Builder(context, "find_members", HttpMethod.POST)
                .addParams("phones", contacts)
                .addParams("offset", offset)
                .addParams("includes", "already_followed")
                .sendCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject response, Handler handler) {
                        try {
                            JSONArray jsonArray = response.getJSONArray("members");

                            Type token = new TypeToken<ArrayList<Member>>() {
                            }.getType();
                            temp = new Gson().fromJson(jsonArray.toString(), token);

                            // Unlike the other lookups, this one changes the list inside the
                            // response callback itself; only the view update is posted.
                            members.clear();
                            members.addAll(temp);

                            Log.i("TAG", response.toString());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (members.size() == 0) {
                                        usersRecyclerView.setVisibility(View.GONE);
                                        noResultContainer.setVisibility(View.VISIBLE);
                                    } else {
                                        noResultContainer.setVisibility(View.GONE);
                                        usersRecyclerView.setVisibility(View.VISIBLE);
                                        usersAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            // On a parse error nothing is changed or posted, so the previous list
                            // stays on screen.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(JSONObject error) {
                        Log.e("TAG", error.toString());
                    }
                });
    }

    /**
     * Normalizes a phone number to plain digits led by the country code, with no plus sign, spaces
     * or dashes; returns "" when the number can't be parsed.
     */
    private static String getFixedPhoneString(String phoneNumber, Context activity) {
        if (phoneNumber.startsWith("(")) {
            // A leading parenthesis keeps characters 1 and 2 and skips the next two; "(12) 345"
            // becomes "12345", which assumes a two-digit group followed by ") ".
            phoneNumber = phoneNumber.substring(1, 3) + phoneNumber.substring(5, phoneNumber.length());
        }
        if (!phoneNumber.startsWith("+")) {
            // The plus is forced so libphonenumber reads the leading digits as a country code,
            // since the empty region passed below gives it no other way to tell the country.
            phoneNumber = "+" + phoneNumber;
        }

        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.createInstance(activity);

        try {
            Phonenumber.PhoneNumber phone = phoneNumberUtil.parse(phoneNumber, "");
            // International format is a plus, the country code, and groups split by spaces or
            // dashes; removing those and the leading plus leaves plain digits.
            String formatedNumber = phoneNumberUtil.format(phone, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            formatedNumber = formatedNumber.replace("-", "");
            formatedNumber = formatedNumber.replace(" ", "");
            formatedNumber = formatedNumber.substring(1);
            return formatedNumber;
        } catch (NumberParseException e) {
            // Fall back to the SIM country's dialing code
            String source = ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso().toUpperCase();
            String[] countriesWithCodes = activity.getResources().getStringArray(R.array.DialingCountryCode);
            for (int i = 0; i < countriesWithCodes.length; i++) {
                // Each row is split on a comma; row[0] is taken as the dialing code and row[1] is
                // compared with the SIM country.
                String[] row = countriesWithCodes[i].split(",");
                if (row[1].trim().equals(source.trim())) {
                    // phoneNumber always starts with the plus added above, so substring(1) drops
                    // it before the code is put in front; code 44 with "+0123" gives "+440123".
                    phoneNumber = "+" + row[0] + phoneNumber.substring(1);
                    try {
                        Phonenumber.PhoneNumber phone = phoneNumberUtil.parse(phoneNumber, "");
                        String formatedNumber = phoneNumberUtil.format(phone, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                        formatedNumber = formatedNumber.replace("-", "");
                        // Same stripping as in the first attempt, done in a different order with
                        // the same result.
                        formatedNumber = formatedNumber.substring(1);
                        formatedNumber = formatedNumber.replace(" ", "");
                        return formatedNumber;
                    } catch (NumberParseException e1) {
                        e1.printStackTrace();
                        // "" comes back when the number still won't parse with the SIM's code; the
                        // final return gives "" when no row matches the SIM country.
                        return "";
                    }
                }
            }

            return "";
        }
    }

    /**
     * Runs a text search; clear decides whether the results replace members or are appended to it.
     */
    public void loadData(final String text, final boolean clear) {
        searchRecylcer.setVisibility(View.GONE);
        usersRecyclerView.setVisibility(View.VISIBLE);
        usersRecyclerView.setAdapter(usersAdapter);
        noFacebookFriendsContainer.setVisibility(View.GONE);
        // The indicator hides on its own after 2000 ms, whenever the response arrives.
        displayLoadingIndicator(largeProgressBar);
        new WNDhttpRequest.Builder(context, "search_members", HttpMethod.GET)
                .addParams("search", text)
                .addParams("includes", "already_followed")
                .sendCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject response, Handler handler) {

                        // The search text is tracked only when the server answers successfully.
                        SearchFragment.mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Search-Users-SearchText")
                                .setAction(text)
                                .build());


                        try {
                            JSONArray jsonArray = response.getJSONArray("members");
                            Type token = new TypeToken<ArrayList<Member>>() {
                            }.getType();
                            temp = new Gson().fromJson(jsonArray.toString(), token);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A missing array gives an empty result; with clear false, that leaves
                            // the list as it was.
                            temp = new ArrayList<>();
                        }
                        final ArrayList<Member> found = temp;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // With clear false the results follow the current ones, so the
                                // no-result message shows only when both the old list and the new
                                // results are empty.
                                if (clear) {
                                    members.clear();
                                }
                                members.addAll(found);
                                if (members.size() == 0) {
                                    usersRecyclerView.setVisibility(View.GONE);
                                    noResultContainer.setVisibility(View.VISIBLE);
                                } else {
                                    noResultContainer.setVisibility(View.GONE);
                                    usersRecyclerView.setVisibility(View.VISIBLE);
                                    usersAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(JSONObject error) {
                        Log.e("TAG", "search_members onFailure error: " + error);
                        // onFailure receives no handler, so the fragment's own handler is used;
                        // with clear false the failure leaves the list and views unchanged.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (clear) {
                                    members.clear();
                                    usersAdapter.notifyDataSetChanged();
                                    usersRecyclerView.setVisibility(View.GONE);
                                    noResultContainer.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Both overloads store the host, so context is set whichever one the framework calls.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        context = activity;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }

    //Permission
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // For request code 201, only a grant in the first result sets isHavePermissionToContacts;
        // a denial or any other code leaves it unchanged.
        if (requestCode == 201) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                isHavePermissionToContacts = true;
            }
        }
    }


    //Facebook
    private void facebookCallback() {
        // The access token from a successful login is kept in token and the friends are fetched
        // with it. Cancel and error are only logged.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // The token is kept and the flag set, so later taps on the Facebook row
                        // fetch friends directly instead of starting another login.
                        token = loginResult.getAccessToken().getToken();
                        Log.wtf("FACEBOOK", loginResult.getAccessToken() + "onSuccess");
                        isHavePermissionTOFacebook = true;
                        getFacebookFriends();
                    }

                    @Override
                    public void onCancel() {
                        Log.wtf("FACEBOOK", "onCancel");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.wtf("FACEBOOK", exception + "onError");
                    }
                });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding to callbackManager is what delivers the Facebook login result to the callback
        // registered in facebookCallback; without it, a login started from the Facebook row never
        // reports back.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }


    //Large loading indicator
    private void displayLoadingIndicator(final View view) {
        // Shown now and hidden 2000 ms later through the fragment's handler, whether or not a
        // response has arrived; each call schedules its own hide.
        view.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
            }
        }, 2000);
    }

    /**
     * Affects only Tastebuds requests sent after the call.
     */
    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    /**
     * Returns to the fixed search list and hides both empty-result messages and the member list;
     * members itself is not cleared.
     */
    public void resetToDefault() {
        noResultContainer.setVisibility(View.GONE);
        noFacebookFriendsContainer.setVisibility(View.GONE);
        searchRecylcer.setVisibility(View.VISIBLE);
        usersRecyclerView.setVisibility(View.GONE);
    }
}
