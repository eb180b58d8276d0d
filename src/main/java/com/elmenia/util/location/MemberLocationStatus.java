package com.elmenia.util.location;

/**
 * Stages of obtaining the member's location, from permission through to the result.
 */
public enum MemberLocationStatus {
	NOT_WORKING,
	PERMISSION_DENIED, // location permission denied
	PERMISSION_GRANTED, // location permission granted
	PROVIDER_DISABLED, // provider disabled
	PROVIDER_ENABLED, // provider enabled
	WAITING_FOR_LOCATION, // requesting location
	LOCATION_ERROR, // failed to fetch location

	LOCATION_ARRIVED // location fetched successfully
}
