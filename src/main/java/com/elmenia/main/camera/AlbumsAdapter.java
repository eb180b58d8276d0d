/*
 * Binds each GalleryAlbum to a row with its name and a cover loaded by Glide. On a tap it hands
 * the album's name to the shared picker fragment and then asks ChooseGalleryFragment to show that
 * picker. The album list is kept as passed in, so any change to it must be made and notified from
 * outside.
 */
package com.elmenia.main.camera;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmenia.R;
import com.elmenia.util.GlideApp;
import com.elmenia.util.models.GalleryAlbum;

import java.util.ArrayList;

/**
 * The gallery albums, each with its cover image. A tap opens the album's images in
 * pickImageFromGalleryFragment.
 */
public class AlbumsAdapter extends RecyclerView.Adapter<AlbumsAdapter.ViewHolder> {

    private Context context;
    private ArrayList<GalleryAlbum> albums;
    private ChooseGalleryFragment chooseGalleryFragment;
    /**
     * Set once by the constructor; the same picker instance is given to every row's click.
     */
    private PickImageFromGalleryFragment pickImageFromGalleryFragment;

    public AlbumsAdapter(Context context, ArrayList<GalleryAlbum> albums, ChooseGalleryFragment chooseGalleryFragment, PickImageFromGalleryFragment pickImageFromGalleryFragment) {
        this.context = context;
        this.albums = albums;
        this.chooseGalleryFragment = chooseGalleryFragment;
        this.pickImageFromGalleryFragment = pickImageFromGalleryFragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.album_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final GalleryAlbum album = albums.get(position);
        holder.tvAlbumName.setText(album.getName());
        // Glide loads asynchronously and cancels the previous load on a recycled ImageView, so
        // fast scrolling does not leave a wrong cover behind.
        GlideApp.with(context).load(album.getImageUrl()).into(holder.ivAlbum);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name must be set before changeFragment, because the picker filters its query
                // by it when it loads or reloads.
                pickImageFromGalleryFragment.setAlbumName(album.getName());
                chooseGalleryFragment.changeFragment(pickImageFromGalleryFragment, true, false, false);
            }
        });
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivAlbum;
        TextView tvAlbumName;

        public ViewHolder(View itemView) {
            super(itemView);
            ivAlbum = (ImageView) itemView.findViewById(R.id.ivAlbum);
            tvAlbumName = (TextView) itemView.findViewById(R.id.tvAlbumName);
        }
    }
}
