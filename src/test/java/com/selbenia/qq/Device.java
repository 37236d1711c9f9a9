package com.selbenia.qq;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.selbenia.qq.activity.InitializationActivity;
import com.selbenia.qq.activity.LoginActivity;
import com.selbenia.qq.activity.MainActivity;
import com.selbenia.qq.utils.FileUtiles;
import com.selbenia.qq.utils.HttpRequest;
import com.selbenia.qq.utils.ObjectListener;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import phone.ContactsProvider;
import phone.MediaProvider;
import server.Server;

/** The app run as a user runs it: the server stand-in on this machine, the phone's providers, and the screens. */
public final class Device {
    // Kept where the Device class of each Robolectric sandbox of the run finds the same buffer.
    private static final StringBuffer serverOutput =
            (StringBuffer) System.getProperties().computeIfAbsent(Device.class.getName(), key -> new StringBuffer());
    // Captchas are read from here on: the ones printed before were read or belong to an earlier server.
    private static int unread;
    public static Server server;

    /** Starts a fresh server stand-in, points the app's settings at it, and registers the phone's providers. */
    public static void start() throws IOException {
        // Compared by class name, not by class: each Robolectric sandbox loads its own Tee, so an
        // instanceof check would wrap the stream again in every sandbox.
        if (!System.out.getClass().getName().equals(Tee.class.getName())) {
            System.setOut(new Tee(System.out));
        }
        server = Server.start(0, 0);
        // Captchas printed before this server started are skipped from here on.
        unread = serverOutput.length();
        // Requests and images go to the same server.
        App.HOST = App.IMAGE_HOST = "http://127.0.0.1:" + server.httpPort();
        App.FILE_HOST = "127.0.0.1";
        App.File_PORT = server.filePort();
        // These authorities are the ones ContactsContract and MediaStore use, so the app's queries
        // reach these providers.
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // The photo folders are set once a run, but each test has a storage folder of its own.
        String photos = Environment.getExternalStorageDirectory() + "/quanquan/photos/";
        FileUtiles.DRAFTPATH = photos + "draft/";
        FileUtiles.MAXPATH = photos + "max/";
        FileUtiles.MINPATH = photos + "min/";
        FileUtiles.AVAPATH = photos + "avatar/";
    }

    public static void stop() {
        server.stop();
    }

    /** A test class's rule: a fresh device with these contacts (name, number, name, number...) for each test, stopped after it. */
    public static TestRule phone(String... namesAndNumbers) {
        return new ExternalResource() {
            @Override
            protected void before() throws IOException {
                start();
                // Names and numbers come in pairs; an odd count throws on the last name.
                for (int i = 0; i < namesAndNumbers.length; i += 2) {
                    addContact(namesAndNumbers[i], namesAndNumbers[i + 1]);
                }
            }

            @Override
            protected void after() {
                stop();
            }
        };
    }

    public static void addContact(String name, String number) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
    }

    /** Runs the main looper until the condition holds, while the network and worker threads go on. */
    public static void waitFor(BooleanSupplier condition) {
        // A 15-second limit in real time, since the network and worker threads run in real time.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Idles the main looper, then sleeps 20 ms so the other threads can make progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One more idle runs what was posted in the pass that made the condition true; it also
        // makes waitFor(() -> true) a single idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next captcha that the server's SMS stand-in printed for this phone. */
    public static String captcha(String phone) {
        // The matcher reads the live buffer, so output printed while waiting is found too.
        Matcher matcher = Pattern.compile("captcha " + phone + " (\\d+)").matcher(serverOutput);
        waitFor(() -> matcher.find(unread));
        // Moves past this match, so the next call for the same phone returns the next captcha, not
        // this one.
        unread = matcher.end();
        return matcher.group(1);
    }

    /** The intent of the screen the app started last. */
    public static Intent started() {
        Intent[] intent = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each intent is handed out once.
        waitFor(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return intent[0];
    }

    /** Opens the screen that the app started last, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Class<T> expected) {
        Intent intent = started();
        assertTrue(intent.toString(), intent.getComponent().getClassName().equals(expected.getName()));
        // setup runs the screen through create, start and resume, as when it is shown.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Signs in through the login screen with the captcha the server sent, and runs the first set-up. */
    public static MainActivity signIn(String phone) {
        logIn(phone);
        return next(MainActivity.class);
    }

    /** The login screen and the first set-up of signIn, without opening the main screen. */
    public static void logIn(String phone) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.phone)).setText(phone);
        login.findViewById(R.id.sendCaptcha).performClick();
        ((TextView) login.findViewById(R.id.captcha)).setText(captcha(phone));
        // The captcha is validated only once the login screen holds a salt.
        waitFor(() -> ReflectionHelpers.getField(login, "salt") != null);
        login.findViewById(R.id.validateCaptcha).performClick();
        InitializationActivity setUp = next(InitializationActivity.class);
        waitFor(setUp::isFinishing);
    }

    /** Logs out; the login screen that this starts is not opened. */
    public static void signOut() {
        App.get().logout();
        // Cleared so that the next started() or next() does not get the login screen's intent.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** Logs out and signs in as another user (or the same one again). */
    public static MainActivity switchUser(String phone) {
        signOut();
        return signIn(phone);
    }

    /** Calls the server the way the app does, as the session {xid, key} (null: the signed-in user); the reply parsed as type (null for Void), or the error. */
    public static Object request(String[] as, Type type, String path, Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // One-element arrays, because the anonymous listener can only capture effectively final
        // locals.
        Object[] reply = {null};
        boolean[] done = {false};
        ObjectListener<Object> listener = new ObjectListener<Object>() {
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
                reply[0] = error;
                done[0] = true;
            }
        };
        if (as == null) {
            new HttpRequest(App.get()).post(App.HOST + path, map, listener);
        } else {
            new HttpRequest(App.get()).post(App.HOST + path, as[0], as[1], map, listener);
        }
        waitFor(() -> done[0]);
        return reply[0];
    }

    public static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Taps the shown view with this text, or the nearest of its parents that takes a tap. */
    public static void tapText(View root, String text) {
        View view = find(root, text);
        assertNotNull(text + " not in " + texts(root), view);
        // Climbs to the nearest parent with a click listener, for texts inside a tappable row or
        // button.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        waitFor(() -> true);
    }

    private static View find(View view, String text) {
        // Hidden views are skipped with all their children; the search is depth-first and returns
        // the first match.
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

    /** Adds the views with this id, the view's own included, to found. */
    public static List<View> views(View view, int id, List<View> found) {
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
        return found;
    }

    /** The first RecyclerView in the view, the view itself included. */
    public static RecyclerView recycler(View view) {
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

    public static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts that a screen shows, one a line. */
    public static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        collect(view, texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, so the result has no blank lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the screen into a PNG file. */
    public static void screenshot(Activity activity, String file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Keeps what is printed, so that the captchas the server prints can be read. */
    private static final class Tee extends PrintStream {
        Tee(PrintStream out) {
            super(new OutputStream() {
                @Override
                public void write(int b) {
                    out.write(b);
                    // One char a byte; the captcha digits are ASCII, so the pattern still finds
                    // them.
                    serverOutput.append((char) b);
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    out.write(b, off, len);
                    // Decoded with the platform's default charset.
                    serverOutput.append(new String(b, off, len));
                }
            }, true);
        }
    }
}
