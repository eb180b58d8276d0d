package com.elmenia.main.leaderboard;

import com.elmenia.main.leaderboard.inner.RulesLeaderboardFragment;

/**
 * The name LeaderboardFragment and TotalPointsFragment open the rules screen by.
 */
public class LeaderboardRulesFragment extends RulesLeaderboardFragment {
}
