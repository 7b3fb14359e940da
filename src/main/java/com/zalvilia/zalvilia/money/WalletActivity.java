/*
 * Shows the logged-in user's wallet: a live list of their transaction records from Firebase under
 * transaction/<mobile>, plus a balance computed from the same node. onCreate reads the mobile
 * number from the MobileNoStore preferences and attaches a persistent listener that refills the
 * adapter's list on every change. It then calls credit_bal, which sums the credit amounts and
 * passes the total to debit_bal, which subtracts the debit amounts and writes the balance label.
 * Tapping a row opens TransactionActivity with that record's key, and onDestroy detaches the
 * persistent listener from the same path.
 */
package com.zalvilia.zalvilia.money;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvilia.zalvilia.R;
import com.zalvilia.zalvilia.adapter.TransactionAdapter;
import com.zalvilia.zalvilia.class_file.SessionManager;
import com.zalvilia.zalvilia.class_file.Transaction;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class WalletActivity extends AppCompatActivity implements TransactionAdapter.OnItemClickListener{

    private DatabaseReference mDatabase;
    /**
     * Kept so that onDestroy can remove this exact listener instance from the path it was added
     * to.
     */
    private ValueEventListener transactions_listener;
    private SharedPreferences pref; private String loggedUserMobile;
    private TextView available_wallet_balance;
    /**
     * Running totals filled by the single-value queries; credit_sum is also handed to debit_bal as
     * an argument once the credit query has finished.
     */
    private double debit_sum = 0, credit_sum = 0;
    /**
     * mTransaction is shared by reference with the adapter, which draws it; it is cleared and
     * refilled in place and must not be reassigned.
     */
    private List<Transaction> mTransaction; private ProgressBar progressBar;
    private TransactionAdapter mAdapter; private LinearLayoutManager mLayoutManager;
    private RecyclerView mRecyclerView; SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);

        mDatabase = FirebaseDatabase.getInstance().getReference();
        sessionManager = new SessionManager(getApplicationContext());

        try
        {
            pref = getApplicationContext().getSharedPreferences("MobileNoStore", MODE_PRIVATE);
            // loggedUserMobile is the child key for every database path in this class and is also
            // passed on to TransactionActivity.
            loggedUserMobile = pref.getString("mobile", null);
        }
        catch (Exception e)
        {
        }

        available_wallet_balance = findViewById(R.id.available_wallet_balance);

        mRecyclerView = findViewById(R.id.transaction_history);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mLayoutManager = new LinearLayoutManager(this);
        // With both flags set, the last element of mTransaction is drawn first and the list fills
        // from that edge.
        mLayoutManager.setReverseLayout(true); // To keep the recent item at top
        mLayoutManager.setStackFromEnd(true);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mTransaction = new ArrayList<>();
        mAdapter = new TransactionAdapter(WalletActivity.this, mTransaction);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(WalletActivity.this);

        // On every change under the user's node, the whole list is rebuilt from the snapshot.
        // Clearing first keeps rows from being duplicated when the listener fires again.
        transactions_listener = mDatabase.child("transaction").child(loggedUserMobile).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                mTransaction.clear();
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren())
                {
                    Transaction trans = postSnapshot.getValue(Transaction.class);
                    // The mapped Transaction does not carry its own key, so the snapshot key is
                    // copied in; onItemClick relies on it.
                    Objects.requireNonNull(trans).setKey(postSnapshot.getKey());
                    mTransaction.add(trans);
                }
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });

        // The balance comes from one-shot reads, so unlike the list it is not recomputed when
        // transactions change later.
        credit_bal();
    }

    /**
     * Queries the children whose type equals "credit" and adds up each amount. Parsing
     * String.valueOf(amt) accepts both numeric and numeric-string values, and children without an
     * amount are skipped. If no credit child exists, the label shows zero and the debit query is
     * never started.
     */
    private void credit_bal() {
        mDatabase.child("transaction").child(loggedUserMobile).orderByChild("type").equalTo("credit").
            addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists())
                    {
                        for (DataSnapshot postSnapshot : dataSnapshot.getChildren())
                        {
                            Object amt = Objects.requireNonNull((Map) postSnapshot.getValue()).get("amount"); if (amt == null) { continue; }
                            double amount = Double.parseDouble(String.valueOf(amt));
                            credit_sum = credit_sum + amount;
                        }
                        // The debit query starts only after every credit has been summed, so the
                        // subtraction uses the full credit total.
                        debit_bal(credit_sum);
                    }
                    else
                    {
                        available_wallet_balance.setText("₹ 0.00");
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
    }

    /**
     * The credit_sum parameter hides the field of the same name, so the subtraction uses the
     * passed total. For example, credits of 500 and 200 give 700; a single debit of 150 then shows
     * "₹ 550.00". With no debit children, the credit total is shown alone.
     */
    private void debit_bal(double credit_sum)
    {
        mDatabase.child("transaction").child(loggedUserMobile).orderByChild("type").equalTo("debit").
                addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists())
                        {
                            for (DataSnapshot postSnapshot : dataSnapshot.getChildren())
                            {
                                Object amt = Objects.requireNonNull((Map) postSnapshot.getValue()).get("amount");
                                if (amt != null) {
                                    double amount = Double.parseDouble(String.valueOf(amt));
                                    debit_sum = debit_sum + amount;
                                }
                                double total_blanc = credit_sum - debit_sum;
                                // The label is rewritten after each debit child, so after the last
                                // iteration it reflects every debit. %.2f rounds to two decimals.
                                available_wallet_balance.setText("₹ "+ String.format("%.2f", total_blanc));
                            }
                        }
                        else
                        {
                            available_wallet_balance.setText("₹ "+ String.format("%.2f", credit_sum));
                        }

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }

    @Override
    public void onItemClick(int position) {
        // position indexes mTransaction directly because the adapter was built on that same list.
        String key = mTransaction.get(position).getKey();
        Intent i = new Intent(WalletActivity.this, TransactionActivity.class);
        i.putExtra("transaction_key",key);
        i.putExtra("logged_user",loggedUserMobile);
        startActivity(i);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDatabase.child("transaction").child(loggedUserMobile).removeEventListener(transactions_listener);
    }
}
