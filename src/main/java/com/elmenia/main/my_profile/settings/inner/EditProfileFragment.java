/*
 * Edits the signed-in user's username, name, email, bio and phone. onFirstTime inflates the
 * layout, and findViews binds the fields, the focus underlines and the save button. loadData then
 * fills the fields from the fragment arguments and the cached Member. A save click validates each
 * field in turn and sends an update_member request. On success it copies the sent values into the
 * cached Member and closes, and on failure it shows the server's error text. The fragment is
 * itself the focus and click listener, so onFocusChange and onClick serve several views.
 */
package com.elmenia.main.my_profile.settings.inner;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.rilixtech.CountryCodePicker;
import com.elmenia.R;
import com.elmenia.login.infrastructure.Validate;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.models.Member;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileFragment extends BaseFragment implements View.OnFocusChangeListener, View.OnClickListener {

    private Toolbar toolBar;
    private EditText userNameET, fullNameET, emailET, mobileET, etBioEditProfile;
    private ImageView userUnderLineIV, nameUnderLineIV, emailUnderLineIV, mobileUnderLineIV, passUnderLineIV;
    private Button createBtn;
    private CountryCodePicker codePicker;
    /**
     * phoneCC is the country name code taken from the member's city and used to preset the picker.
     * phoneNumber is the member's stored phone.
     */
    private String phoneCC;
    private String phoneNumber;

    private Handler handler;

    @Override
    protected void loadData() {
        loadInfoOfUser();
    }

    /**
     * Writes into the fields bound by findViews, so findViews must already have run. The full name
     * falls back to "just a name" when that argument is missing.
     */
    private void loadInfoOfUser() {
        userNameET.setText(getArguments().getString("userName"));
        fullNameET.setText(getArguments().getString("fullName", "just a name"));
        emailET.setText(getArguments().getString("email"));
        etBioEditProfile.setText(getArguments().getString("bio"));
        if (Member.getCurrentMember().getPhone() != null) {
            phoneNumber = Member.getCurrentMember().getPhone();
            // The picker is preset only when the member has a city. Otherwise it keeps whatever
            // country it already shows.
            if (Member.getMemberCity() != null) {
                phoneCC = Member.getMemberCity().getCc();
                codePicker.setCountryForNameCode(phoneCC);
            }
            if (phoneNumber.length() > 0) {
                // Cuts off as many leading characters as the picker's getFullNumber() has and
                // shows the rest. For example, with a two-character getFullNumber() and a stored
                // phone of 44123456789, the field gets 123456789.
                mobileET.setText(phoneNumber.substring(codePicker.getFullNumber().length()));
            }

        }
        Log.d("TAG", "phoneNumber: " + Member.getCurrentMember().getPhone());

    }


    @Override
    protected View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_profile, container, false);
        findViews(view);
        Log.d("TAG", "userName: " + getArguments().getString("userName"));

        return view;
    }


    private void findViews(View view) {
        toolBar = view.findViewById(R.id.activity_mail_login_toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolBar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolBar.setTitle("");
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard and drops focus from every field before closing. Losing focus
                // makes onFocusChange hide each underline.
                InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                emailET.clearFocus();
                fullNameET.clearFocus();
                mobileET.clearFocus();
                emailET.clearFocus();
                userNameET.clearFocus();
                etBioEditProfile.clearFocus();
                closeFragment();
            }
        });

        userNameET = view.findViewById(R.id.activity_mail_login_username_edit_text);
        fullNameET = view.findViewById(R.id.activity_mail_login_name_edit_text);
        emailET = view.findViewById(R.id.activity_mail_login_email_edit_text);
        mobileET = view.findViewById(R.id.activity_mail_login_mobile_edit_text);
        etBioEditProfile = view.findViewById(R.id.etBioEditProfile);
        codePicker = view.findViewById(R.id.ccp);

        createBtn = (Button) view.findViewById(R.id.activity_mail_login_create_btn);
        // The fragment's own onClick handles the save button.
        createBtn.setOnClickListener(this);

        // Each of the five fields reports to onFocusChange, which shows that field's underline
        // only while it is focused.
        userNameET.setOnFocusChangeListener(this);
        fullNameET.setOnFocusChangeListener(this);
        emailET.setOnFocusChangeListener(this);
        mobileET.setOnFocusChangeListener(this);
        etBioEditProfile.setOnFocusChangeListener(this);

        userUnderLineIV = view.findViewById(R.id.activity_mail_username_under_line_image);
        nameUnderLineIV = view.findViewById(R.id.activity_mail_name_under_line_image);
        emailUnderLineIV = view.findViewById(R.id.activity_mail_email_under_line_image);
        mobileUnderLineIV = view.findViewById(R.id.activity_mail_mobile_under_line_image);
        // This underline belongs to the bio field (see onFocusChange).
        passUnderLineIV = view.findViewById(R.id.activity_mail_pass_under_line_image);

        handler = new Handler();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Each case shows its underline on focus and hides it on blur. An ID outside these five
        // does nothing. The bio field toggles passUnderLineIV.
        switch (v.getId()) {
            case R.id.activity_mail_login_username_edit_text:
                if (hasFocus) {
                    userUnderLineIV.setVisibility(View.VISIBLE);
                    break;
                } else {
                    userUnderLineIV.setVisibility(View.INVISIBLE);
                    break;
                }
            case R.id.activity_mail_login_name_edit_text:
                if (hasFocus) {
                    nameUnderLineIV.setVisibility(View.VISIBLE);
                    break;
                } else {
                    nameUnderLineIV.setVisibility(View.INVISIBLE);
                    break;
                }
            case R.id.activity_mail_login_email_edit_text:
                if (hasFocus) {
                    emailUnderLineIV.setVisibility(View.VISIBLE);
                    break;
                } else {
                    emailUnderLineIV.setVisibility(View.INVISIBLE);
                    break;
                }
            case R.id.activity_mail_login_mobile_edit_text:
                if (hasFocus) {
                    mobileUnderLineIV.setVisibility(View.VISIBLE);
                    break;
                } else {
                    mobileUnderLineIV.setVisibility(View.INVISIBLE);
                    break;
                }
            case R.id.etBioEditProfile:
                if (hasFocus) {
                    passUnderLineIV.setVisibility(View.VISIBLE);
                    break;
                } else {
                    passUnderLineIV.setVisibility(View.INVISIBLE);
                    break;
                }

        }
    }

    @Override
    public void onClick(View v) {
        // Username, name and email are checked in that order, and each validator returns the value
        // or null. The first null stops the save, so a bad email is only reported once the
        // username and name pass.
        final String userName = Validate.validateUserName(userNameET, getActivity().findViewById(android.R.id.content));
        if (userName == null) {
            return;
        }

        final String name = Validate.validateName(fullNameET, getActivity().findViewById(android.R.id.content));
        if (name == null) {
            return;
        }

        final String email = Validate.validateEmail(emailET, getActivity().findViewById(android.R.id.content));
        if (email == null) {
            return;
        }
        String mobile = mobileET.getText().toString().trim();
        // Taken from the picker's current selection at click time, so a country the user picks
        // overrides the one loadInfoOfUser preset.
        int cc = codePicker.getSelectedCountryCodeAsInt();
        final String bio = etBioEditProfile.getText().toString().trim();
        // The name is split at the first space. The first word becomes first_name and the rest
        // last_name. "Ann Marie Lee" gives "Ann" and "Marie Lee", while "Ann  Lee" (two spaces)
        // gives "Ann" and " Lee".
        final String[] nameArr = name.split(" ", 2);

        // An empty mobile is accepted, and no phone is sent then. Any other value needs at least 9
        // characters: "12345678" is rejected with a snackbar while "123456789" passes. Only the
        // length is checked here.
        if (!mobile.isEmpty() && mobile.length() < 9) {
            startAnimationWithError("Phone number must be at least 9 digits.");
            return;
        }

        WNDhttpRequest.Builder builder = new WNDhttpRequest.Builder(context, "update_member", HttpMethod.POST)
                .sendCookie()
                .addParams("username", userName)
                .addParams("bio", bio)
                .addParams("first_name", nameArr[0])
                .addParams("last_name", nameArr.length > 1 ? nameArr[1] : "")
                .addParams("email", email);
        // phone and phone_cc are always sent together. The country code is the picker's current
        // selection as an int, and the phone is stored with it in front, as sign-up sends it.
        if(!mobile.isEmpty()) {
            // cc is an int, so + builds a string. cc 44 and mobile "123456789" send phone
            // "44123456789" with phone_cc 44.
            builder.addParams("phone", cc + mobile)
                    .addParams("phone_cc", cc);
        }
        builder.build(new OnServerResponseListener() {
            @Override
            public void onSuccess(JSONObject responseObject, Handler serverHandler) {

                // The cached member gets the username, name parts, email and bio that were sent.
                // Reusing nameArr makes last_name the same "" or remainder as in the request.
                Member.getCurrentMember().setUsername(userName);
                Member.getCurrentMember().setFirst_name(nameArr[0]);
                Member.getCurrentMember().setLast_name(nameArr.length > 1 ? nameArr[1] : "");
                Member.getCurrentMember().setEmail(email);
                Member.getCurrentMember().setBio(bio);

                // Closing goes through serverHandler, as the password screen does.
                serverHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        closeFragment();
                    }
                });

            }

            @Override
            public void onFailure(JSONObject errorObject) {
                Log.d("TAG", "failure: " + errorObject);
                // Shows the server's "error" string. If the error object lacks that key, the
                // JSONException is caught and printed and no message appears.
                try {
                    startAnimationWithError(errorObject.getString("error"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    /**
     * Needs the fragment to be attached, since getActivity() is dereferenced.
     */
    public void startAnimationWithError(String message) {
        Validate.showSnackBar(message, getActivity().findViewById(android.R.id.content));

    }
}
