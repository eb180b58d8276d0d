package com.elmenia.util.models;

/**
 * A contact of the phone book; only the type is used so far.
 */
public class MyContact {
}
