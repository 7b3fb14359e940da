/*
 * Registers a new member under a sponsor mobile through a chain of asynchronous steps, each one
 * started from the success callback of the step before it. The add button first checks the
 * password on the device. Then pin_check compares the sponsor's PIN credits with its debits, and
 * user_already_exits_check looks for an existing Users record with the same mobile. After that,
 * pin_debit_user_join writes one PIN debit and the member record, transaction_and_refer_bonus
 * credits seven upline mobiles, and register_onsql posts the mobile and password to a configured
 * URL. The progress dialog, debit_key and the mobiles taken from the intent are shared by all
 * these steps. When the member or bonus write fails, the earlier Firebase writes are deleted
 * again.
 */
package com.zalvilia.zalvilia.business_activity;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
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

public class AddUserActivity extends AppCompatActivity {

    private FirebaseAuth mAuth;
    private DatabaseReference mDatabase;
    private String userMobile;
    /**
     * Mobiles of the sponsor and six further upline levels, read from the intent extras in
     * onCreate; upperMobile also keys the PIN ledger, and each of the seven gets its own bonus
     * entry.
     */
    private String upperMobile,upperSecond,upperThird,upperFourth,upperFifth,upperSixth,upperSeventh;
    private ProgressDialog progressDialog;
    private EditText user_mobile,user_password,user_c_password,upper_mobile;
    /**
     * REGISTER_URL is the POST target read from the reg_url preference. debit_key holds the push
     * key of the PIN debit, so later failure handlers can delete exactly that entry.
     */
    private String REGISTER_URL, debit_key;
    private Button user_add;
    private SharedPreferences pref;
    SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_user);
        sessionManager=new SessionManager(getApplicationContext());
        mDatabase= FirebaseDatabase.getInstance().getReference();
        progressDialog=new ProgressDialog(this);

        user_mobile=findViewById(R.id.user_mobile);
        user_password=findViewById(R.id.user_password);
        user_c_password=findViewById(R.id.user_c_password);
        upper_mobile=findViewById(R.id.upper_mobile);
        user_add=findViewById(R.id.user_add);

        mAuth= FirebaseAuth.getInstance();
        // Any Firebase Auth session ends as soon as the screen opens; nothing later in this
        // activity signs in again.
        mAuth.signOut();


        pref = getApplicationContext().getSharedPreferences("MobileNoStore", MODE_PRIVATE);
        // Null if reg_url was never stored; it is only used later, as the request URL in
        // register_onsql.
        REGISTER_URL=pref.getString("reg_url",null);


        // requireNonNull makes a launch without any extras fail here, while individual keys that
        // are missing from the bundle still come back as null.
        userMobile= Objects.requireNonNull(getIntent().getExtras()).getString("mobile");
        upperMobile=getIntent().getExtras().getString("upperMobile");
        upperSecond=getIntent().getExtras().getString("upperSecond");
        upperThird=getIntent().getExtras().getString("upperThird");
        upperFourth=getIntent().getExtras().getString("upperFourth");
        upperFifth=getIntent().getExtras().getString("upperFifth");
        upperSixth=getIntent().getExtras().getString("upperSixth");
        upperSeventh=getIntent().getExtras().getString("upperSeventh");

        user_mobile.setText(userMobile);
        upper_mobile.setText(upperMobile);

        user_add.setOnClickListener(v->{
            String password=user_password.getText().toString();
            String cPassword=user_c_password.getText().toString();

            // Length is checked on the untrimmed text and the range is inclusive: "abc" is
            // rejected and "abcd" passes. The value is trimmed later before it is hashed and
            // posted, so " abcd " passes here at length 6 but is stored as "abcd".
            if (password.equals("") || password.length()<4 || password.length()>20){
                Toast.makeText(this, "Password should be from 4 to 20 characters", Toast.LENGTH_LONG).show();
            }
            else if(!password.equals(cPassword)){
                Toast.makeText(this, "Password mismatch", Toast.LENGTH_LONG).show();
            }
            else pin_check();

        });
    }

    /**
     * Reads the sponsor's whole pin node once and lets the join continue only when the summed
     * credit counts exceed the summed debit counts, which means at least one PIN is still unused.
     */
    private void pin_check() {
        progressDialog.setTitle("EDS");
        progressDialog.setMessage("Checking your available pin");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        mDatabase.child("pin").child(upperMobile).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if(snapshot.exists()){
                    int credit_count=0;
                    int debit_count=0;
                    // Each child is read as a map, and entries without a count field are skipped.
                    // The count is parsed from its text form, so it may be stored as a string or a
                    // number. Example: credits 5 and 3 against debits totalling 7 gives 8 > 7, so
                    // the flow continues; with debits totalling 8 it stops.
                    for(DataSnapshot ds : snapshot.child("credit").getChildren()) {
                        Object count = ((Map) Objects.requireNonNull(ds.getValue())).get("count");
                        if(count==null) continue;
                        credit_count += Integer.parseInt(String.valueOf(count));
                    }

                    for(DataSnapshot ds : snapshot.child("debit").getChildren()) {
                        Object count = ((Map) Objects.requireNonNull(ds.getValue())).get("count");
                        if(count==null) continue;

                        debit_count += Integer.parseInt(String.valueOf(count));
                    }

                    if (credit_count>debit_count) {
                        user_already_exits_check();
                    } else {
                        progressDialog.dismiss();
                        Toast.makeText(AddUserActivity.this, "You don't have enough PIN", Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    progressDialog.dismiss();
                    Toast.makeText(AddUserActivity.this, "You don't have enough PIN", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                progressDialog.dismiss();
                Toast.makeText(AddUserActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Queries Users by the mobile field rather than by node key, and only an empty result lets the
     * join continue.
     */
    private void user_already_exits_check() {
        progressDialog.setMessage("User mobile number checking...");
        mDatabase.child("Users").orderByChild("mobile").equalTo(userMobile).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if(!snapshot.exists()) pin_debit_user_join();
                else {
                    progressDialog.dismiss();
                    Toast.makeText(AddUserActivity.this, "This Mobile Already register", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                progressDialog.dismiss();
                Toast.makeText(AddUserActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The debit is written before the member record, so the PIN is consumed first, and the member
     * write's failure branch deletes it again. Its count is the string "1", which the parse in
     * pin_check accepts.
     */
    private void pin_debit_user_join() {
        progressDialog.setMessage("Debited your pin for joining members");
        Map<String,Object> debit_map= new HashMap<>();
        debit_map.put("count","1");
        debit_map.put("causes","joining for "+userMobile);
        debit_map.put("timestamp", ServerValue.TIMESTAMP);
        // push() only generates a unique key on the device; the debit node itself is created by
        // the updateChildren call below.
        debit_key = Objects.requireNonNull(mDatabase.push().getKey());
        mDatabase.child("pin").child(upperMobile).child("debit").child(debit_key).updateChildren(debit_map)
        .addOnCompleteListener(task -> {
            if(task.isSuccessful()){
                progressDialog.setMessage("Credit USER in user-list");
                Map<String,Object> join_map = new HashMap<>();
                join_map.put("mobile",userMobile);
                // The trimmed password goes through SessionManager.hash_password, with the
                // member's mobile passed as the first argument.
                join_map.put("password",SessionManager.hash_password(userMobile, user_password.getText().toString().trim()));
                join_map.put("upper",upperMobile);
                join_map.put("upper_second",upperSecond);
                join_map.put("upper_third",upperThird);
                join_map.put("upper_fourth",upperFourth);
                join_map.put("upper_fifth",upperFifth);
                join_map.put("upper_sixth",upperSixth);
                join_map.put("upper_seventh",upperSeventh);
                join_map.put("timestamp", ServerValue.TIMESTAMP);

                // The member record is keyed by mobile, which matches the mobile field that
                // user_already_exits_check queries on.
                mDatabase.child("Users").child(userMobile).updateChildren(join_map).addOnCompleteListener(task1 -> {
                    if(task1.isSuccessful()){
                        transaction_and_refer_bonus();
                    }
                    else{
                        progressDialog.dismiss();
                        // Removes the debit written just before, so a failed member write does not
                        // use up the sponsor's PIN.
                        mDatabase.child("pin").child(upperMobile).child("debit").child(debit_key).removeValue();
                        Toast.makeText(AddUserActivity.this, "Joining Failed", Toast.LENGTH_LONG).show();
                    }
                });
            }
            else{
                progressDialog.dismiss();
                Toast.makeText(AddUserActivity.this, "Joining Failed", Toast.LENGTH_LONG).show();
            }
        });
    }

    // Credits the referral bonus to each of the seven upline levels under one transaction key
    private void transaction_and_refer_bonus() {
        // A single push key is shared by all seven entries, so the same id appears under each
        // upline mobile in the transaction node.
        String transaction_key = mDatabase.push().getKey();

        Map<String,Object> bonus_map = new HashMap<>();
        // Keys are slash paths relative to transaction, so updateChildren applies all of them as
        // one multi-path update. Amounts step down 50, 20, 9, 3, 2, 1, 1, totalling 86, and are
        // stored as strings. If two upline mobiles are equal, their keys collide and the later put
        // wins; for example, upperMobile equal to upperSecond leaves an amount of 20.
        bonus_map.put(upperMobile+"/"+transaction_key+"/type","credit");
        bonus_map.put(upperMobile+"/"+transaction_key+"/amount","50");
        bonus_map.put(upperMobile+"/"+transaction_key+"/purpose","Refer");
        bonus_map.put(upperMobile+"/"+transaction_key+"/refer",userMobile);
        bonus_map.put(upperMobile+"/"+transaction_key+"/timestamp", ServerValue.TIMESTAMP);

        bonus_map.put(upperSecond+"/"+transaction_key+"/type","credit");
        bonus_map.put(upperSecond+"/"+transaction_key+"/amount","20");
        bonus_map.put(upperSecond+"/"+transaction_key+"/purpose","Refer");
        bonus_map.put(upperSecond+"/"+transaction_key+"/refer",userMobile);
        bonus_map.put(upperSecond+"/"+transaction_key+"/timestamp", ServerValue.TIMESTAMP);

        bonus_map.put(upperThird+"/"+transaction_key+"/type","credit");
        bonus_map.put(upperThird+"/"+transaction_key+"/amount","9");
        bonus_map.put(upperThird+"/"+transaction_key+"/purpose","Refer");
        bonus_map.put(upperThird+"/"+transaction_key+"/refer",userMobile);
        bonus_map.put(upperThird+"/"+transaction_key+"/timestamp", ServerValue.TIMESTAMP);

        bonus_map.put(upperFourth+"/"+transaction_key+"/type","credit");
        bonus_map.put(upperFourth+"/"+transaction_key+"/amount","3");
        bonus_map.put(upperFourth+"/"+transaction_key+"/purpose","Refer");
        bonus_map.put(upperFourth+"/"+transaction_key+"/refer",userMobile);
        bonus_map.put(upperFourth+"/"+transaction_key+"/timestamp", ServerValue.TIMESTAMP);

        bonus_map.put(upperFifth+"/"+transaction_key+"/type","credit");
        bonus_map.put(upperFifth+"/"+transaction_key+"/amount","2");
        bonus_map.put(upperFifth+"/"+transaction_key+"/purpose","Refer");
        bonus_map.put(upperFifth+"/"+transaction_key+"/refer",userMobile);
        bonus_map.put(upperFifth+"/"+transaction_key+"/timestamp", ServerValue.TIMESTAMP);

        bonus_map.put(upperSixth+"/"+transaction_key+"/type","credit");
        bonus_map.put(upperSixth+"/"+transaction_key+"/amount","1");
        bonus_map.put(upperSixth+"/"+transaction_key+"/purpose","Refer");
        bonus_map.put(upperSixth+"/"+transaction_key+"/refer",userMobile);
        bonus_map.put(upperSixth+"/"+transaction_key+"/timestamp", ServerValue.TIMESTAMP);

        bonus_map.put(upperSeventh+"/"+transaction_key+"/type","credit");
        bonus_map.put(upperSeventh+"/"+transaction_key+"/amount","1");
        bonus_map.put(upperSeventh+"/"+transaction_key+"/purpose","Refer");
        bonus_map.put(upperSeventh+"/"+transaction_key+"/refer",userMobile);
        bonus_map.put(upperSeventh+"/"+transaction_key+"/timestamp", ServerValue.TIMESTAMP);


        mDatabase.child("transaction").updateChildren(bonus_map).addOnCompleteListener(task -> {
            if(task.isSuccessful()){
                progressDialog.setMessage("You have got 50 Rupees");
                registerUser_onSql();
            }
            else{
                // takes back the member and the PIN debit, written before the bonuses
                progressDialog.dismiss();
                // A null value in a multi-path update deletes that path, so the member record and
                // the PIN debit are removed in one write.
                Map<String,Object> undo_map = new HashMap<>();
                undo_map.put("Users/"+userMobile, null);
                undo_map.put("pin/"+upperMobile+"/debit/"+debit_key, null);
                mDatabase.updateChildren(undo_map);
                Toast.makeText(AddUserActivity.this, "Joining Failed", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void registerUser_onSql() {
        // Sends the same trimmed password that was hashed for Firebase, here in plain form, along
        // with the member's mobile.
        register_onsql(userMobile,user_password.getText().toString().trim());
    }

    /**
     * Posts mobile and password as form parameters through Volley. Any response text is shown in a
     * dialog that cannot be cancelled, and its Ok button closes the activity. An error only shows
     * a toast and keeps the screen open, and the Firebase member, debit and bonus entries stay
     * written.
     */
    private void register_onsql(String mobile, String password){
        progressDialog.setMessage("Please wait....");
        StringRequest stringRequest=new StringRequest(Request.Method.POST, REGISTER_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                AlertDialog.Builder bulider=new AlertDialog.Builder(AddUserActivity.this);
                bulider.setMessage(response);
                bulider.setTitle("EDS");
                bulider.setCancelable(false);
                bulider.setPositiveButton("Ok", (dialog, which) -> {
                    dialog.dismiss();
                    AddUserActivity.this.finish();
                });
                bulider.show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(AddUserActivity.this, error.toString(), Toast.LENGTH_LONG).show();
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> map=new HashMap<>();
                map.put("mobile",mobile);
                map.put("password", password);
                return map;
            }
        };
        // A new queue is created for each call, and this listener stops it once the single request
        // has finished.
        RequestQueue requestQueue= Volley.newRequestQueue(this);
        requestQueue.addRequestEventListener((queued, event) -> { if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) requestQueue.stop(); });
        requestQueue.add(stringRequest);
    }
}
