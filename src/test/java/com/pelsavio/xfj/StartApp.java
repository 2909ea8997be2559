/*
 * Runs the app from launch through SMS login to home, taking the login step from
 * StartAndLoginTest.smsLogin, and prints the text of each screen as it appears. The sticky
 * broadcast lets any receiver registered later read the current network state at once.
 */
package com.pelsavio.xfj;

import android.app.Activity;
import android.content.Intent;

import com.pelsavio.xfj.profile.LoginActivity;
import com.pelsavio.xfj.ui.LaunchActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start command: launches the app as a new user would and prints each screen.
 * Run alone with {@code mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false}.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        // The network state the system keeps as a sticky broadcast, and a device of this user on the
        // server's stand-in, so that the home has a card to show.
        org.robolectric.RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        // The device belongs to the number logged in below, so home lists it.
        server.addDevice("13900000000", "01", "XFJ-150", "客厅新风");
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        System.out.println(screen(launch));
        Activity login = open(nextStarted(launch));
        System.out.println(screen(login));
        Intent home = StartAndLoginTest.smsLogin((LoginActivity) login, "13900000000");
        Activity homeScreen = open(home);
        // The home screen is printed in finally, so a timeout still shows what the screen held.
        try {
            waitFor("the device cards", () -> screen(homeScreen).contains("客厅新风"));
        } finally {
            System.out.println(screen(homeScreen));
        }
    }
}
