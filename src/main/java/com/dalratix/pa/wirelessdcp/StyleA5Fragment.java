package com.dalratix.pa.wirelessdcp;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * This style has no controls wired: onStatus ignores every update. The demo image is shown when
 * DEMO is absent or true.
 */
public class StyleA5Fragment extends StyleFragmentBase {
    
    @Override
    public void M() {
        super.M();
    }
    
    @Override
    public void onStatus(int index, String value) {}
    
    @Override
    public void a(Context context) {
        super.a( context );
    }
    
    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_style_a5, container, false);
        
        if (h().getBoolean("DEMO", true)) {
            super.showDemoImage( rootView );
        }
        return rootView;
    }
    
    @Override
    public void c(Bundle savedInstanceState) {
        super.c( savedInstanceState );
        
        Bundle arg = h();
    }
    
}
