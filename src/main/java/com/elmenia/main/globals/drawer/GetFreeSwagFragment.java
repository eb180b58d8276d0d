/*
 * Shows the user's referral link, lets them share it, and loads the members they referred so their
 * avatars fill three cards of five slots in a horizontal, snapping list backed by SwagAdapter.
 * onFirstTime reads user_id and ref_code from the fragment arguments and creates the lists.
 * getRefferedUsers uses user_id for the server query and appends results to refferedMembers, so
 * both must be set before it runs. The parsed avatar URLs are packed on the callback's thread, and
 * the adapter is then attached through the supplied Handler. A static helper turns a raw phone
 * string into international digits without a leading plus.
 */
package com.elmenia.main.globals.drawer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elmenia.R;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.models.Member;
import com.elmenia.util.models.MyContact;
import com.elmenia.util.models.SwagContainer;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetFreeSwagFragment extends BaseFragment {

    private TextView shareBtn;
    private ImageView btn_cancel;
    private Button settingsBtn;
    private TextView tvUrl;
    private ArrayList<MyContact> myContacts;
    /**
     * Results are appended with addAll, so if the request runs again the same members are added
     * again and later members shift into different slots.
     */
    private ArrayList<Member> refferedMembers;
    private RecyclerView swagReceycler, contactsRecycler;
    private SwagAdapter swagAdapter;
    private SnapHelper helper;
    private ArrayList<Member> members;
    private int user_id;
    private String ref_code;
    private void showNoPermissionContainer() {
    }

    @Override
    protected void loadData() {
        // Loading here means fetching referred members. Nothing in this fragment loads contacts.
        getRefferedUsers();
    }

    @Override
    public View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_get_free_swag, container, false);
        findViews(v);
        setListeners();
        // Bundle.getInt returns 0 and getString returns null when a key is absent, so missing
        // arguments give a query for referrer 0 and a link ending in "null".
        user_id = getArguments().getInt("user_id");
        ref_code = getArguments().getString("ref_code");
        members = new ArrayList<>();
        refferedMembers = new ArrayList<>();
        myContacts = new ArrayList<>();
        // The share button reads this label back, so whatever is shown here is exactly what gets
        // shared.
        tvUrl.setText("www.dinnerapp.example/ref/" + ref_code);
        return v;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void getRefferedUsers(){
        // The GET to list_members carries referred_by=user_id and the session cookie. Nothing
        // changes on screen unless the response parses.
        new WNDhttpRequest.Builder(context, "list_members", HttpMethod.GET)
                .addParams("referred_by", user_id).sendCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject resultObject, Handler handler) {
                        try {
                            JSONArray jsonArray = resultObject.getJSONArray("members");
                            Type type = new TypeToken<ArrayList<Member>>() {
                            }.getType();
                            // Gson maps the "members" array onto Member objects using the
                            // reflected ArrayList<Member> type, so field names must match the JSON
                            // keys.
                            final ArrayList<Member> newReferredMembers = new Gson().fromJson(jsonArray.toString(), type);
                            refferedMembers.addAll(newReferredMembers);

                            // Three cards are always built whatever the member count. With zero
                            // members every slot stays "", and SwagAdapter then shows only its
                            // placeholders.
                            final ArrayList<SwagContainer> swagContainers = new ArrayList<>();
                            swagContainers.add(new SwagContainer(new ArrayList<String>()));
                            swagContainers.add(new SwagContainer(new ArrayList<String>()));
                            swagContainers.add(new SwagContainer(new ArrayList<String>()));
                            ArrayList<String> images1 = new ArrayList<>();
                            ArrayList<String> images2 = new ArrayList<>();
                            ArrayList<String> images3 = new ArrayList<>();
                            // Each list is pre-filled with five entries so the later set(i, ...)
                            // calls have an index to replace. Calling set on an empty list would
                            // throw IndexOutOfBoundsException.
                            images1.add("");
                            images1.add("");
                            images1.add("");
                            images1.add("");
                            images1.add("");

                            images2.add("");
                            images2.add("");
                            images2.add("");
                            images2.add("");
                            images2.add("");

                            images3.add("");
                            images3.add("");
                            images3.add("");
                            images3.add("");
                            images3.add("");
                            // Each container holds five slots: members 0-4, 5-9 and 10-14
                            for (int i = 0; i < refferedMembers.size(); i++) {
                                if (i < 5) {
                                    images1.set(i,refferedMembers.get(i).getImage_url());
                                } else if (i < 10) {
                                    images2.set(i - 5,refferedMembers.get(i).getImage_url());
                                } else if (i < 15) {
                                    images3.set(i - 10,refferedMembers.get(i).getImage_url());
                                }
                            }

                            swagContainers.get(0).setImages(images1);
                            swagContainers.get(1).setImages(images2);
                            swagContainers.get(2).setImages(images3);


                            // View work is posted through the callback's Handler rather than done
                            // inline. A new adapter and snap helper are created each time a
                            // response arrives.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    swagAdapter = new SwagAdapter(context, swagContainers);
                                    swagReceycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                                    swagReceycler.setAdapter(swagAdapter);
                                    // LinearSnapHelper settles scrolling so that one card rests
                                    // centred.
                                    helper = new LinearSnapHelper();
                                    helper.attachToRecyclerView(swagReceycler);
                                }
                            });
                        } catch (JSONException e) {
                            // On a parse error only the stack trace is printed, and the list keeps
                            // whatever adapter it had, possibly none.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(JSONObject resultObject) {

                    }
                });
    }

    private void findViews(View v) {
        tvUrl = v.findViewById(R.id.tvUrl);
        shareBtn = v.findViewById(R.id.shareBtn);
        btn_cancel = v.findViewById(R.id.btn_cancel);
        swagReceycler = v.findViewById(R.id.swagReceycler);
        contactsRecycler = v.findViewById(R.id.contactsRecycler);
    }

    /**
     * Normalises a phone string to international digits without spaces, dashes or a leading plus,
     * and returns "" when no form can be parsed. phone must be non-null.
     */
    private static String getFixedPhoneString(String phone, Context context) {

        // For input starting with "(", characters 1–2 are kept and characters 3–4 are dropped. For
        // example, "(12) 3456" becomes "12" + "3456" = "123456".
        if (phone.startsWith("("))
            phone = phone.substring(1, 3) + phone.substring(5, phone.length());
        if (!phone.startsWith("+"))
            phone = "+" + phone;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.createInstance(context);
        try {
            // With an empty default region, libphonenumber can only parse numbers that begin with
            // "+" and a country code, which is why the plus is added first.
            Phonenumber.PhoneNumber phoneNumberProto = phoneUtil.parse(phone, "");
            String PhoneNumberInter = phoneUtil.format(phoneNumberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            PhoneNumberInter = PhoneNumberInter.replace("-", "").replace(" ", "");
            // After the dashes and spaces are removed, the formatted string is "+" followed by
            // digits, and substring(1) drops that plus.
            return PhoneNumberInter.substring(1);
        } catch (NumberParseException e) {
            // Retry with the dialing code of the SIM's country
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getSimCountryIso gives a lowercase ISO code, so it is uppercased to match the array
            // entries.
            String countryCode = tm.getSimCountryIso().toUpperCase();
            String[] countriesWithCodes = context.getResources().getStringArray(R.array.DialingCountryCode);
            for (int i = 0; i < countriesWithCodes.length; i++) {
                // Each entry is "dialing code,ISO code", so row[0] is prepended and row[1] is
                // compared.
                String[] row = countriesWithCodes[i].split(",");
                if (row[1].trim().equals(countryCode.trim())) {
                    // phone already starts with "+" at this point, so substring(1) strips it
                    // before the SIM country's dialing code is inserted after a new plus.
                    String localPhone = "+" + row[0] + phone.substring(1);
                    Phonenumber.PhoneNumber phoneNumberProto1 = null;
                    try {
                        phoneNumberProto1 = phoneUtil.parse(localPhone, "");
                        String PhoneNumberInter = phoneUtil.format(phoneNumberProto1, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                        PhoneNumberInter = PhoneNumberInter.replace("-", "").substring(1);
                        return PhoneNumberInter.replace(" ", "");
                    } catch (NumberParseException e1) {
                        e1.printStackTrace();
                        return "";
                    }
                }
            }
            // This is reached when no array entry matches the SIM country.
            return "";
        }
    }

    private void setListeners(){
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel just closes this fragment.
                closeFragment();
            }
        });
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The shared text ends with the trimmed referral URL shown in tvUrl.
                sendIntent.putExtra(Intent.EXTRA_TEXT, "I started using Wine n Dine to see what dishes look like before I order at restaurants. #DeleteYelp " +tvUrl.getText().toString().trim());
                sendIntent.setType("text/plain");
                // createChooser always shows the app picker, even when a default handler for
                // ACTION_SEND exists.
                startActivity(Intent.createChooser(sendIntent, "Share"));
            }
        });
    }
}
