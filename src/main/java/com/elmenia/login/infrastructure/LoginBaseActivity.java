package com.elmenia.login.infrastructure;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the login screens.
 */
public class LoginBaseActivity extends AppCompatActivity {

    /**
     * Touches no view, so request threads may call it.
     */
    public void changeActivity(Class<?> cls, boolean finishCurrent) {
        startActivity(new Intent(this, cls));
        if (finishCurrent)
            finish();
    }

    public void showSnackBar(String msg) {
        Validate.showSnackBar(msg, findViewById(android.R.id.content));
    }
}
