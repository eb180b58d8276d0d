package com.elmenia.main.camera;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elmenia.R;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.models.GalleryAlbum;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Lists the device's image albums, newest first, after a leading "All Images" entry.
 */
public class ChooseGalleryFragment extends BaseFragment {

    private RecyclerView albumsRecycler;
    private ArrayList<GalleryAlbum> albums;
    private AlbumsAdapter albumsAdapter;
    /**
     * Must be set before the view is created, since the adapter receives it only once.
     */
    private PickImageFromGalleryFragment pickImageFromGalleryFragment;

    public ChooseGalleryFragment() {
        // Required empty public constructor
    }


    @Override
    protected void loadData() {

    }

    @Override
    protected View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_choose_gallery, container, false);
        findViews(view);
        setListeners();
        albums = new ArrayList<GalleryAlbum>();
        albumsAdapter = new AlbumsAdapter(context, albums, this, pickImageFromGalleryFragment);
        albumsRecycler.setLayoutManager(new LinearLayoutManager(context));
        albumsRecycler.setAdapter(albumsAdapter);
        getImagesAlbums();
        return view;
    }

    private void findViews(View view){
        albumsRecycler = (RecyclerView) view.findViewById(R.id.albumsRecycler);
    }

    private void setListeners(){

    }

    public void getImagesAlbums() {
        String[] projection = {MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.ImageColumns.DATA};
        // Newest photo first, so each album's first row is its newest photo and the album with
        // the most recent photo comes first. MediaStore refuses a GROUP BY in the selection, so
        // the rows are grouped by album here.
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cur = context.getContentResolver().query(uri, projection, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
        HashSet<String> albumNames = new HashSet<>();
        // With no images (or no answer) the list stays empty, with no "All Images" entry.
        if (cur != null && cur.moveToFirst()) {
            int bucketColumn = cur.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            int dateColumn = cur.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
            int dataColumn = cur.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            do {
                String bucketName = cur.getString(bucketColumn);
                String date = cur.getString(dateColumn);
                String data = cur.getString(dataColumn);
                GalleryAlbum albumObj = new GalleryAlbum(bucketName, data);
                if (albumNames.add(bucketName))
                    albums.add(albumObj);//add album object to list

            } while (cur.moveToNext());//fetch each album
            cur.close();
            // Safe to read index 0 here because the loop added at least one album. "All Images"
            // reuses the cover of the newest album.
            GalleryAlbum allImagesAlbum = new GalleryAlbum("All Images", albums.get(0).getImageUrl());
            albums.add(0, allImagesAlbum);
            albumsAdapter.notifyDataSetChanged();//notify adapter that data set has changed
        } else if (cur != null) {
            cur.close();
        }

    }

    public void setPickImageFromGalleryFragment(PickImageFromGalleryFragment pickImageFromGalleryFragment) {
        this.pickImageFromGalleryFragment = pickImageFromGalleryFragment;
    }
}
