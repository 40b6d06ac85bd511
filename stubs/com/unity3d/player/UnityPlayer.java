// Stand-in for Unity's engine class, which Unity brings at run time: it holds only what this
// plug-in calls, and prints each message that Unity would receive. Left out of the packaged jar.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
    public static Activity currentActivity;

    /**
     * Prints to standard output, whereas real Unity calls the named method on the named object.
     */
    public static void UnitySendMessage(String objectName, String methodName, String message)
    {
        System.out.println("UnitySendMessage(" + objectName + ", " + methodName + "): " + message);
    }
}
