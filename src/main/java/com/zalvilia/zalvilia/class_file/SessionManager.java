/*
 * Keeps the login session in the "tech" preferences file and, on login, works out summary figures
 * for the member whose mobile is stored in the separate "MobileNoStore" file. loggedUser is the
 * entry point: when the stored flag is set, it starts seven Firebase queries, one per "upper"
 * level. Their callbacks write per-level counts into shared fields and rewrite the "total_member"
 * sum each time any level reports, and a pin query then writes "available_pin" from credit and
 * debit counts. The pin query uses the database reference set by the member queries, so they must
 * run first. The logout methods wipe "tech" and return to WelcomeActivity, and hash_password gives
 * the stored password form.
 */
package com.zalvilia.zalvilia.class_file;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.zalvilia.zalvilia.activity.LoginActivity;
import com.zalvilia.zalvilia.activity.MainActivity;
import com.zalvilia.zalvilia.activity.WelcomeActivity;
import com.zalvilia.zalvilia.profile.ChangePasswordActivity;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.Objects;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class SessionManager {

    /**
     * Handle on the "tech" file; in the code shown, the only keys written to it are the logged-in
     * flag and the mobile set by updateSession.
     */
    SharedPreferences sharedPreferences;
    /**
     * Created once in the constructor and reused by every write here. It is public, so any caller
     * that puts values through it must also apply or commit them.
     */
    public SharedPreferences.Editor editor;

    public Context context;

    /**
     * The "tech" file is readable only by this app.
     */
    int PRIVATE_MODE = Context.MODE_PRIVATE;
    public static final String SHARED_PREF_NAME = "tech";
    public static final String EMAIL_SHARED_PREF = "email";
    public static final String LOGGEDIN_SHARED_PREF = "loggedin";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_NEW_PASSWORD = "new_pass";
    public static final String KEY_MOBILE = "mobile";
    public static final String LOGIN_SUCCESS = "success";
    public static final String EXITING_USER = "mobile number found";
    /**
     * Read from the stored flag on each loggedUser call and false until then.
     */
    private boolean loggedIn = false;

    public static String API = "api_key";
    public static String RECHARGE_URL = "https://www.rechargedaddy.in/RDRechargeAPI/RechargeAPI.aspx";
    public static String LEVEL_ONE;
    public static String LEVEL_TWO;
    public static String LEVEL_THREE;
    public static String LEVEL_FOUR;
    public static String LEVEL_FIVE;
    public static String LEVEL_SIX;
    public static String LEVEL_SEVEN;


    public static final String LOG_URL = "log_url";
    public static final String REG_URL = "reg_url";
    public static final String UPDATE_URL = "update_url";

    /**
     * Null until one of members_count_1 to members_count_7 assigns it; pin_available dereferences
     * it, which is why loggedUser calls members_count first.
     */
    private DatabaseReference mDatabase;
    /**
     * Each method that uses it reassigns it to the "MobileNoStore" file; it never points at the
     * "tech" file.
     */
    private SharedPreferences pref;

    /**
     * Member count per upline level, one field per query in members_count_1 to members_count_7.
     * Each starts at 0, so a level whose callback has not fired yet adds nothing to the total.
     */
    private long first_line = 0;
    private long second_line = 0;
    private long third_line = 0;
    private long fourth_line = 0;
    private long fifth_line = 0;
    private long sixth_line = 0;
    private long seventh_line = 0;

    /**
     * The lint suppression covers holding an editor that is not committed here; each writer
     * applies or commits it later.
     */
    @SuppressLint("CommitPrefEdits")
    public SessionManager(Context context) {
        this.context = context;
        sharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME, PRIVATE_MODE);
        editor = sharedPreferences.edit();
    }

    /**
     * Marks the session as logged in and records the mobile under the key named EMAIL_SHARED_PREF.
     * apply updates the in-memory values at once and writes the file in the background.
     */
    public void updateSession(String mobile) {
        editor.putBoolean(LOGGEDIN_SHARED_PREF, true);
        editor.putString(EMAIL_SHARED_PREF, mobile);
        editor.apply();
    }


    /**
     * Acts only when the stored flag is true. It then starts the background queries and moves to
     * MainActivity without waiting, so "total_member" and "available_pin" fill in after the screen
     * switch. The context must be a LoginActivity or the cast on finish fails.
     */
    public void loggedUser() {
        loggedIn = sharedPreferences.getBoolean(LOGGEDIN_SHARED_PREF, false);
        if (loggedIn) {
            // This order matters: members_count assigns mDatabase, which pin_available needs to
            // build its query.
            members_count();
            pin_available();
            Intent intent = new Intent(context, MainActivity.class);
            context.startActivity(intent);
            ((LoginActivity) context).finish();
        }
    }

    // Stores the user's pin balance: sum of credit counts minus sum of debit counts
    private void pin_available(){
        pref = context.getApplicationContext().getSharedPreferences("MobileNoStore", PRIVATE_MODE);
        // Null when no mobile has been stored; then no pin query is made and "available_pin" keeps
        // whatever value it already had.
        String mobile = pref.getString("mobile",null);
        if (mobile!=null){
            // A persistent listener, so the balance is recomputed on every change under
            // pin/<mobile>, not just once.
            mDatabase.child("pin").child(mobile).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    if (snapshot.exists()){
                        int total_credit=0;
                        int total_debit=0;

                        // Each credit child is read as a map, and children with no "count" entry
                        // are skipped. String.valueOf then parseInt accepts a count stored as a
                        // whole number or a numeric string; a non-integer value throws
                        // NumberFormatException.
                        for (DataSnapshot snapshot1:snapshot.child("credit").getChildren()){
                            Object map = Objects.requireNonNull(snapshot1.getValue());
                            if (((Map<?, ?>) map).get("count")==null)continue;
                            String quantity = String.valueOf(((Map<?, ?>) map).get("count"));
                            total_credit=total_credit+Integer.parseInt(quantity);
                        }
                        // Debits are totalled the same way as credits.
                        for (DataSnapshot snapshot1:snapshot.child("debit").getChildren()){
                            Object map = Objects.requireNonNull(snapshot1.getValue());
                            if (((Map<?, ?>) map).get("count")==null)continue;
                            String quantity = String.valueOf(((Map<?, ?>) map).get("count"));
                            total_debit=total_debit+Integer.parseInt(quantity);
                        }

                        pref = context.getApplicationContext().getSharedPreferences("MobileNoStore", PRIVATE_MODE);
                        SharedPreferences.Editor editor=pref.edit();
                        // Stored as a string. Credits of 10 and 5 with one debit of 3 write "12";
                        // a larger debit total gives a negative string such as "-2".
                        editor.putString("available_pin",String.valueOf(total_credit-total_debit));
                        editor.apply();
                    }
                    else {
                        // With no pin node for the mobile, the balance is recorded as "0" rather
                        // than left unset.
                        pref = context.getApplicationContext().getSharedPreferences("MobileNoStore", PRIVATE_MODE);
                        SharedPreferences.Editor editor=pref.edit();
                        editor.putString("available_pin","0");
                        editor.apply();
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });
        }


    }

    /**
     * The mobile from "MobileNoStore" may be null; it is passed unchanged to all seven queries.
     */
    private void members_count() {
        pref = context.getApplicationContext().getSharedPreferences("MobileNoStore", PRIVATE_MODE);
        String mobile = pref.getString("mobile", null);

        // The seven queries run concurrently and their callbacks can arrive in any order.
        // total_members_count therefore runs once per callback and writes intermediate sums until
        // every level has reported.
        members_count_1(mobile);
        members_count_2(mobile);
        members_count_3(mobile);
        members_count_4(mobile);
        members_count_5(mobile);
        members_count_6(mobile);
        members_count_7(mobile);
    }

    /**
     * Counts Users whose "upper" field equals mobile and keeps the result in first_line. The next
     * six methods repeat this for "upper_second" through "upper_seventh", each with its own field,
     * and each reassigns mDatabase to the same root reference.
     */
    private void members_count_1(String mobile) {
        mDatabase = FirebaseDatabase.getInstance().getReference();
        mDatabase.child("Users").orderByChild("upper").equalTo(mobile).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    first_line = snapshot.getChildrenCount();
                    total_members_count();
                } else {
                    // An empty match sets the level to 0, so a later drop to no members shows in
                    // the total.
                    first_line=0;
                    total_members_count();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    private void members_count_2(String mobile) {
        mDatabase = FirebaseDatabase.getInstance().getReference();
        mDatabase.child("Users").orderByChild("upper_second").equalTo(mobile).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    second_line = snapshot.getChildrenCount();
                    total_members_count();
                } else {
                    second_line=0;
                    total_members_count();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    private void members_count_3(String mobile) {
        mDatabase = FirebaseDatabase.getInstance().getReference();
        mDatabase.child("Users").orderByChild("upper_third").equalTo(mobile).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    third_line = snapshot.getChildrenCount();
                    total_members_count();
                } else {
                    third_line=0;
                    total_members_count();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    private void members_count_4(String mobile) {
        mDatabase = FirebaseDatabase.getInstance().getReference();
        mDatabase.child("Users").orderByChild("upper_fourth").equalTo(mobile).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    fourth_line = snapshot.getChildrenCount();
                    total_members_count();
                } else {
                    fourth_line=0;
                    total_members_count();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    private void members_count_5(String mobile) {
        mDatabase = FirebaseDatabase.getInstance().getReference();
        mDatabase.child("Users").orderByChild("upper_fifth").equalTo(mobile).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    fifth_line = snapshot.getChildrenCount();
                    total_members_count();
                } else {
                    fifth_line=0;
                    total_members_count();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    private void members_count_6(String mobile) {
        mDatabase = FirebaseDatabase.getInstance().getReference();
        mDatabase.child("Users").orderByChild("upper_sixth").equalTo(mobile).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    sixth_line = snapshot.getChildrenCount();
                    total_members_count();
                } else {
                    sixth_line=0;
                    total_members_count();
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Last level: Users whose "upper_seventh" equals mobile, counted into seventh_line.
     */
    private void members_count_7(String mobile) {
        mDatabase = FirebaseDatabase.getInstance().getReference();
        mDatabase.child("Users").orderByChild("upper_seventh").equalTo(mobile).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    seventh_line = snapshot.getChildrenCount();
                    total_members_count();
                } else {
                    seventh_line=0;
                    total_members_count();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Sums the seven level fields and overwrites "total_member". For example, if level one has 3
     * and level two has 5 while the rest have not reported, it writes "8"; a later report of 2 for
     * level three rewrites it as "10".
     */
    private void total_members_count() {
        long total = first_line + second_line + third_line + fourth_line + fifth_line + sixth_line + seventh_line;
        pref = context.getApplicationContext().getSharedPreferences("MobileNoStore", PRIVATE_MODE);
        SharedPreferences.Editor editor=pref.edit();
        editor.putString("total_member", String.valueOf(total));
        editor.apply();
    }

    /**
     * The form in which a password is kept in "MobileNoStore" and in the database: PBKDF2 of the
     * password salted with the member's mobile, so that neither holds the password itself.
     */
    public static String hash_password(String mobile, String password) {
        try {
            // The salt is "zalvilia:" followed by the mobile in UTF-8, with 10000 iterations and a
            // 256-bit output. The result is deterministic, so changing any of these, or the
            // mobile, makes hashes stored earlier stop matching.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), ("zalvilia:" + mobile).getBytes(StandardCharsets.UTF_8), 10000, 256);
            // 256 bits are 32 bytes, which NO_WRAP encodes as a 44-character Base64 string with no
            // line breaks.
            return Base64.encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Reached only if the platform lacks the algorithm or rejects the spec; it is rethrown
            // unchecked so callers need no handling.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Clears every key in "tech", including the logged-in flag. commit writes synchronously, so
     * the cleared state is saved before WelcomeActivity starts. "MobileNoStore" is not touched,
     * and the context must be a MainActivity.
     */
    public void logout() {
        editor.clear();
        editor.commit();
        Intent intent = new Intent(context, WelcomeActivity.class);
        context.startActivity(intent);
        ((MainActivity) context).finish();
    }

    /**
     * Same clearing and navigation as logout, but the context must be a ChangePasswordActivity.
     */
    public void logout_after_password_change() {
        editor.clear();
        editor.commit();
        Intent intent = new Intent(context, WelcomeActivity.class);
        context.startActivity(intent);
        ((ChangePasswordActivity) context).finish();
    }


}
