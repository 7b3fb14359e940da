/*
 * Shows a business dashboard whose text labels act as buttons into the wallet, transfer,
 * withdrawal, downline, add-member and PIN screens. onCreateView inflates the layout, binds the
 * views, reads the mobile number and name from the "MobileNoStore" preferences and attaches one
 * click listener per label. onStart then fills the member and PIN counts from the same
 * preferences. Because onStart uses pref and the count views, it relies on onCreateView having run
 * first, which the fragment lifecycle orders before it.
 */
package com.zalvilia.zalvilia.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalvilia.zalvilia.R;
import com.zalvilia.zalvilia.business_activity.AddMembersActivity;
import com.zalvilia.zalvilia.business_activity.DownlineMembersActivity;
import com.zalvilia.zalvilia.business_activity.PinActivity;
import com.zalvilia.zalvilia.class_file.SessionManager;
import com.zalvilia.zalvilia.money.MoneyTransferActivity;
import com.zalvilia.zalvilia.money.WalletActivity;
import com.zalvilia.zalvilia.money.WithdrawActivity;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Objects;

public class BusinessFragment extends Fragment {

    private View mView;
    private TextView wallet_balance,money_transfer,withdraw,add_members,pin_details,first_lvl_members;
    private TextView my_mobile_bfragment,profile_name_b_fragment,total_members_b_fragment,total_pin_b_fragment;
    private SharedPreferences pref;
    private String loggedUserMobile;
    SessionManager sessionManager;
    private DatabaseReference mDatabase;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView= inflater.inflate(R.layout.fragment_business, container, false);
        sessionManager=new SessionManager(Objects.requireNonNull(getContext()));
        mDatabase= FirebaseDatabase.getInstance().getReference();

        wallet_balance =mView.findViewById(R.id.wallet_balance);
        money_transfer =mView.findViewById(R.id.money_transfer);
        withdraw =mView.findViewById(R.id.withdraw);
        add_members=mView.findViewById(R.id.add_members);
        pin_details=mView.findViewById(R.id.pin_details);
        first_lvl_members =mView.findViewById(R.id.first_lvl_members);
        profile_name_b_fragment =mView.findViewById(R.id.profile_name_b_fragment);
        my_mobile_bfragment =mView.findViewById(R.id.my_mobile_bfragment);
        total_members_b_fragment =mView.findViewById(R.id.total_members_b_fragment);
        total_pin_b_fragment =mView.findViewById(R.id.total_pin_b_fragment);

        // This is the same preferences file that ProfileFragment reads and clears on logout.
        // getString returns null when a key is missing, and setText(null) leaves the label empty.
        pref = Objects.requireNonNull(getActivity()).getSharedPreferences("MobileNoStore", Context.MODE_PRIVATE);
        loggedUserMobile = pref.getString("mobile", null); // getting String
        my_mobile_bfragment.setText(loggedUserMobile);


        // The three money screens also swap the window animation. overridePendingTransition has to
        // follow startActivity directly to apply to that launch.
        wallet_balance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getContext(), WalletActivity.class));
                Objects.requireNonNull(getActivity()).overridePendingTransition(R.anim.l2r_enter,R.anim.r2exit);
            }
        });

        money_transfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getContext(), MoneyTransferActivity.class));
                Objects.requireNonNull(getActivity()).overridePendingTransition(R.anim.l2r_enter,R.anim.r2exit);
            }
        });

        withdraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getContext(), WithdrawActivity.class));
                Objects.requireNonNull(getActivity()).overridePendingTransition(R.anim.l2r_enter,R.anim.r2exit);
            }
        });


        // No overridePendingTransition follows the member and PIN launches, so those screens open
        // with the default transition.
        first_lvl_members.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getContext(), DownlineMembersActivity.class));
            }
        });

        add_members.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startActivity(new Intent(getContext(), AddMembersActivity.class));

            }
        });

        pin_details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startActivity(new Intent(getContext(), PinActivity.class));

            }
        });

        // Joins first and last name with one space, so a first name A and a last name B display as
        // "A B".
        try{
            String fname = pref.getString("fname", null);
            String lname = pref.getString("lname", null);
            String full_name=fname+" "+lname;

            profile_name_b_fragment.setText(full_name);
        }catch (Exception ignored){

        }

        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The counts are read here rather than in onCreateView so that they refresh each time the
        // fragment becomes visible again. Any value stored while another screen was in front shows
        // up on return.
        String total_member = pref.getString("total_member", null);
        String available_pin = pref.getString("available_pin", null);

        total_members_b_fragment.setText(total_member);
        total_pin_b_fragment.setText(available_pin);

    }
}
