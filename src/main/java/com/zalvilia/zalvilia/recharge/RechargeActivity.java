/*
 * Collects a mobile or DTH recharge request and forwards it to RechargePreviewActivity. The
 * recharge_type extra chooses which of two input layouts becomes visible. Each layout has an
 * operator label that opens a picker dialog and a button that validates its fields. After
 * validation, the chosen display name is mapped to a two-letter code, and nextActivity or
 * dthActivity puts the number, customer mobile, code, name, amount and a type flag into the same
 * set of extras. onStart clears the mobile form whenever the screen becomes visible.
 */
package com.zalvilia.zalvilia.recharge;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.zalvilia.zalvilia.R;

import java.util.Objects;

public class RechargeActivity extends AppCompatActivity {

    /**
     * The recharge_type extra is required; requireNonNull throws if the intent has no extras.
     */
    private String rechargetype;
    private LinearLayout layout_mobile, layout_dth;
    private TextView mobile_operator, dth_operator;
    private EditText recharge_mobile, recharge_amount, recharge_dth, customer_mobile_dth, dth_amount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);

        rechargetype = Objects.requireNonNull(getIntent().getExtras()).getString("recharge_type");

        recharge_mobile = findViewById(R.id.recharge_mobile);
        recharge_amount = findViewById(R.id.recharge_amount);
        mobile_operator = findViewById(R.id.mobile_operator);

        recharge_dth = findViewById(R.id.recharge_dth);
        customer_mobile_dth = findViewById(R.id.customer_mobile_dth);
        dth_amount = findViewById(R.id.dth_amount);
        dth_operator = findViewById(R.id.dth_operator);

        layout_mobile = findViewById(R.id.layout_mobile);
        layout_dth = findViewById(R.id.layout_dth);

        // Any other value leaves both layouts at their layout-file visibility.
        if (rechargetype.equals("mobile"))
        {
            if (layout_mobile.getVisibility() != View.VISIBLE)
            {
                layout_mobile.setVisibility(View.VISIBLE);
            }
        }
        else if (rechargetype.equals("dth"))
        {
            if (layout_dth.getVisibility() != View.VISIBLE)
            {
                layout_dth.setVisibility(View.VISIBLE);
            }
        }

        // The operator labels double as state: their text is the chosen operator, and "Select
        // Operator" means none has been chosen yet.
        mobile_operator.setOnClickListener(view -> openAlertDialog());
        dth_operator.setOnClickListener(view -> openAlertDialogDth() );

        Button btn_continue_recharge = findViewById(R.id.btn_continue_recharge);
        btn_continue_recharge.setOnClickListener(view -> allFiledCheck());

        Button btn_dth_recharge = findViewById(R.id.btn_dth_recharge);
        btn_dth_recharge.setOnClickListener(view -> allFiledCheckDth());
    }

    /**
     * Checks, in order, the DTH number, the operator and the amount; only the first failure is
     * reported. The customer mobile is passed on without a check.
     */
    private void allFiledCheckDth() {
        String dth_number = recharge_dth.getText().toString();
        String dth_customer_mobile = customer_mobile_dth.getText().toString();
        String dth_operatorname = dth_operator.getText().toString();
        String recharge_amount = dth_amount.getText().toString();

        if (dth_number.equals(""))
        {
            Toast.makeText(this, "Please enter DTH Number", Toast.LENGTH_SHORT).show();
        }
        else if (dth_operatorname.equals("Select Operator"))
        {
            Toast.makeText(this, "Select Operator", Toast.LENGTH_SHORT).show();
        }
        else if (recharge_amount.equals(""))
        {
            Toast.makeText(this, "Please enter Amount", Toast.LENGTH_SHORT).show();
        }
        else
        {
            // The text was checked to be non-empty above; "199" becomes 199, and "0" is rejected
            // below.
            int amount = Integer.parseInt(dth_amount.getText().toString());
            if (amount < 1)
            {
                Toast.makeText(this, "Recharge Amount should be greater than 0", Toast.LENGTH_SHORT).show();
            }
            else
            {
                openRechargePreviewDth(dth_number, dth_customer_mobile, dth_operatorname, amount);
            }
        }
    }

    /**
     * Each name offered by openAlertDialogDth has a branch here; any other label text starts
     * nothing.
     */
    private void openRechargePreviewDth(String dth_number, String dth_customer_mobile, String dth_operatorname, int amount) {
        if (dth_operatorname.equals("Airtel Digital TV"))
        {dthActivity(dth_number, dth_customer_mobile, "AD" , "Airtel Digital TV", amount);}
        else if (dth_operatorname.equals("Dish TV"))
        {dthActivity(dth_number, dth_customer_mobile, "DT" , "Dish TV", amount);}
        else if (dth_operatorname.equals("Reliance Digital TV"))
        {dthActivity(dth_number, dth_customer_mobile, "BT" , "Reliance Digital TV", amount);}
        else if (dth_operatorname.equals("Sun Direct"))
        {dthActivity(dth_number, dth_customer_mobile, "ST" , "Sun Direct", amount);}
        else if (dth_operatorname.equals("Tata Sky"))
        {dthActivity(dth_number, dth_customer_mobile, "TS" , "Tata Sky", amount);}
        else if (dth_operatorname.equals("Videocon d2h"))
        {dthActivity(dth_number, dth_customer_mobile, "VD" , "Videocon d2h", amount);}
    }

    /**
     * The mobile number must be non-empty and at least 10 characters, so "98765" is rejected. Then
     * an operator must be picked and the amount must parse to at least 1.
     */
    private void allFiledCheck() {
        String recharge_number = recharge_mobile.getText().toString();
        String operatorname = mobile_operator.getText().toString();
        String recharge_amount = this.recharge_amount.getText().toString();

        if (recharge_number.equals(""))
        {
            Toast.makeText(this, "Please enter Mobile", Toast.LENGTH_SHORT).show();
        }
        else if (recharge_number.length() < 10)
        {
            Toast.makeText(this, "Incorrect Mobile", Toast.LENGTH_SHORT).show();
        }
        else if (operatorname.equals("Select Operator"))
        {
            Toast.makeText(this, "Select Operator", Toast.LENGTH_SHORT).show();
        }
        else if (recharge_amount.equals(""))
        {
            Toast.makeText(this, "Please enter Amount", Toast.LENGTH_SHORT).show();
        }
        else
        {
            int amount = Integer.parseInt(this.recharge_amount.getText().toString());
            if (amount < 1)
            {
                Toast.makeText(this, "Recharge Amount should be greater than 0", Toast.LENGTH_SHORT).show();
            }
            else
            {
                openRechargePreviewActivity(recharge_number, operatorname, amount);
            }
        }
    }

    /**
     * Every name offered by openAlertDialog has a branch here, though in a different order; any
     * other label text starts nothing.
     */
    private void openRechargePreviewActivity(String recharge_number, String operatorname, int amount) {
        if (operatorname.equals("AIRTEL"))
        { nextActivity(recharge_number, "AR", "AIRTEL", amount); }
        else if (operatorname.equals("BSNL"))
        { nextActivity(recharge_number, "BS", "BSNL", amount); }
        else if (operatorname.equals("IDEA"))
        { nextActivity(recharge_number, "ID", "IDEA", amount); }
        else if (operatorname.equals("VODAFONE"))
        { nextActivity(recharge_number, "VF", "VODAFONE", amount); }
        else if (operatorname.equals("AIRCEL"))
        { nextActivity(recharge_number, "AI", "AIRCEL", amount); }
        else if (operatorname.equals("DOCOMO"))
        { nextActivity(recharge_number, "TD", "DOCOMO", amount); }
        else if (operatorname.equals("JIO"))
        { nextActivity(recharge_number, "RJ", "JIO", amount); }
    }

    /**
     * The mobile path sends a fixed ten-digit dth_customer_mobile so that both paths supply the
     * same extras, with type "phone" telling them apart.
     */
    private void nextActivity(String number, String code, String operatorname, int amount) {
        Intent i = new Intent(RechargeActivity.this, RechargePreviewActivity.class);
        i.putExtra("recharge_number", number);
        i.putExtra("dth_customer_mobile", "0000000000");
        i.putExtra("operator_code", code);
        i.putExtra("operatorname", operatorname);
        // The amount travels as a string, for example 199 as "199".
        i.putExtra("ramount", String.valueOf(amount));
        i.putExtra("type", "phone");
        startActivity(i);
    }

    private void dthActivity(String number, String cus_num, String dth_operatorcode, String dth_operatorname, int amount) {
        Intent i = new Intent(RechargeActivity.this, RechargePreviewActivity.class);
        i.putExtra("recharge_number", number);
        i.putExtra("dth_customer_mobile", cus_num);
        i.putExtra("operator_code", dth_operatorcode);
        i.putExtra("operatorname", dth_operatorname);
        i.putExtra("ramount", String.valueOf(amount));
        i.putExtra("type", "dth");
        startActivity(i);
    }

    /**
     * Choosing an item writes its name into the label that allFiledCheck reads later; cancel
     * leaves the label as it was.
     */
    private void openAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(RechargeActivity.this);
        builder.setIcon(R.drawable.sim_operator);
        builder.setTitle("Select Operator");

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(RechargeActivity.this, android.R.layout.select_dialog_item);
        arrayAdapter.add("AIRTEL");
        arrayAdapter.add("BSNL");
        arrayAdapter.add("IDEA");
        arrayAdapter.add("JIO");
        arrayAdapter.add("VODAFONE");
        arrayAdapter.add("DOCOMO");
        arrayAdapter.add("AIRCEL");

        builder.setNegativeButton("cancel", (dialog, which) -> dialog.dismiss());
        builder.setAdapter(arrayAdapter, (dialog, which) -> {
            String strName = arrayAdapter.getItem(which);
            mobile_operator.setText(strName);
        });
        builder.show();
    }

    /**
     * Same picker as openAlertDialog, but for the DTH label; its names must match the branches in
     * openRechargePreviewDth exactly.
     */
    private void openAlertDialogDth() {
        AlertDialog.Builder builder = new AlertDialog.Builder(RechargeActivity.this);
        builder.setIcon(R.drawable.sim_operator);
        builder.setTitle("Select Operator");

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(RechargeActivity.this, android.R.layout.select_dialog_item);
        arrayAdapter.add("Airtel Digital TV");
        arrayAdapter.add("Dish TV");
        arrayAdapter.add("Reliance Digital TV");
        arrayAdapter.add("Sun Direct");
        arrayAdapter.add("Tata Sky");
        arrayAdapter.add("Videocon d2h");

        builder.setNegativeButton("cancel", (dialog, which) -> dialog.dismiss() );
        builder.setAdapter(arrayAdapter, (dialog, which) -> {
            String strName = arrayAdapter.getItem(which);
            dth_operator.setText(strName);
        });
        builder.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart also runs when the user returns from the preview, so the mobile form is reset
        // each time; the DTH fields keep their values.
        recharge_mobile.setText(""); recharge_amount.setText(""); mobile_operator.setText("Select Operator");
    }
}
