/*
 * Finds the launcher activity whose class name ends in the name given by the screen system
 * property. It builds that activity under Robolectric against a local HTTP server and an
 * AudioService. It then prints the action bar title, each laid-out row's text and whether the play
 * control shows. The server is stopped once the screen has loaded, before anything is printed.
 */
package com.mivorio.dev794332.app1017675;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part, as an example: finds a screen's launcher entry, starts that activity under Robolectric and
 * prints what the screen shows. Not part of the test run; README: mvn -B -q test -Dtest=StartScreen -Dscreen=NAME
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio578659");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        Intent intent = null;
        for (ResolveInfo entry : entries) {
            // Matching on the suffix after a dot lets a short name such as Audio582054 find the
            // fully qualified entry, without matching a name that merely ends in the same digits.
            if (entry.activityInfo.name.endsWith("." + screen)) {
                intent = new Intent(launcher).setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
            }
        }
        if (intent == null) {
            throw new IllegalArgumentException("no launcher entry for " + screen);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // Same qualifiers the tests use, set before the activity is built so its layout takes
        // them.
        RuntimeEnvironment.setQualifiers("w480dp-h1200dp");
        HttpServer server = Host.serve();
        Host.startAudioService();
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        Host.runStartedServices();
        // Idles the main looper so work posted during setup runs before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        server.stop(0);

        System.out.println("Screen: " + screen);
        System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // getChildCount counts only the rows attached to the list, not the adapter's items, so
        // rows outside the laid-out area are not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row " + (i + 1) + ": " + text(list.getChildAt(i)));
        }
        View play = activity.findViewById(R.id.play);
        // A missing play view also prints Pause.
        System.out.println(play != null && play.getVisibility() == View.VISIBLE ? "Shows: Play" : "Shows: Pause");
    }

    /**
     * Joins the non-empty texts of a view tree depth-first with a bar between them, e.g. a row
     * holding title One and subtitle Two gives One | Two; a view that is neither a TextView nor a
     * group gives an empty string.
     */
    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String part = text(group.getChildAt(i));
                if (!part.isEmpty()) {
                    out.append(out.length() > 0 ? " | " : "").append(part);
                }
            }
        }
        return out.toString();
    }
}
