/*
 * Declares the app's Glide module, keeping Glide's default configuration unchanged.
 */
package com.elmenia.util;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public class MyAppGlideModule extends AppGlideModule {
}
