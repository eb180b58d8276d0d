/*
 * Exercises creating posts from the camera tab and editing one's own post. openCameraTab taps the
 * tab, catches the CreatePostActivity intent MainActivity starts for result, and starts it as
 * screen. The tap, type and shown helpers then act on screen. Each flow ends by handing screen's
 * result code back to main with receiveResult, in place of the system delivering it. Gallery
 * stands in for MediaStore's images: a ContentProvider registered at MediaStore's authority and
 * filled from its static list by inTheGallery. freshStart clears that list and registers the
 * provider again around every test.
 */
package com.elmenia.main.camera;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmenia.JobTest;
import com.elmenia.R;
import com.elmenia.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Create a post from the camera tab, and edit one's own post. */
public class PostJobTest extends JobTest {
    private MainActivity main;
    /**
     * The activity the helpers act on: CreatePostActivity while posting, main itself while
     * editing.
     */
    private Activity screen;

    /**
     * What a fresh start of the program has: an empty gallery (statics outlive a Robolectric test).
     */
    @Before
    @After
    public void freshStart() throws Exception {
        // Cleared both before and after each test because the static list outlives a test.
        Gallery.photos.clear();
        // Registering at MediaStore.AUTHORITY routes the app's image queries to Gallery.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
    }

    @Test
    public void aPostFromTheCamera() throws Exception {
        loggedInAs("ana", "secret11");
        main = (MainActivity) launch();
        settle(1500);
        postFromTheCamera("sakura", "Sakura Street", "tuna", "Spicy Tuna Roll", "MUST TRY");
        assertEquals("Spicy Tuna Roll @ Sakura Street", firstInTheFeed());
    }

    @Test
    public void aPostMadeOverAnotherScreenIsInTheFeedOnComingBack() throws Exception {
        loggedInAs("ana", "secret11");
        main = (MainActivity) launch();
        settle(1500);
        RecyclerView feed = main.findViewById(R.id.fragment_follow_posts_recycler);
        // Tapping the restaurant name in the first feed row opens another screen over the feed
        // before the post is made.
        tapLink((TextView) feed.getChildAt(0).findViewById(R.id.tvDishName), "Tony's Corner Pizza");
        settle(500);
        postFromTheCamera("nonna", "Nonna Rosa", "tira", "Tiramisu", "WORTH TRYING");
        // Back returns to the feed, which must already show the new post.
        main.onBackPressed();
        settle(500);
        assertEquals("Tiramisu @ Nonna Rosa", firstInTheFeed());
    }

    /**
     * From the camera tab: a photo from the camera, the restaurant found by a search, an existing
     * dish, a rating and a caption; then back in MainActivity with the result.
     */
    private void postFromTheCamera(String search, String restaurant, String dishSearch, String dish, String rating) throws Exception {
        ShadowActivity.IntentForResult create = openCameraTab();
        // the camera answers as the device does: the photo in the file EXTRA_OUTPUT names
        screen.findViewById(R.id.takePhotoBtn).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The app's FileProvider names its cache directory "cache" (res/xml/provider_paths.xml).
        assertEquals("cache", output.getPathSegments().get(0));
        // Writes a 640x480 JPEG where the URI points, e.g. .../cache/abc.jpg becomes abc.jpg in
        // the cache directory.
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg",
                new File(app.getCacheDir(), output.getPathSegments().get(1)));
        // No data intent is needed because the photo is in the file.
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
        settle(500);
        assertTrue(shown() instanceof ChooseRestaurantFragment);
        type(R.id.etSearch, search);
        tap(restaurant);
        assertTrue(shown() instanceof ChooseDishFragment);
        type(R.id.etSearch, dishSearch);
        tap(dish);
        tap(rating);
        assertTrue(shown() instanceof SummaryPostFragment);
        type(R.id.etCaption, "Even better the second time");
        screen.findViewById(R.id.btn_post).performClick();
        settle(500);
        assertTrue(screen.isFinishing());
        // The finished screen's result code reaches main under the request it was started for.
        shadowOf(main).receiveResult(create.intent, shadowOf(screen).getResultCode(), null);
        settle(500);
    }

    private String firstInTheFeed() {
        RecyclerView feed = main.findViewById(R.id.fragment_follow_posts_recycler);
        // The first attached child is the top row of the feed.
        return ((TextView) feed.getChildAt(0).findViewById(R.id.tvDishName)).getText().toString();
    }

    @Test
    public void aPostFromTheGallery() throws Exception {
        // The taken values only order the photos: 300 is the newest. A position of 0, 0 means no
        // GPS tags.
        inTheGallery("Downloads", 100, "menu.jpg", 0, 0);
        inTheGallery("Camera", 200, "IMG_1.jpg", 0, 0);
        inTheGallery("Camera", 300, "IMG_2.jpg", 40.7142, -73.9614); // taken at Tony's
        loggedInAs("ana", "secret11");
        main = (MainActivity) launch();
        settle(1500);
        ShadowActivity.IntentForResult create = openCameraTab();

        // the albums, newest first; the newest photo of the camera album
        screen.findViewById(R.id.galleryBtn).performClick();
        settle(500);
        RecyclerView albums = screen.findViewById(R.id.albumsRecycler);
        assertEquals(3, albums.getAdapter().getItemCount());
        tap("Camera");
        RecyclerView photos = screen.findViewById(R.id.imagesRecycler);
        // Camera holds two photos; child 0 is the newest, IMG_2, the one with GPS tags.
        assertEquals(2, photos.getAdapter().getItemCount());
        photos.getChildAt(0).performClick();
        settle(500);

        // restaurants near where the photo was taken; then a new home-made kitchen
        assertTrue(shown() instanceof ChooseRestaurantFragment);
        RecyclerView places = screen.findViewById(R.id.resturantsRecycler);
        // The nearest place to the photo's position comes first.
        assertEquals("Tony's Corner Pizza", ((TextView) places.getChildAt(0).findViewById(R.id.tvRestaurant)).getText().toString());
        ((TabLayout) screen.findViewById(R.id.chooseResturantTabLayout)).getTabAt(1).select();
        type(R.id.etSearch, "Home Kitchen");
        tap("Add new restaurant");

        // a new dish; five stars asks first, and Cancel keeps the choice open
        type(R.id.etSearch, "Sunday Gravy");
        tap("Add new Dish");
        tap("OUT OF THIS WORLD");
        // Cancel on the five-star prompt leaves the rating screen open.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        assertTrue(shown() instanceof RateDishFragment);
        tap("OUT OF THIS WORLD");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_okay).performClick();
        settle(500);
        screen.findViewById(R.id.btn_post).performClick();
        settle(500);
        shadowOf(main).receiveResult(create.intent, shadowOf(screen).getResultCode(), null);
        settle(500);
        assertEquals("Sunday Gravy @ Home Kitchen", firstInTheFeed());

        // the next post offers that kitchen as the most recent one
        openCameraTab();
        screen.findViewById(R.id.galleryBtn).performClick();
        settle(500);
        tap("Downloads");
        ((RecyclerView) screen.findViewById(R.id.imagesRecycler)).getChildAt(0).performClick();
        settle(500);
        ((TabLayout) screen.findViewById(R.id.chooseResturantTabLayout)).getTabAt(1).select();
        settle(300);
        // The kitchen created earlier in this test is offered as the most recent.
        tap("Add most recent kitchen");
        assertTrue(shown() instanceof ChooseDishFragment);
        text(screen.getWindow().getDecorView(), "Sunday Gravy");
    }

    @Test
    public void editingOnesOwnPost() throws Exception {
        loggedInAs("ana", "secret11");
        main = (MainActivity) launch();
        settle(1500);
        screen = main;
        RecyclerView feed = main.findViewById(R.id.fragment_follow_posts_recycler);
        feed.getChildAt(0).findViewById(R.id.ivPostOptions).performClick();
        // Edit is offered because the first post belongs to ana.
        ShadowDialog.getLatestDialog().findViewById(R.id.postOptionsEdit).performClick();
        settle(500);
        assertEquals("Edit post", ((TextView) main.findViewById(R.id.title_header)).getText().toString());

        // another restaurant, which asks for its dish and a rating
        main.findViewById(R.id.containerOfRestaurantName).performClick();
        settle(500);
        type(R.id.etSearch, "nonna");
        tap("Nonna Rosa");
        type(R.id.etSearch, "cacio");
        tap("Cacio e Pepe");
        tap("MUST TRY");
        // another dish there: a search that finds none offers only a new dish; clear shows them all
        main.findViewById(R.id.containerOfDishName).performClick();
        settle(500);
        type(R.id.etSearch, "tiramsu");
        // "tiramsu" matches no dish, so the only item is the one for a new dish.
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.newDishesRecycler)).getAdapter().getItemCount());
        main.findViewById(R.id.btn_clear).performClick();
        settle(300);
        tap("Tiramisu");
        tap("WORTH TRYING");
        // another rating
        main.findViewById(R.id.containerOfRating).performClick();
        settle(500);
        tap("AVOID");
        type(R.id.etCaption, "Not what it was");
        main.findViewById(R.id.btn_post).performClick();
        settle(500);
        assertEquals("Tiramisu @ Nonna Rosa", firstInTheFeed());
        // The feed shows the rating as "Avoid", while its button reads "AVOID".
        assertEquals("Avoid", ((TextView) feed.getChildAt(0).findViewById(R.id.tvRating)).getText().toString());
    }

    /** A photo in the device's gallery: a JPEG file, with the GPS position in its EXIF tags unless 0, 0. */
    private void inTheGallery(String album, long taken, String name, double lat, double lng) throws Exception {
        // Each album is a folder under the public DCIM directory.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), album);
        dir.mkdirs();
        File photo = new File(dir, name);
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        if (lat != 0 || lng != 0) {
            ExifInterface exif = new ExifInterface(photo.getPath());
            // The sign goes in the REF tags; the degrees are given unsigned.
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, dms(lat));
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, lat < 0 ? "S" : "N");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, dms(lng));
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lng < 0 ? "W" : "E");
            exif.saveAttributes();
        }
        // The row order [album, taken, path] is what Gallery.query reads.
        Gallery.photos.add(new String[]{album, String.valueOf(taken), photo.getPath()});
    }

    private static String dms(double degrees) {
        // Works in hundredths of an arc second. 40.7142 becomes 14657112, giving
        // "40/1,42/1,5112/100", that is 40°42'51.12".
        long hundredths = Math.round(Math.abs(degrees) * 360000);
        return hundredths / 360000 + "/1," + hundredths / 6000 % 60 + "/1," + hundredths % 6000 + "/100";
    }

    /**
     * The device's gallery, MediaStore's images: the photos a test puts there, newest first. Like
     * MediaStore from Android 10 on, it refuses SQL it doesn't take, such as a GROUP BY.
     */
    public static class Gallery extends ContentProvider {
        /**
         * Rows of [album, taken as a decimal string, file path], shared across tests.
         */
        static final List<String[]> photos = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String album = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?";
            // Only a selection on the album name and a sort by DATE_TAKEN DESC are accepted. Any
            // other selection or sort throws, so a GROUP BY added to either fails.
            if (selection != null && !selection.equals(album) || sort != null && !sort.equals(MediaStore.Images.Media.DATE_TAKEN + " DESC"))
                throw new IllegalArgumentException("Invalid token in " + selection + " " + sort);
            List<String[]> found = new ArrayList<>();
            for (String[] p : photos)
                if (selection == null || p[0].equals(args[0])) found.add(p);
            // Always sorted newest first by the parsed time, even with no sort given.
            found.sort((a, b) -> Long.compare(Long.parseLong(b[1]), Long.parseLong(a[1])));
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] p : found) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++) {
                    String column = projection[i];
                    // BUCKET_ID is the album name's hashCode, so photos in one album share an id.
                    // Any other column, such as DATA, gets the file path.
                    row[i] = column.equals(MediaStore.Images.Media.BUCKET_DISPLAY_NAME) ? p[0]
                            : column.equals(MediaStore.Images.Media.BUCKET_ID) ? p[0].hashCode()
                            : column.equals(MediaStore.Images.Media.DATE_TAKEN) ? p[1] : p[2];
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        // Nothing else is asked of the gallery.
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The camera tab, tapped: CreatePostActivity comes up, for the result the feed waits for. */
    private ShadowActivity.IntentForResult openCameraTab() throws Exception {
        // Both permissions are granted first so the tab and the camera proceed without asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TabLayout tabs = main.findViewById(R.id.activity_main_bottom_tabs);
        // The bottom tab strip's third child (index 2) is the camera tab.
        touch(((LinearLayout) tabs.getChildAt(0)).getChildAt(2), 1, 1);
        ShadowActivity.IntentForResult create = shadowOf(main).getNextStartedActivityForResult();
        // The request code is the one MainActivity waits on for the new post.
        assertEquals(MainActivity.CREATE_POST_REQUEST_CODE, create.requestCode);
        screen = start(create.intent);
        return create;
    }

    /** Taps the text on the screen showing and lets what it starts happen. */
    private void tap(String text) throws InterruptedException {
        // Searches the whole window of screen, including views outside the current fragment.
        tap(screen.getWindow().getDecorView(), text);
        settle(500);
    }

    private Fragment shown() {
        // The fragment currently filling the create screen's container.
        return screen.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void type(int id, String text) throws InterruptedException {
        ((EditText) screen.findViewById(id)).setText(text);
        settle(300);
    }

}
