package com.selbenia.qq;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;

import com.android.volley.VolleyError;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/** Steps shared by the tests of messages, contacts, circles and recipients. */
final class SocialSteps {

    /** Calls the server as the signed-in user, the way the app does; the reply parsed as type (null for Void); an error fails. */
    static Object call(Type type, String path, Object... keysAndValues) {
        Object reply = Device.request(null, type, path, keysAndValues);
        // A failed call yields the VolleyError as the reply instead of throwing.
        assertFalse(path + " failed", reply instanceof VolleyError);
        return reply;
    }

    /** The row of a list that shows this text, as its adapter draws it now. */
    static int position(AdapterView<?> list, String text) {
        // A null convertView builds a fresh row each time, so texts reflect current data rather
        // than recycled views. The first matching row wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (Device.texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                return i;
            }
        }
        // The failure lists the list's texts, for diagnosis.
        throw new AssertionError(text + " not in " + Device.texts(list));
    }

    static View row(AdapterView<?> list, String text) {
        return list.getAdapter().getView(position(list, text), null, list);
    }

    static void tapRow(AdapterView<?> list, String text) {
        int position = position(list, text);
        // The position doubles as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Device.waitFor(() -> true);
    }

    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Device.waitFor(() -> true);
    }

    /** Each row of the list as its adapter draws it. */
    @SuppressWarnings("unchecked")
    static List<View> rows(RecyclerView list) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Rows are built straight from the adapter, so rows outside the laid-out area are
            // included too.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    /** Hands the result of a finished screen back to the screen that started it. */
    static void handBack(Activity caller, Activity done) {
        // Waiting for finish first makes sure the result code and intent are final before they are
        // handed back.
        Device.waitFor(done::isFinishing);
        shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        Device.waitFor(() -> true);
    }

    static void offline() {
        // Uses the application's connectivity service, so every screen goes offline.
        ConnectivityManager cm = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    static void assertShows(String text, String texts) {
        assertTrue(text + " not in:\n" + texts, texts.contains(text));
    }
}
