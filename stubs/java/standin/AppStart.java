/*
 * Launches the app's launcher activity under Robolectric against a freshly started hub service on
 * BaseURL's port, follows the screen it starts, if any, prints that screen's class, action-bar
 * title and visible texts or hints, and stops the service even on failure.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Host stand-in for the start command (README): Robolectric plays the device. It starts the
 * stand-in hub service on BaseURL's port, launches the manifest's launcher activity, opens the
 * screen it routes to and prints that screen's title and visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String baseUrl = app.getString(com.misaren.hub.R.string.BaseURL);
        HubStandIn standIn = HubStandIn.start(Integer.parseInt(baseUrl.substring(baseUrl.lastIndexOf(':') + 1)));
        try {
            Activity screen = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null)
                screen = launch(next);
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            System.out.println("Title: " + ((AppCompatActivity) screen).getSupportActionBar().getTitle());
            print(screen.getWindow().getDecorView().findViewById(android.R.id.content));
        } finally {
            standIn.stop();
        }
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence shown = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (shown != null && shown.length() > 0)
                System.out.println("  " + shown);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
