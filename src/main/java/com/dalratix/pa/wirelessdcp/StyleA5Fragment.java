/*
 * Fragment screen that inflates its fixed layout and, unless the DEMO argument is false, shows the
 * demo image. It ignores every status update and adds no touch handling of its own, so nothing on
 * it reacts to incoming values.
 */
package com.dalratix.pa.wirelessdcp;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class StyleA5Fragment extends StyleFragmentBase {
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onStatus(int index, String value) {}
    
    @Override
    public void onAttach(Context context) {
        super.onAttach( context );
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_style_a5, container, false);
        
        // DEMO defaults to true when the argument is absent.
        if (getArguments().getBoolean("DEMO", true)) {
            super.showDemoImage( rootView );
        }
        return rootView;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        
        Bundle arg = getArguments();
    }
    
}
