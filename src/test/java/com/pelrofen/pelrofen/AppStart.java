/*
 * Runs one launch end to end: it stores the service address and, optionally, a player, then builds
 * the launch activity. It waits on the main looper until start-up reports db.init 90, then lets
 * the screen settle and captures the window.
 */
package com.pelrofen.pelrofen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.pelrofen.cardservice.CardServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (not a test): boots the app as Android does, the manifest's PelroFenApp and then the
 * launcher activity, with the card service stand-in (and, through TestPelroFenApp, the billing
 * stand-in), lets the start-up work run and saves the screen as target/start.png.
 * Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dplayer=TAG]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        CardServiceStandIn service = new CardServiceStandIn();
        // Stored before the activity is built, so every request the start-up makes goes to this
        // local service.
        PelroFenApp.putString("service.base", service.getBase());
        String player = System.getProperty("player");
        if (player != null) {
            // A returning player, whose tag the app stored on an earlier run. Robolectric creates the
            // app before this runs, so the start-up's load of the stored player is repeated here.
            PelroFenApp.putString("player-tag", player);
            PelroFenApp.getDeckDatabase().loadCurrentPlayer(true);
        }
        Context app = RuntimeEnvironment.getApplication();
        // The launch intent names the manifest's launcher activity, so MainActivity receives the
        // same intent a real launch would give it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // This returns false after 60 seconds without failing the run, so the picture is taken
        // either way.
        Host.runUntil(() -> PelroFenApp.getInt("db.init", 0) == 90, 60000);
        // Three more seconds of looper time let work that follows the import reach the screen
        // before the capture.
        Host.runFor(3000);
        Host.savePng(activity.getWindow(), "target/start.png");
        service.stop();
    }
}
