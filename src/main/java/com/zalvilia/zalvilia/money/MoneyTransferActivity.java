/*
 * Shows the logged-in user's wallet balance and moves money from that user to another mobile
 * number by writing entries under the Firebase "transaction" node. At start, credit_bal and then
 * debit_bal add up the user's "credit" and "debit" entries and show credit minus debit. A transfer
 * click runs through a chain of steps. filed_check validates the form, input_mobile_find_check
 * asks the server whether the recipient exists, and check_balance with debit_bal_check recount the
 * balance from the database. Then money_transfer_request writes the sender's debit and
 * amount_credit writes the recipient's credit under the same push key. Each step starts the next
 * from its async callback, and the progress dialog opened before the server call is dismissed by
 * whichever step ends the chain.
 */
package com.zalvilia.zalvilia.money;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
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
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

public class MoneyTransferActivity extends AppCompatActivity {

    private Button btn_money_transfer;
    private DatabaseReference mDatabase;
    private EditText credit_user_mobile;
    private EditText reenter_credit_user_mobile;
    private EditText debit_amount;
    private EditText money_transfer_password;
    /**
     * Running totals for the on-screen balance; only credit_bal and debit_bal add to them, and
     * they start at 0 with onCreate calling credit_bal once.
     */
    private double debit_sum=0;
    private double credit_sum=0;
    /**
     * Totals for the pre-transfer balance check only; check_balance zeroes both before each
     * recount, so repeated transfer attempts start from 0.
     */
    private double debit_sum_recharge=0;
    private double credit_sum_recharge=0;
    private TextView transfer_wallet_bal;
    SessionManager sessionManager;
    private ProgressDialog progressDialog;
    private SharedPreferences pref;
    /**
     * Keys the user's ledger path "transaction/<mobile>" in every query and write here; it is read
     * from the "MobileNoStore" preferences and is null if nothing was stored.
     */
    private String loggedUserMobile;
    /**
     * Stored hashed password that filed_check compares against the hash of the typed password.
     */
    private String logged_user_password;
    /**
     * Endpoint that receives the recipient number as the "mobile" POST field and answers whether
     * it exists.
     */
    private  String  EXITING_URL = "http://api.example/member/exiting_user.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money_transfer);

        mDatabase = FirebaseDatabase.getInstance().getReference();
        sessionManager = new SessionManager(getApplicationContext());
        progressDialog = new ProgressDialog(this);
        // Preferences are read before credit_bal runs, because its query path is built from
        // loggedUserMobile.
        pref = getApplicationContext().getSharedPreferences("MobileNoStore", MODE_PRIVATE);
        loggedUserMobile = pref.getString("mobile",null);
        logged_user_password = pref.getString("password",null);

        transfer_wallet_bal = findViewById(R.id.transfer_wallet_bal);
        credit_user_mobile = findViewById(R.id.credit_user_mobile);
        reenter_credit_user_mobile = findViewById(R.id.reenter_credit_user_mobile);
        debit_amount =  findViewById(R.id.debit_amount);
        money_transfer_password =  findViewById(R.id.money_transfer_password);

        btn_money_transfer = findViewById(R.id.btn_money_transfer);
        btn_money_transfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
             filed_check();
            }
        });

        // Called after the views are bound, since its callbacks write into transfer_wallet_bal.
        credit_bal();

    }



    // sum all credit transactions, then subtract the debits

    private void credit_bal() {

        // Single read of the user's entries whose "type" is "credit". Each child's "amount" goes
        // through String.valueOf before parsing, so numeric and string amounts both count, and
        // entries without an amount are skipped. For example, amounts 100 and "50.5" give
        // credit_sum 150.5. With no credit entries at all, 0.00 is shown and the debit query is
        // never made.
        mDatabase.child("transaction").child(loggedUserMobile).orderByChild("type").equalTo("credit").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    for (DataSnapshot amount_value : dataSnapshot.getChildren()) {
                        Map<String, Object> dataMap = (Map<String, Object>) amount_value.getValue();
                        Object amount = Objects.requireNonNull(dataMap).get("amount");
                        if (amount == null) {
                            continue;
                        }

                        double pvalue = Double.parseDouble(String.valueOf(amount));
                        credit_sum += pvalue;
                    }
                    // Debits are read only once the credit total is known, so both sums are ready
                    // together for the subtraction.
                    debit_bal(credit_sum);

                } else {

                    transfer_wallet_bal.setText("₹ 0.00");

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Toast.makeText(MoneyTransferActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }

        });
    }

    //debit balance
    private void debit_bal(final double credit_sum) {

        // Same summing as credit_bal over "debit" entries. With no debit entries, debit_sum keeps
        // its current value and the balance is just the credit total.
        mDatabase.child("transaction").child(loggedUserMobile).orderByChild("type").equalTo("debit").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    for (DataSnapshot amount_value : dataSnapshot.getChildren()) {

                        Map<String, Object> dataMap = (Map<String, Object>) amount_value.getValue();
                        Object amount = Objects.requireNonNull(dataMap).get("amount");
                        if (amount == null) {
                            continue;
                        }

                        double pvalue = Double.parseDouble(String.valueOf(amount));
                        debit_sum += pvalue;

                    }
                }

                // Example: credits 150.5 minus debits 20 gives 130.5, shown as "₹ 130.50";
                // String.format uses the default locale.
                double bal = credit_sum - debit_sum;
                transfer_wallet_bal.setText("₹ " + String.format("%.2f", bal));

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Toast.makeText(MoneyTransferActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

    }



    /**
     * Checks run in a fixed order, and the first failing one shows its toast and stops. Only when
     * every check passes does the server lookup start.
     */
    private void filed_check() {

        String c_mobile = this.credit_user_mobile.getText().toString();
        String r_c_mobile = this.reenter_credit_user_mobile.getText().toString();
        String d_amount = this.debit_amount.getText().toString();
        String transfer_password = this.money_transfer_password.getText().toString().trim();

        if(c_mobile.equals("")){
            Toast.makeText( this,"Please enter mobile",Toast.LENGTH_SHORT).show();
        }else if(c_mobile.length() < 10){
            Toast.makeText( this,"Mobile No. should be 10 digit",Toast.LENGTH_SHORT).show();
        }else if(c_mobile.equals(loggedUserMobile)){
            Toast.makeText( this,"You can't send money to your own account",Toast.LENGTH_SHORT).show();
        }else if(r_c_mobile.equals("")){
            Toast.makeText( this,"Please enter confirm mobile",Toast.LENGTH_SHORT).show();
        }else if(r_c_mobile.length() < 10){
            Toast.makeText( this,"Confirm mobile should be 10 digit",Toast.LENGTH_SHORT).show();
        }else if(!c_mobile.equals(r_c_mobile)){
            Toast.makeText( this,"Mobile No. mismatch",Toast.LENGTH_SHORT).show();
        }else if(d_amount.equals("")){
            Toast.makeText( this,"Please enter amount",Toast.LENGTH_SHORT).show();
        }else if(Integer.parseInt(d_amount) < 20){
            Toast.makeText( this,"Amount must be Rs 20 or More",Toast.LENGTH_SHORT).show();
        }else if(transfer_password.equals("")){
            Toast.makeText( this,"Please enter password",Toast.LENGTH_SHORT).show();
        }else if(transfer_password.length() < 4){
            Toast.makeText(this,"Password is at least 4 characters", Toast.LENGTH_SHORT).show();
        }else if(!logged_user_password.equals(SessionManager.hash_password(loggedUserMobile, transfer_password))) {
            Toast.makeText(MoneyTransferActivity.this,"Password mismatch",Toast.LENGTH_SHORT).show();
        }else{
            input_mobile_find_check(c_mobile);
        }



    }

    /**
     * Opens a non-cancelable progress dialog that stays up through the rest of the transfer chain,
     * then posts the recipient number.
     */
    private void input_mobile_find_check(final String user_mobile) {

        progressDialog.setMessage("Please wait...");
        progressDialog.setTitle("EDS");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, EXITING_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // Only this exact response body continues the transfer; any other body is
                        // reported as not found.
                        if (response.equals("mobile number found")) {

                            check_balance();

                        }else {

                            progressDialog.dismiss();
                            Toast.makeText(MoneyTransferActivity.this, "User Mobile not found", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Toast.makeText(MoneyTransferActivity.this, error.toString(), Toast.LENGTH_LONG).show();

                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("mobile", user_mobile);

                return params;
            }
        };

        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // A new queue is made per call and stops itself once its one request finishes.
        requestQueue.addRequestEventListener((queued, event) -> { if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) requestQueue.stop(); });
        requestQueue.add(stringRequest);
    }

    /**
     * Recounts the balance from the database instead of trusting the displayed figure. With no
     * credit entries the transfer is refused at once.
     */
    private void check_balance() {
        credit_sum_recharge = 0;
        debit_sum_recharge = 0;
        mDatabase.child("transaction").child(loggedUserMobile).orderByChild("type").equalTo("credit").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    for (DataSnapshot amount_value : dataSnapshot.getChildren()) {
                        Map<String, Object> dataMap = (Map<String, Object>) amount_value.getValue();
                        Object amount = Objects.requireNonNull(dataMap).get("amount");
                        if (amount == null) {
                            continue;
                        }

                        double pvalue = Double.parseDouble(String.valueOf(amount));
                        credit_sum_recharge += pvalue;
                    }
                    debit_bal_check(credit_sum_recharge);

                } else {

                    progressDialog.dismiss();
                    Toast.makeText(MoneyTransferActivity.this, "Not enough money", Toast.LENGTH_LONG).show();

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressDialog.dismiss();
                Toast.makeText(MoneyTransferActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }

        });
    }

    /**
     * Subtracts the debit total from credit_summ and compares the result with the typed amount.
     * For example, credits 150.5 and debits 20 give 130.5, so 100 proceeds and 200 is refused.
     */
    private void debit_bal_check(final double credit_summ) {

        mDatabase.child("transaction").child(loggedUserMobile).orderByChild("type").equalTo("debit").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    for (DataSnapshot amount_value : dataSnapshot.getChildren()) {

                        Map<String, Object> dataMap = (Map<String, Object>) amount_value.getValue();
                        Object amount = Objects.requireNonNull(dataMap).get("amount");
                        if (amount == null) {
                            continue;
                        }
                        double pvalue = Double.parseDouble(String.valueOf(amount));
                        debit_sum_recharge += pvalue;
                    }

                    double full_balance = credit_summ - debit_sum_recharge;

                    // The amount is read from the field again at callback time, so it is whatever
                    // the field holds now.
                    String dAmount = debit_amount.getText().toString();

                    if (full_balance >= Double.parseDouble(dAmount)) {

                        money_transfer_request();

                    } else {

                        progressDialog.dismiss();
                        Toast.makeText(MoneyTransferActivity.this, "Not enough money", Toast.LENGTH_LONG).show();
                    }

                } else {

                    // With no debit entries the whole credit total is available; the comparison is
                    // the same as in the branch above.
                    double full_balance = credit_summ - 0;

                    String dAmount = debit_amount.getText().toString();

                    if (full_balance >= Double.parseDouble(dAmount)) {

                        money_transfer_request();

                    } else {

                        progressDialog.dismiss();
                        Toast.makeText(MoneyTransferActivity.this, "Not enough money", Toast.LENGTH_LONG).show();
                    }
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressDialog.dismiss();
                Toast.makeText(MoneyTransferActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * The sender's debit is written first, and the recipient's credit is written only after that
     * write succeeds.
     */
    private void money_transfer_request() {

        final String amnt = debit_amount.getText().toString();
        final String credit_user = credit_user_mobile.getText().toString();

        // transaction id

        Random randomObj = new Random();
        // Recipient mobile followed by five random digits from 0 to 9, for example "9876543210"
        // plus "40718". Nothing checks it against earlier ids.
        final String transaction_id = credit_user + (randomObj.nextInt(10)) + (randomObj.nextInt(10)) + (randomObj.nextInt(10)) + (randomObj.nextInt(10)) + (randomObj.nextInt(10));

        // One push key is reused as the entry key on both the sender's and the recipient's side,
        // which ties the two entries together.
        String transaction_key = mDatabase.push().getKey();

        // The paths are relative to "transaction", so updateChildren writes all six fields as one
        // multi-path update. The amount is stored as the typed string.
        Map childUpdates = new HashMap();
        childUpdates.put(loggedUserMobile + "/" + transaction_key + "/type", "debit");
        childUpdates.put(loggedUserMobile + "/" + transaction_key + "/amount", amnt);
        childUpdates.put(loggedUserMobile + "/" + transaction_key + "/transaction_id", transaction_id);
        childUpdates.put(loggedUserMobile + "/" + transaction_key + "/purpose", "Transfer");
        childUpdates.put(loggedUserMobile + "/" + transaction_key + "/transfer", credit_user);
        // The timestamp is filled in by the Firebase server at write time.
        childUpdates.put(loggedUserMobile + "/" + transaction_key + "/timestamp", ServerValue.TIMESTAMP);

        mDatabase.child("transaction").updateChildren(childUpdates).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {

                    amount_credit(credit_user, amnt, transaction_key, transaction_id);

                } else {

                    // A failed debit write only closes the dialog; no credit is written and no
                    // message is shown.
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Writes the recipient's credit entry under the same key as the sender's debit, recording
     * "from" where the debit side records "transfer".
     */
    private void amount_credit(String user, String amnt, String transaction_key, String transaction_id) {

        Map childUpdates = new HashMap();
        childUpdates.put(user + "/" + transaction_key + "/type", "credit");
        childUpdates.put(user + "/" + transaction_key + "/amount", amnt);
        childUpdates.put(user + "/" + transaction_key + "/transaction_id", transaction_id);
        childUpdates.put(user + "/" + transaction_key + "/purpose", "Transfer");
        childUpdates.put(user + "/" + transaction_key + "/from", loggedUserMobile);
        childUpdates.put(user + "/" + transaction_key + "/timestamp", ServerValue.TIMESTAMP);

        // On success, the Ok button of the confirmation dialog closes this screen. On failure, the
        // sender's debit at the same key is removed so their balance no longer counts it.
        mDatabase.child("transaction").updateChildren(childUpdates).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {

                progressDialog.dismiss();

                AlertDialog.Builder builder = new AlertDialog.Builder(MoneyTransferActivity.this);
                builder.setMessage("Transfer Successful");
                builder.setTitle("EDS");
                builder.setPositiveButton(
                        "Ok",
                        (dialog, id) -> {
                            dialog.dismiss();
                            MoneyTransferActivity.this.finish();
                        });

                AlertDialog alert = builder.create();
                alert.show();

            } else {

                progressDialog.dismiss();

                // roll back the debit entry of the logged user

                mDatabase.child("transaction").child(loggedUserMobile).child(transaction_key).removeValue();
            }
        });

    }
}
