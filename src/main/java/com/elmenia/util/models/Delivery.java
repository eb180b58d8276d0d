package com.elmenia.util.models;

import java.io.Serializable;

/**
 * Carried inside a Restaurant; no member of it is read.
 */
public class Delivery implements Serializable {
}
