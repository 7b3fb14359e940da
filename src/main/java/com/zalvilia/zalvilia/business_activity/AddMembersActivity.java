/*
 * Reads a new member's mobile and starts AddUserActivity. The signed-in mobile becomes the
 * member's first upper, and the signed-in member's six nearest uplines, taken from SessionManager,
 * become uppers two to seven. The signed-in mobile is read once in onCreate from the MobileNoStore
 * preferences. The SessionManager levels are read at the moment of the click.
 */
package com.zalvilia.zalvilia.business_activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalvilia.zalvilia.R;
import com.zalvilia.zalvilia.class_file.SessionManager;

/**
 * Takes the new member's mobile and hands it on to AddUserActivity with me as the member's upper
 * and my own upline, which MainActivity loaded into SessionManager, after me.
 */
public class AddMembersActivity extends AppCompatActivity {

    private EditText add_member_mobile;
    private Button btn_add_member;
    private String loggedUserMobile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_members);

        SharedPreferences pref = getApplicationContext().getSharedPreferences("MobileNoStore", MODE_PRIVATE);
        // Null when no mobile is stored, and that null is then passed on as "upperMobile".
        loggedUserMobile = pref.getString("mobile", null);

        add_member_mobile = findViewById(R.id.add_member_mobile);
        btn_add_member = findViewById(R.id.btn_add_member);

        btn_add_member.setOnClickListener(view -> mobile_check());
    }

    private void mobile_check() {
        String mobile = add_member_mobile.getText().toString();
        // Empty is tested before length, so an empty field gets its own message; any entry of 10
        // or more characters passes.
        if(mobile.equals("")) {
            Toast.makeText(this, "Please enter mobile", Toast.LENGTH_LONG).show();
        }
        else if(mobile.length()<10) {
            Toast.makeText(this, "Mobile no. should be 10 digits", Toast.LENGTH_LONG).show();
        }
        else {
            Intent intent = new Intent(AddMembersActivity.this, AddUserActivity.class);
            intent.putExtra("mobile", mobile);
            intent.putExtra("upperMobile", loggedUserMobile);
            // Each level moves down one for the new member: if my LEVEL_ONE is mobile A, A becomes
            // its "upperSecond", and my LEVEL_SIX becomes its "upperSeventh". LEVEL_SEVEN is
            // therefore not passed.
            intent.putExtra("upperSecond", SessionManager.LEVEL_ONE);
            intent.putExtra("upperThird", SessionManager.LEVEL_TWO);
            intent.putExtra("upperFourth", SessionManager.LEVEL_THREE);
            intent.putExtra("upperFifth", SessionManager.LEVEL_FOUR);
            intent.putExtra("upperSixth", SessionManager.LEVEL_FIVE);
            intent.putExtra("upperSeventh", SessionManager.LEVEL_SIX);
            startActivity(intent);
        }
    }
}
