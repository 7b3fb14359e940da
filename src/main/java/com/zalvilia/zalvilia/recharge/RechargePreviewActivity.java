/*
 * Previews a mobile or DTH recharge and, on confirmation, checks the wallet balance, records a
 * debit, sends the recharge to a remote service, and then either credits a discount or deletes the
 * debit. The balance is not stored anywhere: it is the sum of all "credit" entries minus the sum
 * of all "debit" entries under the user's transaction node. The steps run as chained callbacks in
 * this order: balance check, debit write, recharge request, then the result writes. The credit_sum
 * and debit_sum fields and one progress dialog are shared across these steps, and the dialog is
 * dismissed on each path that ends the flow.
 */
package com.zalvilia.zalvilia.recharge;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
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
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

/**
 * A single screen serves both recharge kinds: the "type" extra picks which layout is shown and
 * which confirm button's chain can produce a debit.
 */
public class RechargePreviewActivity extends AppCompatActivity {

    /**
     * Read from the "MobileNoStore" preferences in onCreate; loggedUserMobile names the node the
     * transaction paths are built under.
     */
    SessionManager sessionManager;
    private DatabaseReference mDatabase;
    private ProgressDialog progressDialog;
    private SharedPreferences pref;
    /**
     * Reference_number is assigned only on the DTH debit path. The mobile path passes its
     * reference id directly as an argument.
     */
    private String loggedUserMobile,Reference_number,logged_user_password,API_KEY;
    private String type,recharge_number,dth_customer_mobile,operator_code,operatorname,amount;
    private TextView customer_number,recharge_operator_name,recharge_amount_preview,dth_number,dth_customer_number,dth_recharge_operator_name,dth_recharge_amount_preview;
    private LinearLayout layout_mobile2,layout_dth2;
    private Button btn_recharge_confirm,btn_dth_recharge_confirm;
    /**
     * Parsed once from the "ramount" extra and compared against the computed balance. The debit
     * entry stores String.valueOf of this value, so "100" is written as "100.0".
     */
    private double recharge_amount;
    /**
     * rp holds the trimmed second field of the last response and decides between the success and
     * failure branches. The other fields keep whatever the last parse reached.
     */
    private String st="no",request_status="no",rd,th,fth,recharge_status="no",rp="no";
    /**
     * Running totals filled by the credit and debit query callbacks. They are reset at the start
     * of each confirm attempt so a second tap does not add onto old totals.
     */
    private double debit_sum = 0.0;
    private double credit_sum = 0.0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_preview);

        mDatabase = FirebaseDatabase.getInstance().getReference();
        sessionManager = new SessionManager(getApplicationContext());
        progressDialog=new ProgressDialog(this);

        // A missing key yields null here. A null loggedUserMobile would break the child() path
        // calls when a balance check runs.
        pref = getApplicationContext().getSharedPreferences("MobileNoStore", Context.MODE_PRIVATE);
        loggedUserMobile = pref.getString("mobile", null);
        logged_user_password = pref.getString("password",null);
        API_KEY = pref.getString("api_key",null);
        // The extras bundle must exist or requireNonNull throws. The "type" extra must also be
        // present, because it is dereferenced below without a null check.
        type = Objects.requireNonNull(getIntent().getExtras()).getString("type");
        recharge_number = getIntent().getExtras().getString("recharge_number");
        // Only this extra has a default value, so a mobile recharge, which likely does not send
        // it, still shows that default in the hidden DTH layout.
        dth_customer_mobile = getIntent().getExtras().getString("dth_customer_mobile","9999999999");
        operator_code = getIntent().getExtras().getString("operator_code");
        operatorname = getIntent().getExtras().getString("operatorname");
        amount = getIntent().getExtras().getString("ramount");

        // The amount must be present and numeric. Otherwise requireNonNull or parseDouble throws
        // and the screen never opens.
        recharge_amount = Double.parseDouble(Objects.requireNonNull(amount));

        layout_mobile2 = findViewById(R.id.layout_mobile2);
        layout_dth2 = findViewById(R.id.layout_dth2);

        // For a type other than "phone" or "dth", neither layout is made visible, although both
        // sets of views below are still filled.
        if(type.equals("phone")){
            if(layout_mobile2.getVisibility()!=View.VISIBLE){
                layout_mobile2.setVisibility(View.VISIBLE);
            }
        }else if(type.equals("dth")){
            if(layout_dth2.getVisibility()!=View.VISIBLE){
                layout_dth2.setVisibility(View.VISIBLE);
            }
        }


        customer_number = findViewById(R.id.customer_number);
        recharge_operator_name = findViewById(R.id.recharge_operator_name);
        recharge_amount_preview = findViewById(R.id.recharge_amount_preview);

        customer_number.setText(recharge_number);
        recharge_operator_name.setText(operatorname);
        recharge_amount_preview.setText(amount);

        dth_number = findViewById(R.id.dth_number);
        dth_customer_number = findViewById(R.id.dth_customer_number);
        dth_recharge_operator_name = findViewById(R.id.dth_recharge_operator_name);
        dth_recharge_amount_preview = findViewById(R.id.dth_recharge_amount_preview);

        dth_number.setText(recharge_number);
        dth_customer_number.setText(dth_customer_mobile);
        dth_recharge_operator_name.setText(operatorname);
        dth_recharge_amount_preview.setText(amount);

        btn_dth_recharge_confirm = findViewById(R.id.btn_dth_recharge_confirm);
        // Each confirm button starts its own chain, and the chains differ only in which debit
        // method they reach at the end.
        btn_dth_recharge_confirm.setOnClickListener(view -> check_balance_for_dth());



        btn_recharge_confirm = findViewById(R.id.btn_recharge_confirm);
        btn_recharge_confirm.setOnClickListener(view -> check_balance());
    }

    /**
     * Starts the DTH chain by totalling credits and then hands the total to
     * debit_bal_check_for_dth. The dialog cannot be cancelled, so the user waits until a callback
     * dismisses it.
     */
    private void check_balance_for_dth() {

        progressDialog.setTitle(recharge_number);
        progressDialog.setMessage("Please wait..");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // sums are recomputed from scratch on every attempt
        credit_sum = 0.0;
        debit_sum = 0.0;

        // A one-time read of the entries whose "type" child equals "credit". Each entry's "amount"
        // is converted through String.valueOf, so numeric and text amounts both parse. An entry
        // without an amount turns into "null" and makes parseDouble throw.
        mDatabase.child("transaction").child(loggedUserMobile).orderByChild("type")
                .equalTo("credit").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    for (DataSnapshot credit_entry : snapshot.getChildren()) {
                        double temp_credit_sum = Double.parseDouble(String.valueOf(Objects.requireNonNull((Map) credit_entry.getValue()).get("amount")));
                        credit_sum += temp_credit_sum;
                    }
                    progressDialog.setMessage("Please wait...");
                    debit_bal_check_for_dth(credit_sum);

                }else {
                    progressDialog.dismiss();
                    // With no credit entries at all, the debit query is skipped, because the
                    // balance cannot be positive.
                    Toast.makeText(RechargePreviewActivity.this,"Not enough money",Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                progressDialog.dismiss();
                Toast.makeText(RechargePreviewActivity.this,error.getMessage(),Toast.LENGTH_LONG).show();
            }
        });


    }

    /**
     * Same credit totalling as check_balance_for_dth, but it continues into debit_bal_check and so
     * leads to the mobile debit path.
     */
    private void check_balance() {

        progressDialog.setTitle(recharge_number);
        progressDialog.setMessage("Please wait..");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // sums are recomputed from scratch on every attempt
        credit_sum = 0.0;
        debit_sum = 0.0;

        mDatabase.child("transaction").child(loggedUserMobile).orderByChild("type")
                .equalTo("credit").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    for (DataSnapshot credit_entry : snapshot.getChildren()) {
                        double temp_credit_sum = Double.parseDouble(String.valueOf(Objects.requireNonNull((Map) credit_entry.getValue()).get("amount")));
                        credit_sum += temp_credit_sum;
                    }
                    progressDialog.setMessage("Please wait...");
                    debit_bal_check(credit_sum);

                }else {
                    progressDialog.dismiss();
                    Toast.makeText(RechargePreviewActivity.this,"Not enough money",Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                progressDialog.dismiss();
                Toast.makeText(RechargePreviewActivity.this,error.getMessage(),Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Totals the debit entries and compares credits minus debits with the requested amount. An
     * equal balance passes. Example: credits 500, debits 450, amount 100 gives 50 < 100, so "Not
     * enough money" is shown and nothing is written.
     */
    private void debit_bal_check(double credit_summ) {
        mDatabase.child("transaction").child(loggedUserMobile).orderByChild("type").equalTo("debit")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                        // With no debit entries the whole credit total counts as balance. Example:
                        // credits 120 and amount 100 gives 120 >= 100, so the debit goes ahead.
                        if(dataSnapshot.exists()){
                            for (DataSnapshot debit_entry : dataSnapshot.getChildren()) {
                                double temp_debit_sum = Double.parseDouble(String.valueOf(Objects.requireNonNull((Map) debit_entry.getValue()).get("amount")));
                                debit_sum += temp_debit_sum;
                            }
                            progressDialog.setMessage("Please wait....");
                            if(credit_summ - debit_sum >= recharge_amount){
                                debit_wallet_for_recharge();
                            }else{
                                progressDialog.dismiss();
                                Toast.makeText(RechargePreviewActivity.this,"Not enough money",Toast.LENGTH_LONG).show();
                            }
                        }else {
                            progressDialog.setMessage("Please wait....");
                            if(credit_summ - 0.0 >= recharge_amount){
                                debit_wallet_for_recharge();
                            }else{
                                progressDialog.dismiss();
                                Toast.makeText(RechargePreviewActivity.this,"Not enough money",Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        progressDialog.dismiss();
                        Toast.makeText(RechargePreviewActivity.this,databaseError.getMessage(),Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * The DTH twin of debit_bal_check. It uses the same balance rule and ends in
     * debit_wallet_for_dth_recharge.
     */
    private void debit_bal_check_for_dth(double credit_summ) {

        mDatabase.child("transaction").child(loggedUserMobile).orderByChild("type").equalTo("debit")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                        if(dataSnapshot.exists()){
                            for (DataSnapshot debit_entry : dataSnapshot.getChildren()) {
                                double temp_debit_sum = Double.parseDouble(String.valueOf(Objects.requireNonNull((Map) debit_entry.getValue()).get("amount")));
                                debit_sum += temp_debit_sum;
                            }
                            progressDialog.setMessage("Please wait....");
                            if(credit_summ - debit_sum >= recharge_amount){
                                debit_wallet_for_dth_recharge();
                            }else{
                                progressDialog.dismiss();
                                Toast.makeText(RechargePreviewActivity.this,"Not enough money",Toast.LENGTH_LONG).show();
                            }
                        }else {
                            progressDialog.setMessage("Please wait....");
                            if(credit_summ - 0.0 >= recharge_amount){
                                debit_wallet_for_dth_recharge();
                            }else{
                                progressDialog.dismiss();
                                Toast.makeText(RechargePreviewActivity.this,"Not enough money",Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        progressDialog.dismiss();
                        Toast.makeText(RechargePreviewActivity.this,databaseError.getMessage(),Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Writes the mobile debit entry first, and only contacts the recharge service after that write
     * succeeds. A failed write dismisses the dialog and stops the flow.
     */
    private void debit_wallet_for_recharge() {

        Random random = new Random();
        String rnd1 = String.valueOf(random.nextInt(10));
        String rnd2 = String.valueOf(random.nextInt(10));
        String rnd3 = String.valueOf(random.nextInt(10));
        String rnd4 = String.valueOf(random.nextInt(10));
        String rnd5 = String.valueOf(random.nextInt(10));

        // The reference id is four random digits, the recharge number, and one more random digit.
        // For example, digits 4,8,2,1,7 and number "12345" give "4821123457". The same id keys the
        // commission entries later.
        String rechid = rnd1 + rnd2 + rnd3 + rnd4 + recharge_number + rnd5;

        progressDialog.setMessage("Please wait..");
        // push().getKey() only creates a unique key on the client. The same key is passed on so a
        // failed recharge can delete exactly this entry.
        String recharge_history_key = mDatabase.push().getKey();

        Map<String, Object> recharge_debit_entry = new HashMap<>();
        // Paths here are relative to the "transaction" child used below, so they land at the same
        // place as the full "transaction/..." paths in the DTH method. The entries go in as one
        // multi-path update.
        recharge_debit_entry.put(loggedUserMobile+"/"+recharge_history_key +"/type", "debit");
        recharge_debit_entry.put(loggedUserMobile+"/"+ recharge_history_key +"/amount", String.valueOf(recharge_amount));
        recharge_debit_entry.put(loggedUserMobile+"/"+ recharge_history_key +"/purpose", "Recharge");
        recharge_debit_entry.put(loggedUserMobile+"/"+ recharge_history_key +"/operator",operator_code);
        recharge_debit_entry.put(loggedUserMobile+"/"+ recharge_history_key +"/reference_number",rechid);
        recharge_debit_entry.put(loggedUserMobile+"/"+ recharge_history_key +"/customer_mobile",recharge_number);
        recharge_debit_entry.put(loggedUserMobile+"/"+ recharge_history_key +"/recharge_type","mobile");
        // The server fills in its own time when the write is applied.
        recharge_debit_entry.put(loggedUserMobile+"/"+ recharge_history_key +"/timestamp", ServerValue.TIMESTAMP);

        mDatabase.child("transaction").updateChildren(recharge_debit_entry).addOnCompleteListener(task -> {
            if(task.isSuccessful()){
                progressDialog.setMessage("Please wait...");
                recharge_request(API_KEY,rechid,operator_code,recharge_number,amount,recharge_history_key);
            }else {
                progressDialog.dismiss();
            }
        });

    }

    /**
     * Builds the same debit as debit_wallet_for_recharge but with recharge_type "dth". It writes
     * from the root, so each path carries the "transaction/" prefix.
     */
    private void debit_wallet_for_dth_recharge() {

        Random random = new Random();
        String rnd1 = String.valueOf(random.nextInt(10));
        String rnd2 = String.valueOf(random.nextInt(10));
        String rnd3 = String.valueOf(random.nextInt(10));
        String rnd4 = String.valueOf(random.nextInt(10));
        String rnd5 = String.valueOf(random.nextInt(10));

        String rechid = rnd1 + rnd2 + rnd3 + rnd4 + recharge_number + rnd5;

        // Kept in a field and read back in the completion callback below.
        Reference_number = rechid;
        progressDialog.setMessage("Please wait..");

        String recharge_history_key = mDatabase.push().getKey();

        Map<String, Object> recharge_debit_entry = new HashMap<>();
        recharge_debit_entry.put("transaction/"+ loggedUserMobile +"/"+ recharge_history_key +"/type", "debit");
        recharge_debit_entry.put("transaction/"+ loggedUserMobile +"/"+ recharge_history_key +"/amount", String.valueOf(recharge_amount));
        recharge_debit_entry.put("transaction/"+ loggedUserMobile +"/"+ recharge_history_key +"/purpose", "Recharge");
        recharge_debit_entry.put("transaction/"+ loggedUserMobile +"/"+ recharge_history_key +"/reference_number",rechid);
        recharge_debit_entry.put("transaction/"+ loggedUserMobile +"/"+ recharge_history_key +"/operator",operator_code);
        recharge_debit_entry.put("transaction/"+ loggedUserMobile +"/"+ recharge_history_key +"/customer_mobile",recharge_number);
        recharge_debit_entry.put("transaction/"+ loggedUserMobile +"/"+ recharge_history_key +"/recharge_type","dth");
        recharge_debit_entry.put("transaction/"+ loggedUserMobile +"/"+ recharge_history_key +"/timestamp", ServerValue.TIMESTAMP);

        mDatabase.updateChildren(recharge_debit_entry).addOnCompleteListener(task -> {
            if(task.isSuccessful()){
                progressDialog.setMessage("Please wait...");
                recharge_request(API_KEY,Reference_number,operator_code,recharge_number,amount,recharge_history_key);
            }else {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Posts the recharge and handles both outcomes. On a "Success" status the discount and
     * commissions are written. Otherwise, including a reply that cannot be parsed, the debit entry
     * named by recharge_key is removed. Volley delivers these callbacks on the main thread, so the
     * dialogs and toasts can be used directly.
     */
    private void recharge_request(String api_key, String rechid, String operator_code, String recharge_number , String rcamount , String recharge_key) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, SessionManager.RECHARGE_URL, response -> {

            // The dialog is dismissed before the result writes, so the alert or toast that follows
            // is the only feedback shown.
            progressDialog.dismiss();
            rp = "no";
            // The reply is expected as six '#'-separated fields. If one is missing, the index
            // throws inside the try, and rp stays at the "no" set just above. For example,
            // "a#Success" fails at the third field, so the failure branch runs even though the
            // status field said Success.
            String[] strarray = response.split("#");
            try {
                st = strarray[0];
                request_status = strarray[1];
                rd = strarray[2];
                th = strarray[3];
                fth= strarray[4];
                recharge_status= strarray[5];

                // trim lets a status with spaces or a trailing newline still match "Success".
                rp = request_status.trim();

            } catch(Exception ignored){}

            if(rp.equals("Success")){

                // This local shadows the field and is parsed again from the same amount string.
                Double recharge_amount = Double.parseDouble(amount);
                Double recharge_discount_percentage = 2.0;
                // The discount is 2% of the amount. For example, 100 gives 2.0, stored as "2.0000"
                // after %.4f formatting.
                Double recharge_discount = (recharge_amount * recharge_discount_percentage) / 100;

                // The discount credit gets its own push key and records recharge_key, linking it
                // to the debit it follows.
                String credit_entry_key = mDatabase.push().getKey();

                Map<String,Object> Commission_entry = new HashMap<>();
                Commission_entry.put("transaction/"+ loggedUserMobile +"/"+ credit_entry_key +"/type", "credit");
                Commission_entry.put("transaction/"+ loggedUserMobile +"/"+ credit_entry_key +"/amount", String.format(Locale.US, "%.4f",recharge_discount));
                Commission_entry.put("transaction/"+ loggedUserMobile +"/"+ credit_entry_key +"/purpose","Disc.");
                Commission_entry.put("transaction/"+ loggedUserMobile +"/"+ credit_entry_key +"/recharge_key",recharge_key);
                Commission_entry.put("transaction/"+ loggedUserMobile +"/"+ credit_entry_key +"/timestamp", ServerValue.TIMESTAMP);
                // Each level gets a fixed fraction of the discount, keyed by the reference id.
                // With a discount of 2.0 the values are 0.4800, 0.1800, 0.1400, 0.0700, 0.0400,
                // 0.0300 and 0.0200. The fractions add to 0.48 of the discount.
                Commission_entry.put("commission/"+ SessionManager.LEVEL_ONE +"/"+ rechid +"/amount", String.format(Locale.US, "%.4f",recharge_discount*0.24));
                Commission_entry.put("commission/"+ SessionManager.LEVEL_TWO +"/"+ rechid +"/amount", String.format(Locale.US, "%.4f",recharge_discount*0.09));
                Commission_entry.put("commission/"+ SessionManager.LEVEL_THREE +"/"+ rechid +"/amount", String.format(Locale.US, "%.4f",recharge_discount*0.07));
                Commission_entry.put("commission/"+ SessionManager.LEVEL_FOUR +"/"+ rechid +"/amount", String.format(Locale.US, "%.4f",recharge_discount*0.035));
                Commission_entry.put("commission/"+ SessionManager.LEVEL_FIVE +"/"+ rechid +"/amount", String.format(Locale.US, "%.4f",recharge_discount*0.02));
                Commission_entry.put("commission/"+ SessionManager.LEVEL_SIX +"/"+ rechid +"/amount", String.format(Locale.US, "%.4f",recharge_discount*0.015));
                Commission_entry.put("commission/"+ SessionManager.LEVEL_SEVEN +"/"+ rechid +"/amount", String.format(Locale.US, "%.4f",recharge_discount*0.01));

                // The credit entry and all seven commission amounts go in one multi-path update,
                // so they are applied together or not at all. The success alert is shown only
                // after that update completes.
                mDatabase.updateChildren(Commission_entry).addOnCompleteListener(task -> {
                    if(task.isSuccessful()){
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        // The alert shows the raw status fields from the reply, and Ok closes the
                        // screen.
                        builder.setMessage("Recharge Request : " +request_status +"\n"+ "Recharge Status : " +recharge_status);
                        builder.setTitle("EDS");
                        builder.setCancelable(false);
                        builder.setPositiveButton("Ok", (dialogInterface, i) -> {
                            dialogInterface.dismiss();
                            finish();

                        });
                        builder.show();

                    }else{
                        Toast.makeText(RechargePreviewActivity.this,"Discount not credited",Toast.LENGTH_LONG).show();
                    }
                });

                }else{

                // Deleting the debit entry restores the balance, because the balance is always
                // recomputed from the entries that remain.
                mDatabase.child("transaction/"+ loggedUserMobile +"/"+ recharge_key).removeValue().addOnCompleteListener(task -> {
                    if(task.isSuccessful()){
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage("Recharge Request : " +"Failed" +"\n"+ "Recharge Status : " +"Failed");
                        builder.setTitle("EDS");
                        builder.setCancelable(false);
                        builder.setPositiveButton("Ok", (dialogInterface, i) -> {
                            dialogInterface.dismiss();
                            finish();

                        });
                        builder.show();

                    }else{
                        Toast.makeText(RechargePreviewActivity.this,"Recharge Failed",Toast.LENGTH_LONG).show();
                    }
                });


            }



        }, error -> {

            //Display our error message if anything goes wrong
            progressDialog.dismiss();
            // no answer came, so the debit is taken back as for a failed recharge
            mDatabase.child("transaction/"+ loggedUserMobile +"/"+ recharge_key).removeValue();
            // The Volley error text is shown as is. The debit removal above is started without
            // waiting for it or checking its result.
            Toast.makeText(RechargePreviewActivity.this,error.toString(),Toast.LENGTH_LONG).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                //Creating a map to send request parameters
                Map<String, String> params = new HashMap<>();
                //Adding the parameters to the map
                params.put("MobileNo", "9999999999");
                // Parameters are sent form-encoded in the POST body. The mobile number field is
                // fixed rather than taken from the stored user mobile.
                params.put("APIKey",api_key);
                params.put("REQTYPE", "RECH");
                // REFNO is the same reference id stored in the debit entry and later used as the
                // commission key.
                params.put("REFNO",rechid);
                params.put("SERCODE",operator_code);
                params.put("CUSTNO",recharge_number);
                // The original amount string is sent, not the parsed double, so "100" goes out
                // unchanged even though the debit stored "100.0".
                params.put("AMT",rcamount);
                params.put("STV", "0");
                // The response handler splits the reply on this same '#' character.
                params.put("RESPTYPE", "#");
                //returning the params
                return params;
            }
        };

        //Calling the request to the server
        RequestQueue requestQueue = Volley.newRequestQueue(RechargePreviewActivity.this);
        // A new queue is made for each request and stopped once that request finishes, so its
        // dispatcher threads do not outlive the call.
        requestQueue.addRequestEventListener((queued, event) -> { if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) requestQueue.stop(); });
        requestQueue.add(stringRequest);

    }




}
