/*
 * Launches the app as a user would, inside a Robolectric test, and prints what each screen shows.
 * The launcher activity is found by resolving a MAIN/LAUNCHER intent in the package, not by naming
 * a class. After the phone and password are typed and sign-in is clicked, it waits for the started
 * intent, builds that activity, lets it settle and prints again. Nothing is asserted; the printed
 * output is the result.
 */
package com.ralvelix.shop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StandIns;

/**
 * Starts the app here: the stand-ins, then the launcher activity that the manifest names; prints
 * what each screen shows, signs in as the demo merchant and prints the main screen.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        standIns = new StandIns();
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first match and throws if the package declares no launcher activity.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        Activity signIn = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class),
                launch).setup().get();
        print(signIn);

        ((EditText) signIn.findViewById(R.id.et_login_number)).setText("13800000001");
        ((EditText) signIn.findViewById(R.id.et_login_password)).setText("123456");
        System.out.println("> 登录 13800000001 / 123456");
        signIn.findViewById(R.id.btn_login).performClick();
        // The wait's result is ignored; if sign-in started nothing, next is null and getComponent
        // on the following line throws.
        StandIns.await(() -> shadowOf(signIn).peekNextStartedActivity() != null);
        Intent next = shadowOf(signIn).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class),
                next).setup().get();
        // A fixed 1.5 second pause, polled through await, gives work started by the main screen
        // time to post its results before printing.
        long settled = System.currentTimeMillis() + 1500;
        StandIns.await(() -> System.currentTimeMillis() > settled);
        print(main);
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Returning here skips the whole subtree; isShown is already false for any view with a
        // hidden ancestor.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // Text takes precedence over hint, a hint is printed in parentheses, and a view with
            // neither prints nothing. Buttons and edit fields are TextViews too, so they are
            // printed.
            String text = tv.getText().length() > 0 ? tv.getText().toString()
                    : tv.getHint() == null ? "" : "(" + tv.getHint() + ")";
            if (!text.isEmpty()) {
                System.out.println("[" + view.getClass().getSimpleName() + "] " + text.replace("\n", " "));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Depth-first in child order, so the output follows the layout's nesting order.
                print(group.getChildAt(i));
            }
        }
    }
}
