/*
 * Shows the members whose "upper" field equals the given mobile, just like
 * DownlineSpecialActivity, but a tap opens DownlineSpecialActivity again. The two screens
 * therefore alternate, each tap pushing a new screen one level further down while Back returns up
 * a level. It reads the mobile and heading name from the extras and fills the list from a live
 * query. The query is detached in onDestroy.
 */
package com.zalvilia.zalvilia.downline_rolling;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvilia.zalvilia.R;
import com.zalvilia.zalvilia.adapter.MembersAdapter;
import com.zalvilia.zalvilia.class_file.MembersDetails;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DownlineSpecialNextActivity extends AppCompatActivity implements MembersAdapter.OnItemClickListener {

    private RecyclerView mRecyclerView;
    private MembersAdapter mAdapter;
    private String top_user_mobile;
    private String top_user_name;
    private List<MembersDetails> mDetails;
    private DatabaseReference mDatabase;
    private ValueEventListener members_listener;
    private ProgressBar progressBar;

    private TextView top_name;
    /**
     * Placeholder values; onCreate replaces them with the words of the split heading name.
     */
    private String prefix="0.";
    private String fname="none";
    private String lname="none";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downline_special_next);

        // requireNonNull throws when the screen is started without extras. The mobile is both the
        // query value and the key for removing the listener later.
        top_user_mobile=Objects.requireNonNull(getIntent().getExtras()).getString("top_user_mobile");
        try {
            top_user_name = Objects.requireNonNull(getIntent().getExtras()).getString("head_name");
        } catch (Exception e) {
            top_user_name="None None";
        }

        // Only the first three space-separated words are used, for example "Dr. First Last"
        // becomes "Dr.", "First" and "Last"; the name needs at least three words.
        String[] name=Objects.requireNonNull(top_user_name).split(" ");
        prefix=name[0];
        fname=name[1];
        lname=name[2];

        top_name=findViewById(R.id.top_name);
        top_name.setText(prefix+" "+fname+" "+lname);

        progressBar=findViewById(R.id.progressBar3);

        mRecyclerView=findViewById(R.id.refer_members_special_next);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mDetails=new ArrayList<>();
        mAdapter=new MembersAdapter(this, mDetails);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(this);

        mDatabase= FirebaseDatabase.getInstance().getReference();
        // The listener stays active until onDestroy, so every change under the matching Users reruns onDataChange.
        members_listener = mDatabase.child("Users").orderByChild("upper").equalTo(top_user_mobile).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // The list is rebuilt from scratch on every callback, so repeated updates never
                // duplicate rows.
                mDetails.clear();
                for (DataSnapshot postSnapshot : snapshot.getChildren()) {
                    MembersDetails details = postSnapshot.getValue(MembersDetails.class);
                    // Each member's node key is kept on its details object because the stored
                    // value lacks it; onItemClick passes it on.
                    Objects.requireNonNull(details).setKey(postSnapshot.getKey());
                    mDetails.add(details);
                }
                // Hidden after the first callback whether or not any member matched.
                progressBar.setVisibility(View.GONE);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Toast.makeText(DownlineSpecialNextActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onItemClick(int position) {
        // Taken from the text shown in the row, so its word layout must match the three-word split
        // in the screen it opens.
        String selected_name=((TextView)mRecyclerView.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.single_members_name)).getText().toString();
        String selected_mobile=mDetails.get(position).getKey();
        // Opens DownlineSpecialActivity rather than this class, so the navigation alternates
        // between the two screens.
        Intent intent=new Intent(this, DownlineSpecialActivity.class);
        intent.putExtra("top_user_mobile",selected_mobile);
        intent.putExtra("head_name",selected_name);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Built with the same "upper" field and top_user_mobile as in onCreate, so the listener
        // registered there is the one removed.
        mDatabase.child("Users").orderByChild("upper").equalTo(top_user_mobile).removeEventListener(members_listener);
    }
}
