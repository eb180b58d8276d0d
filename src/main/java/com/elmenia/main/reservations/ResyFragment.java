/*
 * Sends the typed e-mail and password to Resy's password sign-in and hands a non-empty token to
 * keepToken. keepToken stores the token on the current member, sends it to the app's own server
 * without waiting for the answer, closes this screen and asks containerFragment to open the
 * reservation dialog. An empty token or a failed call leaves the screen open with an error on the
 * password field.
 */
package com.elmenia.main.reservations;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.elmenia.R;
import com.elmenia.main.globals.restaurant.RestaurantFragment;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.ResyHttpRequest;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.models.Member;

import org.json.JSONObject;

/**
 * Signs the member in to Resy. The Resy token is kept on the member (locally and through
 * update_member), then this screen closes and the restaurant's Resy reservation dialog opens.
 * setContainerFragment must be called before the sign-in.
 */
public class ResyFragment extends BaseFragment {

    /**
     * Read only in keepToken, after a successful sign-in.
     */
    private RestaurantFragment containerFragment;
    private EditText etResyEmail, etResyPassword;

    public void setContainerFragment(RestaurantFragment containerFragment) {
        this.containerFragment = containerFragment;
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_resy, container, false);
        etResyEmail = (EditText) view.findViewById(R.id.etResyEmail);
        etResyPassword = (EditText) view.findViewById(R.id.etResyPassword);
        view.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });
        view.findViewById(R.id.resySignInBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        return view;
    }

    private void signIn() {
        // The e-mail is trimmed, but the password is sent exactly as typed, since spaces may be
        // part of it.
        new ResyHttpRequest.Builder(context, "https://platform.resy.com/1/auth/password", HttpMethod.POST)
                .addParams("email", etResyEmail.getText().toString().trim())
                .addParams("password", etResyPassword.getText().toString())
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject response, Handler handler) {
                        // optString gives "" when the response has no token, and the check below
                        // treats that as a failed sign-in.
                        final String token = response.optString("token");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (token.isEmpty())
                                    etResyPassword.setError("Resy sign-in failed");
                                else
                                    keepToken(token);
                            }
                        });
                    }

                    @Override
                    public void onFailure(JSONObject error) {
                        // Shows the server's "error" text when it has one, and the stock message
                        // otherwise.
                        etResyPassword.setError(error.optString("error", "Resy sign-in failed"));
                    }
                });
    }

    private void keepToken(String token) {
        // Set locally first, so the reservation dialog opened below can use the token at once
        // without waiting on update_member.
        Member.getCurrentMember().setResy_token(token);
        // The answer is only logged; if the save fails, the token stays on the local member only.
        new WNDhttpRequest.Builder(context, "update_member", HttpMethod.POST)
                .addParams("resy_token", token)
                .sendCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject response, Handler handler) {
                        Log.d("TAG", "resy_token saved");
                    }

                    @Override
                    public void onFailure(JSONObject error) {
                        Log.d("TAG", "resy_token update_member onFailure error: " + error);
                    }
                });
        // This screen closes without waiting for update_member's answer; the container then opens
        // the reservation dialog, passing true.
        closeFragment();
        containerFragment.openReservationDialog(true);
    }
}
