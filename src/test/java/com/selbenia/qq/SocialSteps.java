package com.selbenia.qq;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.selbenia.qq.activity.MainActivity;
import com.selbenia.qq.utils.HttpRequest;
import com.selbenia.qq.utils.ObjectListener;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Steps shared by the tests of messages, contacts, circles and recipients. */
final class SocialSteps {

    /** Signs out and signs in as another user through the login screen. */
    static MainActivity switchTo(String phone) {
        App.get().logout();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return Device.signIn(phone);
    }

    /** Calls the server as the signed-in user, the way the app does; the reply parsed as type (null for Void). */
    static Object call(Type type, String path, Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        Object[] reply = new Object[1];
        boolean[] done = new boolean[1];
        new HttpRequest(App.get()).post(App.HOST + path, map, new ObjectListener<Object>() {
            @Override
            public Type getType() {
                return type;
            }

            @Override
            public void onResponse(Object response) {
                reply[0] = response;
                done[0] = true;
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                fail(path + " failed");
            }
        });
        Device.waitFor(() -> done[0]);
        return reply[0];
    }

    /** The row of a list that shows this text, as its adapter draws it now. */
    static int position(AdapterView<?> list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (Device.texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                return i;
            }
        }
        throw new AssertionError(text + " not in " + Device.texts(list));
    }

    static View row(AdapterView<?> list, String text) {
        return list.getAdapter().getView(position(list, text), null, list);
    }

    static void tapRow(AdapterView<?> list, String text) {
        int position = position(list, text);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Device.waitFor(() -> true);
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Device.waitFor(() -> true);
    }

    static String texts(Activity activity) {
        return Device.texts(activity.getWindow().getDecorView());
    }

    /** Taps the shown view with this text, or the nearest of its parents that takes a tap. */
    static void tapText(View root, String text) {
        View view = find(root, text);
        assertTrue(text + " not in " + Device.texts(root), view != null);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        Device.waitFor(() -> true);
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static RecyclerView recycler(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = recycler(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Each row of the list as its adapter draws it. */
    @SuppressWarnings("unchecked")
    static List<View> rows(RecyclerView list) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    /** Hands the result of a finished screen back to the screen that started it. */
    static void handBack(Activity caller, Activity done) {
        Device.waitFor(done::isFinishing);
        shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        Device.waitFor(() -> true);
    }

    static void offline() {
        ConnectivityManager cm = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    static void assertShows(String text, String texts) {
        assertTrue(text + " not in:\n" + texts, texts.contains(text));
    }
}
