/*
 * Stand-in for the Crashlytics 1.x crash-reporting library, which no package registry serves.
 * It keeps the static calls the app makes and reports nothing anywhere.
 */
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics
{
    public static void start(Context context)
    {
    }

    public static void setUserIdentifier(String identifier)
    {
    }

    public static void setUserEmail(String email)
    {
    }

    public static void setUserName(String name)
    {
    }

    public static void setString(String key, String value)
    {
    }

    public static void log(String msg)
    {
    }

    public static void logException(Throwable throwable)
    {
    }
}
