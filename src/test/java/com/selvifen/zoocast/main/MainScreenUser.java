package com.selvifen.zoocast.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selvifen.zoocast.R;
import com.selvifen.zoocast.testutil.MainLooper;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** What a user does and sees on the main screen, as the views let them. */
final class MainScreenUser {
    private MainScreenUser() {
    }

    /** As on a phone where the first-run guide was closed before, so that it does not come up 5 s in. */
    static void guideSeen() {
        RuntimeEnvironment.getApplication().getSharedPreferences("reply_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("first_time_guide_shown", true).commit();
    }

    /** Types the text into the box a character at a time, as a keyboard does. */
    static void type(EditText box, String text) {
        for (int i = 0; i < text.length(); i++) {
            box.append(text.substring(i, i + 1));
        }
    }

    /** Taps the letter button, writes the text on the letter paper and taps send. */
    static void sendLetter(Activity activity, String text) {
        activity.findViewById(R.id.fab_letter).performClick();
        EditText input = activity.findViewById(R.id.letter_input);
        input.setText(text);
        View send = activity.findViewById(R.id.send_button_container);
        shadowOf(send).checkedPerformClick();
    }

    /** The class of the next screen the activity starts (the system's permission prompt aside), waiting for it. */
    static String nextScreen(Activity activity) {
        Intent[] next = new Intent[1];
        MainLooper.until(() -> {
            do {
                next[0] = shadowOf(activity).getNextStartedActivity();
            } while (next[0] != null && next[0].getComponent() == null);
            return next[0] != null;
        });
        return next[0].getComponent().getClassName();
    }

    /** The texts of every shown TextView in the window, popups and bubbles included. */
    static List<String> texts(Activity activity) {
        List<TextView> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        List<String> texts = new ArrayList<>();
        for (TextView view : views) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    /** The shown TextView with exactly this text, or null. */
    static TextView viewWithText(Activity activity, String text) {
        List<TextView> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        for (TextView view : views) {
            if (view.getText().toString().equals(text)) {
                return view;
            }
        }
        return null;
    }

    private static void collect(View view, List<TextView> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), found);
            }
        }
    }
}
