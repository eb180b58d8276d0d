/*
 * Offers three ways out: back, the camera through an ACTION_IMAGE_CAPTURE intent, and the gallery
 * through ChooseGalleryFragment with a fresh picker. A camera result comes back to
 * onActivityResult, which passes the file path to openChooseRestaurant; the gallery picker calls
 * the same static method. The photo file set by takePhoto is the state shared between sending the
 * intent and reading its result.
 */
package com.elmenia.main.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elmenia.R;
import com.elmenia.util.base.BaseFragment;

import java.io.File;

/**
 * First screen of CreatePostActivity: a photo from the device camera or from the gallery. Either
 * way the photo goes on to ChooseRestaurantFragment.
 */
public class CameraFragment extends BaseFragment {

    /**
     * Only tells this fragment's camera result apart in onActivityResult.
     */
    private static final int TAKE_PHOTO_REQUEST_CODE = 7;
    private File photoFile;

    @Override
    protected void loadData() {

    }

    @Override
    protected View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera, container, false);
        view.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });
        view.findViewById(R.id.takePhotoBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });
        view.findViewById(R.id.galleryBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChooseGalleryFragment chooseGalleryFragment = new ChooseGalleryFragment();
                // Each visit to the gallery gets a new picker, which that chooser's albums then
                // share.
                chooseGalleryFragment.setPickImageFromGalleryFragment(new PickImageFromGalleryFragment());
                changeFragment(chooseGalleryFragment, true, false, false);
            }
        });
        return view;
    }

    /**
     * The camera app writes the photo into a cache file shared through the app's FileProvider.
     */
    private void takePhoto() {
        // The name is fixed, so every new photo overwrites the last one in the cache dir.
        photoFile = new File(context.getCacheDir(), "post.jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The authority must equal the one the manifest gives the FileProvider, or getUriForFile
        // throws IllegalArgumentException.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, context.getPackageName() + ".my.package.name.provider", photoFile));
        // Lets the camera app write to the content uri it is given.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, TAKE_PHOTO_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled capture or any other result does nothing and leaves this screen showing.
        if (requestCode == TAKE_PHOTO_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // If the result reaches an instance where takePhoto never ran, the same fixed path is
            // rebuilt, so the photo is still found.
            if (photoFile == null)
                photoFile = new File(getActivity().getCacheDir(), "post.jpg");
            openChooseRestaurant(this, photoFile.getAbsolutePath());
        }
    }

    /**
     * Opens the restaurant step for the photo at path, with the default "NORMAL" filter.
     */
    static void openChooseRestaurant(BaseFragment from, String path) {
        ChooseRestaurantFragment fragment = new ChooseRestaurantFragment();
        Bundle args = new Bundle();
        args.putString("path", path);
        args.putString("image_filter", "NORMAL");
        fragment.setArguments(args);
        // Decodes the full-size image here; decodeFile returns null if the file can't be decoded.
        fragment.setBitmap(BitmapFactory.decodeFile(path));
        from.changeFragment(fragment, true, false, false);
    }
}
