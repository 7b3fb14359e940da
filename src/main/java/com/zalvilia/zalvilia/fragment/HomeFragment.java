/*
 * Shows the home screen with a search box, two category labels and the user's current locality.
 * onCreateView picks a location provider and, when location permission is granted, reads that
 * provider's last known fix. It turns the coordinates into an address through Geocoder and writes
 * the sub-locality into current_location. When no fix exists, it shows a "not available" message
 * in location_layout instead. onLocationChanged holds the same geocoding step, so any fix passed
 * to it updates the same label, while the other LocationListener callbacks do nothing.
 */
package com.zalvilia.zalvilia.fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.zalvilia.zalvilia.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class HomeFragment extends Fragment implements LocationListener {

    private View mView;
    private TextView home_and_appliance,miscellaneous;
    private TextView current_location,location_not_avilable;
    private LinearLayout location_layout;
    private String addresss;

    private Geocoder geocoder;
    private LocationManager locationManager;
    private String provider;
    private SearchView searchView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView=inflater.inflate(R.layout.fragment_home, container, false);

        searchView = mView.findViewById(R.id.home_search_layout);

        home_and_appliance =mView.findViewById(R.id.home_and_appliance);
        miscellaneous =mView.findViewById(R.id.miscellaneous);
        // Marks both labels as selected, which a TextView needs before any selected-state styling
        // its layout defines can take effect.
        home_and_appliance.setSelected(true);
        miscellaneous.setSelected(true);
        location_not_avilable=mView.findViewById(R.id.location_not_avilable);
        geocoder = new Geocoder(getContext(), Locale.getDefault());
        current_location=mView.findViewById(R.id.current_location);
        location_layout=mView.findViewById(R.id.location_layout);
        locationManager = (LocationManager) Objects.requireNonNull(getActivity()).getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // An empty Criteria sets no requirements, and passing false lets the choice include
        // disabled providers, so provider may name one that is currently off.
        provider = locationManager.getBestProvider(criteria, false);

        // Returns early unless fine or coarse location is granted, and either one is enough.
        // Without both, the location views keep their layout defaults and the permission-guarded
        // call below is never reached.
        if(ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            return mView;
        }
        Location location = locationManager.getLastKnownLocation(provider);
        // With a fix, onLocationChanged already geocodes and sets the label. This block repeats
        // the lookup for the same coordinates and hides the fallback layout.
        if (location != null){
            onLocationChanged(location);
            location_layout.setVisibility(View.GONE);
            List<Address> addresses = null;
            try {
                // Asks for at most one address. An IOException is only logged, which leaves
                // addresses null so the label stays untouched.
                addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (addresses != null && addresses.size() > 0){
                // getSubLocality can be null when the address lacks that field, and setText(null)
                // then shows an empty label.
                addresss=addresses.get(0).getSubLocality();
                current_location.setText(addresss);
            }
        }else {
            location_not_avilable.setText("Location not avilable");
            location_layout.setVisibility(View.VISIBLE);
        }

        return mView;
    }

    /**
     * Performs the same lookup as onCreateView: at most one result, errors only logged, and the
     * label changed only when an address comes back.
     */
    @Override
    public void onLocationChanged(@NonNull Location location) {
        List<Address> addresses = null;
        try {
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (addresses != null && addresses.size() > 0){
            addresss=addresses.get(0).getSubLocality();
            current_location.setText(addresss);
        }
    }

    /**
     * These empty bodies mean provider status and enable/disable events are ignored.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
