package com.elmenia.login.infrastructure;

import android.support.design.widget.Snackbar;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

/**
 * Checks of the sign-up, login and profile fields. Each returns the trimmed value, or shows why it
 * is wrong on the given view and returns null.
 */
public class Validate {
    private static final int MIN_PASSWORD_LENGTH = 6;

    /**
     * Also takes the e-mail that the login screen accepts in the same field. Spaces are refused
     * because a mention ends at the first space.
     */
    public static String validateUserName(EditText editText, View view) {
        String userName = editText.getText().toString().trim();
        if (userName.isEmpty()) {
            showSnackBar("Must enter a username", view);
            return null;
        }
        if (userName.contains(" ")) {
            showSnackBar("Username can't contain spaces", view);
            return null;
        }
        return userName;
    }

    /**
     * One word is enough: the callers send an empty last name then.
     */
    public static String validateName(EditText editText, View view) {
        String name = editText.getText().toString().trim();
        if (name.isEmpty()) {
            showSnackBar("Must enter full name", view);
            return null;
        }
        return name;
    }

    public static String validateEmail(EditText editText, View view) {
        String email = editText.getText().toString().trim();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showSnackBar("Must enter a valid E-Mail address", view);
            return null;
        }
        return email;
    }

    public static String validatePassword(EditText editText, View view) {
        String password = editText.getText().toString().trim();
        if (password.isEmpty()) {
            showSnackBar("Must enter a password", view);
            return null;
        }
        if (password.length() < MIN_PASSWORD_LENGTH) {
            showSnackBar("Password must contain at least " + MIN_PASSWORD_LENGTH + " characters", view);
            return null;
        }
        return password;
    }

    public static void showSnackBar(String msg, View view) {
        Snackbar.make(view, msg, Snackbar.LENGTH_LONG).show();
    }
}
