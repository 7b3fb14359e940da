/*
 * Shows the recharge options, and either tile opens RechargeActivity. The "recharge_type" extra
 * tells it which kind was chosen: "mobile" for the mobile tile and "dth" for the DTH tile.
 */
package com.zalvilia.zalvilia.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.zalvilia.zalvilia.R;
import com.zalvilia.zalvilia.recharge.RechargeActivity;

public class ServicesFragment extends Fragment {

    private View mView;
    private LinearLayout mobile_recharge,dth_recharge;

    /**
     * The framework calls this no-argument constructor when it re-creates the fragment, for
     * example after a configuration change.
     */
    public ServicesFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_services, container, false);

        mobile_recharge=mView.findViewById(R.id.mobile_recharge);
        mobile_recharge.setOnClickListener(view -> {

            Intent intent= new Intent(getContext(), RechargeActivity.class);
            // Both tiles launch the same activity, and this extra value is the only thing that
            // differs between them.
            intent.putExtra("recharge_type", "mobile");
            startActivity(intent);

        });

        dth_recharge=mView.findViewById(R.id.dth_recharge);
        dth_recharge.setOnClickListener(view -> {

            Intent intent= new Intent(getContext(), RechargeActivity.class);
            intent.putExtra("recharge_type", "dth");
            startActivity(intent);

        });

        return mView;
    }
}
