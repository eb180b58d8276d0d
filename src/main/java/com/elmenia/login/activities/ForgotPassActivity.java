/*
 * Shows one email field and asks the server to send a password reset mail for that address.
 * onCreate sets up the toolbar and the send button, opens the soft keyboard and focuses the field.
 * A tap on send validates the address and sends a POST to "send_password_reset" only when
 * validation passes. The reply appears in a top snackbar: a fixed message on success, or the
 * "error" string of a failure response.
 */
package com.elmenia.login.activities;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.androidadvance.topsnackbar.TSnackbar;
import com.elmenia.R;
import com.elmenia.login.infrastructure.LoginBaseActivity;
import com.elmenia.login.infrastructure.Validate;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPassActivity extends LoginBaseActivity implements View.OnClickListener {

    private Button    sendBTN;
    private EditText  emailET;
    /**
     * Holds the address that last passed validation. onClick sets it before resetPasswordEmail
     * reads it as the "email" parameter.
     */
    private String    email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_pass);
        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_forgot_pass_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        emailET = (EditText) findViewById(R.id.aactivity_forgot_pass_email_edit_text);
        sendBTN = (Button) findViewById(R.id.activity_forgot_pass_send_btn);
        sendBTN.setOnClickListener(this);

        // Make keyboard pops out
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's current state. SHOW_FORCED asks for a shown
        // keyboard that stays up until it is hidden explicitly.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                InputMethodManager.HIDE_IMPLICIT_ONLY);
        emailET.requestFocus();
    }

    @Override
    public void onClick(View v) {
        // A null result means the validator rejected the input, so the click ends without any
        // request.
        email = Validate.validateEmail(emailET, findViewById(android.R.id.content));
        if (email == null)
            return;
        resetPasswordEmail(v);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow enabled in onCreate closes this screen. Other items return false, so the
        // framework's default handling still applies to them.
        if (id == android.R.id.home){
            finish();
            return true;
        }
        return false;
    }

    private void resetPasswordEmail(View v) {
        new WNDhttpRequest.Builder(this, "send_password_reset", HttpMethod.POST)
            .addParams("email", email)
            .build(new OnServerResponseListener() {
                @Override
                public void onSuccess(JSONObject response, Handler handler) {
                    Log.d("TAG", "login success: " + response.toString());
                    // The success message is posted through the handler the request passes in, so
                    // the snackbar is built on that handler's thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showSnackBar("Password reset request successfully sent");
                        }
                    });
                }

                @Override
                public void onFailure(JSONObject response) {
                    Log.d("TAG", "login failure: " + response.toString());
                    try {
                        // If the failure body has no "error" key, getString throws JSONException
                        // and only a stack trace is printed; no message is shown.
                        showSnackBar(response.getString("error"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
    }

    /**
     * The snackbar is anchored to the content root, lasts LENGTH_LONG and has a light grey
     * background.
     */
    @Override
    public void showSnackBar(String msg){
        TSnackbar snackbar = TSnackbar
                .make(findViewById(android.R.id.content), msg, TSnackbar.LENGTH_LONG);
        snackbar.setActionTextColor(Color.BLACK);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(getResources().getColor(R.color.light_grey));
        // The message view is looked up by snackbar_text inside the snackbar's own view so its
        // text can be recolored black.
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.BLACK);
        snackbar.show();
    }
}
