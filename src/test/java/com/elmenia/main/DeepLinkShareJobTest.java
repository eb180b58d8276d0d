/*
 * Drives MainActivity end to end through deep links and share actions. link() resolves a browsable
 * VIEW intent through the package manager's intent filters and starts the activity it matches.
 * shownBy() then reports which fragment fills the main frame. The share tests tap a share option,
 * answer the storage permission request through onRequestPermissionsResult with that share's
 * request code, and read the chooser the app started next. assertSharedFileIs checks that the
 * streamed file is a byte-for-byte copy of the server's image. The permission must be answered
 * before the chooser can be found, and nextStarted skips the recorded permission screens.
 */
package com.elmenia.main;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmenia.JobTest;
import com.elmenia.R;
import com.elmenia.main.feed.FeedFragment;
import com.elmenia.main.globals.UsersFragmentLinear;
import com.elmenia.main.globals.profile.ProfileFragment;
import com.elmenia.main.globals.restaurant.RestaurantFragment;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Links that open a post, a profile or a restaurant; sharing a post or a restaurant. */
public class DeepLinkShareJobTest extends JobTest {
    /**
     * assertSharedFileIs builds the expected stream URI with this authority, so it must equal the
     * one the app's FileProvider is declared with.
     */
    private static final String AUTHORITY = "com.elmenia.my.package.name.provider";
    /**
     * The single permission every share flow here asks for, in the array form that
     * requestedPermissions is compared against.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void linksOpenTheirScreensAndTheRestaurantIsSharedBySms() throws Exception {
        loggedInAs("ana", "secret11");
        // Links on three different hosts all resolve to MainActivity. The path segment picks the
        // screen and the number picks the item: post 302 opens a list showing "chloe".
        Fragment post = shownBy(link("https://www.dishshare.example/r/post/302?r=YZKZKXUI"));
        assertTrue(post instanceof UsersFragmentLinear);
        assertTrue(shows(post.getView(), "chloe"));

        Fragment profile = shownBy(link("https://www.cellar-social.example/r/profile/2?r=YZKZKXUI"));
        assertTrue(profile instanceof ProfileFragment);
        // The profile screen receives the link's id as its USER_ID argument.
        assertEquals(2, profile.getArguments().getInt("USER_ID"));

        MainActivity main = link("https://www.elmenia.com/r/restaurant/102?r=YZKZKXUI");
        Fragment restaurant = shownBy(main);
        assertTrue(restaurant instanceof RestaurantFragment);
        assertTrue(shows(restaurant.getView(), "Sakura Street"));

        // The restaurant's share button asks for storage with request code 1591. grantStorage
        // checks that code before allowing it.
        restaurant.getView().findViewById(R.id.btn_share).performClick();
        grantStorage(main, 1591);
        Intent sms = shared("image/*");
        // The SMS share carries the very link that opened the restaurant as its text.
        assertEquals("https://www.elmenia.com/r/restaurant/102?r=YZKZKXUI", sms.getStringExtra(Intent.EXTRA_TEXT));
        // The read grant flag lets the receiving app open the FileProvider URI.
        assertTrue((sms.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The image shared for restaurant 102 is the server's image of post 304.
        assertSharedFileIs(sms, "img/post304");
    }

    @Test
    public void aLinkWhoseIdIsNotANumberOpensTheFeed() throws Exception {
        loggedInAs("ana", "secret11");
        // "tonys" is not a number, so the link falls back to the feed.
        assertTrue(shownBy(link("https://www.elmenia.com/r/restaurant/tonys?r=YZKZKXUI")) instanceof FeedFragment);
    }

    @Test
    public void aPostIsSharedByMailAndBySms() throws Exception {
        loggedInAs("ana", "secret11");
        MainActivity main = (MainActivity) launch();
        // Waits for the feed to load before its first post can be tapped.
        settle(1500);

        postOptions(main).findViewById(R.id.shareEmail).performClick();
        // Mail share uses request code 4564.
        grantStorage(main, 4564);
        Intent mail = shared("application/image");
        // The mail text is the post's link; the id taken from it names the image that must have
        // been copied.
        String postId = postIdIn(mail.getStringExtra(Intent.EXTRA_TEXT));
        assertSharedFileIs(mail, "img/post" + postId);

        postOptions(main).findViewById(R.id.shareMessage).performClick();
        // Storage was granted by the mail share, so no request is answered here; settling alone
        // lets the SMS chooser start.
        settle();
        Intent sms = shared("image/*");
        assertEquals(mail.getStringExtra(Intent.EXTRA_TEXT), sms.getStringExtra(Intent.EXTRA_TEXT));
        assertSharedFileIs(sms, "img/post" + postId);
    }

    @Test
    public void facebookPostsThePhotoThroughGraphAndInstagramGetsTheFile() throws Exception {
        loggedInAs("ana", "secret11");
        // Granted up front, so neither share below stops at a permission request.
        shadowOf(app).grantPermissions(STORAGE);
        MainActivity main = (MainActivity) launch();
        settle(1500);

        postOptions(main).findViewById(R.id.shareFacebook).performClick();
        settle();
        facebookSignsIn(main, "fb-token-ana", "fb-1001");
        // The photo reaches the host asynchronously. This polls in 100 ms steps for up to 10
        // seconds until the host has recorded one for the signed-in user id.
        long end = System.currentTimeMillis() + 10000;
        while (hosts.photos("fb-1001").isEmpty() && System.currentTimeMillis() < end) settle(100);
        List<String> photos = hosts.photos("fb-1001");
        assertEquals(1, photos.size());
        // Facebook gets a URL of the server's post image, not a file.
        assertTrue(photos.get(0), photos.get(0).matches("http://localhost:\\d+/img/post\\d+"));

        postOptions(main).findViewById(R.id.shareInstagram).performClick();
        settle();
        assertEquals("Instagram not found", ShadowToast.getTextOfLatestToast());
        // Without the Instagram package only a toast appears and nothing is started.
        assertNull(nextStarted());

        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        // Registering a PackageInfo under that name makes the package manager report Instagram as
        // installed.
        shadowOf(app.getPackageManager()).installPackage(instagram);
        postOptions(main).findViewById(R.id.shareInstagram).performClick();
        settle();
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.instagram.android", share.getPackage());
        assertSharedFileIs(share, photos.get(0).replaceAll(".*/img/", "img/"));
    }

    @Test
    public void aLinkWithoutItsQueryAndARefusedPermissionLeaveTheFeedAsItIs() throws Exception {
        loggedInAs("ana", "secret11");
        MainActivity main = link("https://www.dishshare.example/r/post/302");
        // Without the ?r= query the post link leaves the feed in place.
        assertTrue(shownBy(main) instanceof FeedFragment);

        postOptions(main).findViewById(R.id.shareEmail).performClick();
        assertArrayEquals(STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        // A denied result for the mail code must not start any share.
        main.onRequestPermissionsResult(4564, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        settle();
        assertNull(nextStarted());
    }

    /** A link tapped elsewhere: the system picks the activity from the manifest's filters. */
    private MainActivity link(String url) throws Exception {
        // The BROWSABLE category makes this look like a link tapped in a browser, so only filters
        // that accept such links match.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = app.getPackageManager().resolveActivity(view, 0);
        assertEquals(MainActivity.class.getName(), target.activityInfo.name);
        // Making the intent explicit starts exactly the activity the filters picked.
        view.setClassName(app, target.activityInfo.name);
        return (MainActivity) start(view);
    }

    private Fragment shownBy(Activity main) throws Exception {
        settle(1500);
        // Null when no fragment fills the main frame.
        return main.getFragmentManager().findFragmentById(R.id.activity_main_frame_layout);
    }

    /** Taps the options of the feed's first post; returns the options dialog. */
    private Dialog postOptions(MainActivity main) throws Exception {
        FeedFragment feed = (FeedFragment) main.getFragmentManager().findFragmentById(R.id.activity_main_frame_layout);
        // findViewHolderForAdapterPosition returns null until row 0 is laid out, so the feed must
        // already have loaded.
        RecyclerView posts = feed.getFollowFragment().getView().findViewById(R.id.fragment_follow_posts_recycler);
        posts.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivPostOptions).performClick();
        // The latest dialog is the options dialog the tap opened.
        return ShadowDialog.getLatestDialog();
    }

    /** The app asked for the storage permission with the share type; the user allows it. */
    private void grantStorage(MainActivity main, int shareType) throws Exception {
        assertArrayEquals(STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        // The request code tells the shares apart: for example 4564 for mail and 1591 for the
        // restaurant.
        assertEquals(shareType, shadowOf(main).getLastRequestedPermission().requestCode);
        // Granting on the application as well lets the app's later permission checks find storage
        // granted.
        shadowOf(app).grantPermissions(STORAGE);
        main.onRequestPermissionsResult(shareType, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
    }

    /** The next activity the app started, past the system's permission screens. */
    private Intent nextStarted() {
        // requestPermissions also records a started activity whose action ends in
        // REQUEST_PERMISSIONS. Those are skipped; the result is null when nothing else was
        // started.
        Intent next = shadowOf(app).getNextStartedActivity();
        while (next != null && next.getAction() != null && next.getAction().endsWith("REQUEST_PERMISSIONS"))
            next = shadowOf(app).getNextStartedActivity();
        return next;
    }

    /** The chooser the app opened; returns the share it offers. */
    private Intent shared(String type) {
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The real share travels inside the chooser's EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(type, send.getType());
        return send;
    }

    /** The share's stream is the FileProvider's address of a copy of the server's image. */
    private void assertSharedFileIs(Intent send, String image) throws Exception {
        // The expected copy is image10.jpg at the external storage root. The stream extra must be
        // that file's FileProvider URI.
        File file = new File(Environment.getExternalStorageDirectory(), "image10.jpg");
        assertEquals(FileProvider.getUriForFile(app, AUTHORITY, file), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // image is relative to the server address, e.g. "img/post304", and the whole body is
        // compared with the file's bytes.
        try (InputStream original = new URL(app.getString(R.string.wnd_server) + image).openStream()) {
            assertArrayEquals(original.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
    }

    private static boolean shows(View v, String text) {
        // A substring match on any TextView in the tree is enough; the search stops at the first
        // hit.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    private static String postIdIn(String link) {
        // Only a link on the dishshare.example host with the r query matches. A mismatch fails the
        // test with the link as its message.
        Matcher m = Pattern.compile("https://www\\.dishshare\\.example/r/post/(\\d+)\\?r=YZKZKXUI").matcher(link);
        assertTrue(link, m.matches());
        return m.group(1);
    }

    /**
     * The sign-in service signs the user in: the Facebook screen the app started returns the
     * result it would, for the given account.
     */
    private void facebookSignsIn(Activity main, String token, String userId) throws Exception {
        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        // The login intent is also queued as a plain started activity. Taking it off here keeps
        // later nextStarted calls in step.
        assertEquals(login, nextStarted());
        // The request the Facebook login fragment put in the intent is needed to build a result
        // that answers it.
        Parcelable request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // A token for the given user id with publish_actions, the other optional fields left null.
        AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), userId,
                Arrays.asList("publish_actions"), null, null, null, null, null);
        // createTokenResult is not public, so it is reached through reflection and made
        // accessible.
        Method result = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        result.setAccessible(true);
        Bundle extras = new Bundle();
        extras.putParcelable("com.facebook.LoginFragment:Result", (Parcelable) result.invoke(null, request, accessToken));
        // Delivers the result as RESULT_OK under the extra key the Facebook login fragment reads.
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, new Intent().putExtras(extras));
        settle();
    }
}
