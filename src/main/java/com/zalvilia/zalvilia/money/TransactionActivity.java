/*
 * Shows one ledger entry of a user, picked by the intent extras "transaction_key" and
 * "logged_user", and for "Recharge" entries checks the recharge status with the server and refunds
 * failed ones. onCreate reads the entry. For a recharge it reveals the recharge layout, starts
 * call_status when a reference number exists, and reads the entry again to fill in operator,
 * amount and phone. call_status posts a STATUS request and picks the status from field 4 of the
 * '#'-separated reply. Failure codes lead to already_refund_check, which adds a "Refund" credit
 * and removes linked entries in one multi-path update unless a refund for that reference already
 * exists.
 */
package com.zalvilia.zalvilia.money;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.zalvilia.zalvilia.R;
import com.zalvilia.zalvilia.class_file.SessionManager;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class TransactionActivity extends AppCompatActivity {

    private DatabaseReference mDatabase;
    /**
     * Views of the recharge layout, filled in by the entry read and by the status reply.
     */
    private TextView recharge_status,recharge_operator,operator_id,recharge_phone,recharge_amount_view;
    /**
     * API key from the "MobileNoStore" preferences, sent with each status request.
     */
    private String API_KEY;
    /**
     * Together these locate the displayed entry at "transaction/<logged_user>/<transaction_key>".
     */
    private String transaction_key,logged_user;
    private SessionManager sessionManager;
    private SharedPreferences pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction);

        mDatabase = FirebaseDatabase.getInstance().getReference();
        recharge_status = findViewById(R.id.recharge_status);
        recharge_operator = findViewById(R.id.recharge_operator);
        operator_id = findViewById(R.id.operator_id);
        recharge_phone = findViewById(R.id.recharge_phone);
        recharge_amount_view = findViewById(R.id.recharge_amount_view);
        sessionManager = new SessionManager(getApplicationContext());
        pref = getApplicationContext().getSharedPreferences("MobileNoStore", MODE_PRIVATE);
        API_KEY = pref.getString("api_key",null);

        // requireNonNull throws if the activity was started without extras.
        transaction_key = Objects.requireNonNull(getIntent().getExtras()).getString("transaction_key");
        logged_user = Objects.requireNonNull(getIntent().getExtras()).getString("logged_user");

        mDatabase.child("transaction").child(logged_user).child(transaction_key).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()){

                    if(dataSnapshot.child("purpose").exists()){

                        String transaction_purpose = Objects.requireNonNull(dataSnapshot.child("purpose").getValue()).toString();
                        
                        // Only an exact "Recharge" purpose reveals the recharge details; other
                        // entries show nothing from this code.
                        if(transaction_purpose.equals("Recharge")){

                            LinearLayout recharge_layout = findViewById(R.id.recharge_layout);
                            recharge_layout.setVisibility(View.VISIBLE);

                            // The status check needs the reference number. The amount read next
                            // must exist too, or requireNonNull throws inside this callback.
                            if(dataSnapshot.child("reference_number").exists()){

                                String recharge_ref_number = Objects.requireNonNull(dataSnapshot.child("reference_number").getValue()).toString();
                                String amount = Objects.requireNonNull(dataSnapshot.child("amount").getValue()).toString();

                                call_status(recharge_ref_number,amount);
                            }

                            // Second read of the same node to fill in the details. The try block
                            // means a missing operator, amount or customer_mobile, or an
                            // unparsable amount, stops the filling with no message.
                            mDatabase.child("transaction").child(logged_user).child(transaction_key).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    if (dataSnapshot.exists()) {
                                        try {

                                            final String ope_code = Objects.requireNonNull(dataSnapshot.child("operator").getValue()).toString();
                                            String r_amnt = Objects.requireNonNull(dataSnapshot.child("amount").getValue()).toString();
                                            String phone_number = Objects.requireNonNull(dataSnapshot.child("customer_mobile").getValue()).toString();

                                            final Double r_amnt_new = Double.parseDouble(r_amnt);

                                            // Turns the stored two-letter operator code into a
                                            // display name; an unrecognised code leaves the
                                            // operator view unchanged.
                                            if (ope_code.equals("RJ")) {
                                                recharge_operator.setText("Reliance Jio");
                                            } else if (ope_code.equals("AR")) {
                                                recharge_operator.setText("Airtel");
                                            } else if (ope_code.equals("VF")) {
                                                recharge_operator.setText("Vodafone");
                                            } else if (ope_code.equals("ID")) {
                                                recharge_operator.setText("Idea");
                                            } else if (ope_code.equals("BS")) {
                                                recharge_operator.setText("BSNL");
                                            } else if (ope_code.equals("TD")) {
                                                recharge_operator.setText("Tata Docomo");
                                            }

                                            // For example, an amount of "199" is shown as "₹
                                            // 199.00".
                                            recharge_amount_view.setText("₹ " + String.format("%.2f", r_amnt_new));
                                            recharge_phone.setText(phone_number);

                                        }catch(Exception e){}
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    // check status

    private void call_status(final String recharge_ref_number, final String amnt) {

        StringRequest stringRequest = new StringRequest(Request.Method.POST, SessionManager.RECHARGE_URL,
                response -> {
                    // status fields are separated by '#'

                    String[] delivery_status = response.split("#");
                    if (delivery_status.length < 5) {
                        // an error text, not a status
                        Toast.makeText( TransactionActivity.this, "Error",Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Field 4 holds the status code. For example, the reply "a#b#c#d#1#e#X" gives
                    // status "1" and operator reference "X".
                    String resp_status = delivery_status[4].trim();

                    // Codes 0, 4 and 6 show pending, 1 shows success, and 2, 3 and 5 go to the
                    // refund path. Any other code leaves the status view unchanged.
                    if (resp_status.equals("0")) {

                        // pending
                        recharge_status.setText("Please wait...");
                        recharge_status.setTextColor(getResources().getColor(R.color.blue_for_pending));

                    } else if (resp_status.equals("1")) {

                        //success
                        recharge_status.setText("Recharge Successful");
                        // The operator reference is taken from field 6 only when the reply is long
                        // enough; otherwise it is shown empty.
                        String operatorREFID = delivery_status.length > 6 ? delivery_status[6].trim() : "";
                        operator_id.setText(operatorREFID);
                        recharge_status.setTextColor(getResources().getColor(R.color.deep_green));

                    } else if (resp_status.equals("2")) {

                        //operator fail money refund to user account

                        already_refund_check(recharge_ref_number, amnt, "Operator Failed");

                    } else if (resp_status.equals("3")) {

                        //system failed money refund to user account

                        already_refund_check(recharge_ref_number, amnt, "System Failed");

                    } else if (resp_status.equals("4")) {

                        // work in progress
                        recharge_status.setText("Please wait...");
                        recharge_status.setTextColor(getResources().getColor(R.color.blue_for_pending));

                    } else if (resp_status.equals("5")) {

                        // already refund check

                        already_refund_check(recharge_ref_number, amnt, "");

                    }else if (resp_status.equals("6")) {

                        recharge_status.setText("Please wait...");
                        recharge_status.setTextColor(getResources().getColor(R.color.blue_for_pending));
                    }
                },
                error -> {
                    Toast.makeText( TransactionActivity.this, "Error",Toast.LENGTH_LONG).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("MobileNo", "9000000000");
                // Request fields for the status call; the "#" response type is the same separator
                // the response handler splits on.
                map.put("APIKey", API_KEY);
                map.put("REQTYPE", "STATUS");
                map.put("REFNO", recharge_ref_number);
                map.put("RESPTYPE", "#");
                return map;
            }
        };

        // A new queue is made per call and stops itself after its single request finishes.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.addRequestEventListener((queued, event) -> { if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) requestQueue.stop(); });
        requestQueue.add(stringRequest);
    }

    // already refund check

    private void already_refund_check(final  String recharge_ref_number,final String amnt,final String sms) {

        // Refund entries are marked with "r" before the recharge reference. For example, reference
        // "12345" becomes "r12345", which is the value written as the refund's reference_number
        // below. Finding it means this recharge was already refunded, so revisiting the screen
        // does not credit the user twice.
        final String r_ref_num = "r" + recharge_ref_number;

        mDatabase.child("transaction/" + logged_user).orderByChild("reference_number").equalTo(r_ref_num).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {


                // Already refunded, so the status text is only shown, always in the
                // operator_failed colour whatever sms holds.
                if (dataSnapshot.exists()){

                    // user already refund

                    recharge_status.setText(sms);
                    recharge_status.setTextColor(getResources().getColor(R.color.operator_failed));

                }else {

                    // money refund user account

                    //delete recharge only user

                    mDatabase.child("transaction/" + logged_user ).orderByChild("recharge_key").equalTo(transaction_key).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            // If no entry has recharge_key equal to this transaction's key,
                            // nothing is refunded and the status view stays unchanged.
                            if (dataSnapshot.exists()) {

                                // Each matching entry starts its own update with its own new
                                // refund key, so two matches would produce two refund credits.
                                for (DataSnapshot get : dataSnapshot.getChildren()) {

                                    String recharge_commission_key = get.getKey();
                                    // A fresh push key becomes the id of the new refund entry in
                                    // the user's ledger.
                                    String updateRefund_key = mDatabase.push().getKey();

                                    Map childUpdates = new HashMap();
                                    // A null value in updateChildren deletes that path; here it
                                    // removes the matched entry.
                                    childUpdates.put("transaction/" + logged_user + "/" + recharge_commission_key, null);

                                    // delete referal commission

                                    childUpdates.put("commission/"+ SessionManager.LEVEL_ONE + "/" + recharge_ref_number, null);
                                    // The commission record under this reference number is removed
                                    // for each of the seven SessionManager level keys.
                                    childUpdates.put("commission/"+ SessionManager.LEVEL_TWO + "/" + recharge_ref_number, null);
                                    childUpdates.put("commission/"+ SessionManager.LEVEL_THREE + "/" + recharge_ref_number, null);
                                    childUpdates.put("commission/"+ SessionManager.LEVEL_FOUR + "/" + recharge_ref_number, null);
                                    childUpdates.put("commission/"+ SessionManager.LEVEL_FIVE + "/" + recharge_ref_number, null);
                                    childUpdates.put("commission/"+ SessionManager.LEVEL_SIX + "/" + recharge_ref_number, null);
                                    childUpdates.put("commission/"+ SessionManager.LEVEL_SEVEN + "/" + recharge_ref_number, null);

                                    // refund amount user

                                    childUpdates.put("transaction/" + logged_user + "/" + updateRefund_key + "/amount", amnt);
                                    childUpdates.put("transaction/" + logged_user + "/" + updateRefund_key + "/purpose", "Refund");
                                    childUpdates.put("transaction/" + logged_user + "/" + updateRefund_key + "/reference_number", r_ref_num);
                                    childUpdates.put("transaction/" + logged_user + "/" + updateRefund_key + "/type", "credit");
                                    childUpdates.put("transaction/" + logged_user + "/" + updateRefund_key + "/timestamp", ServerValue.TIMESTAMP);

                                    // All deletions and the refund entry go through one multi-path
                                    // update from the root, so they succeed or fail together.
                                    mDatabase.updateChildren(childUpdates).addOnCompleteListener(task -> {
                                        if(task.isSuccessful()){

                                            // show refund status to user

                                            recharge_status.setText(sms);
                                            // The colour follows the failure label; the empty
                                            // label from status 5 gets the money_refund colour.
                                            if (sms.equals("Operator Failed")) {
                                                recharge_status.setTextColor(getResources().getColor(R.color.operator_failed));
                                            } else if (sms.equals("System Failed")) {
                                                recharge_status.setTextColor(getResources().getColor(R.color.system_failed));
                                            } else if (sms.equals("")) {
                                                recharge_status.setTextColor(getResources().getColor(R.color.money_refund));
                                            }

                                            Toast.makeText(TransactionActivity.this,"Money Refund", Toast.LENGTH_LONG).show();


                                        }else {

                                            // On a failed update nothing is shown as refunded, and
                                            // the screen closes so the user can open it again to
                                            // retry.
                                            Toast.makeText(TransactionActivity.this,"Money Refund Failed, Try Again", Toast.LENGTH_LONG).show();
                                            TransactionActivity.this.finish();
                                        }
                                    });

                                }
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });




    }

}
