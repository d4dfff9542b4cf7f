/*
 * Launches one screen in Robolectric through JUnitCore and prints its action-bar title, its rows
 * and its control bar. The test starts a media server on fixed port 8765, or uses one already
 * listening there. It then lets ScreenHost wire the services, sets the activity up, and loops
 * until the list has rows before reading them. The screen class is taken from the screen system
 * property and looked up in this package.
 */
package com.mivorio.dev844351.app983815;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.BindException;

import stubs.MediaServer;

/**
 * Starts a screen in Robolectric, the Android host here, as the launcher would, and prints what
 * it shows. The screen is Audio542430 unless -Dscreen names another one of the manifest's.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // Exit code 0 on success and 1 otherwise, so a script can check the run.
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        MediaServer server = null;
        try {
            // A BindException means the port is taken; the run goes on with whatever already
            // listens there, and server stays null so it is not stopped at the end.
            server = new MediaServer(8765, 32);
        } catch (BindException e) {
            System.out.println("(using the stand-in media server already running on port 8765)");
        }
        final ScreenHost host = new ScreenHost();
        final Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(
                Start.class.getPackage().getName() + "." + System.getProperty("screen", "Audio542430"));
        // setup takes the activity through create, start, resume and visible; the list may still
        // be filling after that.
        final AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(screen).setup().get();
        final RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Rows are read only once the adapter exists and holds at least one item.
        host.until(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() > 0);

        System.out.println("title: " + activity.getSupportActionBar().getTitle());
        final PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            final AudioItem item = (AudioItem) adapter.getItem(i);
            System.out.println("row " + i + ": " + item.title + " - " + item.description);
        }
        final View controls = activity.findViewById(R.id.music_controls);
        // A missing bar gives null, which fails instanceof, so nothing is printed for it.
        if (controls instanceof ViewGroup) {
            System.out.println("control bar: " + describe(controls).trim());
        }
        host.close();
        if (server != null) {
            server.stop();
        }
    }

    /** The texts and the visible buttons of the bar, in layout order. */
    private static String describe(View view) {
        // Recursive. A view that is not visible yields nothing, and neither do its children.
        // TextViews, buttons included, yield their text in brackets, groups yield their children's
        // output in order, and other views yield their content description in parentheses, or
        // nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return "[" + ((TextView) view).getText() + "] ";
        }
        if (view instanceof ViewGroup) {
            final StringBuilder text = new StringBuilder();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(describe(((ViewGroup) view).getChildAt(i)));
            }
            return text.toString();
        }
        return view.getContentDescription() != null ? "(" + view.getContentDescription() + ") " : "";
    }
}
