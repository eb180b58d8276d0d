/*
 * Binds each Leaderboard to a row: a date range built from its "year-month-day" string and a line
 * with the ordinal place and points. The adapter keeps the caller's list by reference, so the
 * owner must change that list and then notify the adapter.
 */
package com.elmenia.main.leaderboard.inner;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmenia.R;
import com.elmenia.util.models.Leaderboard;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MyResultsAdapter extends RecyclerView.Adapter<MyResultsAdapter.ViewHolder>
{
	/**
	 * The same list object the fragment fills; the constructor does not copy it.
	 */
	private final ArrayList<Leaderboard> leaderboards;
	private final Context context;

	public class ViewHolder extends RecyclerView.ViewHolder
	{
TextView ivDates,ivSubtitle;

		public ViewHolder(View view)
		{
			super(view);

			ivDates = (TextView) view.findViewById(R.id.ivDates);
			ivSubtitle = (TextView) view.findViewById(R.id.ivSubtitle);
		}
	}

	public MyResultsAdapter(Context context, ArrayList<Leaderboard> leaderboards)
	{
		this.context = context;
		this.leaderboards = leaderboards;
	}

	@Override
	public MyResultsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View itemView = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.my_result_list_item, parent, false);

		return new ViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position)
	{
		Leaderboard leaderboard = leaderboards.get(position);
		// Expects at least three numeric parts separated by dashes; anything else throws while
		// binding.
		String[] strs = leaderboard.getDate().split("-");
		// Date(int, int, int) takes the year since 1900 and a zero-based month
		Date date = new Date(Integer.parseInt(strs[0]) - 1900, Integer.parseInt(strs[1]) - 1, Integer.parseInt(strs[2]));
		Calendar c = Calendar.getInstance();
		c.setTime(date);

		SimpleDateFormat formatter = new SimpleDateFormat("MMM d", Locale.ENGLISH);
		String start = formatter.format(c.getTime());
		// Moves six days back; the Calendar is lenient by default, so day of year 3 minus 6 rolls
		// into the end of the previous year. The earlier date is printed second.
		c.set(Calendar.DAY_OF_YEAR, c.get(Calendar.DAY_OF_YEAR) - 6);
		String end = formatter.format(c.getTime());
		Log.e("TAG", start+"-"+end);
		holder.ivDates.setText(start+"-"+end);
		String rank = String.valueOf(leaderboard.getRank());
		// Rank 22 with 40 points gives "22nd Place - 40Points".
		holder.ivSubtitle.setText(rank+ordinalSuffix(rank)+" Place - "+leaderboard.getPoints()+"Points");
	}

	private static String ordinalSuffix(String rank)
	{
		// Teens come first, so 11, 12, 13 and 112 get "th", while 21 gets "st" and 0 gets "th".
		if (rank.endsWith("11") || rank.endsWith("12") || rank.endsWith("13")) return "th";
		if (rank.endsWith("1")) return "st";
		if (rank.endsWith("2")) return "nd";
		if (rank.endsWith("3")) return "rd";
		return "th";
	}

	@Override
	public int getItemCount()
	{
		return leaderboards.size();
	}
}
