package io.nold.keychain;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import standin.BackendServer;
import standin.BleDevice;
import standin.PhoneContacts;

/**
 * The start command: runs the app under Robolectric (its host here) against the backend stand-in, then
 * takes the user's actions one a line from a file (first argument) or standard input and prints what the
 * screen shows after each. Actions: tap ID|TEXT, hold ID|TEXT, type ID TEXT, back, menu ID|TITLE,
 * allow (the permission prompt), open LINK (a link clicked in another app), wait MILLIS, and lines starting
 * with # are comments. Conscrypt is off, as in AppTest. With --device ADDRESS,MASTER,PUK,PIN (codes 32 hex)
 * one BLE device stand-in is in range, and the backend knows its factory codes.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = {BleStandIn.Gatt.class, BleStandIn.Manager.class, LoadingSoundPool.class, CameraStandIn.class,
        PlayServicesToken.class})
public class KeychainShell {
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private int toasts;

    public static void main(String[] args) throws Exception {
        BackendServer server = BackendServer.start();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--device") && i + 1 < args.length) {
                String[] d = args[++i].split(",");
                server.registerFactoryDevice(d[0].replace(":", ""), d[1], d[2], d[3]);
                System.setProperty("keychain.shell.device", args[i]);
            } else {
                System.setProperty("keychain.shell.input", args[i]);
            }
        }
        System.setProperty("keychain.server", server.baseUrl());
        System.out.println("backend stand-in at " + server.baseUrl());
        org.junit.runner.Result result = new JUnitCore().run(KeychainShell.class);
        result.getFailures().forEach(f -> System.out.println("! " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String input = System.getProperty("keychain.shell.input");
        BufferedReader in = new BufferedReader(input != null ? new FileReader(input) : new InputStreamReader(System.in));
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        BleStandIn.setUp();
        String device = System.getProperty("keychain.shell.device");
        if (device != null) {
            String[] d = device.split(",");
            BleStandIn.add(new BleDevice(d[0], d[1], d[2], d[3]));
        }
        activities.push(Robolectric.buildActivity(MainActivity.class).setup());
        settle(1000);
        show("start");
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            try {
                act(line);
            } catch (Exception e) {
                System.out.println("! " + line + ": " + e);
            }
            show(line);
        }
    }

    private void act(String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "tap": tap(find(arg)); settle(1000); break;
            case "hold": clickable(find(arg)).performLongClick(); settle(1000); break;
            case "type": {
                String[] t = arg.split("\\s+", 2);
                ((EditText) find(t[0])).setText(t.length > 1 ? t[1] : "");
                settle(200);
                break;
            }
            case "back":
                top().getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                top().getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                settle(1000);
                break;
            case "menu": {
                Menu menu = shadowOf(activity()).getOptionsMenu();
                for (int i = 0; menu != null && i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    if (arg.equalsIgnoreCase(String.valueOf(item.getTitle())) || arg.equals(name(item.getItemId()))) {
                        activity().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item); // as the menu does: fragments too
                        settle(1000);
                        return;
                    }
                }
                throw new IllegalArgumentException("no menu item " + arg);
            }
            case "allow": {
                // The user allows what the system prompt asks: the permissions last requested.
                ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
                if (request == null) throw new IllegalStateException("no permission asked");
                shadowOf(activity().getApplication()).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length]; // all PERMISSION_GRANTED (0)
                activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                settle(1000);
                break;
            }
            case "open": {
                // Android resolves the clicked link's VIEW intent; the singleTask MainActivity, stopped while the
                // other app was in front, gets it through onNewIntent.
                Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(arg)).addCategory(Intent.CATEGORY_BROWSABLE);
                if (activity().getPackageManager().resolveActivity(link, 0) == null) {
                    throw new IllegalArgumentException("no activity takes " + arg);
                }
                activities.getLast().pause().stop();
                settle(1000);
                activities.getLast().newIntent(link).restart().resume();
                settle(1000);
                break;
            }
            case "wait": settle(Long.parseLong(arg)); break;
            default: throw new IllegalArgumentException("unknown action");
        }
    }

    /** Runs the main looper while background work (HTTP, BLE) goes on, advancing the clock by millis. */
    private void settle(long millis) throws InterruptedException {
        long step = 100;
        for (long t = 0; t < millis; t += step) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            Thread.sleep(20);
            follow();
        }
        shadowOf(Looper.getMainLooper()).idle();
        follow();
    }

    /** Starts activities and runs intent services the app started, drops finished activities, as Android would. */
    private void follow() {
        Intent next = shadowOf(activity()).getNextStartedActivity();
        if (next != null && next.getComponent() != null
                && next.getComponent().getPackageName().equals(activity().getPackageName())) {
            try {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activities.push(Robolectric.buildActivity(cls, next).setup());
            } catch (ClassNotFoundException e) {
                System.out.println("! " + e);
            }
        }
        AppTest.runServices();
        while (activities.size() > 1 && activity().isFinishing()) {
            activities.pop().pause().stop().destroy();
            activities.peek().resume();
        }
    }

    private Activity activity() {
        return activities.peek().get();
    }

    private Dialog dialog() {
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest != null && latest.isShowing() ? latest : null;
    }

    /** The window that takes input: a showing dialog, else the activity. */
    private View top() {
        return dialog() != null ? dialog().getWindow().getDecorView() : activity().findViewById(android.R.id.content);
    }

    private View find(String key) {
        View found = find(top(), key);
        if (found == null) throw new IllegalArgumentException("no view " + key);
        return found;
    }

    private View find(View v, String key) {
        if (!v.isShown()) return null;
        if (key.equals(name(v.getId()))
                || (v instanceof TextView && key.equalsIgnoreCase(((TextView) v).getText().toString()))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), key);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Taps v as a finger does: a row of a list (a dialog's choices) as the list takes it, else the nearest view
     * that takes clicks, unless that one is disabled.
     */
    private void tap(View v) {
        View c = clickable(v);
        if (!c.isEnabled()) return;
        for (View p = v; !takesClicks(c) && p.getParent() instanceof View; p = (View) p.getParent()) {
            if (p.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) p.getParent();
                int pos = list.getPositionForView(p);
                list.performItemClick(p, pos, list.getItemIdAtPosition(pos));
                return;
            }
        }
        c.performClick();
    }

    /** The view itself, or the nearest ancestor that takes clicks (a list row, a card). */
    private View clickable(View v) {
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (takesClicks(p) || p.isLongClickable() && p.isClickable()) return p;
        }
        return v;
    }

    /** A view with a click listener, or a switch or check box that takes clicks itself. */
    private static boolean takesClicks(View v) {
        return v.hasOnClickListeners() || v instanceof CompoundButton && v.isClickable();
    }

    private String name(int id) {
        if (id <= 0) return null;
        try {
            return activity().getResources().getResourceEntryName(id);
        } catch (Exception e) {
            return null;
        }
    }

    private void show(String after) {
        System.out.println("== after: " + after + " (" + activity().getClass().getSimpleName()
                + (dialog() != null ? ", dialog" : "") + ")");
        if (activity().getTitle() != null) System.out.println("  title \"" + activity().getTitle() + "\"");
        Menu menu = shadowOf(activity()).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) System.out.println("  menu \"" + menu.getItem(i).getTitle() + "\"");
        }
        dump(top(), "  ");
        for (int n = ShadowToast.shownToastCount(); toasts < n; toasts++) {
            System.out.println("  toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
        }
    }

    private void dump(View v, String indent) {
        if (!v.isShown()) return;
        String id = name(v.getId());
        String text = v instanceof TextView ? ((TextView) v).getText().toString() : null;
        if (id != null || (text != null && !text.isEmpty())) {
            StringBuilder b = new StringBuilder(indent).append(id != null ? id : "-").append(' ')
                    .append(v.getClass().getSimpleName());
            if (text != null && !text.isEmpty()) b.append(" \"").append(text.replace('\n', ' ')).append('"');
            if (v instanceof Checkable) b.append(((Checkable) v).isChecked() ? " [on]" : " [off]");
            if (!v.isEnabled()) b.append(" [disabled]");
            System.out.println(b);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent);
        }
    }
}
