/*
 * Queries MediaStore for image file paths, keeps them in paths and shows them through an inline
 * adapter in a three-column grid. loadData clears and refills paths for the current albumName and
 * onOtherTime repeats it, so the grid follows the last setAlbumName. A tap passes the path
 * straight to CameraFragment.openChooseRestaurant.
 */
package com.elmenia.main.camera;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elmenia.R;
import com.elmenia.util.GlideApp;
import com.elmenia.util.base.BaseFragment;

import java.util.ArrayList;

/**
 * The images of one gallery album, newest first; "All Images" shows every album. A tapped image
 * goes on to ChooseRestaurantFragment. One instance serves every album that AlbumsAdapter opens.
 */
public class PickImageFromGalleryFragment extends BaseFragment {

    /**
     * Set by AlbumsAdapter before this fragment is shown. "All Images" turns the album filter off.
     */
    private String albumName;
    private ArrayList<String> paths = new ArrayList<>();
    /**
     * Created in onFirstTime, and loadData notifies it, so loadData must not run before
     * onFirstTime or the adapter is still null.
     */
    private RecyclerView.Adapter<ImageHolder> adapter;

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    @Override
    protected View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView imagesRecycler = (RecyclerView) inflater.inflate(R.layout.fragment_pick_image_from_gallery, container, false);
        adapter = new RecyclerView.Adapter<ImageHolder>() {
            @Override
            public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new ImageHolder(LayoutInflater.from(context).inflate(R.layout.gallery_image_list_item, parent, false));
            }

            @Override
            public void onBindViewHolder(ImageHolder holder, int position) {
                final String path = paths.get(position);
                // The item layout's root is itself the ImageView, so itemView is cast directly.
                GlideApp.with(context).load(path).into((ImageView) holder.itemView);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CameraFragment.openChooseRestaurant(PickImageFromGalleryFragment.this, path);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return paths.size();
            }
        };
        imagesRecycler.setLayoutManager(new GridLayoutManager(context, 3));
        imagesRecycler.setAdapter(adapter);
        return imagesRecycler;
    }

    /**
     * Coming back to this instance for another album reloads the images.
     */
    @Override
    protected void onOtherTime(View view) {
        loadData();
    }

    @Override
    protected void loadData() {
        // Clearing first keeps a reload for another album from adding to the previous album's
        // paths.
        paths.clear();
        String selection = null;
        String[] selectionArgs = null;
        // Example: album "Camera" filters on the bucket display name with the argument "Camera".
        // "All Images" passes a null selection, so images from every bucket are returned.
        if (!"All Images".equals(albumName)) {
            selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?";
            selectionArgs = new String[]{albumName};
        }
        // Only the DATA column, the file path, is requested, so index 0 below is that column.
        Cursor cur = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.ImageColumns.DATA}, selection, selectionArgs,
                MediaStore.Images.Media.DATE_TAKEN + " DESC");
        // A null cursor leaves the grid empty.
        if (cur != null) {
            while (cur.moveToNext())
                paths.add(cur.getString(0));
            cur.close();
        }
        adapter.notifyDataSetChanged();
    }

    static class ImageHolder extends RecyclerView.ViewHolder {
        ImageHolder(View itemView) {
            super(itemView);
        }
    }
}
