/*
 * Runs one share by hand from system properties and prints what happened: the intent that was
 * started, with its action, type, stream and text, any toast, and then the message Unity receives
 * once the simulated app returns. It reuses installApp, which AndroidNativeShareTest also calls to
 * put apps on the simulated phone.
 */
package RED.SLC.MatchO.androidnativeshare;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.unity3d.player.UnityPlayer;
import com.zentafen.puzz.ExampleLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays Unity's and the phone's part for one share, on the user's input:
 * mvn -q test -Dtest=UnityExample -Dshare.url=URL [-Dshare.text=TEXT] [-Dshare.platform=NAME] [-Dshare.installed=PACKAGE,PACKAGE]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample
{
    @Test
    public void share() throws Exception
    {
        String url = System.getProperty("share.url");
        // Only the URL is required; text falls back to a default, and without a platform the
        // chooser path is taken.
        if (url == null)
            throw new IllegalArgumentException("Give the image to share as -Dshare.url=URL");
        String platform = System.getProperty("share.platform");

        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // The default of "" splits into one empty name, and the isEmpty check skips it, as it does
        // for stray commas such as "a,,b".
        for (String packageName : System.getProperty("share.installed", "").split(","))
            if (!packageName.isEmpty())
                installApp(packageName, true, true);

        // Apps are installed before the share object is built, so they are already present for
        // whatever it looks up.
        AndroidNativeShare share = new AndroidNativeShare();
        shadowOf(getMainLooper()).idle();
        String text = System.getProperty("share.text", "Shared from Unity");
        if (platform != null)
            share.doShareDirect(text, url, platform, "ShareHandler", "OnShareDone");
        else
            share.doShare(text, url, "ShareHandler", "OnShareDone");
        shadowOf(getMainLooper()).idle();

        // Peeking leaves the intent queued, and receiveResult below passes this same intent back.
        Intent started = shadowOf(activity).peekNextStartedActivity();
        if (started == null)
            System.out.println("No intent was started");
        else
        {
            Intent send = started;
            // A chooser wraps the real send intent in EXTRA_INTENT, so that inner intent is
            // unwrapped for printing, while a direct share names its target component.
            if (Intent.ACTION_CHOOSER.equals(started.getAction()))
            {
                System.out.println("Started " + started.getAction() + " \"" + started.getCharSequenceExtra(Intent.EXTRA_TITLE) + "\" around:");
                send = started.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            else
                System.out.println("Started " + started.getComponent().flattenToShortString() + ":");
            System.out.println("  " + send.getAction() + " " + send.getType() + " " + send.getParcelableExtra(Intent.EXTRA_STREAM));
            System.out.println("  text: " + send.getStringExtra(Intent.EXTRA_TEXT));
        }
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        if (started != null)
        {
            // The share app returns, as it does when the user is done.
            shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
            shadowOf(getMainLooper()).idle();
        }

        // Per ExampleLibraryTest, the count is per instance, so the two calls print "Helloworld:
        // 0" and then "Helloworld: 1".
        ExampleLibrary library = new ExampleLibrary();
        System.out.println(library.HelloWorld());
        System.out.println(library.HelloWorld());
    }

    /** Installs an app on the phone, with an activity that takes an image share when handlesShare is true. */
    static void installApp(String packageName, boolean enabled, boolean handlesShare) throws IntentFilter.MalformedMimeTypeException
    {
        // With enabled set to false the package stays installed but disabled, the Pinterest case
        // in AndroidNativeShareTest.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = enabled;
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.installPackage(info);
        if (handlesShare)
        {
            ComponentName shareActivity = new ComponentName(packageName, packageName + ".ShareActivity");
            packageManager.addActivityIfNotPresent(shareActivity);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType("image/*");
            packageManager.addIntentFilterForActivity(shareActivity, filter);
        }
    }
}
