package com.elmenia.main.leaderboard.inner;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elmenia.util.base.BaseFragment;

/**
 * Gives no view and loads nothing, so this tab shows empty.
 */
public class RulesLeaderboardFragment extends BaseFragment
{
	@Override
	protected View onFirstTime(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return null;
	}

	@Override
	protected void loadData()
	{
	}
}
