/*
 * Lets the signed-in user set a new password from a single field. onFirstTime inflates the layout.
 * findViews makes the toolbar the action bar with a back arrow that calls closeFragment, and
 * creates a Handler on the thread that builds the view. setListeners then hooks the save button. A
 * click validates the field and posts it as the only parameter of an update_member request that
 * carries the session cookie. The response either closes the screen or shows a snackbar, and
 * loadData does nothing here.
 */
package com.elmenia.main.my_profile.settings.inner;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.elmenia.R;
import com.elmenia.login.infrastructure.Validate;
import com.elmenia.util.Methods;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;

import org.json.JSONObject;

public class ChangePasswordFragment extends BaseFragment {
    private Toolbar toolBar;
    private Button saveChangesBtn;
    private EditText etPassword;
    /**
     * Created in findViews, so it is bound to the looper of the thread that built the view.
     * onFailure posts through it to show the snackbar there.
     */
    private Handler handler;


    @Override
    protected void loadData() {

    }

    @Override
    protected View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_password, container, false);
        findViews(view);
        setListeners();
        return view;
    }

    private void findViews(View view) {
        toolBar = view.findViewById(R.id.toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolBar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The title is blanked so the toolbar shows only the back arrow enabled just above.
        toolBar.setTitle("");
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });

        etPassword = view.findViewById(R.id.etPassword);
        saveChangesBtn = view.findViewById(R.id.saveChangesBtn);
        handler = new Handler();
    }

    private void setListeners() {
        saveChangesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validatePassword hands back the entered password or null. A null result ends the
                // click before any request is built.
                String password = Validate.validatePassword(etPassword, getActivity().findViewById(android.R.id.content));
                if (password == null) {
                    return;
                }

                // The request carries only the password parameter. It uses the same update_member
                // endpoint and POST method as the profile and notification screens.
                new WNDhttpRequest.Builder(context, "update_member", HttpMethod.POST)
                        .addParams("password", password)
                        .sendCookie()
                        .saveCookie()
                        .build(new OnServerResponseListener() {
                            @Override
                            public void onSuccess(JSONObject responseObject, Handler serverHandler) {
                                Log.d("TAG", "changePass onSuccess");
                                // The close and the keyboard hiding run through serverHandler, the
                                // handler passed to onSuccess, and not directly in the callback. v
                                // is the save button that was clicked, so its context is used to
                                // drop the keyboard.
                                serverHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        closeFragment();
                                        Methods.hideKeyboard(context, v);
                                    }
                                });

                            }

                            @Override
                            public void onFailure(JSONObject errorObject) {
                                // On failure the screen stays open and the user is shown a
                                // message that the password was not changed.
                                Log.d("TAG", "changePass onFailure error: " + errorObject);
                                // Unlike onSuccess, this goes through the fragment's own handler
                                // created in findViews.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        startAnimationWithError("Password was not changed. Please try again.");
                                    }
                                });

                            }
                        });
            }
        });

    }

    /**
     * getActivity() is dereferenced, so the fragment must still be attached when this runs.
     */
    public void startAnimationWithError(String message) {
        Validate.showSnackBar(message, getActivity().findViewById(android.R.id.content));

    }
}
