/*
 * Tests the Validate helpers against a real EditText placed in a Robolectric-built
 * LoginBaseActivity. Each helper reads the field and returns the trimmed text when it accepts it.
 * When it rejects the text it returns null and shows a snackbar on the content view it is given.
 * setUp builds the activity and makes the EditText its whole content. field() refills that one
 * EditText before each call. shown() drains the main looper and then walks the content view tree
 * to collect every snackbar text on it.
 */
package com.elmenia.login.infrastructure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elmenia.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ValidateTest {
    private View content;
    private EditText field;

    @Before
    public void setUp() {
        ActivityController<LoginBaseActivity> controller = Robolectric.buildActivity(LoginBaseActivity.class);
        // The theme is put on the activity before setup() drives its lifecycle, so the views it
        // creates during creation use the app theme.
        controller.get().setTheme(R.style.AppTheme);
        LoginBaseActivity activity = controller.setup().get();
        // The lone EditText replaces the activity's layout. The content frame found next is the
        // parent the validators get for their snackbars.
        field = new EditText(activity);
        activity.setContentView(field);
        content = activity.findViewById(android.R.id.content);
    }

    /**
     * One shared EditText is refilled, so each call sees only the new text and nothing left from
     * an earlier check.
     */
    private EditText field(String text) {
        field.setText(text);
        return field;
    }

    /** The texts of the snackbars shown on the content view. */
    private List<String> shown() {
        // Snackbars appear through messages posted to the main looper. Idling it first lets them
        // reach the view tree before the walk.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        collect(content, texts);
        return texts;
    }

    /**
     * Depth-first walk that collects texts in tree order, so index 0 is the first snackbar text
     * found. Any view with the design library's snackbar_text id is cast to TextView.
     */
    private static void collect(View view, List<String> texts) {
        if (view.getId() == android.support.design.R.id.snackbar_text)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    @Test
    public void acceptedValuesComeBackTrimmed() {
        // Surrounding spaces are dropped, so " ann " comes back as "ann".
        assertEquals("ann", Validate.validateUserName(field(" ann "), content));
        assertEquals("ann@mail.com", Validate.validateUserName(field("ann@mail.com"), content));
        assertEquals("Ann Lee", Validate.validateName(field(" Ann Lee "), content));
        assertEquals("Ann", Validate.validateName(field("Ann"), content));
        assertEquals("ann@mail.com", Validate.validateEmail(field(" ann@mail.com "), content));
        assertEquals("secret", Validate.validatePassword(field("secret"), content));
        // No helper showed a snackbar, so accepting a value is silent.
        assertTrue(shown().isEmpty());
    }

    @Test
    public void aRejectedValueGivesNullAndShowsWhy() {
        // A field of blanks counts as empty, so it gets the "must enter" message.
        assertNull(Validate.validateUserName(field("  "), content));
        // Later checks use contains(), because snackbars from earlier rejections can still be in
        // the tree.
        assertEquals("Must enter a username", shown().get(0));
        assertNull(Validate.validateUserName(field("ann lee"), content));
        assertTrue(shown().contains("Username can't contain spaces"));
        assertNull(Validate.validateName(field(""), content));
        assertTrue(shown().contains("Must enter full name"));
        assertNull(Validate.validateEmail(field("ann@mail"), content));
        assertTrue(shown().contains("Must enter a valid E-Mail address"));
        assertNull(Validate.validatePassword(field(""), content));
        assertTrue(shown().contains("Must enter a password"));
        // "12345" has five characters, one short of the six needed.
        assertNull(Validate.validatePassword(field("12345"), content));
        assertTrue(shown().contains("Password must contain at least 6 characters"));
    }
}
