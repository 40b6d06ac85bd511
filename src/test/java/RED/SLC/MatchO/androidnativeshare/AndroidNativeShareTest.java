/*
 * Tests the Unity image-share plug-in in a simulated Android environment, once for each outcome: a
 * share through the chooser, a direct share to an installed app, a fallback from an unknown
 * platform, a direct share with no usable app, and a failed download. Each test writes an image
 * into a temporary folder and passes its file: URI to the share call. It then runs the main
 * looper, takes the activity that was started, and checks the intent. Where the test simulates the
 * shared app returning, it also checks the one message sent back to Unity, which is captured from
 * System.out.
 */
package RED.SLC.MatchO.androidnativeshare;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AndroidNativeShareTest
{
    /**
     * The tests compare the bytes of the shared copy in the cache against this array.
     */
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ByteArrayOutputStream unityMessages = new ByteArrayOutputStream();
    private PrintStream systemOut;
    private Activity activity;
    private AndroidNativeShare share;

    @Before
    public void addToUnityActivity() throws Exception
    {
        // FileProvider keeps each authority's roots for the life of the process, and every test
        // here has a cache directory of its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        systemOut = System.out;
        // UnityPlayer.UnitySendMessage prints each message, so routing System.out into this buffer
        // lets the tests read what Unity would receive; autoflush keeps the buffer current after
        // each println.
        System.setOut(new PrintStream(unityMessages, true));
        // With this executor, the background half of any AsyncTask runs inline, while its
        // main-thread steps wait until the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This is assigned before AndroidNativeShare is constructed, so anything that reads the
        // static from the constructor onwards sees this activity.
        UnityPlayer.currentActivity = activity;
        share = new AndroidNativeShare();
        // Running whatever setup posted now means later calls to startedIntent see only the work
        // of the share under test.
        shadowOf(getMainLooper()).idle();
    }

    @After
    public void restoreSystemOut()
    {
        System.setOut(systemOut);
    }

    @Test
    public void doShareOffersTheImageThroughTheChooser() throws Exception
    {
        share.doShare("Look at this", imageUrl("photo.png"), "ShareHandler", "OnShareDone");
        Intent chooser = startedIntent();

        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share image", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        assertSharesImage(chooser.getParcelableExtra(Intent.EXTRA_INTENT), "shareImage.png", "Look at this");
        // The chooser result reports an empty activityType, since no platform was named.
        assertReturnsToUnity(chooser, "{\"completed\":true,\"error\":false,\"activityType\":\"\"}");
    }

    @Test
    public void doShareDirectPinsTheShareToTheInstalledApp() throws Exception
    {
        // The app is installed enabled and with a share activity, the case in which a direct share
        // can go straight to the app.
        UnityExample.installApp("com.twitter.android", true, true);

        share.doShareDirect("Tweet this", imageUrl("photo.jpg"), "Twitter", "ShareHandler", "OnShareDone");
        Intent direct = startedIntent();

        assertEquals("com.twitter.android", direct.getComponent().getPackageName());
        // The copy takes the extension of the URL, so photo.jpg becomes shareImage.jpg, just as
        // photo.png becomes shareImage.png in the chooser test.
        assertSharesImage(direct, "shareImage.jpg", "Tweet this");
        assertReturnsToUnity(direct, "{\"completed\":true,\"error\":false,\"activityType\":\"Twitter\"}");
    }

    @Test
    public void otherPlatformFallsBackToTheChooser() throws Exception
    {
        // No app is installed for "Other", and the call is still expected to open the chooser
        // rather than fail.
        share.doShareDirect("Look", imageUrl("photo.jpg"), "Other", "ShareHandler", "OnShareDone");
        Intent chooser = startedIntent();

        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertReturnsToUnity(chooser, "{\"completed\":true,\"error\":false,\"activityType\":\"\"}");
    }

    @Test
    public void directShareWithoutAUsableAppFails() throws Exception
    {
        String url = imageUrl("photo.png");
        // These calls set up three different failures: Facebook is not installed, Pinterest is
        // installed but disabled, and Instagram is enabled but has no activity that takes an image
        // share.
        UnityExample.installApp("com.pinterest", false, true);
        UnityExample.installApp("com.instagram.android", true, false);

        for (String platform : new String[] {"Facebook", "Pinterest", "Instagram"})
        {
            share.doShareDirect("Look", url, platform, "ShareHandler", "OnShareDone");

            assertNull(startedIntent());
            assertEquals("Couldn't find the " + platform + " app!", ShadowToast.getTextOfLatestToast());
            // The buffer keeps growing across loop rounds, so only the latest message, at the end,
            // is checked.
            assertTrue(unityMessages.toString().endsWith("{\"completed\":false,\"error\":true,\"activityType\":\"" + platform + "\"}\n"));
        }
    }

    @Test
    public void failedDownloadSharesNothing() throws Exception
    {
        share.doShare("Look", imageUrl("photo.png"), "ShareHandler", "OnShareDone");
        // This takes the first chooser off the queue, so the null check below concerns the second
        // share alone.
        startedIntent();

        // A later share whose download fails must not reuse the earlier image.
        share.doShare("Look", new File(folder.getRoot(), "missing.png").toURI().toString(), "ShareHandler", "OnShareDone");

        assertNull(startedIntent());
        assertEquals("There was a problem downloading the image to share!", ShadowToast.getTextOfLatestToast());
        assertTrue(unityMessages.toString().endsWith("{\"completed\":false,\"error\":true,\"activityType\":\"\"}\n"));
    }

    private String imageUrl(String name) throws IOException
    {
        // TemporaryFolder.newFile throws if the name already exists, so each test asks for one
        // name only once.
        File image = folder.newFile(name);
        Files.write(image.toPath(), IMAGE);
        return image.toURI().toString();
    }

    private Intent startedIntent()
    {
        // Idling first delivers anything the share posted to the main thread.
        // getNextStartedActivity then removes the intent it returns, or gives null when nothing
        // was started.
        shadowOf(getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private void assertSharesImage(Intent send, String fileName, String text) throws IOException
    {
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The content URI's sharedFiles path maps to the sharedFiles folder under the activity's
        // cache directory, which the next line reads.
        assertEquals("content://com.exampleapp.fileprovider/sharedFiles/" + fileName, stream.toString());
        assertArrayEquals(IMAGE, Files.readAllBytes(new File(activity.getCacheDir(), "sharedFiles/" + fileName).toPath()));
    }

    private void assertReturnsToUnity(Intent started, String message)
    {
        // This simulates the shared app returning RESULT_OK to the activity, as the user finishing
        // would.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
        shadowOf(getMainLooper()).idle();
        // An exact match, not endsWith, shows that nothing reached Unity before the result came
        // back, and that exactly one message did afterwards.
        assertEquals("UnitySendMessage(ShareHandler, OnShareDone): " + message + "\n", unityMessages.toString());
    }
}
