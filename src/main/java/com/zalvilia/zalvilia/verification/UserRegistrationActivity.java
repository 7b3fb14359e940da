/*
 * Registers a new user under a referring member and records the referral payouts up a chain of up
 * to seven ancestors. A button tap checks the password fields, then add_user confirms the mobile
 * is free and walks the "upper" links in the Users node one asynchronous lookup at a time through
 * the search_*_upper methods. The level reached picks a setDatabase_*_Refer method, which checks
 * the direct referrer's PIN balance. It then calls the matching transaction_history_* method to
 * write credits for every ancestor, and the debit_*_Refer method to spend one PIN and write the
 * user record. registerUser_onSql finally posts the mobile and password to REGISTER_URL, and
 * undo_joining removes the written credits when a later write fails.
 */
package com.zalvilia.zalvilia.verification;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.zalvilia.zalvilia.R;
import com.zalvilia.zalvilia.class_file.SessionManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Screen and controller for one joining. Every step runs inside a Firebase or Volley callback on
 * the main thread, and each step starts the next. The fields below carry state between those
 * callbacks, because the chain cannot simply return values up the call stack.
 */
public class UserRegistrationActivity extends AppCompatActivity {
    /**
     * Root reference of the Realtime Database. Every path used here (Users, pin, transaction) is
     * built from it, either as a child or as a slash-joined key in a multi-path update.
     */
    private DatabaseReference mDatabase;
    /**
     * One dialog shared by the whole asynchronous chain. add_user shows it, and it stays up across
     * every lookup and write. Each failure branch dismisses it, and so does the final Volley
     * response or error. A branch that returns without dismissing would leave the screen blocked,
     * since the dialog is not cancelable.
     */
    private ProgressDialog progressDialog;
    /**
     * upper_mobile shows the referrer's number from the intent. Later steps read userMobile and
     * upperMobile rather than these boxes. The password box is read again at the end, so its
     * contents at that moment are what gets hashed and posted.
     */
    private EditText user_mobile, user_password, user_c_password, upper_mobile;
    private Button user_add;
    private FirebaseAuth mAuth;
    private SharedPreferences pref;
    /**
     * REGISTER_URL comes from shared preferences and may be null. userMobile is the new user's
     * number and upperMobile is the direct referrer's number, both from intent extras. u_key is
     * the push key of the most recent credit batch, and undo_joining relies on it.
     */
    private String REGISTER_URL,userMobile,upperMobile,u_key;
    /**
     * Used here only to log out when the intent extras cannot be read.
     */
    SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain the four EditTexts and the button looked up below, or
        // findViewById returns null and the later setText or listener calls throw.
        setContentView(R.layout.activity_user_registration);
        sessionManager = new SessionManager(getApplicationContext());

        // The reference is taken once and reused by every query and write, so they all share the
        // same database instance and its offline cache.
        mDatabase = FirebaseDatabase.getInstance().getReference();
        progressDialog = new ProgressDialog(this);

        user_mobile = findViewById(R.id.user_mobile);
        user_password = findViewById(R.id.user_password);
        user_c_password = findViewById(R.id.user_c_password);
        upper_mobile = findViewById(R.id.upper_mobile);

        user_add = findViewById(R.id.user_add);

        // Any current Firebase Auth session is signed out on entry. Nothing in this flow signs a
        // user back in; the data work goes through the database reference alone.
        mAuth = FirebaseAuth.getInstance();
        mAuth.signOut();

        // The preferences file name and key must match wherever the registration URL is stored.
        // getString returns null if it was never saved, and that null reaches the StringRequest at
        // the end.
        pref = getApplicationContext().getSharedPreferences("MobileNoStore", MODE_PRIVATE);
        REGISTER_URL = pref.getString("reg_url", null);

        // getExtras() returns null when the activity is started without extras, which throws here.
        // The catch then shows the exception message and logs out. The listener below is still
        // installed in that case, with userMobile and upperMobile left null.
        try {
            // Both extras are required for the later queries. equalTo(null) and child(null) are
            // what the database calls would receive if a key is missing from the bundle.
            userMobile = getIntent().getExtras().getString("mobile");
            upperMobile = getIntent().getExtras().getString("upperMobile");

            // The fields are filled only for display. Editing them afterwards changes nothing,
            // because the queries use the String fields set just above.
            user_mobile.setText(userMobile);
            upper_mobile.setText(upperMobile);

        }catch (Exception e){
            Toast.makeText(UserRegistrationActivity.this,e.getMessage(),Toast.LENGTH_LONG).show();
            // SessionManager.logout is called from inside the activity's own setup; what it clears
            // or starts is decided by that class.
            sessionManager.logout();
        }

        // Validation happens before any database work. add_user is reached only when the password
        // length is within range and both boxes match exactly.
        user_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getText().toString() returns an empty string for an empty box, not null. The
                // null check below therefore only guards the length tests.
                String pass = user_password.getText().toString();
                String c_pass = user_c_password.getText().toString();

                // Length bounds are inclusive and measured on the untrimmed text. For example,
                // "abc" (3) is rejected, "abcd" (4) passes, and a 21-character entry is rejected.
                if (pass != null && pass.length() >=4 && pass.length() <=20) {
                    // String.equals compares the raw text case-sensitively. So "Pass1" and "pass1"
                    // are a mismatch, and a trailing space in only one box also fails.
                    if (pass.equals(c_pass)) {
                        add_user();
                    } else {
                        Toast.makeText(UserRegistrationActivity.this, "Password mismatch", Toast.LENGTH_LONG).show();
                    }
                } else{
                    Toast.makeText(UserRegistrationActivity.this,"Password should be from 4 to 20 characters",Toast.LENGTH_LONG).show();

                }
            }
        });
    }

    /**
     * Entry point of the asynchronous chain. It shows the blocking dialog, then queries Users for
     * a record whose mobile child equals userMobile. Only when none exists does it look up the
     * referrer to start the ancestor walk.
     */
    private void add_user() {
        progressDialog.setMessage("Please wait...");
        // Both cancel flags are off so the user cannot dismiss the dialog mid-chain. It goes away
        // only through an explicit dismiss() in a callback.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // orderByChild("mobile").equalTo(...) finds records by their stored mobile value, not by
        // their key. A single-value listener fires once and detaches, so repeated taps start
        // independent chains.
        mDatabase.child("Users").orderByChild("mobile").equalTo(userMobile).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // An existing match means the number is already registered. In that case the chain
                // stops with a message and nothing is written.
                if (!snapshot.exists()){
                    // The same mobile-value query is run for the referrer. Its "upper" child names
                    // level two of the chain.
                    mDatabase.child("Users").orderByChild("mobile").equalTo(upperMobile).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot1) {
                            // If the referrer has no Users record, the joining still proceeds as a
                            // one-level referral through setDatabase_first_Refer, crediting only
                            // upperMobile.
                            if (snapshot1.exists()){
                                // A query snapshot's children are the matching records. The loop
                                // acts on each match in turn, starting a separate level-two search
                                // or first-level payout per matching record.
                                for (DataSnapshot snapshot2 : snapshot1.getChildren()){
                                    String key = snapshot2.getKey();
                                    // The child is re-read through snapshot1 by key, which yields
                                    // the same node as snapshot2. The presence of "upper" decides
                                    // whether the walk goes one level further.
                                    if (snapshot1.child(key).child("upper").exists()){
                                        // getValue() is turned into text with toString, so a
                                        // numeric or string mobile both become the key used in the
                                        // next equalTo query.
                                        String upper_second = snapshot1.child(key).child("upper").getValue().toString();
                                        // Hands off the level-two number. From here each search
                                        // method receives all ancestors found so far as
                                        // parameters, because they are not stored in fields.
                                        search_second_upper(upper_second);
                                    } else {
                                        // The referrer has no upper of its own, so the chain ends
                                        // at one level and only upperMobile is credited.
                                        setDatabase_first_Refer();
                                    }
                                }
                            } else {
                                setDatabase_first_Refer();
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {
                            // A cancelled query (for example, denied by database rules) ends the
                            // chain here after clearing the dialog. Nothing has been written yet
                            // at this stage.
                            progressDialog.dismiss();
                            Toast.makeText(UserRegistrationActivity.this,error.getMessage(),Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    // Dismissing before the toast keeps the dialog from covering the message.
                    progressDialog.dismiss();
                    Toast.makeText(UserRegistrationActivity.this,"This Mobile Already register",Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                progressDialog.dismiss();
                Toast.makeText(UserRegistrationActivity.this,error.getMessage(),Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * Second step of the walk. It looks up the level-two ancestor by its mobile value and reads
     * that record's "upper" to find level three. If there is no record or no upper, it settles on
     * a two-level payout.
     */
    private void search_second_upper(String upper_second) {
        // upper_second came from the referrer's "upper" child. The query matches it against the
        // mobile field of other Users records.
        mDatabase.child("Users").orderByChild("mobile").equalTo(upper_second).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A missing record for upper_second still counts as a level.
                // setDatabase_second_Refer credits both upperMobile and upper_second even when
                // upper_second has no Users entry.
                if (snapshot.exists()){
                    for (DataSnapshot snapshot2 : snapshot.getChildren()){
                        String key = snapshot2.getKey();
                        // As in add_user, the presence of "upper" on the matched record decides
                        // between going deeper and stopping here.
                        if (snapshot.child(key).child("upper").exists()){
                            String upper_third = snapshot.child(key).child("upper").getValue().toString();
                            // Both levels found so far are passed along, so the next method knows
                            // every ancestor it may have to credit.
                            search_third_upper(upper_second,upper_third);
                        } else {
                            setDatabase_second_Refer(upper_second);
                        }
                    }
                } else {
                    setDatabase_second_Refer(upper_second);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // Same failure handling as the other queries. Nothing has been written when this
                // fires.
                progressDialog.dismiss();
                Toast.makeText(UserRegistrationActivity.this,error.getMessage(),Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * Third step of the walk. It resolves the level-three ancestor and reads its upper to find
     * level four, or it settles on a three-level payout.
     */
    private void search_third_upper(String upper_second,String upper_third) {
        mDatabase.child("Users").orderByChild("mobile").equalTo(upper_third).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // If upper_third has no Users record, the chain stops at three levels and all
                // three numbers are credited.
                if (snapshot.exists()){
                    for (DataSnapshot snapshot2 : snapshot.getChildren()){
                        String key = snapshot2.getKey();
                        if (snapshot.child(key).child("upper").exists()){
                            String upper_fourth = snapshot.child(key).child("upper").getValue().toString();
                            // Carries three known ancestors forward. The parameter lists grow by
                            // one at each depth, and their order must match the method signatures
                            // exactly.
                            search_fourth_upper(upper_second,upper_third,upper_fourth);
                        } else {
                            // A record without "upper" ends the walk at three levels.
                            setDatabase_third_Refer(upper_second,upper_third);
                        }
                    }
                } else {
                    setDatabase_third_Refer(upper_second,upper_third);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // Same failure handling as the other queries; no writes have happened yet.
                progressDialog.dismiss();
                Toast.makeText(UserRegistrationActivity.this,error.getMessage(),Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * Fourth step of the walk. It resolves the level-four ancestor and reads its upper to find
     * level five, or it settles on a four-level payout.
     */
    private void search_fourth_upper(String upper_second,String upper_third,String upper_fourth) {
        mDatabase.child("Users").orderByChild("mobile").equalTo(upper_fourth).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()){
                    for (DataSnapshot snapshot2 : snapshot.getChildren()){
                        String key = snapshot2.getKey();
                        // The matched record's "upper" value becomes upper_fifth, the last-but-two
                        // level the walk can reach.
                        if (snapshot.child(key).child("upper").exists()){
                            String upper_fifth = snapshot.child(key).child("upper").getValue().toString();
                            search_fifth_upper(upper_second,upper_third,upper_fourth,upper_fifth);
                        } else {
                            // No further link, so the payout stops at four ancestors.
                            setDatabase_fourth_Refer(upper_second,upper_third, upper_fourth);
                        }
                    }
                } else {
                    setDatabase_fourth_Refer(upper_second,upper_third, upper_fourth);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // Same failure handling as the other queries; nothing written yet.
                progressDialog.dismiss();
                Toast.makeText(UserRegistrationActivity.this,error.getMessage(),Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * Fifth step of the walk. It resolves the level-five ancestor and reads its upper to find
     * level six, or it settles on a five-level payout.
     */
    private void search_fifth_upper(String upper_second,String upper_third,String upper_fourth,String upper_fifth) {
        mDatabase.child("Users").orderByChild("mobile").equalTo(upper_fifth).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()){
                    for (DataSnapshot snapshot2 : snapshot.getChildren()){
                        String key = snapshot2.getKey();
                        if (snapshot.child(key).child("upper").exists()){
                            String upper_sixth = snapshot.child(key).child("upper").getValue().toString();
                            // Five ancestors are now known, and the sixth is passed in for the
                            // last lookup.
                            search_sixth_upper(upper_second,upper_third,upper_fourth,upper_fifth,upper_sixth);
                        } else {
                            // No link past level five, so five ancestors are credited.
                            setDatabase_fifth_Refer(upper_second,upper_third, upper_fourth,upper_fifth);
                        }
                    }
                } else {
                    setDatabase_fifth_Refer(upper_second,upper_third, upper_fourth,upper_fifth);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // Same failure handling as the other queries; nothing written yet.
                progressDialog.dismiss();
                Toast.makeText(UserRegistrationActivity.this,error.getMessage(),Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * Final lookup of the walk. Level six is resolved, and if its record has an "upper", that
     * value is used as level seven without any further query. A chain can therefore reach at most
     * seven credited levels, and anything above level seven is ignored.
     */
    private void search_sixth_upper(String upper_second,String upper_third,String upper_fourth,String upper_fifth,String upper_sixth) {
        mDatabase.child("Users").orderByChild("mobile").equalTo(upper_sixth).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()){
                    for (DataSnapshot snapshot2 : snapshot.getChildren()){
                        String key = snapshot2.getKey();
                        // The depth cap is here. Where earlier steps would call another search
                        // method, this one goes straight to the seven-level payout, so
                        // upper_seventh is never checked against Users.
                        if (snapshot.child(key).child("upper").exists()){
                            String upper_seventh = snapshot.child(key).child("upper").getValue().toString();
                            setDatabase_seven_Refer(upper_second,upper_third,upper_fourth,upper_fifth,upper_sixth,upper_seventh);
                        } else {
                            // Level six exists but has no upper, so six ancestors are credited.
                            setDatabase_six_Refer(upper_second,upper_third, upper_fourth,upper_fifth,upper_sixth);
                        }
                    }
                } else {
                    // Level six has no Users record, yet it is still credited as the sixth
                    // ancestor.
                    setDatabase_six_Refer(upper_second,upper_third, upper_fourth,upper_fifth,upper_sixth);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // Same failure handling as the other queries; nothing written yet.
                progressDialog.dismiss();
                Toast.makeText(UserRegistrationActivity.this,error.getMessage(),Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * PIN gate for a one-level chain. It reads pin/<upperMobile> and adds up the count fields
     * under credit and under debit. It proceeds to writing credits only when credits exceed
     * debits, meaning the referrer has at least one unspent PIN. Every setDatabase_*_Refer method
     * checks the direct referrer's PIN, whatever the chain depth.
     */
    private void setDatabase_first_Refer() {
        mDatabase.child("pin").child(upperMobile).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A referrer with no pin node at all is treated as having no PINs.
                if (snapshot.exists()){
                    // Example: credit entries with counts "5" and "3" give cr_total 8, and six
                    // debits of "1" give dr_total 6. Since 8 > 6, the joining continues, and the
                    // debit written later raises dr_total to 7.
                    int cr_total = 0,dr_total = 0;
                    for (DataSnapshot snapshot1 : snapshot.child("credit").getChildren()){
                        // Each credit entry must be a map, or the cast throws. requireNonNull
                        // throws if an entry has no value. Entries without a count key are skipped
                        // rather than counted as zero.
                        Object count = Objects.requireNonNull((Map) snapshot1.getValue()).get("count");
                        if (count==null){
                            continue;
                        } else {
                            // String.valueOf then parseInt accepts a count stored either as the
                            // string "1" (as this class writes it) or as a number. A non-numeric
                            // value throws NumberFormatException inside the callback.
                            cr_total += Integer.parseInt(String.valueOf(count));
                        }
                    }
                    // Debits are summed the same way. Each joining adds one debit entry with count
                    // "1", so dr_total grows by one per successful joining.
                    for (DataSnapshot snapshot1 : snapshot.child("debit").getChildren()){
                        Object count = Objects.requireNonNull((Map) snapshot1.getValue()).get("count");
                        if (count==null){
                            continue;
                        } else {
                            dr_total += Integer.parseInt(String.valueOf(count));
                        }
                    }
                    // The test is strict. Equal totals, such as 8 credits and 8 debits, mean no
                    // PIN is left and the joining is refused.
                    if (cr_total>dr_total){
                        transaction_history();
                    } else {
                        progressDialog.dismiss();
                        Toast.makeText(UserRegistrationActivity.this,"You don't have enough PIN",Toast.LENGTH_LONG).show();
                    }
                } else {
                    progressDialog.dismiss();
                    // Same message as an exhausted balance, so the user cannot tell a missing pin
                    // node from a spent one.
                    Toast.makeText(UserRegistrationActivity.this,"You don't have enough PIN",Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // A cancelled PIN read ends the chain before anything is written.
                progressDialog.dismiss();
                Toast.makeText(UserRegistrationActivity.this,error.getMessage(),Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * Writes the referral credit for a one-level chain. One entry of 50 goes under
     * transaction/<upperMobile>/<u_key>, tagged with the new user's number. The entry is written
     * as a single multi-path update.
     */
    private void transaction_history() {
        // push().getKey() makes a new unique key on the client without writing anything. It is
        // stored in the field so undo_joining can later delete this same entry.
        u_key = mDatabase.push().getKey();
        Map<String, Object> userHistory = new HashMap<>();
        // Keys with slashes are paths relative to the transaction node. updateChildren sets each
        // path and leaves sibling data untouched, so the referrer's older transactions stay in
        // place.
        userHistory.put(upperMobile+"/"+u_key+"/type", "credit");
        // Amounts are stored as strings. In a one-level chain the referrer's credit is 50, and
        // that is the whole payout.
        userHistory.put(upperMobile+"/"+u_key+"/amount", "50");
        userHistory.put(upperMobile+"/"+u_key+"/purpose", "Refer");
        userHistory.put(upperMobile+"/"+u_key+"/refer", userMobile);
        // ServerValue.TIMESTAMP is a placeholder that the database replaces with its own clock
        // time when the write is applied.
        userHistory.put(upperMobile+"/"+u_key+"/timestamp", ServerValue.TIMESTAMP);

        // The PIN is spent only after the credits are written. If this update fails, the chain
        // stops, and no debit or user record is created.
        mDatabase.child("transaction").updateChildren(userHistory).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()){
                    debit_first_Refer();
                } else {
                    progressDialog.dismiss();
                    Toast.makeText(UserRegistrationActivity.this,"Joining Failed",Toast.LENGTH_LONG).show();
                }
            }
        });
    }
    /**
     * Spends one PIN of the referrer, then writes the new user's record. If the debit fails, the
     * credits are undone. If the user write fails, both the credits and this debit are undone. On
     * success, it calls registerUser_onSql.
     */
    private void debit_first_Refer() {
        Map<String, Object> userdebit = new HashMap<>();
        // The count is the string "1", which the PIN gate parses with Integer.parseInt when adding
        // up debits.
        userdebit.put("count", "1");
        userdebit.put("causes", "joining for "+ userMobile);
        userdebit.put("timestamp", ServerValue.TIMESTAMP);

        // A fresh push key names this debit entry. It is kept in a local so the nested failure
        // branch can delete exactly this entry.
        String debit_key = Objects.requireNonNull(mDatabase.push().getKey());
        mDatabase.child("pin").child(upperMobile).child("debit").child(debit_key).updateChildren(userdebit).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    Map<String, Object> userdata = new HashMap<>();
                    userdata.put("mobile", userMobile);
                    // The stored password value is whatever SessionManager.hash_password returns
                    // for the mobile and the trimmed password text, read from the box at this
                    // moment.
                    userdata.put("password", SessionManager.hash_password(userMobile, user_password.getText().toString().trim()));
                    // "upper" records the direct referrer. Later joinings read this child during
                    // the ancestor walk, which is how this user becomes a link in someone else's
                    // chain.
                    userdata.put("upper", upperMobile);
                    userdata.put("timestamp", ServerValue.TIMESTAMP);

                    // The record is keyed by the mobile number itself, while the walk's queries
                    // match the stored mobile child. Both agree because "mobile" is set to the
                    // same value here.
                    mDatabase.child("Users").child(userMobile).updateChildren(userdata).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                registerUser_onSql();
                            }else {
                                progressDialog.dismiss();
                                // The debit write succeeded, so its key is passed for removal
                                // together with the credit entries under u_key.
                                undo_joining(debit_key, upperMobile);
                                Toast.makeText(UserRegistrationActivity.this,"Joining Failed",Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                }else {
                    progressDialog.dismiss();
                    // A null debit key tells undo_joining to remove only the credit entries,
                    // because the debit was never written.
                    undo_joining(null, upperMobile);
                    Toast.makeText(UserRegistrationActivity.this,"Joining Failed",Toast.LENGTH_LONG).show();

                }
            }
        });
    }

    /**
     * PIN gate for a two-level chain. The arithmetic matches setDatabase_first_Refer and still
     * reads only upperMobile's balance. On success it passes upper_second on to
     * transaction_history_second.
     */
    private void setDatabase_second_Refer(String upper_second) {
        mDatabase.child("pin").child(upperMobile).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()){
                    int cr_total = 0,dr_total = 0;
                    for (DataSnapshot snapshot1 : snapshot.child("credit").getChildren()){
                        // Same rules as the first-level gate: each entry must be a map, and
                        // entries with no count key are skipped.
                        Object count = Objects.requireNonNull((Map) snapshot1.getValue()).get("count");
                        if (count==null){
                            continue;
                        } else {
                            cr_total += Integer.parseInt(String.valueOf(count));
                        }
                    }
                    for (DataSnapshot snapshot1 : snapshot.child("debit").getChildren()){
                        Object count = Objects.requireNonNull((Map) snapshot1.getValue()).get("count");
                        if (count==null){
                            continue;
                        } else {
                            dr_total += Integer.parseInt(String.valueOf(count));
                        }
                    }
                    // Strict test as before. For example, credits 10 and debits 10 means no PIN is
                    // left.
                    if (cr_total>dr_total){
                        transaction_history_second(upper_second);
                    } else {
                        progressDialog.dismiss();
                        Toast.makeText(UserRegistrationActivity.this,"You don't have enough PIN",Toast.LENGTH_LONG).show();
                    }
                } else {
                    // A referrer without a pin node cannot start a joining at any depth.
                    progressDialog.dismiss();
                    Toast.makeText(UserRegistrationActivity.this,"You don't have enough PIN",Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                progressDialog.dismiss();
                Toast.makeText(UserRegistrationActivity.this,error.getMessage(),Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * Writes credits for two levels in one multi-path update, under one shared u_key: 50 to
     * upperMobile and 20 to upper_second, a payout of 70 per joining.
     */
    private void transaction_history_second(String upper_second) {
        u_key = mDatabase.push().getKey();
        Map<String, Object> userHistory = new HashMap<>();
        userHistory.put(upperMobile+"/"+u_key+"/type", "credit");
        userHistory.put(upperMobile+"/"+u_key+"/amount", "50");
        userHistory.put(upperMobile+"/"+u_key+"/purpose", "Refer");
        userHistory.put(upperMobile+"/"+u_key+"/refer", userMobile);
        userHistory.put(upperMobile+"/"+u_key+"/timestamp", ServerValue.TIMESTAMP);
        // The second ancestor's entry reuses the same push key under its own mobile. One key can
        // therefore name all entries of a joining, and undo_joining can delete them as a group.
        userHistory.put(upper_second+"/"+u_key+"/type", "credit");
        // Level two receives 20, compared with 50 for the direct referrer.
        userHistory.put(upper_second+"/"+u_key+"/amount", "20");
        userHistory.put(upper_second+"/"+u_key+"/purpose", "Refer");
        userHistory.put(upper_second+"/"+u_key+"/refer", userMobile);
        userHistory.put(upper_second+"/"+u_key+"/timestamp", ServerValue.TIMESTAMP);

        // If this fails, the chain stops before any PIN is spent.
        mDatabase.child("transaction").updateChildren(userHistory).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()){
                    debit_second_Refer(upper_second);
                } else {
                    progressDialog.dismiss();
                    Toast.makeText(UserRegistrationActivity.this,"Joining Failed",Toast.LENGTH_LONG).show();
                }
            }
        });
    }
    /**
     * Two-level version of debit_first_Refer. It spends one of upperMobile's PINs and stores
     * upper_second on the new user alongside upper.
     */
    private void debit_second_Refer(String upper_second) {
        Map<String, Object> userdebit = new HashMap<>();
        userdebit.put("count", "1");
        userdebit.put("causes", "joining for "+ userMobile);
        userdebit.put("timestamp", ServerValue.TIMESTAMP);

        String debit_key = Objects.requireNonNull(mDatabase.push().getKey());
        mDatabase.child("pin").child(upperMobile).child("debit").child(debit_key).updateChildren(userdebit).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    Map<String, Object> userdata = new HashMap<>();
                    userdata.put("mobile", userMobile);
                    userdata.put("password", SessionManager.hash_password(userMobile, user_password.getText().toString().trim()));
                    userdata.put("upper", upperMobile);
                    // The record keeps the full known chain. A later walk still reads only
                    // "upper", but the extra fields hold the ancestors resolved at joining time.
                    userdata.put("upper_second", upper_second);
                    userdata.put("timestamp", ServerValue.TIMESTAMP);

                    mDatabase.child("Users").child(userMobile).updateChildren(userdata).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                registerUser_onSql();
                            }else {
                                progressDialog.dismiss();
                                // The undo list has to name every mobile credited in
                                // transaction_history_second. A credited mobile left out of this
                                // list would keep its entry after the rollback.
                                undo_joining(debit_key, upperMobile, upper_second);
                                Toast.makeText(UserRegistrationActivity.this,"Joining Failed",Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                }else {
                    progressDialog.dismiss();
                    // Debit failed, so only the two credit entries are removed.
                    undo_joining(null, upperMobile, upper_second);
                    Toast.makeText(UserRegistrationActivity.this,"Joining Failed",Toast.LENGTH_LONG).show();

                }
            }
        });
    }

    /**
     * PIN gate for a three-level chain. It has the same balance rule, still on upperMobile, and on
     * success calls transaction_history_third.
     */
    private void setDatabase_third_Refer(String upper_second,String upper_third) {
        mDatabase.child("pin").child(upperMobile).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()){
                    int cr_total = 0,dr_total = 0;
                    for (DataSnapshot snapshot1 : snapshot.child("credit").getChildren()){
                        // Entries must be maps; a missing count is skipped and does not count as
                        // zero.
                        Object count = Objects.requireNonNull((Map) snapshot1.getValue()).get("count");
                        if (count==null){
                            continue;
                        } else {
                            cr_total += Integer.parseInt(String.valueOf(count));
                        }
                    }
                    for (DataSnapshot snapshot1 : snapshot.child("debit").getChildren()){
                        Object count = Objects.requireNonNull((Map) snapshot1.getValue()).get("count");
                        if (count==null){
                            continue;
                        } else {
                            dr_total += Integer.parseInt(String.valueOf(count));
                        }
                    }
                    // Strict test: proceed only while the referrer has at least one unspent PIN.
                    if (cr_total>dr_total){
                        transaction_history_third(upper_second,upper_third);
                    } else {
                        progressDialog.dismiss();
                        Toast.makeText(UserRegistrationActivity.this,"You don't have enough PIN",Toast.LENGTH_LONG).show();
                    }
                } else {
                    progressDialog.dismiss();
                    Toast.makeText(UserRegistrationActivity.this,"You don't have enough PIN",Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                progressDialog.dismiss();
                Toast.makeText(UserRegistrationActivity.this,error.getMessage(),Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * Writes credits for three levels under one shared u_key: 50, 20 and 9. The total payout per
     * joining is 79.
     */
    private void transaction_history_third(String upper_second,String upper_third) {
        u_key = mDatabase.push().getKey();
        Map<String, Object> userHistory = new HashMap<>();
        userHistory.put(upperMobile+"/"+u_key+"/type", "credit");
        userHistory.put(upperMobile+"/"+u_key+"/amount", "50");
        userHistory.put(upperMobile+"/"+u_key+"/purpose", "Refer");
        userHistory.put(upperMobile+"/"+u_key+"/refer", userMobile);
        userHistory.put(upperMobile+"/"+u_key+"/timestamp", ServerValue.TIMESTAMP);
        userHistory.put(upper_second+"/"+u_key+"/type", "credit");
        userHistory.put(upper_second+"/"+u_key+"/amount", "20");
        userHistory.put(upper_second+"/"+u_key+"/purpose", "Refer");
        userHistory.put(upper_second+"/"+u_key+"/refer", userMobile);
        userHistory.put(upper_second+"/"+u_key+"/timestamp", ServerValue.TIMESTAMP);
        // The third ancestor's entry follows the same path shape, <mobile>/<u_key>/<field>, under
        // transaction.
        userHistory.put(upper_third+"/"+u_key+"/type", "credit");
        // Level three receives 9.
        userHistory.put(upper_third+"/"+u_key+"/amount", "9");
        userHistory.put(upper_third+"/"+u_key+"/purpose", "Refer");
        userHistory.put(upper_third+"/"+u_key+"/refer", userMobile);
        userHistory.put(upper_third+"/"+u_key+"/timestamp", ServerValue.TIMESTAMP);

        // A failure here leaves nothing written, because all fifteen paths go in one update. The
        // PIN debit is skipped.
        mDatabase.child("transaction").updateChildren(userHistory).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()){
                    debit_third_Refer(upper_second,upper_third);
                } else {
                    progressDialog.dismiss();
                    Toast.makeText(UserRegistrationActivity.this,"Joining Failed",Toast.LENGTH_LONG).show();
                }
            }
        });
    }
    /**
     * Three-level debit and user write, with the same undo rules as the other debit methods.
     */
    private void debit_third_Refer(String upper_second,String upper_third) {
        Map<String, Object> userdebit = new HashMap<>();
        userdebit.put("count", "1");
        userdebit.put("causes", "joining for "+ userMobile);
        userdebit.put("timestamp", ServerValue.TIMESTAMP);

        String debit_key = Objects.requireNonNull(mDatabase.push().getKey());
        mDatabase.child("pin").child(upperMobile).child("debit").child(debit_key).updateChildren(userdebit).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    Map<String, Object> userdata = new HashMap<>();
                    userdata.put("mobile", userMobile);
                    userdata.put("password", SessionManager.hash_password(userMobile, user_password.getText().toString().trim()));
                    userdata.put("upper", upperMobile);
                    userdata.put("upper_second", upper_second);
                    // upper_third is stored alongside upper and upper_second.
                    userdata.put("upper_third", upper_third);
                    userdata.put("timestamp", ServerValue.TIMESTAMP);

                    mDatabase.child("Users").child(userMobile).updateChildren(userdata).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                registerUser_onSql();
                            }else {
                                progressDialog.dismiss();
                                // Removes the three credit entries and this debit after a failed
                                // user write.
                                undo_joining(debit_key, upperMobile, upper_second, upper_third);
                                Toast.makeText(UserRegistrationActivity.this,"Joining Failed",Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                }else {
                    progressDialog.dismiss();
                    // Removes only the three credit entries, since the debit itself failed.
                    undo_joining(null, upperMobile, upper_second, upper_third);
                    Toast.makeText(UserRegistrationActivity.this,"Joining Failed",Toast.LENGTH_LONG).show();

                }
            }
        });
    }

    /**
     * PIN gate for a four-level chain. Same balance rule on upperMobile; on success it calls
     * transaction_history_fourth.
     */
    private void setDatabase_fourth_Refer(String upper_second,String upper_third, String upper_fourth) {
        mDatabase.child("pin").child(upperMobile).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()){
                    int cr_total = 0,dr_total = 0;
                    for (DataSnapshot snapshot1 : snapshot.child("credit").getChildren()){
                        // Same parsing rules: map entries, and counts stored as strings or
                        // numbers.
                        Object count = Objects.requireNonNull((Map) snapshot1.getValue()).get("count");
                        if (count==null){
                            continue;
                        } else {
                            cr_total += Integer.parseInt(String.valueOf(count));
                        }
                    }
                    for (DataSnapshot snapshot1 : snapshot.child("debit").getChildren()){
                        Object count = Objects.requireNonNull((Map) snapshot1.getValue()).get("count");
                        if (count==null){
                            continue;
                        } else {
                            dr_total += Integer.parseInt(String.valueOf(count));
                        }
                    }
                    // Strict test: the referrer needs at least one unspent PIN.
                    if (cr_total>dr_total){
                        transaction_history_fourth(upper_second,upper_third,upper_fourth);
                    } else {
                        progressDialog.dismiss();
                        Toast.makeText(UserRegistrationActivity.this,"You don't have enough PIN",Toast.LENGTH_LONG).show();
                    }
                } else {
                    progressDialog.dismiss();
                    Toast.makeText(UserRegistrationActivity.this,"You don't have enough PIN",Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                progressDialog.dismiss();
                Toast.makeText(UserRegistrationActivity.this,error.getMessage(),Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * Writes credits for four levels under one u_key: 50, 20, 9 and 3. The total is 82 per
     * joining.
     */
    private void transaction_history_fourth(String upper_second,String upper_third, String upper_fourth) {
        u_key = mDatabase.push().getKey();
        Map<String, Object> userHistory = new HashMap<>();
        userHistory.put(upperMobile+"/"+u_key+"/type", "credit");
        userHistory.put(upperMobile+"/"+u_key+"/amount", "50");
        userHistory.put(upperMobile+"/"+u_key+"/purpose", "Refer");
        userHistory.put(upperMobile+"/"+u_key+"/refer", userMobile);
        userHistory.put(upperMobile+"/"+u_key+"/timestamp", ServerValue.TIMESTAMP);
        userHistory.put(upper_second+"/"+u_key+"/type", "credit");
        userHistory.put(upper_second+"/"+u_key+"/amount", "20");
        userHistory.put(upper_second+"/"+u_key+"/purpose", "Refer");
        userHistory.put(upper_second+"/"+u_key+"/refer", userMobile);
        userHistory.put(upper_second+"/"+u_key+"/timestamp", ServerValue.TIMESTAMP);
        userHistory.put(upper_third+"/"+u_key+"/type", "credit");
        userHistory.put(upper_third+"/"+u_key+"/amount", "9");
        userHistory.put(upper_third+"/"+u_key+"/purpose", "Refer");
        userHistory.put(upper_third+"/"+u_key+"/refer", userMobile);
        userHistory.put(upper_third+"/"+u_key+"/timestamp", ServerValue.TIMESTAMP);
        // The fourth ancestor's entry has the same five fields as the others.
        userHistory.put(upper_fourth+"/"+u_key+"/type", "credit");
        // Level four receives 3.
        userHistory.put(upper_fourth+"/"+u_key+"/amount", "3");
        userHistory.put(upper_fourth+"/"+u_key+"/purpose", "Refer");
        userHistory.put(upper_fourth+"/"+u_key+"/refer", userMobile);
        userHistory.put(upper_fourth+"/"+u_key+"/timestamp", ServerValue.TIMESTAMP);

        // The debit runs only after all twenty paths are written.
        mDatabase.child("transaction").updateChildren(userHistory).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()){
                    debit_fourth_Refer(upper_second,upper_third,upper_fourth);
                } else {
                    progressDialog.dismiss();
                    Toast.makeText(UserRegistrationActivity.this,"Joining Failed",Toast.LENGTH_LONG).show();
                }
            }
        });
    }
    /**
     * Four-level debit and user write. Rollback passes all four credited mobiles.
     */
    private void debit_fourth_Refer(String upper_second,String upper_third, String upper_fourth) {
        Map<String, Object> userdebit = new HashMap<>();
        userdebit.put("count", "1");
        userdebit.put("causes", "joining for "+ userMobile);
        userdebit.put("timestamp", ServerValue.TIMESTAMP);

        String debit_key = Objects.requireNonNull(mDatabase.push().getKey());
        mDatabase.child("pin").child(upperMobile).child("debit").child(debit_key).updateChildren(userdebit).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    Map<String, Object> userdata = new HashMap<>();
                    userdata.put("mobile", userMobile);
                    userdata.put("password", SessionManager.hash_password(userMobile, user_password.getText().toString().trim()));
                    userdata.put("upper", upperMobile);
                    userdata.put("upper_second", upper_second);
                    userdata.put("upper_third", upper_third);
                    // upper_fourth joins the chain fields on the new user's record.
                    userdata.put("upper_fourth", upper_fourth);
                    userdata.put("timestamp", ServerValue.TIMESTAMP);

                    mDatabase.child("Users").child(userMobile).updateChildren(userdata).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                registerUser_onSql();
                            }else {
                                progressDialog.dismiss();
                                // Undo covers all four credit entries plus this debit.
                                undo_joining(debit_key, upperMobile, upper_second, upper_third, upper_fourth);
                                Toast.makeText(UserRegistrationActivity.this,"Joining Failed",Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                }else {
                    progressDialog.dismiss();
                    // Undo covers the four credit entries only.
                    undo_joining(null, upperMobile, upper_second, upper_third, upper_fourth);
                    Toast.makeText(UserRegistrationActivity.this,"Joining Failed",Toast.LENGTH_LONG).show();

                }
            }
        });
    }

    /**
     * PIN gate for a five-level chain. Same balance rule on upperMobile; on success it calls
     * transaction_history_fifth.
     */
    private void setDatabase_fifth_Refer(String upper_second,String upper_third, String upper_fourth,String upper_fifth) {
        mDatabase.child("pin").child(upperMobile).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()){
                    int cr_total = 0,dr_total = 0;
                    for (DataSnapshot snapshot1 : snapshot.child("credit").getChildren()){
                        // Same parsing rules as the other PIN gates.
                        Object count = Objects.requireNonNull((Map) snapshot1.getValue()).get("count");
                        if (count==null){
                            continue;
                        } else {
                            cr_total += Integer.parseInt(String.valueOf(count));
                        }
                    }
                    for (DataSnapshot snapshot1 : snapshot.child("debit").getChildren()){
                        Object count = Objects.requireNonNull((Map) snapshot1.getValue()).get("count");
                        if (count==null){
                            continue;
                        } else {
                            dr_total += Integer.parseInt(String.valueOf(count));
                        }
                    }
                    // Strict test: the referrer needs at least one unspent PIN.
                    if (cr_total>dr_total){
                        transaction_history_fifth(upper_second,upper_third,upper_fourth,upper_fifth);
                    } else {
                        progressDialog.dismiss();
                        Toast.makeText(UserRegistrationActivity.this,"You don't have enough PIN",Toast.LENGTH_LONG).show();
                    }
                } else {
                    progressDialog.dismiss();
                    Toast.makeText(UserRegistrationActivity.this,"You don't have enough PIN",Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                progressDialog.dismiss();
                Toast.makeText(UserRegistrationActivity.this,error.getMessage(),Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * Writes credits for five levels under one u_key: 50, 20, 9, 3 and 2. The total is 84 per
     * joining.
     */
    private void transaction_history_fifth(String upper_second,String upper_third, String upper_fourth, String upper_fifth) {
        u_key = mDatabase.push().getKey();
        Map<String, Object> userHistory = new HashMap<>();
        userHistory.put(upperMobile+"/"+u_key+"/type", "credit");
        userHistory.put(upperMobile+"/"+u_key+"/amount", "50");
        userHistory.put(upperMobile+"/"+u_key+"/purpose", "Refer");
        userHistory.put(upperMobile+"/"+u_key+"/refer", userMobile);
        userHistory.put(upperMobile+"/"+u_key+"/timestamp", ServerValue.TIMESTAMP);
        userHistory.put(upper_second+"/"+u_key+"/type", "credit");
        userHistory.put(upper_second+"/"+u_key+"/amount", "20");
        userHistory.put(upper_second+"/"+u_key+"/purpose", "Refer");
        userHistory.put(upper_second+"/"+u_key+"/refer", userMobile);
        userHistory.put(upper_second+"/"+u_key+"/timestamp", ServerValue.TIMESTAMP);
        userHistory.put(upper_third+"/"+u_key+"/type", "credit");
        userHistory.put(upper_third+"/"+u_key+"/amount", "9");
        userHistory.put(upper_third+"/"+u_key+"/purpose", "Refer");
        userHistory.put(upper_third+"/"+u_key+"/refer", userMobile);
        userHistory.put(upper_third+"/"+u_key+"/timestamp", ServerValue.TIMESTAMP);
        userHistory.put(upper_fourth+"/"+u_key+"/type", "credit");
        userHistory.put(upper_fourth+"/"+u_key+"/amount", "3");
        userHistory.put(upper_fourth+"/"+u_key+"/purpose", "Refer");
        userHistory.put(upper_fourth+"/"+u_key+"/refer", userMobile);
        userHistory.put(upper_fourth+"/"+u_key+"/timestamp", ServerValue.TIMESTAMP);
        // The fifth ancestor's entry uses the same path shape.
        userHistory.put(upper_fifth+"/"+u_key+"/type", "credit");
        // Level five receives 2.
        userHistory.put(upper_fifth+"/"+u_key+"/amount", "2");
        userHistory.put(upper_fifth+"/"+u_key+"/purpose", "Refer");
        userHistory.put(upper_fifth+"/"+u_key+"/refer", userMobile);
        userHistory.put(upper_fifth+"/"+u_key+"/timestamp", ServerValue.TIMESTAMP);

        // The debit follows only a successful credit write.
        mDatabase.child("transaction").updateChildren(userHistory).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()){
                    debit_fifth_Refer(upper_second,upper_third,upper_fourth,upper_fifth);
                } else {
                    progressDialog.dismiss();
                    Toast.makeText(UserRegistrationActivity.this,"Joining Failed",Toast.LENGTH_LONG).show();
                }
            }
        });
    }
    /**
     * Five-level debit and user write, with the same undo rules as the other debit methods.
     */
    private void debit_fifth_Refer(String upper_second,String upper_third, String upper_fourth, String upper_fifth) {
        Map<String, Object> userdebit = new HashMap<>();
        userdebit.put("count", "1");
        userdebit.put("causes", "joining for "+ userMobile);
        userdebit.put("timestamp", ServerValue.TIMESTAMP);

        String debit_key = Objects.requireNonNull(mDatabase.push().getKey());
        mDatabase.child("pin").child(upperMobile).child("debit").child(debit_key).updateChildren(userdebit).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    Map<String, Object> userdata = new HashMap<>();
                    userdata.put("mobile", userMobile);
                    userdata.put("password", SessionManager.hash_password(userMobile, user_password.getText().toString().trim()));
                    userdata.put("upper", upperMobile);
                    userdata.put("upper_second", upper_second);
                    userdata.put("upper_third", upper_third);
                    userdata.put("upper_fourth", upper_fourth);
                    // upper_fifth joins the stored chain fields.
                    userdata.put("upper_fifth", upper_fifth);
                    userdata.put("timestamp", ServerValue.TIMESTAMP);

                    mDatabase.child("Users").child(userMobile).updateChildren(userdata).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                registerUser_onSql();
                            }else {
                                progressDialog.dismiss();
                                // Undo covers all five credit entries plus this debit.
                                undo_joining(debit_key, upperMobile, upper_second, upper_third, upper_fourth, upper_fifth);
                                Toast.makeText(UserRegistrationActivity.this,"Joining Failed",Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                }else {
                    progressDialog.dismiss();
                    // Undo covers the five credit entries only.
                    undo_joining(null, upperMobile, upper_second, upper_third, upper_fourth, upper_fifth);
                    Toast.makeText(UserRegistrationActivity.this,"Joining Failed",Toast.LENGTH_LONG).show();

                }
            }
        });
    }

    /**
     * PIN gate for a six-level chain. Same balance rule on upperMobile; on success it calls
     * transaction_history_sixth.
     */
    private void setDatabase_six_Refer(String upper_second,String upper_third, String upper_fourth,String upper_fifth, String upper_sixth) {
        mDatabase.child("pin").child(upperMobile).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()){
                    int cr_total = 0,dr_total = 0;
                    for (DataSnapshot snapshot1 : snapshot.child("credit").getChildren()){
                        // Same parsing rules as the other PIN gates.
                        Object count = Objects.requireNonNull((Map) snapshot1.getValue()).get("count");
                        if (count==null){
                            continue;
                        } else {
                            cr_total += Integer.parseInt(String.valueOf(count));
                        }
                    }
                    for (DataSnapshot snapshot1 : snapshot.child("debit").getChildren()){
                        Object count = Objects.requireNonNull((Map) snapshot1.getValue()).get("count");
                        if (count==null){
                            continue;
                        } else {
                            dr_total += Integer.parseInt(String.valueOf(count));
                        }
                    }
                    // Strict test: the referrer needs at least one unspent PIN.
                    if (cr_total>dr_total){
                        transaction_history_sixth(upper_second,upper_third,upper_fourth,upper_fifth,upper_sixth);
                    } else {
                        progressDialog.dismiss();
                        Toast.makeText(UserRegistrationActivity.this,"You don't have enough PIN",Toast.LENGTH_LONG).show();
                    }
                } else {
                    progressDialog.dismiss();
                    Toast.makeText(UserRegistrationActivity.this,"You don't have enough PIN",Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                progressDialog.dismiss();
                Toast.makeText(UserRegistrationActivity.this,error.getMessage(),Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * Writes credits for six levels under one u_key: 50, 20, 9, 3, 2 and 1. The total is 85 per
     * joining.
     */
    private void transaction_history_sixth(String upper_second,String upper_third, String upper_fourth, String upper_fifth, String upper_sixth) {
        u_key = mDatabase.push().getKey();
        Map<String, Object> userHistory = new HashMap<>();
        userHistory.put(upperMobile+"/"+u_key+"/type", "credit");
        userHistory.put(upperMobile+"/"+u_key+"/amount", "50");
        userHistory.put(upperMobile+"/"+u_key+"/purpose", "Refer");
        userHistory.put(upperMobile+"/"+u_key+"/refer", userMobile);
        userHistory.put(upperMobile+"/"+u_key+"/timestamp", ServerValue.TIMESTAMP);
        userHistory.put(upper_second+"/"+u_key+"/type", "credit");
        userHistory.put(upper_second+"/"+u_key+"/amount", "20");
        userHistory.put(upper_second+"/"+u_key+"/purpose", "Refer");
        userHistory.put(upper_second+"/"+u_key+"/refer", userMobile);
        userHistory.put(upper_second+"/"+u_key+"/timestamp", ServerValue.TIMESTAMP);
        userHistory.put(upper_third+"/"+u_key+"/type", "credit");
        userHistory.put(upper_third+"/"+u_key+"/amount", "9");
        userHistory.put(upper_third+"/"+u_key+"/purpose", "Refer");
        userHistory.put(upper_third+"/"+u_key+"/refer", userMobile);
        userHistory.put(upper_third+"/"+u_key+"/timestamp", ServerValue.TIMESTAMP);
        userHistory.put(upper_fourth+"/"+u_key+"/type", "credit");
        userHistory.put(upper_fourth+"/"+u_key+"/amount", "3");
        userHistory.put(upper_fourth+"/"+u_key+"/purpose", "Refer");
        userHistory.put(upper_fourth+"/"+u_key+"/refer", userMobile);
        userHistory.put(upper_fourth+"/"+u_key+"/timestamp", ServerValue.TIMESTAMP);
        userHistory.put(upper_fifth+"/"+u_key+"/type", "credit");
        userHistory.put(upper_fifth+"/"+u_key+"/amount", "2");
        userHistory.put(upper_fifth+"/"+u_key+"/purpose", "Refer");
        userHistory.put(upper_fifth+"/"+u_key+"/refer", userMobile);
        userHistory.put(upper_fifth+"/"+u_key+"/timestamp", ServerValue.TIMESTAMP);
        // The sixth ancestor's entry uses the same path shape.
        userHistory.put(upper_sixth+"/"+u_key+"/type", "credit");
        // Level six receives 1.
        userHistory.put(upper_sixth+"/"+u_key+"/amount", "1");
        userHistory.put(upper_sixth+"/"+u_key+"/purpose", "Refer");
        userHistory.put(upper_sixth+"/"+u_key+"/refer", userMobile);
        userHistory.put(upper_sixth+"/"+u_key+"/timestamp", ServerValue.TIMESTAMP);

        // The debit follows only a successful credit write.
        mDatabase.child("transaction").updateChildren(userHistory).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()){
                    debit_sixth_Refer(upper_second,upper_third,upper_fourth,upper_fifth,upper_sixth);
                } else {
                    progressDialog.dismiss();
                    Toast.makeText(UserRegistrationActivity.this,"Joining Failed",Toast.LENGTH_LONG).show();
                }
            }
        });
    }
    /**
     * Six-level debit and user write, with the same undo rules as the other debit methods.
     */
    private void debit_sixth_Refer(String upper_second,String upper_third, String upper_fourth, String upper_fifth, String upper_sixth) {
        Map<String, Object> userdebit = new HashMap<>();
        userdebit.put("count", "1");
        userdebit.put("causes", "joining for "+ userMobile);
        userdebit.put("timestamp", ServerValue.TIMESTAMP);

        String debit_key = Objects.requireNonNull(mDatabase.push().getKey());
        mDatabase.child("pin").child(upperMobile).child("debit").child(debit_key).updateChildren(userdebit).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    Map<String, Object> userdata = new HashMap<>();
                    userdata.put("mobile", userMobile);
                    userdata.put("password", SessionManager.hash_password(userMobile, user_password.getText().toString().trim()));
                    userdata.put("upper", upperMobile);
                    userdata.put("upper_second", upper_second);
                    userdata.put("upper_third", upper_third);
                    userdata.put("upper_fourth", upper_fourth);
                    userdata.put("upper_fifth", upper_fifth);
                    // upper_sixth joins the stored chain fields.
                    userdata.put("upper_sixth", upper_sixth);
                    userdata.put("timestamp", ServerValue.TIMESTAMP);

                    mDatabase.child("Users").child(userMobile).updateChildren(userdata).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                registerUser_onSql();
                            }else {
                                progressDialog.dismiss();
                                // Undo covers all six credit entries plus this debit.
                                undo_joining(debit_key, upperMobile, upper_second, upper_third, upper_fourth, upper_fifth, upper_sixth);
                                Toast.makeText(UserRegistrationActivity.this,"Joining Failed",Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                }else {
                    progressDialog.dismiss();
                    // Undo covers the six credit entries only.
                    undo_joining(null, upperMobile, upper_second, upper_third, upper_fourth, upper_fifth, upper_sixth);
                    Toast.makeText(UserRegistrationActivity.this,"Joining Failed",Toast.LENGTH_LONG).show();

                }
            }
        });
    }

    /**
     * PIN gate for the deepest chain, with seven credited levels. Same balance rule on
     * upperMobile; on success it calls transaction_history_seventh.
     */
    private void setDatabase_seven_Refer(String upper_second,String upper_third, String upper_fourth,String upper_fifth, String upper_sixth, String upper_seventh) {
        mDatabase.child("pin").child(upperMobile).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()){
                    int cr_total = 0,dr_total = 0;
                    for (DataSnapshot snapshot1 : snapshot.child("credit").getChildren()){
                        // Same parsing rules as the other PIN gates.
                        Object count = Objects.requireNonNull((Map) snapshot1.getValue()).get("count");
                        if (count==null){
                            continue;
                        } else {
                            cr_total += Integer.parseInt(String.valueOf(count));
                        }
                    }
                    for (DataSnapshot snapshot1 : snapshot.child("debit").getChildren()){
                        Object count = Objects.requireNonNull((Map) snapshot1.getValue()).get("count");
                        if (count==null){
                            continue;
                        } else {
                            dr_total += Integer.parseInt(String.valueOf(count));
                        }
                    }
                    // Strict test: the referrer needs at least one unspent PIN.
                    if (cr_total>dr_total){
                        transaction_history_seventh(upper_second,upper_third,upper_fourth,upper_fifth,upper_sixth,upper_seventh);
                    } else {
                        progressDialog.dismiss();
                        Toast.makeText(UserRegistrationActivity.this,"You don't have enough PIN",Toast.LENGTH_LONG).show();
                    }
                } else {
                    progressDialog.dismiss();
                    Toast.makeText(UserRegistrationActivity.this,"You don't have enough PIN",Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                progressDialog.dismiss();
                Toast.makeText(UserRegistrationActivity.this,error.getMessage(),Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * Writes credits for seven levels under one u_key: 50, 20, 9, 3, 2, 1 and 1. The total is 86
     * per joining, the largest payout this class writes.
     */
    private void transaction_history_seventh(String upper_second,String upper_third, String upper_fourth, String upper_fifth, String upper_sixth, String upper_seventh) {
        u_key = mDatabase.push().getKey();
        Map<String, Object> userHistory = new HashMap<>();
        userHistory.put(upperMobile+"/"+u_key+"/type", "credit");
        userHistory.put(upperMobile+"/"+u_key+"/amount", "50");
        userHistory.put(upperMobile+"/"+u_key+"/purpose", "Refer");
        userHistory.put(upperMobile+"/"+u_key+"/refer", userMobile);
        userHistory.put(upperMobile+"/"+u_key+"/timestamp", ServerValue.TIMESTAMP);
        userHistory.put(upper_second+"/"+u_key+"/type", "credit");
        userHistory.put(upper_second+"/"+u_key+"/amount", "20");
        userHistory.put(upper_second+"/"+u_key+"/purpose", "Refer");
        userHistory.put(upper_second+"/"+u_key+"/refer", userMobile);
        userHistory.put(upper_second+"/"+u_key+"/timestamp", ServerValue.TIMESTAMP);
        userHistory.put(upper_third+"/"+u_key+"/type", "credit");
        userHistory.put(upper_third+"/"+u_key+"/amount", "9");
        userHistory.put(upper_third+"/"+u_key+"/purpose", "Refer");
        userHistory.put(upper_third+"/"+u_key+"/refer", userMobile);
        userHistory.put(upper_third+"/"+u_key+"/timestamp", ServerValue.TIMESTAMP);
        userHistory.put(upper_fourth+"/"+u_key+"/type", "credit");
        userHistory.put(upper_fourth+"/"+u_key+"/amount", "3");
        userHistory.put(upper_fourth+"/"+u_key+"/purpose", "Refer");
        userHistory.put(upper_fourth+"/"+u_key+"/refer", userMobile);
        userHistory.put(upper_fourth+"/"+u_key+"/timestamp", ServerValue.TIMESTAMP);
        userHistory.put(upper_fifth+"/"+u_key+"/type", "credit");
        userHistory.put(upper_fifth+"/"+u_key+"/amount", "2");
        userHistory.put(upper_fifth+"/"+u_key+"/purpose", "Refer");
        userHistory.put(upper_fifth+"/"+u_key+"/refer", userMobile);
        userHistory.put(upper_fifth+"/"+u_key+"/timestamp", ServerValue.TIMESTAMP);
        userHistory.put(upper_sixth+"/"+u_key+"/type", "credit");
        userHistory.put(upper_sixth+"/"+u_key+"/amount", "1");
        userHistory.put(upper_sixth+"/"+u_key+"/purpose", "Refer");
        userHistory.put(upper_sixth+"/"+u_key+"/refer", userMobile);
        userHistory.put(upper_sixth+"/"+u_key+"/timestamp", ServerValue.TIMESTAMP);
        // The seventh ancestor is the "upper" read from level six. It was never looked up in
        // Users, yet it still gets an entry here.
        userHistory.put(upper_seventh+"/"+u_key+"/type", "credit");
        // Level seven receives 1, the same as level six.
        userHistory.put(upper_seventh+"/"+u_key+"/amount", "1");
        userHistory.put(upper_seventh+"/"+u_key+"/purpose", "Refer");
        userHistory.put(upper_seventh+"/"+u_key+"/refer", userMobile);
        userHistory.put(upper_seventh+"/"+u_key+"/timestamp", ServerValue.TIMESTAMP);

        // All thirty-five paths go in one update, so they are written together or not at all.
        mDatabase.child("transaction").updateChildren(userHistory).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()){
                    debit_seventh_Refer(upper_second,upper_third,upper_fourth,upper_fifth,upper_sixth,upper_seventh);
                } else {
                    progressDialog.dismiss();
                    Toast.makeText(UserRegistrationActivity.this,"Joining Failed",Toast.LENGTH_LONG).show();
                }
            }
        });
    }
    /**
     * Seven-level debit and user write, with the same undo rules as the other debit methods.
     */
    private void debit_seventh_Refer(String upper_second,String upper_third, String upper_fourth, String upper_fifth, String upper_sixth,String upper_seventh) {
        Map<String, Object> userdebit = new HashMap<>();
        userdebit.put("count", "1");
        userdebit.put("causes", "joining for "+ userMobile);
        userdebit.put("timestamp", ServerValue.TIMESTAMP);

        String debit_key = Objects.requireNonNull(mDatabase.push().getKey());
        mDatabase.child("pin").child(upperMobile).child("debit").child(debit_key).updateChildren(userdebit).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    Map<String, Object> userdata = new HashMap<>();
                    userdata.put("mobile", userMobile);
                    userdata.put("password", SessionManager.hash_password(userMobile, user_password.getText().toString().trim()));
                    userdata.put("upper", upperMobile);
                    userdata.put("upper_second", upper_second);
                    userdata.put("upper_third", upper_third);
                    userdata.put("upper_fourth", upper_fourth);
                    userdata.put("upper_fifth", upper_fifth);
                    userdata.put("upper_sixth", upper_sixth);
                    // upper_seventh completes the seven stored chain fields on the new user.
                    userdata.put("upper_seventh", upper_seventh);
                    userdata.put("timestamp", ServerValue.TIMESTAMP);

                    mDatabase.child("Users").child(userMobile).updateChildren(userdata).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                registerUser_onSql();
                            }else {
                                progressDialog.dismiss();
                                // Undo covers all seven credit entries plus this debit.
                                undo_joining(debit_key, upperMobile, upper_second, upper_third, upper_fourth, upper_fifth, upper_sixth, upper_seventh);
                                Toast.makeText(UserRegistrationActivity.this,"Joining Failed",Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                }else {
                    progressDialog.dismiss();
                    // Undo covers the seven credit entries only.
                    undo_joining(null, upperMobile, upper_second, upper_third, upper_fourth, upper_fifth, upper_sixth, upper_seventh);
                    Toast.makeText(UserRegistrationActivity.this,"Joining Failed",Toast.LENGTH_LONG).show();

                }
            }
        });
    }

    // Takes back the Refer credits of a joining whose PIN debit or user write failed, and the debit once written
    private void undo_joining(String debit_key, String... uppers) {
        // Setting a path to null in a multi-path update deletes that node. The deletions for every
        // credited mobile are therefore sent as one request.
        Map<String, Object> undo = new HashMap<>();
        for (String upper : uppers) {
            // Relies on u_key still holding the key from the transaction_history_* call of the
            // same joining. Starting another batch in between would point these deletions at the
            // newer entries.
            undo.put("transaction/"+upper+"/"+u_key, null);
        }
        // A debit path is added only when a key is given. The debit always lives under the direct
        // referrer's pin node, which comes from the field rather than from the uppers list.
        if (debit_key != null) {
            undo.put("pin/"+upperMobile+"/debit/"+debit_key, null);
        }
        // The result of the delete is not observed. The user has already been told the joining
        // failed, whether or not this cleanup succeeds.
        mDatabase.updateChildren(undo);
    }

    /**
     * Last step of a successful joining, reached only after the user record is written. It reads
     * the password box again and trims it before posting.
     */
    private void registerUser_onSql() {
        register_onsql(userMobile, user_password.getText().toString().trim());
    }
    /**
     * Posts the new user's mobile and password as form parameters to REGISTER_URL. The server's
     * reply ends the flow: success text is shown in a dialog that closes the activity, and a
     * Volley error shows a toast.
     */
    private void register_onsql(final String mobile, final String pass) {

        // The dialog is still showing from add_user; only its text changes here, so the same
        // blocking dialog spans the HTTP call.
        progressDialog.setMessage("Please wait....");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        // A StringRequest hands the raw response body to onResponse. Any text the server returns
        // is therefore shown to the user as-is.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, REGISTER_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        AlertDialog.Builder builder = new AlertDialog.Builder(UserRegistrationActivity.this);
                        // The message is the server's reply verbatim; this code does not parse it
                        // for success or failure.
                        builder.setMessage(response);
                        builder.setTitle("EDS");
                        // Not cancelable, so Ok is the only way out, and it finishes the activity
                        // and returns to the previous screen.
                        builder.setCancelable(false);
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                        builder.show();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On an HTTP or network error the Firebase records written earlier stay in
                        // place, and the screen remains open with the error text in a toast.
                        progressDialog.dismiss();
                        Toast.makeText(UserRegistrationActivity.this, error.toString(), Toast.LENGTH_LONG).show();
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("mobile", mobile);
                params.put("password", pass);
                return params;
            }
        };

        // A new queue is created for this single request, with its own worker threads.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // Once the one request reports REQUEST_FINISHED, the queue is stopped so its threads do
        // not outlive the request. This listener must be registered before add, so the finish
        // event is not missed.
        requestQueue.addRequestEventListener((queued, event) -> { if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) requestQueue.stop(); });
        requestQueue.add(stringRequest);
    }

}
