/*
 * Shows the logged-in user's name, mobile number and e-mail from the "MobileNoStore" preferences,
 * and offers change-password, edit-profile and logout actions. onCreateView binds the views, opens
 * the preferences, sets the mobile number once and calls update_profiled to fill the name and
 * e-mail. onStart calls update_profiled again, so those fields reflect the stored values each time
 * the fragment becomes visible. Logout ends the session through SessionManager and deletes the
 * user's keys from the same preferences file that BusinessFragment reads.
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

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.zalvilia.zalvilia.R;
import com.zalvilia.zalvilia.activity.ProfileEditActivity;
import com.zalvilia.zalvilia.class_file.SessionManager;
import com.zalvilia.zalvilia.profile.ChangePasswordActivity;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Objects;

public class ProfileFragment extends Fragment {

    private View mView;
    private TextView profile_name,profile_mobile,profile_email,change_password,update_profile,profile_logout;
    private SharedPreferences pref;
    private String loggedUserMobile,loggedUserEmail,loggedUserFullname;
    SessionManager sessionManager;
    private DatabaseReference mDatabase;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        mView=inflater.inflate(R.layout.fragment_profile, container, false);
        sessionManager=new SessionManager(Objects.requireNonNull(getContext()));

        profile_name=mView.findViewById(R.id.profile_name);
        profile_mobile=mView.findViewById(R.id.profile_mobile);
        profile_email=mView.findViewById(R.id.profile_email);
        change_password=mView.findViewById(R.id.change_password);
        update_profile=mView.findViewById(R.id.update_profile);
        profile_logout=mView.findViewById(R.id.profile_logout);

        change_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getContext(), ChangePasswordActivity.class));
            }
        });


        // pref has to be assigned here, before update_profiled runs at the end of onCreateView and
        // again in onStart, because both calls read from it.
        pref = Objects.requireNonNull(getActivity()).getSharedPreferences("MobileNoStore", Context.MODE_PRIVATE);
        loggedUserMobile = pref.getString("mobile", null); // getting String

        profile_mobile.setText(loggedUserMobile);

        mDatabase= FirebaseDatabase.getInstance().getReference();

        profile_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Ends the session first and then removes the stored profile keys. apply() updates
                // the in-memory values at once and writes to disk in the background.
                sessionManager.logout();
                // getSharedPreferences returns the same instance for the same file name within a
                // process, so these removals are visible through pref as well.
                SharedPreferences settings = Objects.requireNonNull(getActivity()).getApplicationContext().getSharedPreferences("MobileNoStore", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.remove("mobile");
                editor.remove("fname");
                editor.remove("lname");
                editor.remove("email");
                editor.remove("password");
                editor.remove("total_member");
                editor.apply();

            }
        });

        update_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getContext(), ProfileEditActivity.class));

            }
        });

        update_profiled();

        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();

        update_profiled();

    }

    /**
     * Builds the display name by joining first and last name with one space, so A and B give "A
     * B", and shows the stored e-mail beside it.
     */
    private void update_profiled(){

        try{

            loggedUserEmail = pref.getString("email", null);
            String fname = pref.getString("fname", null);
            String lname = pref.getString("lname", null);
            loggedUserFullname=fname+" "+lname;
            profile_name.setText(loggedUserFullname);
            profile_email.setText(loggedUserEmail);


        }catch (Exception ignored){

        }
    }

}
