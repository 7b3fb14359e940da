/*
 * Lets the logged-in user transfer PIN units to one of their direct downline users, with all
 * records kept in Firebase Realtime Database. A button click starts a chain of checks: blank
 * fields, then format, then the password hash. Three single-value reads follow: find the receiver
 * by mobile, confirm their "upper" is the logged-in mobile, and check the sender's credit minus
 * debit balance. Two writes finish it, a debit for the sender and then a credit for the receiver,
 * sharing one transaction_id. One progress dialog stays up across these async callbacks and is
 * dismissed on the error and success paths.
 */
package com.zalvilia.zalvilia.business_activity;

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
import androidx.cardview.widget.CardView;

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

public class PinActivity extends AppCompatActivity {

    /**
     * pin_transfer toggles the transfer form, and pin_request is hidden while that form is open.
     */
    private CardView pin_transfer, pin_request;
    private CardView pin_transfer_layout, pin_request_layout;
    private Button btn_pin_transfer, cancle_btn_pin_transfer;
    private EditText pin_user_mobile, pin_user_mobile_confirm, transfer_pin_count, pin_transfer_password;

    private DatabaseReference mDatabase;
    /**
     * Shown once in downline_user_check and kept up through every later callback, so each branch
     * that ends the chain must dismiss it.
     */
    private ProgressDialog progressDialog;

    /**
     * upperMobile is the logged-in user's mobile; it keys the sender's node under "pin" and must
     * match a receiver's "upper" field. logged_user_password holds the stored hash that the typed
     * password's hash is compared with.
     */
    private String upperMobile, logged_user_password;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);

        mDatabase= FirebaseDatabase.getInstance().getReference();
        progressDialog = new ProgressDialog(this);

        SharedPreferences sp = getApplicationContext().getSharedPreferences("MobileNoStore",MODE_PRIVATE);
        // Stays null when no mobile was saved in these preferences.
        upperMobile = sp.getString("mobile",null);
        logged_user_password = sp.getString("password","123456789");

        pin_transfer = findViewById(R.id.pin_transfer);
        pin_request = findViewById(R.id.pin_request);
        pin_user_mobile = findViewById(R.id.pin_user_mobile);
        pin_user_mobile_confirm = findViewById(R.id.pin_user_mobile_confirm);
        transfer_pin_count = findViewById(R.id.transfer_pin_count);
        pin_transfer_password = findViewById(R.id.pin_transfer_password);

        pin_transfer_layout = findViewById(R.id.pin_transfer_layout);
        btn_pin_transfer = findViewById(R.id.btn_pin_transfer);
        cancle_btn_pin_transfer = findViewById(R.id.cancle_btn_pin_transfer);

        cancle_btn_pin_transfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pin_transfer_details_hide();
            }
        });

        // The submit button starts the whole validation and transfer chain.
        btn_pin_transfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                all_filed_blank_check();
            }
        });

        pin_transfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the form hides the request card; a second tap closes the form and
                // restores it.
                if(pin_transfer_layout.getVisibility() != View.VISIBLE){
                    pin_transfer_layout.setVisibility(View.VISIBLE);
                    pin_request.setVisibility(View.GONE);
                }else {
                    pin_transfer_details_hide();
                }
            }
        });

    }

    /**
     * Reports only the first blank field, in the order mobile, confirm mobile, count, password,
     * and goes on to all_filed_check only when all four are non-empty. matches("") is true only
     * for an empty string, so a field holding only spaces counts as filled.
     */
    private void all_filed_blank_check() {
        String user_mobile = pin_user_mobile.getText().toString();
        String user_mobile_confirm = pin_user_mobile_confirm.getText().toString();
        String pin_count = transfer_pin_count.getText().toString();
        String transfer_password = pin_transfer_password.getText().toString();

        if(!user_mobile.matches("")&&!user_mobile_confirm.matches("")&&!pin_count.matches("")&&!transfer_password.matches("")){
            all_filed_check();
        }else if(user_mobile.matches("")){
            Toast.makeText(this, "User Mobile can't blank", Toast.LENGTH_SHORT).show();
        }else if(user_mobile_confirm.matches("")){
            Toast.makeText(this, "Confirm Mobile can't blank", Toast.LENGTH_SHORT).show();
        }else if(pin_count.matches("")){
            Toast.makeText(this, "Minimum input 1 PIN", Toast.LENGTH_SHORT).show();
        }else if(transfer_password.matches("")){
            Toast.makeText(this, "Password can't blank", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Unlike the blank check, this shows a toast for every failing rule at once; for example, a
     * mobile of "12345" with password "ab" gives two toasts. Only when all rules pass are the
     * ownership, confirmation and password checks run, in that order.
     */
    private void all_filed_check() {
        String user_mobile = pin_user_mobile.getText().toString();
        String user_mobile_confirm = pin_user_mobile_confirm.getText().toString();
        String pin_count = transfer_pin_count.getText().toString();
        String transfer_password = pin_transfer_password.getText().toString();

        // The count is parsed as a double only for the minimum check here, so "0" is rejected
        // while "1" passes.
        double pin = Double.parseDouble(pin_count);
        if(user_mobile.length() < 10 || user_mobile_confirm.length() < 10 || pin < 1 || transfer_password.length() < 4){

            if(user_mobile.length() < 10){
                Toast.makeText(this, "User Mobile Should be 10 characters", Toast.LENGTH_SHORT).show();
            }

            if(user_mobile_confirm.length() < 10){
                Toast.makeText(this, "Confirm Mobile Should be 10 characters", Toast.LENGTH_SHORT).show();
            }

            if(pin < 1){
                Toast.makeText(this, "Minimum input 1 PIN", Toast.LENGTH_SHORT).show();
            }

            if(transfer_password.length() < 4){
                Toast.makeText(this, "Password Should be at least 4 characters", Toast.LENGTH_SHORT).show();
            }

        }else {
            // Sending to one's own number is refused before the confirm-mobile comparison or the
            // password is even looked at.
            if(user_mobile.equals(upperMobile)){
                Toast.makeText(this, "You Can't send to Your Own Number",Toast.LENGTH_SHORT).show();
            }else if(user_mobile.equals(user_mobile_confirm)){
                // hash_password is given the logged-in mobile and the typed password, and the
                // result must equal the hash kept in preferences before any database read begins.
                if(SessionManager.hash_password(upperMobile, transfer_password).equals(logged_user_password)){
                    downline_user_check();
                }else{
                    Toast.makeText(this, "Incorrect Password", Toast.LENGTH_SHORT).show();
                }
            }else{
                Toast.makeText(this, "Mobile Number Mismatch", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Finds the receiver by an ordered query on the "mobile" field of Users, using the typed
     * number.
     */
    private void downline_user_check() {

        progressDialog.setMessage("Please wait...");
        //To prevent user from going out of the progress loading window by touching the outside of the window.
        progressDialog.setCanceledOnTouchOutside(false);
        // Also stops the back button from closing the dialog while the requests are running.
        progressDialog.setCancelable(false);
        progressDialog.show();

        mDatabase.child("Users").orderByChild("mobile").equalTo(pin_user_mobile.getText().toString()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if(snapshot.exists()){
                    // Each matching user key starts its own upline check, so every match goes
                    // through the rest of the chain.
                    for(DataSnapshot childs: snapshot.getChildren()){
                        String user_key = childs.getKey();
                        user_is_correct_or_not(user_key);
                    }
                }else {
                    // No user has this mobile, so the chain ends here with an error dialog.
                    progressDialog.dismiss();
                    AlertDialog.Builder error = new AlertDialog.Builder(PinActivity.this);
                    error.setMessage("Input 'User Mobile' not found");
                    error.setTitle("EDS");
                    error.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    error.show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                progressDialog.dismiss();
                Toast.makeText(PinActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Reads Users/<key>/upper. The receiver is accepted only when that value equals the sender's
     * mobile, which means only direct downline users can receive PINs.
     */
    private void user_is_correct_or_not(String user_key) {
        mDatabase.child("Users").child(user_key).child("upper").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if(snapshot.exists()){

                    // Converting the value to a string lets the comparison with upperMobile work
                    // whether the stored value is text or a number.
                    String upper = Objects.requireNonNull(snapshot.getValue()).toString();

                    if(upper.equals(upperMobile)){
                        pin_enough_or_not();
                    }else {
                        progressDialog.dismiss();
                        AlertDialog.Builder error = new AlertDialog.Builder(PinActivity.this);
                        error.setMessage("You Can't Send PIN to this User");
                        error.setTitle("EDS");
                        error.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        error.show();
                    }

                }else {

                    // The receiver has no "upper" field, so no sponsor can be checked and the
                    // transfer stops.
                    progressDialog.dismiss();
                    AlertDialog.Builder error = new AlertDialog.Builder(PinActivity.this);
                    error.setMessage("Sponsor not found");
                    error.setTitle("EDS");
                    error.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    error.show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                progressDialog.dismiss();
                Toast.makeText(PinActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Works out the sender's balance as the sum of all "count" values under
     * pin/<upperMobile>/credit minus those under debit. For example, credits of 5 and 3 with a
     * debit of 2 give 6, so a request for 6 passes and a request for 7 is refused.
     */
    private void pin_enough_or_not() {

        mDatabase.child("pin").child(upperMobile).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if(snapshot.exists()){

                    int credit = 0, debit = 0;

                    for(DataSnapshot dataSnapshot: snapshot.child("credit").getChildren()){
                        Map map = (Map) dataSnapshot.getValue();
                        Object credit_count = Objects.requireNonNull(map).get("count");

                        // An entry with no count dismisses the dialog, shows a toast and is
                        // skipped, so it adds nothing to the total while the loop goes on.
                        if (credit_count==null){
                            try{
                                progressDialog.dismiss();
                            }catch (Exception e){

                            }

                            Toast.makeText(PinActivity.this, "Credit Pin Error", Toast.LENGTH_SHORT).show();
                            continue;
                        }
                        // pin_final_transfer stores counts as strings, so the value goes through
                        // String.valueOf before parseInt, which handles stored strings and numbers
                        // alike.
                        credit = credit + Integer.parseInt(String.valueOf(credit_count));
                    }

                    for(DataSnapshot dataSnapshot: snapshot.child("debit").getChildren()){
                        Map map = (Map) dataSnapshot.getValue();
                        Object debit_count = Objects.requireNonNull(map).get("count");

                        if (debit_count==null){
                            try{
                                progressDialog.dismiss();
                            }catch (Exception e){

                            }

                            Toast.makeText(PinActivity.this, "Debit Pin Error", Toast.LENGTH_SHORT).show();
                            continue;
                        }

                        debit = debit + Integer.parseInt(String.valueOf(debit_count));
                    }

                    // The requested amount is read again from the field here, since only the
                    // mobile number was carried through the earlier callbacks.
                    int user_pin = Integer.parseInt(transfer_pin_count.getText().toString());
                    if((credit-debit) >= user_pin){

                        pin_final_transfer(user_pin);

                    }else {

                        progressDialog.dismiss();
                        AlertDialog.Builder error = new AlertDialog.Builder(PinActivity.this);
                        error.setMessage("You don't have enough PIN for this Transaction");
                        error.setTitle("EDS");
                        error.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        error.show();
                    }

                }else{
                    // With no pin node at all, the sender has no credits and so no balance.
                    progressDialog.dismiss();
                    AlertDialog.Builder error = new AlertDialog.Builder(PinActivity.this);
                    error.setMessage("You don't have enough PIN");
                    error.setTitle("EDS");
                    error.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    error.show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                progressDialog.dismiss();
                Toast.makeText(PinActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Writes the sender's debit first and the receiver's credit only after the debit succeeds.
     * Both entries share one transaction_id, each sits under its own fresh push key, and
     * ServerValue.TIMESTAMP has the server fill in the time.
     */
    private void pin_final_transfer(int user_pin) {

        String user_mobile_no = pin_user_mobile.getText().toString();

        String transaction_id = mDatabase.push().getKey();

        Map user_debit_map = new HashMap();
        user_debit_map.put("transaction_id",Objects.requireNonNull(transaction_id));
        user_debit_map.put("count", String.valueOf(user_pin));
        user_debit_map.put("causes","transfer to "+user_mobile_no);
        user_debit_map.put("timestamp", ServerValue.TIMESTAMP);


        // The debit key is kept in a variable so the failure branch below can remove exactly this
        // entry again.
        String debit_key = Objects.requireNonNull(mDatabase.push().getKey());
        // Calling updateChildren on a brand-new key creates the entry with all four fields.
        mDatabase.child("pin").child(upperMobile).child("debit").child(debit_key).updateChildren(user_debit_map).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if(task.isSuccessful()){

                    Map user_credit_map = new HashMap();
                    user_credit_map.put("transaction_id",Objects.requireNonNull(transaction_id));
                    user_credit_map.put("count", String.valueOf(user_pin));
                    // The receiver's record names the sender's mobile, and the sender's debit
                    // names the receiver's, so either side can be traced.
                    user_credit_map.put("causes","get from "+upperMobile);
                    user_credit_map.put("timestamp", ServerValue.TIMESTAMP);

                    // The credit goes under the receiver's own mobile node, which is the node
                    // their balance is later summed from.
                    mDatabase.child("pin").child(user_mobile_no).child("credit").child(Objects.requireNonNull(mDatabase.push().getKey())).updateChildren(user_credit_map).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if(task.isSuccessful()){
                                user_details_clear();
                            }else{
                                // the receiver got nothing, so the sender's debit is taken back
                                mDatabase.child("pin").child(upperMobile).child("debit").child(debit_key).removeValue();
                                progressDialog.dismiss();
                                Toast.makeText(PinActivity.this, "PIN Transfer Failed", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                }else{
                    // The debit was not written, so neither side has changed and only a failure
                    // toast is shown.
                    progressDialog.dismiss();
                    Toast.makeText(PinActivity.this, "PIN Transfer Failed", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Runs only after both writes succeed. It clears all four inputs so the same transfer is not
     * sent again, and the dialog's Ok button closes the activity with finish.
     */
    private void user_details_clear() {
        progressDialog.dismiss();

        pin_user_mobile.setText("");
        pin_user_mobile_confirm.setText("");
        transfer_pin_count.setText("");
        pin_transfer_password.setText("");

        AlertDialog.Builder builder = new AlertDialog.Builder(PinActivity.this);
        builder.setMessage("Successfully PIN Transferred");
        builder.setTitle("EDS");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.show();
    }

    /**
     * Hides the transfer form and shows the request card again, the reverse of the open step in
     * the pin_transfer click handler.
     */
    private void pin_transfer_details_hide() {
        pin_transfer_layout.setVisibility(View.GONE);
        pin_request.setVisibility(View.VISIBLE);
    }
}
