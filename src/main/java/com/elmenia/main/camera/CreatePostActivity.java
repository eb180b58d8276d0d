/*
 * Full-screen host activity for creating a post. It sets the create-post layout and shows
 * CameraFragment first.
 */
package com.elmenia.main.camera;

import android.os.Bundle;
import android.view.WindowManager;

import com.elmenia.R;
import com.elmenia.util.base.BaseActivity;

public class CreatePostActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_create_post);
        changeFragment(new CameraFragment(), false, false, false);
    }

}
