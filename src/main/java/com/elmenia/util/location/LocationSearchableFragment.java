/*
 * Callback for a city chosen from a list, together with its coordinates.
 */
package com.elmenia.util.location;

import com.elmenia.util.models.City;

public interface LocationSearchableFragment {
	void onListItemClicked(City city, double lat, double lng);
}
