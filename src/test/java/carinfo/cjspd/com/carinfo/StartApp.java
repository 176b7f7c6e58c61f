/*
 * Launches the app as Android's launcher would, can log in with the login and password system
 * properties, and prints the texts of the screen it ends on. The launch activity is built first,
 * then the activity it starts next, which is taken as the login screen. After a login attempt it
 * waits for whichever outcome comes first, then picks the screen to print. The printout includes
 * any showing dialog and the latest toast. The private start method resolves each intent through
 * the package manager, so the flow follows the manifest rather than fixed classes.
 */
package carinfo.cjspd.com.carinfo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command (not a test: its name keeps it out of the suite):
 * mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dlogin=... -Dpassword=...]
 * AppTestBase starts the stand-in server and points loginServer at it; this launches the app as
 * Android's launcher would and prints the screen it reaches.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launch activity is resolved from the package's launcher intent and set up; it starts
        // the next screen right away.
        ActivityController<Activity> main = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        final Activity login = start(shadowOf(main.get()).getNextStartedActivity()).get();
        Activity screen = login;
        // Without the login property the login screen is printed as it first appears.
        if (System.getProperty("login") != null) {
            ((EditText) login.findViewById(R.id.login_username)).setText(System.getProperty("login"));
            ((EditText) login.findViewById(R.id.login_password)).setText(System.getProperty("password", ""));
            login.findViewById(R.id.login_button).performClick();
            waitFor("the login's outcome", new Callable<Boolean>() {
                public Boolean call() {
                    // Ends on the first outcome seen: the login screen finishes, it starts another
                    // screen, a dialog is showing, or a toast appears other than 登陆成功, which is
                    // not taken as an outcome.
                    return login.isFinishing() || shadowOf(login).peekNextStartedActivity() != null
                            || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                            || ShadowToast.getTextOfLatestToast() != null && !"登陆成功".equals(ShadowToast.getTextOfLatestToast());
                }
            });
            if (login.isFinishing()) {
                // Pausing and resuming the main screen acts like returning to it, so it reloads
                // and its order list is awaited before printing.
                main.pause().resume();
                screen = main.get();
                final ListView orders = (ListView) screen.findViewById(R.id.fragment_home_list);
                waitFor("the main screen's orders", new Callable<Boolean>() {
                    public Boolean call() { return orders.getAdapter() != null; }
                });
            } else if (shadowOf(login).peekNextStartedActivity() != null) {
                // Any other screen the login started is built and printed in its place.
                screen = start(shadowOf(login).getNextStartedActivity()).get();
            }
        }
        StringBuilder out = new StringBuilder("\n== " + screen.getClass().getName() + " ==\n");
        texts(screen.getWindow().getDecorView(), out);
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            out.append("-- dialog --\n");
            texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), out);
        }
        if (ShadowToast.getTextOfLatestToast() != null) out.append("-- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        System.out.println(out);
    }

    /** Starts the activity that Android resolves for the intent from the manifest. */
    @SuppressWarnings("unchecked")
    private static ActivityController<Activity> start(Intent intent) throws Exception {
        // resolveActivity gives null when no activity in the manifest matches, and reading
        // activityInfo then throws.
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        // The cast is unchecked; any activity class named in the manifest is accepted.
        return Robolectric.buildActivity((Class<Activity>) Class.forName(name), intent).setup();
    }

    /** The shown texts (and the hints of empty fields) under the view, in layout order. */
    private static void texts(View v, StringBuilder out) {
        // A view that is not shown is skipped along with its whole subtree.
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // Applying the field's transformation prints what the screen displays rather than the
            // raw text.
            CharSequence shown = t.getTransformationMethod() == null ? t.getText() // a password shows as dots
                    : t.getTransformationMethod().getTransformation(t.getText(), t);
            // An empty EditText prints its hint in brackets; other empty TextViews print nothing.
            if (shown.length() > 0) out.append(shown).append('\n');
            else if (t instanceof EditText && t.getHint() != null) out.append('[').append(t.getHint()).append("]\n");
        }
        // Children are visited in index order, depth first, which gives the layout order.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }
}
