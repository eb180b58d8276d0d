/*
 * Settings screen for the current member, with entries for editing the profile, changing the
 * password, notification settings, the privacy policy, the terms of service, sending feedback by
 * email, and logging out. Profile values come from two sources. loadData reads all six from the
 * fragment arguments. onOtherTime refreshes four of them from the current Member, and the stored
 * values are forwarded to EditProfileFragment. Logging out asks for confirmation in a dialog, then
 * sends a logout request. Only a successful response leaves for the welcome screen.
 */
package com.elmenia.main.my_profile.settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.elmenia.R;
import com.elmenia.login.activities.WelcomeActivity;
import com.elmenia.main.globals.WebViewFragment;
import com.elmenia.main.my_profile.settings.inner.ChangePasswordFragment;
import com.elmenia.main.my_profile.settings.inner.EditProfileFragment;
import com.elmenia.main.my_profile.settings.inner.NotificationsFragment;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.models.Member;

import org.json.JSONObject;

/**
 * Each menu row opens a fragment through changeFragment, an email chooser, or the logout dialog.
 */
public class SettingsFragment extends BaseFragment{

    private RelativeLayout settings_fragment_logout_btn;
    private RelativeLayout settings_fragment_editProfile_btn;
    private RelativeLayout settings_fragment_changePassword_btn;
    private RelativeLayout settings_fragment_notifications_btn;
    private RelativeLayout settings_fragment_privacyPolicy_btn;
    private RelativeLayout settings_fragment_feedback_btn;
    private RelativeLayout settings_fragment_termsOfService_btn;
    private ImageView iv_back;

    /**
     * Profile values cached so the edit-profile entry can pass them on; any of them may be null if
     * the argument was absent.
     */
    private String  userName, fullName, email, bio, phone, phoneCC;

    /**
     * Static, so the flag is shared across all instances; it is set to true when the view is first
     * built.
     */
    public static boolean isSettingFragmentOpen = false;
    @Override
    protected void loadData() {
        // Copies the profile values from the arguments given when the fragment was created.
        loadInfoOfUser();
    }

    @Override
    protected void onOtherTime(View mainView) {
        // Refreshes four values from Member. phone and phoneCC are not refreshed here, so they
        // keep the values read from the arguments. Example: first name "A" and last name "B" give
        // fullName "A B"; a null part becomes the text "null".
        userName = Member.getCurrentMember().getUsername();
        fullName = Member.getCurrentMember().getFirst_name()+" "+Member.getCurrentMember().getLast_name();
        email = Member.getCurrentMember().getEmail();
        bio = Member.getCurrentMember().getBio();
    }

    @Override
    protected View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        findViews(view);
        setListeners();
        isSettingFragmentOpen = true;
        return view;
    }

    private void loadInfoOfUser(){
        // Bundle.getString returns null for a missing key; getArguments() must be non-null or this
        // line throws.
        userName = getArguments().getString("userName");
        fullName = getArguments().getString("fullName");
        email = getArguments().getString("email");
        bio = getArguments().getString("bio");
        phone = getArguments().getString("phone");
        phoneCC = getArguments().getString("phoneCC");
    }

    public void findViews(View view) {

        iv_back = view.findViewById(R.id.iv_back);

        settings_fragment_logout_btn = view.findViewById(R.id.settings_fragment_logout_btn);
        settings_fragment_editProfile_btn = view.findViewById(R.id.settings_fragment_editProfile_btn);
        settings_fragment_changePassword_btn = view.findViewById(R.id.settings_fragment_changePassword_btn);
        settings_fragment_notifications_btn = view.findViewById(R.id.settings_fragment_notifications_btn);
        settings_fragment_feedback_btn = view.findViewById(R.id.settings_fragment_feedback_btn);
        settings_fragment_privacyPolicy_btn = view.findViewById(R.id.settings_fragment_privacyPolicy_btn);
        settings_fragment_termsOfService_btn = view.findViewById(R.id.settings_fragment_termsOfService_btn);

    }

    private void setListeners() {
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });

        settings_fragment_editProfile_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The bundle keys match the ones read in loadInfoOfUser, so the edit screen
                // receives the same six values.
                EditProfileFragment editProfileFragment = new EditProfileFragment();
                Bundle bundle = new Bundle();
                bundle.putString("userName",userName);
                bundle.putString("fullName",fullName);
                bundle.putString("email",email);
                bundle.putString("bio",bio);
                bundle.putString("phone",phone);
                bundle.putString("phoneCC",phoneCC);
                editProfileFragment.setArguments(bundle);
                changeFragment(editProfileFragment,true,false,false);
            }
        });

        settings_fragment_changePassword_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ChangePasswordFragment changePasswordFragment = new ChangePasswordFragment();
                 changeFragment(changePasswordFragment,true,false,false);
            }
        });

        settings_fragment_logout_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The cast requires context to be an Activity; any other Context type would throw
                // ClassCastException.
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                View alertLayout = inflater.inflate(R.layout.dialog_layout, null);
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setView(alertLayout);
                // Declared final so the button listeners inside the dialog can close it.
                final AlertDialog alertDialog = alert.create();

                TextView tv_dialog_title = alertLayout.findViewById(R.id.tv_dialog_title);
                tv_dialog_title.setText("Are you sure you want to log out completely?");

                Button btn_cancel = alertLayout.findViewById(R.id.btn_cancel);
                btn_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });

                Button btn_okay = alertLayout.findViewById(R.id.btn_okay);
                btn_okay.setText("log out");
                btn_okay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // logout only starts the request; the dialog closes right away, before the
                        // server answers.
                        logout();
                        alertDialog.dismiss();
                    }
                });

                alertDialog.show();
            }
        });

        settings_fragment_notifications_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                NotificationsFragment notificationsFragment = new NotificationsFragment();
                changeFragment(notificationsFragment,true,false,false);

            }
        });

        settings_fragment_privacyPolicy_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page to load is passed to WebViewFragment under the "web" key; the terms
                // entry below uses the same pattern.
                WebViewFragment webViewFragment = new WebViewFragment();
                Bundle bundle = new Bundle();
                bundle.putString("web","https://www.company.example/privacy/");
                webViewFragment.setArguments(bundle);
                changeFragment(webViewFragment,true,false,false);
            }
        });

        settings_fragment_termsOfService_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewFragment webViewFragment = new WebViewFragment();
                Bundle bundle = new Bundle();
                bundle.putString("web","https://www.company.example/terms/");
                webViewFragment.setArguments(bundle);
                changeFragment(webViewFragment,true,false,false);
            }
        });

        settings_fragment_feedback_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ACTION_SENDTO with a mailto Uri limits the chooser to apps that handle email;
                // the subject is prefilled and the body is left empty.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(
                        Uri.fromParts(
                                "mailto",
                                "hello@company.example",
                                null
                        )
                );
                intent.putExtra(Intent.EXTRA_SUBJECT, "Sample App Feedback");
                intent.putExtra(Intent.EXTRA_TEXT, "");
                startActivity(Intent.createChooser(intent, "Send Email"));
            }
        });
    }

    private void logout() {
        // A POST with the session cookie; the app state changes only in the success callback.
        new WNDhttpRequest.Builder(context,
                "logout",
                HttpMethod.POST)
                .sendCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject response, Handler handler) {

                   // Opens the welcome screen and finishes the hosting activity; getActivity()
                   // must still be attached when the response arrives, or these calls fail.
                   context.startActivity(new Intent(getActivity(), WelcomeActivity.class));
                     getActivity().finish();

                        // Log out the social accounts
                        LoginManager.getInstance().logOut();

                    }


                    @Override
                    public void onFailure(JSONObject response) {
                        // The empty-string concatenation turns the response into text, so a null
                        // response shows "null"; the user stays logged in and on this screen.
                        Toast.makeText(context, ""+response, Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
