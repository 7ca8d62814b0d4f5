/*
 * Tests UserList end to end against a local InstagramStandIn HTTP server. Each test starts the
 * server over a temporary folder of generated images and points the app's API address at it
 * through the storydownload.api property. It reaches UserList the way the app does, by starting
 * LoginActivity with a saved session and building the activity from the intent it starts. Stories
 * load on an AsyncTask, so the tests poll with waitFor before asserting.
 */
package com.norvirix.storydownload;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import standin.InstagramStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserListTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;

    /**
     * Starts the Instagram stand-in on 127.0.0.1 over a folder with the given account/image files
     * and points the app at it.
     */
    static HttpServer startStandIn(File root, String... images) throws Exception {
        for (String image : images) {
            File file = new File(root, image);
            file.getParentFile().mkdirs();
            // Every file is written as a 30 by 40 PNG whatever its extension. A .txt name is
            // written too, but the server lists only png, jpg and jpeg names.
            ImageIO.write(new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB), "png", file);
        }
        // Port 0 lets the system pick a free port, which is read back from the server's address
        // for the property.
        HttpServer server = InstagramStandIn.start(0, root);
        System.setProperty("storydownload.api", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1/");
        return server;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 200 times, 25 ms apart, about 5 seconds, and runs the main looper each round
        // so onPostExecute can deliver. A condition still false at the end does not fail here, so
        // each caller asserts afterwards.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @After
    public void stopStandIn() {
        server.stop(0);
    }

    private UserList openFromLogin(String cookie) {
        Application app = RuntimeEnvironment.getApplication();
        // "true" under value makes LoginActivity restore this cookie and start UserList. That
        // started intent is then used to build the activity.
        Helper.setStringPreference(app, "true", "value");
        Helper.setStringPreference(app, cookie, "cooki");
        Intent open = shadowOf(Robolectric.setupActivity(LoginActivity.class)).getNextStartedActivity();
        return Robolectric.buildActivity(UserList.class, open).setup().get();
    }

    @Test
    public void listsEachStoryUnderItsOwnerAndOpensIt() throws Exception {
        server = startStandIn(folder.getRoot(), "bob/b1.png", "alice/a1.png", "alice/a2.jpg", "alice/notes.txt");
        UserList activity = openFromLogin("csrftoken=t; sessionid=s");
        final ListView list = (ListView) activity.findViewById(R.id.user_list);
        // Account folders are sorted by name, and so are the images inside each one. The folder
        // holding two images therefore fills the first two rows, and the .txt file gives no row.
        waitFor(() -> list.getCount() == 3);
        assertEquals(3, list.getCount());
        assertEquals("alice", list.getItemAtPosition(0).toString());
        assertEquals("alice", list.getItemAtPosition(1).toString());
        assertEquals("bob", list.getItemAtPosition(2).toString());

        // Position 2 is the single story of the second folder, so its url must point at /media/ on
        // this same server.
        assertTrue(shadowOf(list).performItemClick(2));
        Intent image = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), image.getComponent().getClassName());
        assertEquals("http://127.0.0.1:" + server.getAddress().getPort() + "/media/bob/b1.png", image.getStringExtra("url"));
        assertEquals("bob", image.getStringExtra("username"));
    }

    @Test
    public void refusedSessionShowsTheReasonAndNoRows() throws Exception {
        server = startStandIn(folder.getRoot(), "bob/b1.png");
        // Without a sessionid the server answers 403 with the message login_required. getStories
        // throws that message, and the task shows it as a toast and adds no rows.
        UserList activity = openFromLogin("csrftoken=t");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("login_required", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) activity.findViewById(R.id.user_list)).getCount());
    }
}
