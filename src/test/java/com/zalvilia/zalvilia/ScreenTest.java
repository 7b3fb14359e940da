package com.zalvilia.zalvilia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;


import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.zalvilia.zalvilia.activity.WelcomeActivity;
import com.zalvilia.zalvilia.class_file.SessionManager;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

/**
 * Runs every test against the stand-ins of stubs/, started again from their data file.
 */
public abstract class ScreenTest {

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

    /** The preferences as the start screen and a login of this member leave them. */
    protected void signed_in(String mobile, String password) {
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        idle();
        shadowOf(app).clearNextStartedActivities();
        prefs().edit().putString("mobile", mobile).putString("password", password).apply();
    }

    /** Writes the members, each as mobile, upper, fname, lname. */
    protected void members(String... fields) {
        Map<String, Object> users = new HashMap<>();
        for (int i = 0; i < fields.length; i += 4) {
            users.put(fields[i] + "/mobile", fields[i]);
            users.put(fields[i] + "/upper", fields[i + 1]);
            users.put(fields[i] + "/fname", fields[i + 2]);
            users.put(fields[i] + "/lname", fields[i + 3]);
        }
        db.child("Users").updateChildren(users);
    }

    /** Writes one wallet entry of the member. */
    protected void transaction(String mobile, String type, String amount, String purpose) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("type", type);
        entry.put("amount", amount);
        entry.put("purpose", purpose);
        db.child("transaction").child(mobile).push().updateChildren(entry);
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

    protected Intent next_started() {
        return shadowOf(app).getNextStartedActivity();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The message of the latest dialog, once one shows. */
    protected static String dialog_message() {
        wait_for(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
