/*
 * Drives the launcher activity under Robolectric through LauncherDriver and checks what the player
 * can actually see: the two-column layout, the notification warning, the intents that taps start,
 * and the content of the tutorial and news tabs. Each test gets a fresh driver before it runs and
 * closes it afterwards. The helpers walk the live view tree from the window's decor view, so
 * assertions count only views that are really shown.
 */
package com.raltetia.shield.lanzador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The launcher's screen: its layout, the notification warning and the tabs. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private LauncherDriver phone;

    @Before
    public void phone() {
        // Built with the same arguments before every test, so no test inherits a screen or a
        // download from another.
        phone = new LauncherDriver(8_000_000_000L, false);
    }

    @After
    public void closeDownload() {
        // Runs after every test, even a failing one, so whatever the driver opened is released
        // before the next test starts.
        phone.close();
    }

    /**
     * Depth-first pre-order walk: a view is added before its children. Only ViewGroups are
     * descended into, so leaves end the recursion.
     */
    private static void collect(View view, List<View> into) {
        into.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), into);
        }
    }

    private List<View> shown() {
        List<View> views = new ArrayList<>();
        // Starts at the decor view rather than the content view, so everything in the activity's
        // window is collected, not only the set layout.
        collect(phone.screen.get().getWindow().getDecorView(), views);
        // isShown is true only when the view and all its ancestors are visible and attached, so
        // views in hidden tabs drop out here.
        views.removeIf(view -> !view.isShown());
        return views;
    }

    private boolean showsText(String text) {
        // This is an exact whole-text match on TextViews, which include Buttons, so a label that
        // only contains the text does not count.
        return shown().stream().anyMatch(view -> view instanceof TextView
                && ((TextView) view).getText().toString().equals(text));
    }

    @Test
    public void opensTwoColumnsWithTheConfiguredTitleAndTheNotificationWarning() {
        // Notifications are switched off in the shadow manager before the screen opens, which the
        // warning case below depends on.
        shadowOf(phone.app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        LanzadorActivity screen = phone.open();
        // The first child of android.R.id.content is the root of the layout the activity set. It
        // must be horizontal with exactly two children.
        LinearLayout columns = (LinearLayout) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(LinearLayout.HORIZONTAL, columns.getOrientation());
        assertEquals(2, columns.getChildCount());
        assertEquals("L2Android", phone.text("titleView"));
        // The warning waits for the answer to the permission prompt.
        String warning = Strings.textOf(Strings.Message.PEDIR_NOTIFICACIONES);
        assertTrue(!showsText(warning));
        // Simulates the system's answer to request code 1 as a denial; the warning must appear
        // only after this call.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.POST_NOTIFICATIONS},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(showsText(warning));
        phone.tap(Strings.textOf(Strings.Message.BOTON_AJUSTES));
        Intent settings = phone.nextStarted("android.settings.APP_NOTIFICATION_SETTINGS");
        // The settings intent must name this app through the package extra that the notification
        // settings screen reads.
        assertEquals(phone.app.getPackageName(), settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }

    @Test
    public void theTabsShowAccountHowToPlayAndNews() {
        phone.open();
        phone.tap(Strings.textOf(Strings.Message.CUENTA_CREAR));
        // The create-account tab opens a browser VIEW intent whose URL carries the current
        // language and the create anchor.
        assertEquals("https://portal.example/cuenta/?lang=en#crear",
                phone.nextStarted(Intent.ACTION_VIEW).getDataString());
        // From here on, Robolectric refuses activities that nothing resolves. The next link finds
        // no browser, and the launcher must show the no-browser toast instead of failing.
        shadowOf(phone.app).checkActivities(true);
        phone.tap(Strings.textOf(Strings.Message.CUENTA_RECUPERAR));
        assertEquals(Strings.textOf(Strings.Message.NO_HAY_NAVEGADOR), ShadowToast.getTextOfLatestToast());

        phone.tap(Strings.textOf(Strings.Message.SEC_COMO_SE_JUEGA));
        // The tutorial must show its last page: the counter reads 10 / 10 and the text is
        // tutorialText(9, 0), where index 9 is the tenth page.
        assertTrue(showsText("10 / 10") && showsText(Strings.tutorialText(9, 0)));
        // Exactly ten visible images with a loaded drawable must be on screen at this point.
        assertEquals(10, shown().stream().filter(view -> view instanceof ImageView
                && ((ImageView) view).getDrawable() != null).count());

        phone.tap(Strings.textOf(Strings.Message.SEC_NOVEDADES));
        assertTrue(showsText("What's new in this version"));
        // Only the start of the bullet line is compared, so the rest of that news entry can change
        // without breaking the test.
        assertNotNull(shown().stream().filter(view -> view instanceof TextView
                && ((TextView) view).getText().toString().startsWith("•  You can install the world")).findFirst().orElse(null));
    }
}
