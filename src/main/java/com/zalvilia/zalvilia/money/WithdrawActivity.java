/*
 * Displays the withdraw layout and attaches no behaviour to it.
 */
package com.zalvilia.zalvilia.money;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zalvilia.zalvilia.R;

public class WithdrawActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw);
    }
}
