/*
 * Checks which update dialog AppUpdateHandler raises for a given APK directory listing, by calling
 * its private parseDirectoryListing through reflection and reading the title of the latest dialog.
 * A real LoginActivity hosts the handler, and dialogs are reset after its setup so only a dialog
 * from the parse is seen.
 */
package com.alsara.tm.handlers;

import com.alsara.tm.activities.LoginActivity;
import com.alsara.tm.handlers.AppUpdateHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** The version comparison of the APK listing against the installed 9.6. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateRulesTest {

    private String offered(String listing, boolean showIfOk) throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowDialog.reset();
        AppUpdateHandler handler = new AppUpdateHandler(activity, showIfOk);
        Method parse = AppUpdateHandler.class.getDeclaredMethod("parseDirectoryListing", String.class);
        parse.setAccessible(true);
        parse.invoke(handler, listing);
        // Gives null when no dialog was shown, an empty string when the dialog has no title view,
        // and the title text otherwise.
        return ShadowDialog.getLatestDialog() == null ? null
                : ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).findViewById(androidx.appcompat.R.id.alertTitle) == null ? ""
                : ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void higherMajorForcesHigherMinorRecommendsElseUpToDate() throws Exception {
        // A higher major forces the update; 9.12 beats 9.6 only as numbers, so it recommends one;
        // dev links are ignored; an equal version shows "APP ACTUALIZADA" only when showIfOk is
        // true.
        assertEquals("ES NECESARIO ACTUALIZAR LA APP", offered("<a href=\"pro9.5.apk\">x</a><a href=\"pro10.0.apk\">y</a>", false));
        assertEquals("ES RECOMENDABLE ACTUALIZAR LA APP", offered("<a href=\"pro9.12.apk\">x</a>", false));
        assertNull(offered("<a href=\"pro9.6.apk\">x</a><a href=\"dev9.9.apk\">y</a>", false));
        assertEquals("APP ACTUALIZADA", offered("<a href=\"pro9.6.apk\">x</a>", true));
    }
}
