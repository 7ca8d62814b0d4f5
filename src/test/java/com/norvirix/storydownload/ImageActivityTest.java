/*
 * Drives ImageActivity under Robolectric against a local InstagramStandIn server that serves one
 * generated 30 by 40 PNG. The tests check the full-screen image, saving, sharing, reposting, the
 * shared action counter that brings up the ad, and leaving the screen. Each test opens the
 * activity with the extras UserList passes: a url under /media/ and a username. Setup starts the
 * server before each test, which also sets the storydownload.api property, and teardown stops it.
 */
package com.norvirix.storydownload;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = UserListTest.startStandIn(folder.getRoot(), "alice/a1.png");
        // FileProvider keeps its roots from an earlier test, whose data folder is gone.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is private, so reflection is used to clear it. After clearing, the next
        // FileProvider call builds its roots again from this test's folders.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    // Opened as UserList opens it; waits for Glide when the image should load.
    private ImageActivity open(String image) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageActivity.class)
                .putExtra("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/media/" + image).putExtra("username", "alice");
        final ImageActivity activity = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
        // Only a file that exists can load. For a missing file the method returns at once instead
        // of spending all of waitFor's 200 rounds of 25 ms, about 5 seconds.
        if (new File(folder.getRoot(), image).exists())
            UserListTest.waitFor(() -> activity.bitmap != null);
        return activity;
    }

    private static int counter() {
        // -1 comes back when the counter was never written, so a test can tell an unset counter
        // apart from 0.
        return RuntimeEnvironment.getApplication().getSharedPreferences("myCounterValue", 0).getInt("counterValue", -1);
    }

    @Test
    public void loadsTheImageFullScreen() throws Exception {
        ImageActivity activity = open("alice/a1.png");
        // 30 is the width that startStandIn draws, so the drawable shown must be the bitmap
        // decoded from the served file.
        assertEquals(30, ((BitmapDrawable) activity.imgFull.getDrawable()).getBitmap().getWidth());
        assertEquals(View.GONE, activity.progressBar.getVisibility());
    }

    @Test
    public void downloadSavesAJpegOnEitherStorage() throws Exception {
        // Each storage state gets a freshly opened activity. Mounted storage must save under the
        // external storage directory, and removed storage under the app's own files folder.
        for (String state : new String[]{Environment.MEDIA_MOUNTED, Environment.MEDIA_REMOVED}) {
            ShadowEnvironment.setExternalStorageState(state);
            ImageActivity activity = open("alice/a1.png");
            activity.txtDownload.performClick();
            assertEquals("Saved", ShadowToast.getTextOfLatestToast());
            File dir = state.equals(Environment.MEDIA_MOUNTED) ? Environment.getExternalStorageDirectory() : activity.getFilesDir();
            File[] saved = new File(dir, "Story Download").listFiles();
            assertEquals(1, saved.length);
            // The saved name must be storysaver+ followed by exactly 14 digits and .jpg, even
            // though the served source is a PNG.
            assertTrue(saved[0].getName().matches("storysaver\\+\\d{14}\\.jpg"));
            assertTrue(saved[0].isFile() && saved[0].length() > 0);
            assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getAbsolutePath()));
        }
    }

    private Intent sent(ImageActivity activity, String title) {
        // Checks the chooser's action and title, then the inner SEND intent and its stream uri,
        // which must use the app's provider authority and end in the name of the single nonempty
        // file written under the cache's .data folder. It returns the inner intent so the caller
        // can test its type or package.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.norvirix.storydownload.provider", uri.getAuthority());
        File[] written = new File(activity.getCacheDir(), ".data").listFiles();
        assertEquals(1, written.length);
        assertTrue(written[0].length() > 0);
        assertTrue(uri.getPath().endsWith("/.data/" + written[0].getName()));
        return send;
    }

    @Test
    public void shareOpensTheChooserWithTheCachedJpeg() throws Exception {
        ImageActivity activity = open("alice/a1.png");
        activity.txtShare.performClick();
        assertEquals("image/jpg", sent(activity, "Share").getType());
    }

    @Test
    public void repostIsLimitedToInstagram() throws Exception {
        ImageActivity activity = open("alice/a1.png");
        activity.txtRepost.performClick();
        assertEquals("com.instagram.android", sent(activity, "Share this story to Instagram..").getPackage());
    }

    @Test
    public void beforeTheImageLoadsEachActionWaitsAndWritesNothing() throws Exception {
        // missing.png is not in the served folder, so the server answers 404 and the bitmap is
        // never set.
        ImageActivity activity = open("alice/missing.png");
        for (View button : new View[]{activity.txtDownload, activity.txtShare, activity.txtRepost}) {
            ShadowToast.reset();
            button.performClick();
            assertEquals(activity.getString(R.string.wait_loading), ShadowToast.getTextOfLatestToast());
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        // listFiles returns null for a folder that does not exist, so null shows that neither
        // folder was created.
        assertNull(new File(activity.getFilesDir(), "Story Download").listFiles());
        assertNull(new File(activity.getCacheDir(), ".data").listFiles());
    }

    @Test
    public void thirdActionShowsTheAdAndTheCountCarriesOver() throws Exception {
        // The counter is kept in the myCounterValue preferences, so it carries over to a new
        // activity. Two actions leave it at 2 with no ad logged. The second activity's single
        // click is the third action: the ad's show() writes one InterstitialAd log entry and the
        // counter goes back to 0.
        ImageActivity first = open("alice/a1.png");
        first.txtShare.performClick();
        first.txtRepost.performClick();
        assertEquals(2, counter());
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());

        ImageActivity second = open("alice/a1.png");
        second.txtDownload.performClick();
        assertEquals(0, counter());
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
    }

    @Test
    public void backAndHomeLeaveWithTheSlideOut() throws Exception {
        // Both ways out must finish the activity and set the right-slide animations, the reverse
        // of the left-slide that UserList uses to open this screen.
        ImageActivity back = open("alice/a1.png");
        back.onBackPressed();
        ImageActivity home = open("alice/a1.png");
        assertTrue(home.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        for (ImageActivity activity : new ImageActivity[]{back, home}) {
            assertTrue(activity.isFinishing());
            assertEquals(R.anim.trans_right_in, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
            assertEquals(R.anim.trans_right_out, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
        }
    }
}
