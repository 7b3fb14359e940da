/*
 * Shows, in a list that stays up to date, the members whose upper field equals the logged-in
 * mobile, using a Firebase listener that refills the list on every change. The listener is
 * attached in onCreate and detached in onDestroy. Tapping a row opens DownlineSpecialActivity with
 * that member's node key and displayed name. The total shown comes from a stored preference, not
 * from the list size.
 */
package com.zalvilia.zalvilia.business_activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvilia.zalvilia.R;
import com.zalvilia.zalvilia.adapter.MembersAdapter;
import com.zalvilia.zalvilia.class_file.MembersDetails;
import com.zalvilia.zalvilia.downline_rolling.DownlineSpecialActivity;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DownlineMembersActivity extends AppCompatActivity implements MembersAdapter.OnItemClickListener{

    private List<MembersDetails> mDetails;
    private MembersAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private TextView total_members;
    private SharedPreferences pref;
    private String loggedUserMobile;
    private DatabaseReference mDatabase;
    /**
     * Kept so that the same listener can be detached in onDestroy.
     */
    private ValueEventListener members_listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downline_members);
        pref = getApplicationContext().getSharedPreferences("MobileNoStore", MODE_PRIVATE);
        // The mobile stored at login keys the query below, which matches children whose upper
        // field equals it.
        loggedUserMobile = pref.getString("mobile", null);
        mRecyclerView = findViewById(R.id.refer_members);
        total_members = findViewById(R.id.total_members);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mDetails = new ArrayList<>();
        mAdapter = new MembersAdapter(DownlineMembersActivity.this, mDetails);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(this);
        mDatabase = FirebaseDatabase.getInstance().getReference();

        members_listener = mDatabase.child("Users").orderByChild("upper").equalTo(loggedUserMobile).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Each callback delivers the full current result rather than only the changes, so
                // the list is cleared first; without that, rows would repeat on every update.
                mDetails.clear();
                for(DataSnapshot ds : snapshot.getChildren()){
                    MembersDetails details = ds.getValue(MembersDetails.class);
                    // The node key, which is the member's mobile, is kept on the item so
                    // onItemClick can pass it on.
                    Objects.requireNonNull(details).setKey(ds.getKey());
                    mDetails.add(details);
                }
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Toast.makeText(DownlineMembersActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a value updated elsewhere shows on return; if total_member was
        // never stored, the text shows "null".
        String total = "Total Members : "+pref.getString("total_member",null);
        total_members.setText(total);
    }

    @Override
    public void onItemClick(int position) {
        // The name is read from the row view currently bound at this position, not from the list
        // data.
        TextView textView = Objects.requireNonNull(mRecyclerView.findViewHolderForAdapterPosition(position)).itemView.findViewById(R.id.single_members_name);

        String name = textView.getText().toString();
        String top_user_mobile = mDetails.get(position).getKey();
        Intent intent = new Intent(DownlineMembersActivity.this, DownlineSpecialActivity.class);
        intent.putExtra("top_user_mobile",top_user_mobile);
        intent.putExtra("head_name",name);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Builds the same query as in onCreate so that members_listener is detached and the list
        // stops updating once the screen is gone.
        mDatabase.child("Users").orderByChild("upper").equalTo(loggedUserMobile).removeEventListener(members_listener);
    }
}
