/*
 * Inflates the rules layout on first creation; it makes no server call, so later displays have no
 * data to refresh.
 */
package com.elmenia.main.leaderboard.inner;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elmenia.R;
import com.elmenia.util.base.BaseFragment;

/**
 * The leaderboard rules: a fixed text, so it loads nothing.
 */
public class RulesLeaderboardFragment extends BaseFragment
{
	@Override
	protected View onFirstTime(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_rules_leaderboard, container, false);
	}

	/**
	 * Left empty so the base class's load step does nothing here.
	 */
	@Override
	protected void loadData()
	{
	}
}
