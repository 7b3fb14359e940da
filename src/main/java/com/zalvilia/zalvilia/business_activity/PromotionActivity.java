/*
 * Shows the promotion screen by inflating its layout in onCreate, with no other behaviour or
 * state.
 */
package com.zalvilia.zalvilia.business_activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zalvilia.zalvilia.R;

public class PromotionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotion);
    }
}
