/*
 * Narrows Glide's RequestManager so request-building calls return GlideRequest rather than the
 * base RequestBuilder, which keeps call chains on the project's typed request class. New requests
 * are created only in as(). The as*, load and download overrides call the base method and cast its
 * result, and the cast holds because the base builds those requests through as(). Default options
 * set on this manager are stored as GlideOptions by setRequestOptions.
 */
package com.elmenia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

public class GlideRequests extends RequestManager {
    public GlideRequests(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }
    @NonNull
    @CheckResult
    @Override
    public <ResourceType> GlideRequest<ResourceType> as(
            @NonNull Class<ResourceType> resourceClass) {
        // The request receives this manager, its Glide instance and its context, so it runs under
        // this manager's lifecycle.
        return new GlideRequest<ResourceType>(
                this.glide, this, resourceClass, this.context);
    }
    @NonNull
    @CheckResult
    @Override
    public GlideRequests applyDefaultRequestOptions(
            @NonNull RequestOptions toApply) {
        // The base method returns the same manager, so the cast only changes the static type for
        // chaining.
        return (GlideRequests) super.applyDefaultRequestOptions(toApply);
    }
    /**
     * Wraps options that are not {@link GlideOptions} so the stored options are always GlideOptions.
     */
    @Override
    protected void setRequestOptions(@NonNull RequestOptions toSet) {
        if (toSet instanceof GlideOptions) {
            super.setRequestOptions(toSet);
        } else {
            // The given settings are applied onto a new default GlideOptions, so later reads get a
            // GlideOptions carrying the same values.
            super.setRequestOptions(new GlideOptions().apply(toSet));
        }
    }
    @NonNull
    @Override
    public GlideRequests setDefaultRequestOptions(@NonNull RequestOptions toSet) {
        return (GlideRequests) super.setDefaultRequestOptions(toSet);
    }
    @CheckResult
    @NonNull
    @Override
    public GlideRequest<Bitmap> asBitmap() {
        // The base asBitmap builds its request through as(Bitmap.class), which returns a
        // GlideRequest here, so the cast holds; asGif, asDrawable and asFile take the same path.
        return (GlideRequest<Bitmap>) super.asBitmap();
    }
    @CheckResult
    @NonNull
    @Override
    public GlideRequest<GifDrawable> asGif() {
        return (GlideRequest<GifDrawable>) super.asGif();
    }
    @CheckResult
    @NonNull
    @Override
    public GlideRequest<Drawable> asDrawable() {
        return (GlideRequest<Drawable>) super.asDrawable();
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable Bitmap param) {
        // Each load overload goes through asDrawable, so the result is a Drawable request whatever
        // the source type, from Bitmap to Object.
        return (GlideRequest<Drawable>) super.load(param);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable Drawable param) {
        return (GlideRequest<Drawable>) super.load(param);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable String param) {
        return (GlideRequest<Drawable>) super.load(param);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable Uri param) {
        return (GlideRequest<Drawable>) super.load(param);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable File param) {
        return (GlideRequest<Drawable>) super.load(param);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable @DrawableRes @RawRes Integer param) {
        return (GlideRequest<Drawable>) super.load(param);
    }

    @Deprecated
    @CheckResult
    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable URL param) {
        // Marked deprecated, as the base load(URL) it overrides is.
        return (GlideRequest<Drawable>) super.load(param);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable byte[] param) {
        return (GlideRequest<Drawable>) super.load(param);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable Object param) {
        return (GlideRequest<Drawable>) super.load(param);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequest<File> downloadOnly() {
        // downloadOnly and download give a File request, so the result is a local file rather than
        // a decoded image.
        return (GlideRequest<File>) super.downloadOnly();
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequest<File> download(@Nullable Object param) {
        return (GlideRequest<File>) super.download(param);
    }
    @CheckResult
    @NonNull
    @Override
    public GlideRequest<File> asFile() {
        return (GlideRequest<File>) super.asFile();
    }
}
