/*
 * Each name goes verbatim to setRequestMethod; POST also writes a request body.
 */
package com.elmenia.util.http;

public enum  HttpMethod {
  POST, GET
}
