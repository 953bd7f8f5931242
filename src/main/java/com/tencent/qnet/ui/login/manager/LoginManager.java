/*
 * Keeps the signed-in state only as the user name in GlobalSettings; the Context arguments are not
 * read.
 */
package com.tencent.qnet.ui.login.manager;

import android.content.Context;

import com.tencent.qnet.global.GlobalSettings;

/**
 * Who is signed in. The user name is all that the rest of the app reads, so signing in keeps it
 * and signing out forgets it.
 */
public class LoginManager {

    public static boolean isLoggedIn(Context context) {
        // An empty name means signed out, which is why logOut stores the empty string.
        return !GlobalSettings.getInstance().getUserName().isEmpty();
    }

    public static void logIn(Context context, String userName) {
        GlobalSettings.getInstance().setUserName(userName);
    }

    public static void logOut(Context context) {
        GlobalSettings.getInstance().setUserName("");
    }
}
