/*
 * Shows the current member's restaurant lists in a RecyclerView and lets the member create a new
 * list. The lists ArrayList is handed to the adapter once in onFirstTime and is then filled in
 * place, so each reload only clears it, appends to it and notifies the adapter. loadLists sends
 * two GET requests to list_lists, one for lists the member created and one for lists the member
 * follows. The followed-lists callback joins the first request's thread before posting its own
 * work, so own lists are queued for display ahead of followed ones. Creating a list posts the
 * typed name to create_list and, on success, opens ChooseListRestaurantsFragment for the new list.
 */
package com.elmenia.main.my_profile.lists;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elmenia.R;
import com.elmenia.main.globals.adapters.ResturantsListsAdapter;
import com.elmenia.util.Methods;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.models.Member;
import com.elmenia.util.models.RestaurantsList;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each RestaurantsList shown here is given a type code before display: 0 for own lists with status
 * 0, 1 for own lists with any other status, and 2 for every followed list.
 */
public class MyListsFragment extends BaseFragment {
    private ImageView btnCancel;
    private TextView tvTitle, createListBtn;
    private Button createListBtn2;
    private RecyclerView listsRecycler;
    /**
     * The adapter is built with this instance, and the code only clears and appends to it and then
     * calls notifyDataSetChanged, rather than passing the adapter a new list.
     */
    private ArrayList<RestaurantsList> lists;

    /**
     * Only listsRecycler and noListsFoundContainer are switched between here; showLoadedLists
     * makes exactly one of them visible.
     */
    private LinearLayout mainContainer, noListsFoundContainer;

    private int offset;
    private ResturantsListsAdapter adapter;

    @Override
    public View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_my_lists, container, false);
        findViews(v);
        setListeners();
        lists = new ArrayList<>();

        adapter = new ResturantsListsAdapter(context, lists, MyListsFragment.this, true);
        listsRecycler.setLayoutManager(new LinearLayoutManager(context));
        listsRecycler.setAdapter(adapter);

        return v;
    }

    private void findViews(View v) {
        btnCancel = (ImageView) v.findViewById(R.id.btn_cancel);
        tvTitle = (TextView) v.findViewById(R.id.tvTitle);
        createListBtn = (TextView) v.findViewById(R.id.createListBtn);
        createListBtn2 = (Button) v.findViewById(R.id.createListBtn2);
        listsRecycler = (RecyclerView) v.findViewById(R.id.listsRecycler);
        noListsFoundContainer = (LinearLayout) v.findViewById(R.id.noListsFoundContainer);
        mainContainer = (LinearLayout) v.findViewById(R.id.mainContainer);
    }

    private void setListeners() {
        btnCancel.setOnClickListener(listener);
        createListBtn.setOnClickListener(listener);
        createListBtn2.setOnClickListener(listener);
    }

    /**
     * Runs when the existing view is reused instead of being built again. Clearing lists first
     * matters because both callbacks in loadLists only append, so a reload without it would show
     * every list twice.
     */
    @Override
    protected void onOtherTime(View v) {
        Log.d("TAG", "MyListsFragment onOtherTime");
        adapter.resetFirsts();
        lists.clear();
        loadData();
    }

    @Override
    protected void loadData() {
        loadLists();
    }

    /**
     * One listener serves all three clickable views and dispatches on the view id; both create
     * buttons open the same dialog.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_cancel:
                    closeFragment();
                    break;

                case R.id.createListBtn:
                case R.id.createListBtn2:
                    showCreateListDialog();
                    break;
            }
        }
    };

    /**
     * Builds the dialog from its own layout and looks up its buttons inside that layout, so this
     * btn_cancel is a different view from the fragment's btn_cancel field.
     */
    private void showCreateListDialog() {
        final View view = ((Activity) context).getLayoutInflater().inflate(R.layout.create_list_dialog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        final AlertDialog dialog = builder.create();

        final EditText listName = (EditText) view.findViewById(R.id.etListName);

        Button btnCancelDialog = (Button) view.findViewById(R.id.btn_cancel);
        btnCancelDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Methods.hideKeyboard(context, view);
                dialog.dismiss();
            }
        });
        Button btnOkay = (Button) view.findViewById(R.id.btn_okay);
        btnOkay.setText("done");
        btnOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The dialog is dismissed before the request is sent, so on failure the typed name
                // is gone and the member has to open the dialog again.
                dialog.dismiss();

                // Kept in a final local so the success callback can hand the same trimmed name
                // that was sent to the next fragment.
                final String nameOfList = listName.getText().toString().trim();
                new WNDhttpRequest.Builder(context, "create_list", HttpMethod.POST)
                        .addParams("name", nameOfList)
                        .sendCookie()
                        .build(new OnServerResponseListener() {
                            @Override
                            public void onSuccess(JSONObject jsonObject, Handler handler) {
                                Gson gson = new Gson();
                                // The whole response object is parsed as a RestaurantsList; only
                                // its id is used below.
                                final RestaurantsList list = gson.fromJson(jsonObject.toString(), RestaurantsList.class);

                                // Hiding the keyboard and changing fragments touch views, so they
                                // are posted through the handler the callback receives instead of
                                // running in the callback directly.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Methods.hideKeyboard(context, v);
                                        // The name passed on is the one typed locally, not a name
                                        // read back from the response.
                                        moveToChooseRests(list.getId(), nameOfList);
                                    }
                                });
                            }

                            @Override
                            public void onFailure(JSONObject jsonObject) {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The dialog and its button are gone by now, so the
                                        // keyboard is hidden through this fragment's view.
                                        Methods.hideKeyboard(context, MyListsFragment.this.view);
                                        Toast.makeText(context, "Could not create the list", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        });
            }
        });

        // SHOW_FORCED opens the keyboard before the dialog appears; each path out of the dialog
        // calls Methods.hideKeyboard to close it again.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
        listName.requestFocus();
        dialog.show();
    }

    private void moveToChooseRests(int listID, String listName) {
        ChooseListRestaurantsFragment fragment = new ChooseListRestaurantsFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("list_id", listID);
        bundle.putString("list_name", listName);
        fragment.setArguments(bundle);

        changeFragment(fragment, true, false, false);
    }

    /**
     * Final display step once both requests are done. With at least one list it shows the recycler
     * and notifies the adapter; with none it shows the empty-state container. It is called on
     * every outcome of the followed-lists request, so the empty state still appears when that
     * request fails.
     */
    private void showLoadedLists() {
        if (lists.size() > 0) {
            noListsFoundContainer.setVisibility(View.GONE);
            listsRecycler.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        } else {
            listsRecycler.setVisibility(View.GONE);
            noListsFoundContainer.setVisibility(View.VISIBLE);
        }
    }

    public void loadLists() {
        // build returns the Thread that carries this request; it is kept so the followed-lists
        // callback can join it.
        Thread myListsThread = new WNDhttpRequest.Builder(context, "list_lists", HttpMethod.GET)
                .addParams("created_by", Member.getCurrentMember().getId())
                .sendCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject jsonObject, Handler handler) {
                        Log.d("TAG", "loadLists onSuccess Data: " + jsonObject);
                        try {
                            // If the response has no "lists" array, a JSONException is thrown and
                            // only logged, so this request adds nothing and does not notify the
                            // adapter.
                            JSONArray jsonArray = jsonObject.getJSONArray("lists");
                            Type type = new TypeToken<ArrayList<RestaurantsList>>() {
                            }.getType();
                            List<RestaurantsList> myLists = new Gson().fromJson(jsonArray.toString(), type);

                            // Lists with status 0 come first, then the rest
                            ArrayList<RestaurantsList> activeLists = new ArrayList<>();
                            ArrayList<RestaurantsList> otherLists = new ArrayList<>();
                            // A stable split that keeps server order inside each group. For
                            // example, statuses [2, 0, 1] end up as [0, 2, 1], and the last two
                            // get type 1.
                            for (int i = 0; i < myLists.size(); i++) {
                                RestaurantsList list = myLists.get(i);
                                // The type is set from the same status test that picks the group,
                                // so type 0 lines up with the active group and type 1 with the
                                // other.
                                list.setType((list.getStatus() == 0) ? 0 : 1);
                                if (list.getStatus() == 0) {
                                    activeLists.add(list);
                                } else {
                                    otherLists.add(list);
                                }
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Own lists are added on the UI thread and the adapter is
                                    // notified here; the followed-lists callback decides whether
                                    // to show the empty state.
                                    lists.addAll(activeLists);
                                    lists.addAll(otherLists);
                                    if (lists.isEmpty()) {
                                        listsRecycler.setVisibility(View.GONE);
                                    } else {
                                        noListsFoundContainer.setVisibility(View.GONE);
                                        listsRecycler.setVisibility(View.VISIBLE);
                                    }
                                    adapter.notifyDataSetChanged();
                                }
                            });

                        } catch (JSONException ex) {
                            Log.d("TAG", "catch: my lists JSONException: " + ex);
                        }
                    }

                    @Override
                    public void onFailure(JSONObject jsonObject) {
                        Log.d("TAG", "ERROR: my lists : " + jsonObject);
                    }
                });

        // This second request is not stored, because nothing needs to wait for it.
        new WNDhttpRequest.Builder(context, "list_lists", HttpMethod.GET)
                .addParams("followed_by", Member.getCurrentMember().getId())
                .sendCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject jsonObject, Handler handler) {
                        // Wait for the own lists so followed lists are appended after them
                        try {
                            // join returns once the first request's thread has ended. If that
                            // thread reached onSuccess, its runnable has been posted by then, and
                            // the runnable below is posted after it. If the first request failed,
                            // followed lists are shown on their own. If the wait is interrupted,
                            // the trace is printed and the code goes on without that ordering.
                            myListsThread.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        try {
                            JSONArray jsonArray = jsonObject.getJSONArray("lists");
                            Type type = new TypeToken<ArrayList<RestaurantsList>>() {
                            }.getType();
                            List<RestaurantsList> followedLists = new Gson().fromJson(jsonArray.toString(), type);

                            for (int i = 0; i < followedLists.size(); i++) {
                                RestaurantsList list = followedLists.get(i);
                                // Followed lists always get type 2, whatever their status, and
                                // keep the order the server sent.
                                list.setType(2);
                            }

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The shared list is appended to on the UI thread only.
                                    lists.addAll(followedLists);
                                    showLoadedLists();
                                }
                            });

                        } catch (JSONException ex) {
                            // Even when the followed-lists JSON cannot be read, showLoadedLists
                            // still runs, so own lists that were already added get the correct
                            // visibility.
                            Log.d("TAG", "catch: followed lists JSONException: " + ex);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showLoadedLists();
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(JSONObject jsonObject) {
                        // onFailure receives no Handler, so the activity's runOnUiThread is used
                        // to reach the UI thread for the final display step.
                        Log.d("TAG", "ERROR: my lists : " + jsonObject);
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showLoadedLists();
                            }
                        });
                    }
                });


    }
}
