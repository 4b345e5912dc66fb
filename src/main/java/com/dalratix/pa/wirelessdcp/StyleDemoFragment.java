/*
 * Fragment that inflates the style layout and, unless told otherwise, swaps the background for the
 * demo image. It ignores status updates.
 */
package com.dalratix.pa.wirelessdcp;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class StyleDemoFragment extends StyleFragmentBase {
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments(); // arguments are not used here
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_style_b5, parent, false);
        super.rootView = rootView;
        // A missing "DEMO" key defaults to true, so only an explicit false keeps the background
        // image.
        if(getArguments().getBoolean("DEMO", true)){
            super.showDemoImage(rootView);
        }

        return rootView;
    }

    /**
     * Empty: status values sent through dispatchStatus change nothing here.
     */
    @Override
    public void onStatus(int index, String value) {

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
