/*
 * Binds a list of Member rows into a RecyclerView, and mode flags given at construction change
 * what each row shows and does: suggested users, member search, location filter and leaderboard.
 * Each bind fills in the names, avatar, badge and follow toggle. It wires a row click either to
 * open the member's profile through the container fragment or, in location-filter mode, to pass
 * the chosen member back to that fragment. A follow tap flips the Member's flag in the shared list
 * at once and, outside the suggested-users screen, posts a follow or unfollow request through
 * startMethod. The list is held by reference, so refreshMembers and selectAllItems change what
 * later binds show.
 */
package com.elmenia.login.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.squareup.picasso.Picasso;
import com.elmenia.R;
import com.elmenia.main.MainActivity;
import com.elmenia.main.globals.UsersFragment;
import com.elmenia.main.globals.profile.ProfileFragment;
import com.elmenia.main.map.LocationSearchMapFilters;
import com.elmenia.main.search.SearchFragment;
import com.elmenia.util.Methods;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.db.DataSource;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.models.Member;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import org.json.JSONObject;

public class SuggestedUsersAdapterNewRecycler extends RecyclerView.Adapter<SuggestedUsersAdapterNewRecycler.ViewHolder> {
	private Context context;
	private int layout;
	private ArrayList<Member> members;
	private boolean isLocationFilterFragment;
	private boolean isSearchMemberFragment;
	private boolean isLeaderboardFragment;
	private BaseFragment containerFragment;
	private final boolean isSuggestedActivity;
	/**
	 * Id of the signed-in member, compared with each row to hide the follow button on the user's
	 * own row; it stays 0 when no member is signed in.
	 */
	private int userId = 0;

	public SuggestedUsersAdapterNewRecycler(Context context, int layout, ArrayList<Member> members, boolean isSuggestedActivity,
											boolean isSearchMemberFragment, boolean isLocationFilterFragment,
											boolean isLeaderboardFragment, BaseFragment containerFragment) {
		this.context = context;
		this.members = members;
		this.layout = layout;
		this.isSuggestedActivity = isSuggestedActivity;
		this.isSearchMemberFragment = isSearchMemberFragment;
		this.isLocationFilterFragment = isLocationFilterFragment;
		this.isLeaderboardFragment = isLeaderboardFragment;
		this.containerFragment = containerFragment;

		// With no current member the adapter is still built, but it sends the user to
		// WelcomeActivity and finishes the host, which must then be a MainActivity for the cast
		// below.
		if (Member.getCurrentMember() != null)
			userId = Member.getCurrentMember().getId();
		else {
			context.startActivity(new Intent(context, WelcomeActivity.class));
			((MainActivity) context).finish();
		}

	}


//#region RecyclerView.Adapter<SuggestedUsersAdapterNewRecycler.ViewHolder> Implementation

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Every row uses the one layout id passed in, so viewType is ignored; attachToRoot is
		// false because the RecyclerView attaches the view itself.
		View view = LayoutInflater.from(context).inflate(layout, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
		// On the user's own leaderboard row the share icon replaces the follow button, and the
		// full-name slot shows points instead, e.g. 120 points gives "120 Points".
		if (isLeaderboardFragment) {
			if (members.get(position).getId() == userId) {
				holder.followedBtn.setVisibility(View.GONE);
				holder.ivShareBtn.setVisibility(View.VISIBLE);
			} else {
				holder.ivShareBtn.setVisibility(View.GONE);
				holder.followedBtn.setVisibility(View.VISIBLE);
			}

			holder.fullNameTV.setText(members.get(position).getPoints() + " Points");

			// Unranked members are numbered by the adapter position as it is, e.g. position 3
			// gives "3. name"; ranked members use getRank instead.
			if (!members.get(position).isRanked())
				holder.userNameTV.setText( position + ". " + members.get(position).getUsername());
			else
				holder.userNameTV.setText(members.get(position).getRank() + ". " + members.get(position).getUsername());
		} else {
			holder.fullNameTV.setText(members.get(position).getFirst_name() + " " + members.get(position).getLast_name());
			holder.userNameTV.setText(members.get(position).getUsername());
		}

		// A member with zero points never shows the share icon, whatever the leaderboard branch
		// set above.
		if (members.get(position).getPoints() == 0)
			holder.ivShareBtn.setVisibility(View.GONE);
		String imageUrl = members.get(position).getImage_url();

		// The follow button is hidden on the user's own row in every mode; on other rows its look
		// is set from isAlready_followed on each bind, because a recycled holder keeps whatever
		// its last bind set.
		if (members.get(position).getId() == userId)
			holder.followedBtn.setVisibility(View.GONE);
		else {
			if (members.get(position).isAlready_followed()) {
				holder.followedBtn.setVisibility(View.VISIBLE);
				holder.followedBtn.setBackgroundResource(R.drawable.following_btn);
				holder.followedBtn.setTextColor(context.getResources().getColor(R.color.white));
				holder.followedBtn.setText("FOLLOWING");
			}
			else {
				holder.followedBtn.setVisibility(View.VISIBLE);
				holder.followedBtn.setBackgroundResource(R.drawable.suggested_rounded_button);
				holder.followedBtn.setTextColor(context.getResources().getColor(R.color.gray));
				holder.followedBtn.setText("FOLLOW");
			}
		}

		if (!imageUrl.startsWith("http://") && !imageUrl.startsWith("https://"))
			imageUrl = "http://" + imageUrl;

		Picasso.with(context).load(imageUrl).placeholder(R.drawable.user_placeholder).into(holder.suggestedCircleImg);

		if (members.get(position).is_suggested())
			holder.badgeIV.setVisibility(View.VISIBLE);
		else
			holder.badgeIV.setVisibility(View.GONE);

		holder.followedBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The request name and the new look both come from the state before the flip, so a
				// followed member gets unfollow_members and a FOLLOW button. The flag is flipped
				// only afterwards, and the change shows at once, before any server reply.
				final String method = members.get(position).isAlready_followed() ? "unfollow_members" : "follow_members";
				holder.followedBtn.setText(members.get(position).isAlready_followed() ? "FOLLOW" : "FOLLOWING");
				holder.followedBtn.setBackgroundResource(members.get(position).isAlready_followed() ? R.drawable.suggested_rounded_button : R.drawable.following_btn);
				holder.followedBtn.setTextColor(members.get(position).isAlready_followed() ? context.getResources().getColor(R.color.darkGrey) : context.getResources().getColor(R.color.white));
				members.get(position).setAlready_followed(!members.get(position).isAlready_followed());

				// On the suggested-users screen only the local flag changes and no request is
				// sent.
				if (!isSuggestedActivity)
					startMethod(method, members.get(position).getId());

			}
		});

		if (!isSuggestedActivity) {
			// In member-search mode each bound row is stored through DataSource by full name and
			// id, on every bind including rebinds.
			if (isSearchMemberFragment)
				DataSource.getInstance(context).saveMember(members.get(position).getFirst_name() + " " + members.get(position).getLast_name(), members.get(position).getId());

			holder.list_item_container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The profile opens first in every mode; the analytics event is sent only
					// outside search, location-filter and leaderboard modes.
					containerFragment.changeFragment(ProfileFragment.getInstance(members.get(position).getId()), true, true, false);
					if (isSearchMemberFragment || isLocationFilterFragment || isLeaderboardFragment)
						return;
					UsersFragment.mTracker.send(new HitBuilders.EventBuilder().setCategory("Explore-SearchUsers")
							.setAction("DidPushToUser").build());
				}
			});
		}

		// Location-filter mode hides the follow button and sets a new row click listener, which
		// replaces the profile listener set above; containerFragment must be a
		// LocationSearchMapFilters here for the casts to succeed.
		if (isLocationFilterFragment) {
			holder.followedBtn.setVisibility(View.GONE);
			holder.list_item_container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Methods.hideKeyboard(context, v);
					((LocationSearchMapFilters) containerFragment).setUserID("" + members.get(position).getId());
					((LocationSearchMapFilters) containerFragment).setSelectedUserInfo(members.get(position).getImage_url(),
							members.get(position).getUsername(),
							members.get(position).getFirst_name() + " " + members.get(position).getLast_name());
				}
			});
		}

		// The badge drawable is set only for suggested members; its visibility was already handled
		// above.
		if (members.get(position).is_suggested())
			holder.badgeIV.setImageResource(R.drawable.badge);
	}

	@Override
	public int getItemCount() {
		return members.size();
	}

	//#endregion

	//#region Inner Classes
	public class ViewHolder extends RecyclerView.ViewHolder {
		CircleImageView suggestedCircleImg;
		RelativeLayout list_item_container;
		TextView userNameTV, fullNameTV;
		TextView followedBtn;
		ImageView badgeIV;
		ImageView ivShareBtn;

		public ViewHolder(View itemView) {
			super(itemView);
			suggestedCircleImg = (CircleImageView) itemView.findViewById(R.id.suggested_circle_image);
			userNameTV = (TextView) itemView.findViewById(R.id.suggested_list_item_username_tv);
			fullNameTV = (TextView) itemView.findViewById(R.id.suggested_list_item_fullname_tv);
			followedBtn = (TextView) itemView.findViewById(R.id.suggested_list_item_is_followed_btn);
			badgeIV = (ImageView) itemView.findViewById(R.id.suggested_list_item_badge_image_view);
			ivShareBtn = (ImageView) itemView.findViewById(R.id.ivShareBtn);
			list_item_container = (RelativeLayout) itemView.findViewById(R.id.list_item_container);
		}
	}
	//#endregion

	//#region Methods

	public void refreshMembers(ArrayList<Member> members) {
		// Swaps the list reference without notifying, so rows redraw only after the caller calls a
		// notify method.
		this.members = members;
	}

	/**
	 * Posts the follow or unfollow call with the member id as followee_ids and the session cookie.
	 * Only a successful follow from member search sends an analytics event. Either reply is
	 * otherwise only logged, and a failure leaves the row in its toggled state.
	 */
	private void startMethod(final String method, int member_id) {
		new WNDhttpRequest.Builder(context, method, HttpMethod.POST)
				.addParams("followee_ids", member_id)
				.sendCookie().build(new OnServerResponseListener() {
			@Override
			public void onSuccess(JSONObject result, Handler handler) {
				if (isSearchMemberFragment && method.equals("follow_members"))
					SearchFragment.mTracker.send(new HitBuilders.EventBuilder().setCategory("Explore-SearchUsers")
							.setAction("DidFollowUser").build());

				Log.d("onSuccess", result.toString());
			}

			@Override
			public void onFailure(JSONObject error) {
				Log.d("onFailure", error.toString());
			}
		});
	}

	/**
	 * Marks every member in the local list as followed and redraws all rows; no follow requests
	 * are sent from here.
	 */
	public void selectAllItems() {
		for (int i = 0; i < members.size(); i++)
			members.get(i).setAlready_followed(true);

		notifyDataSetChanged();
	}
//#endregion
}
