package com.zalvilia.zalvilia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.zalvilia.zalvilia.activity.LoginActivity;
import com.zalvilia.zalvilia.activity.MainActivity;
import com.zalvilia.zalvilia.activity.WelcomeActivity;
import com.zalvilia.zalvilia.class_file.SessionManager;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

/**
 * Runs every test against the stand-ins of stubs/, started again from their data file.
 */
public abstract class ScreenTest {

    protected static final String[] UPPERS = {"upper", "upper_second", "upper_third", "upper_fourth",
            "upper_fifth", "upper_sixth", "upper_seventh"};

    /** The first member of stubs/data/stub-data.json, with 10 PINs. */
    protected static final String FIRST = "9000000001";
    protected static final String FIRST_PASSWORD = "1234";

    protected Application app;
    protected DatabaseReference db;

    @Before
    public void start_stand_ins() throws Exception {
        FirebaseDatabase.reset();
        StubServer.start();
        SessionManager.RECHARGE_URL = StubServer.RECHARGE_URL;
        SessionManager.LEVEL_ONE = SessionManager.LEVEL_TWO = SessionManager.LEVEL_THREE = null;
        SessionManager.LEVEL_FOUR = SessionManager.LEVEL_FIVE = SessionManager.LEVEL_SIX = null;
        SessionManager.LEVEL_SEVEN = null;
        app = RuntimeEnvironment.getApplication();
        db = FirebaseDatabase.getInstance().getReference();
    }

    /** Runs the main looper until the condition holds; Volley answers from threads of its own. */
    protected static void wait_for(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("MobileNoStore", 0);
    }

    /** The URLs and the API key in the preferences, as the start screen leaves them. */
    protected void urls() {
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        wait_for(() -> prefs().contains("log_url"));
        shadowOf(app).clearNextStartedActivities();
    }

    /** The preferences as the start screen and a login of this member leave them. */
    protected void signed_in(String mobile, String password) {
        urls();
        prefs().edit().putString("mobile", mobile).putString("password", SessionManager.hash_password(mobile, password)).apply();
    }

    /** Logs in through LoginActivity, which keeps the session and opens MainActivity. */
    protected void login(String mobile, String password) {
        urls();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.editText_mobile, mobile);
        type(login, R.id.editText_password, password);
        click(login, R.id.btn_login);
        wait_for(login::isFinishing);
        shadowOf(app).clearNextStartedActivities();
    }

    /** MainActivity, once it has loaded my upline and shows the frame. */
    protected MainActivity main() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        wait_for(() -> main.findViewById(R.id.frame).getVisibility() == View.VISIBLE);
        return main;
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Writes a member with its mobile, fname, lname "Member" and its uppers, nearest first. */
    protected void member(String mobile, String fname, String... uppers) {
        Map<String, Object> user = new HashMap<>();
        user.put("mobile", mobile);
        user.put("fname", fname);
        user.put("lname", "Member");
        for (int i = 0; i < uppers.length; i++) {
            user.put(UPPERS[i], uppers[i]);
        }
        db.child("Users").child(mobile).updateChildren(user);
    }

    protected void pins(String mobile, String kind, int count) {
        db.child("pin").child(mobile).child(kind).push().updateChildren(Collections.singletonMap("count", String.valueOf(count)));
    }

    /** Writes one wallet entry of the member. */
    protected void transaction(String mobile, String type, String amount, String purpose) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("type", type);
        entry.put("amount", amount);
        entry.put("purpose", purpose);
        db.child("transaction").child(mobile).push().updateChildren(entry);
    }

    /** The entries under the path whose child has the value. */
    @SuppressWarnings("unchecked")
    protected List<Map<String, Object>> entries(String path, String child, String equal) {
        List<Map<String, Object>> entries = new ArrayList<>();
        Object node = value(path);
        if (node != null) {
            for (Object entry : ((Map<String, Object>) node).values()) {
                if (equal.equals(((Map<String, Object>) entry).get(child))) {
                    entries.add((Map<String, Object>) entry);
                }
            }
        }
        return entries;
    }

    /** What the database holds at the path now. */
    protected Object value(String path) {
        Object[] value = new Object[1];
        boolean[] read = new boolean[1];
        db.child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                read[0] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        wait_for(() -> read[0]);
        return value[0];
    }

    /** Waits for the progress dialog that shows now to close, then gives the latest Toast. */
    protected static String toast_after_progress() {
        Dialog progress = ShadowDialog.getLatestDialog();
        wait_for(() -> !progress.isShowing());
        return toast();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The message of the app's latest AlertDialog, once one shows. */
    protected static String dialog_message() {
        wait_for(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
