/*
 * Shows four toggle switches and one fader knob that all take input through one shared touch view.
 * onCreateView inflates the layout, collects the four toggles in channel order, and registers a
 * one-shot layout listener that measures each control's vertical offset from the touch view, sizes
 * the background, and then applies initial values, labels and control types from the arguments
 * bundle. The touch listener matches down and up events to toggles by pointer id and passes every
 * event to the fader, reporting changes through listener.onValueChanged with indexes 0-3 for
 * switches and 4 for the fader. Incoming status values use the same indexes through onStatus and
 * dispatchStatus.
 */
package com.dalratix.pa.wirelessdcp;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SliderStyleFragment extends StyleFragmentBase
{
    /**
     * Index in this list is the channel index used by listener callbacks, updateChannelVisibility
     * and the status methods.
     */
    private List<MyToggleButtonB>   toggleButtons = new ArrayList<>();
    /**
     * For each toggle, the top of its visible rect minus the top of the touch view's, filled by
     * the layout listener in the same order as toggleButtons.
     */
    private List<Float>             toggleOffsets = new ArrayList<>();
    private FaderViewB              faderView;
    /**
     * Same offset for the fader, passed to handleTouch as an int.
     */
    private float                   faderOffset;
    private ViewTreeObserver.OnGlobalLayoutListener     layoutListener;
    /**
     * Read from STYLEACTION in onResume and handed to the fader during the layout pass.
     */
    private int                     knobType = 1;
    private ViewTreeObserver        viewTreeObserver = null;
    /**
     * Set to 1 by the first momentary press and lowered on each momentary release; a momentary
     * press while it is above 0 releases all toggles and resets it to 0.
     */
    private int                     momentaryCount = 0;

    /**
     * Parses the value and routes it by index: 0-3 set a switch image, 4 sets the fader, and any
     * other index does nothing. A value that is not an integer, such as "on", is dropped; "1" at
     * index 2 becomes setChannel3State(1, ...).
     */
    private void applyValue( int index, String valueStr, boolean isFromServer )
    {
        boolean     error = false;
        int         value = 0;
        
        try
        {
            value = Integer.parseInt( valueStr );
        }
        catch( Exception ex )
        {
            error = true;
        }
        
        if( error )
            return;
        
        switch( index )
        {
        case 0:
            setChannel1State( value, isFromServer );
            break;
        case 1:
            setChannel2State( value, isFromServer );
            break;
        case 2:
            setChannel3State( value, isFromServer );
            break;
        case 3:
            setChannel4State( value, isFromServer );
            break;
        case 4:
            faderView.setValue( value );
            break;
        }
    }
    
    @Override
    public void onStatus( int objId, String valueStr )
    {
        applyValue( objId, valueStr, false );
    }
    
    @Override
    public void dispatchStatus( int objId, String valueStr )
    {
        // Differs from onStatus only in passing isFromServer as true, which is forwarded to
        // updateSwitchImage.
        applyValue( objId, valueStr, true );
    }
    
    private void setChannel1State( int value, boolean isFromServer )
    {
        // Each channel pairs its toggle with its _1 image; channels 2-4 follow the same pattern.
        updateSwitchImage( value, R.id.style_b2_toggleButton1, R.id.style_b2_fragment_imageview1_1, isFromServer );
    }
    
    private void setChannel2State( int value, boolean isFromServer )
    {
        updateSwitchImage( value, R.id.style_b2_toggleButton2, R.id.style_b2_fragment_imageview2_1, isFromServer );
    }
    
    private void setChannel3State( int value, boolean isFromServer )
    {
        updateSwitchImage( value, R.id.style_b2_toggleButton3, R.id.style_b2_fragment_imageview3_1, isFromServer );
    }
    
    private void setChannel4State( int value, boolean isFromServer )
    {
        updateSwitchImage( value, R.id.style_b2_toggleButton4, R.id.style_b2_fragment_imageview4_1, isFromServer );
    }
  
    /**
     * Shows the channel's _1 image while its toggle is on and hides it otherwise. An index outside
     * 0-3 leaves imagView null and returns before toggleButtons.get is reached.
     */
    public void updateChannelVisibility( int index )
    {
    	ImageView imagView = null;
    	switch( index )
        {
        case 0:
            imagView = (ImageView) rootView.findViewById( R.id.style_b2_fragment_imageview1_1 );
            break;
        case 1:
            imagView = (ImageView) rootView.findViewById( R.id.style_b2_fragment_imageview2_1 );
            break;
        case 2:
            imagView = (ImageView) rootView.findViewById( R.id.style_b2_fragment_imageview3_1 );
            break;
        case 3:
            imagView = (ImageView) rootView.findViewById( R.id.style_b2_fragment_imageview4_1 );
            break;
        }
    	
    	if( imagView == null )
    		return;
    	
    	MyToggleButtonB toggle = toggleButtons.get( index );
    	if( toggle == null )
    		return;
    	
    	imagView.setVisibility( toggle.isOn() ? View.VISIBLE : View.INVISIBLE );
    }
  
    /**
     * Maps the channel to its toggle and image ids and lets the base class apply the type; the
     * default branch returns, so index 4, the fader, gets no latch style.
     */
    public void setChannelStyle( int index, String type )
    {
        int toggleId = -1, imageId = -1;
        switch( index )
        {
        case 0:
        	toggleId = R.id.style_b2_toggleButton1;
        	imageId = R.id.style_b2_fragment_imageview1_1;
            break;
        case 1:
        	toggleId = R.id.style_b2_toggleButton2;
        	imageId = R.id.style_b2_fragment_imageview2_1;
            break;
        case 2:
        	toggleId = R.id.style_b2_toggleButton3;
        	imageId = R.id.style_b2_fragment_imageview3_1;
            break;
        case 3:
        	toggleId = R.id.style_b2_toggleButton4;
        	imageId = R.id.style_b2_fragment_imageview4_1;
            break;
        default:
        	return;
        }
        
        super.setLatchAndHideImage( type, toggleId, imageId );
    }
  
    private void setChannel1Label( String name )
    {
    	super.setLabel( name, R.id.style_b2_textView1 );
    }

    private void setChannel2Label( String name )
    {
    	super.setLabel( name, R.id.style_b2_textView2 );
    }
    
    private void setChannel3Label( String name )
    {
    	super.setLabel( name, R.id.style_b2_textView3 );
    }
    
    private void setChannel4Label( String name )
    {
    	super.setLabel( name, R.id.style_b2_textView4 );
    }
    
    private void setKnobLabel( String name )
    {
    	super.setLabel( name, R.id.style_b2_textViewKnob );
    }
    
    /**
     * Takes a channel out of use: shows the _2 image in its place, hides the name and the toggle,
     * and sets its state to 0 with isFromServer false; the other channels repeat this with their
     * own ids.
     */
    private void resetChannel1()
    {
        ImageView imageView = (ImageView) rootView.findViewById( R.id.style_b2_fragment_imageview1_2 );
        TextView nameView = (TextView) rootView.findViewById( R.id.style_b2_textView1 );
        View toggleButton = rootView.findViewById( R.id.style_b2_toggleButton1 );
        imageView.setVisibility( View.VISIBLE );
        nameView.setVisibility( View.INVISIBLE );
        toggleButton.setVisibility( View.INVISIBLE );
        setChannel1State( 0, false );
    }

    private void resetChannel2()
    {
        ImageView imageView = (ImageView) rootView.findViewById( R.id.style_b2_fragment_imageview2_2 );
        TextView nameView = (TextView) rootView.findViewById( R.id.style_b2_textView2 );
        View widget = rootView.findViewById( R.id.style_b2_toggleButton2 );
        imageView.setVisibility( View.VISIBLE );
        nameView.setVisibility( View.INVISIBLE );
        widget.setVisibility( View.INVISIBLE );
        setChannel2State( 0, false );
    }
  
    private void resetChannel3()
    {
        ImageView imageView = (ImageView) rootView.findViewById( R.id.style_b2_fragment_imageview3_2 );
        TextView nameView = (TextView) rootView.findViewById( R.id.style_b2_textView3 );
        View widget = rootView.findViewById( R.id.style_b2_toggleButton3 );
        imageView.setVisibility( View.VISIBLE );
        nameView.setVisibility( View.INVISIBLE );
        widget.setVisibility( View.INVISIBLE );
        setChannel3State( 0, false );
    }
  
    private void resetChannel4()
    {
        ImageView imageView = (ImageView) rootView.findViewById( R.id.style_b2_fragment_imageview4_2 );
        TextView nameView = (TextView) rootView.findViewById( R.id.style_b2_textView4 );
        View widget = rootView.findViewById( R.id.style_b2_toggleButton4 );
        imageView.setVisibility( View.VISIBLE );
        nameView.setVisibility( View.INVISIBLE );
        widget.setVisibility( View.INVISIBLE );
        setChannel4State( 0, false );
    }
  
    /**
     * Hides the fader and its label the same way, with no value reset; a hidden fader also stops
     * receiving touches in the touch listener.
     */
    private void resetKnob()
    {
        ImageView imageView = (ImageView) rootView.findViewById( R.id.style_b2_fragment_imageview5_2 );
        TextView nameView = (TextView) rootView.findViewById( R.id.style_b2_textViewKnob );
        imageView.setVisibility( View.VISIBLE );
        faderView.setVisibility( View.INVISIBLE );
        nameView.setVisibility( View.INVISIBLE );
    }
    
    /**
     * Forces each toggle off and refreshes its image; no value is sent to the listener.
     */
    private void releaseAllToggles()
    {
    	for( int i=0; i<toggleButtons.size(); i++ )
    	{
    		MyToggleButtonB button = toggleButtons.get( i );
    		if( button != null )
    		{
    			button.forceRelease();
    			updateChannelVisibility( i );
    		}
    	}
    }
    
    @Override
    public void onAttach( Context activity )
    {
    	super.onAttach( activity );
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        getArguments();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Bundle arguments = getArguments();
        // Bundle.getInt gives 0 when the key is absent; the value reaches the fader only in the
        // layout pass.
        knobType = arguments.getInt( "STYLEACTION" );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState )
    {
        rootView = inflater.inflate( R.layout.fragment_style_b2, container, false);
        
        LinearLayout baseLayout = (LinearLayout) rootView.findViewById( R.id.style_b_fragment_base_layout );
        Space   designSpace = (Space) rootView.findViewById( R.id.style_b_design_space );
        // The spacer is removed before the first layout so it takes no room.
        baseLayout.removeView( designSpace );

        Bundle arguments = getArguments();
        // A missing DEMO flag counts as true, so the demo image is shown by default.
        boolean demo = arguments.getBoolean( "DEMO", true );
        if( demo )
        	super.showDemoImage( rootView );
        
        applyTextColor();
        
        MyToggleButtonB  button1 = (MyToggleButtonB) rootView.findViewById( R.id.style_b2_toggleButton1 );
        MyToggleButtonB  button2 = (MyToggleButtonB) rootView.findViewById( R.id.style_b2_toggleButton2 );
        MyToggleButtonB  button3 = (MyToggleButtonB) rootView.findViewById( R.id.style_b2_toggleButton3 );
        MyToggleButtonB  button4 = (MyToggleButtonB) rootView.findViewById( R.id.style_b2_toggleButton4 );
        // A recreated view fills the lists again from its own views.
        toggleButtons.clear();
        // Offsets are refilled only by the layout listener below.
        toggleOffsets.clear();
        toggleButtons.add( button1 );
        toggleButtons.add( button2 );
        toggleButtons.add( button3 );
        toggleButtons.add( button4 );
        
        faderView = (FaderViewB) rootView.findViewById( R.id.style_b2_faderKnobView );
        
        final View listenView = rootView.findViewById( R.id.style_b_fragment_base_layout );
        
        viewTreeObserver = rootView.getViewTreeObserver();
        // Runs once the views have been laid out, since their global rects are not yet meaningful
        // while onCreateView runs.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
        {
            public void onGlobalLayout()
            {
            	Rect rect = new Rect();
            	float top1, top2;
                
            	for( MyToggleButtonB button : toggleButtons )
                {
                    rootView.getGlobalVisibleRect( rect );

                    button.getGlobalVisibleRect( rect );
                    top1 = rect.top;
                    OnTouchMotionView touchView = (OnTouchMotionView)rootView.findViewById( R.id.style_b2_touchView );
                    touchView.getGlobalVisibleRect( rect );
                    top2 = rect.top;
                    // Example: button top 400 and touch view top 250 give an offset of 150, which
                    // isTouchInside uses to place the button inside the touch view's coordinates.
                    toggleOffsets.add( top1 - top2 );
                }
            	
            	rootView.getGlobalVisibleRect( rect );
                faderView.getGlobalVisibleRect( rect );
                top1 = rect.top;
                OnTouchMotionView touchView = (OnTouchMotionView)rootView.findViewById( R.id.style_b2_touchView );
                touchView.getGlobalVisibleRect( rect );
                top2 = rect.top;
                // The fader gets the same top-minus-top offset.
                faderOffset = top1 - top2;
                
                ImageView demoImage = (ImageView) rootView.findViewById( R.id.style_demo_imageview );
                ImageView background = (ImageView) rootView.findViewById( R.id.style_background_imageview );
 
                // scale the background to a fixed aspect ratio and center it vertically
                background.getGlobalVisibleRect( rect );
                ViewGroup.LayoutParams params = background.getLayoutParams();
                int baseHeight = rect.height();
                // Height follows width by a fixed factor; a width of 720 gives a height of 894.
                params.height = (int) (rect.width()*1.2416666666666667);
                
                background.setLayoutParams( params );
                demoImage.setLayoutParams( params );
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) background.getLayoutParams();   
                // Example: a visible height of 1000 and a new height of 894 give a top margin of
                // 53; the margin turns negative when the image is taller than its visible area.
                marginParams.topMargin = (baseHeight - params.height)/2;
                
                background.setLayoutParams( marginParams );
                demoImage.setLayoutParams( marginParams );
                
                faderView.setKnobType( knobType );
                
                int width = listenView.getWidth();
                width -= (listenView.getPaddingLeft() + listenView.getPaddingRight());
                // Text scale is based on the base layout's inner width, with its left and right
                // padding removed.
                applyTextScale( width );
                
                Bundle arguments = getArguments();
                ArrayList<String> values = arguments.getStringArrayList( "VALUES" );
                
                for( int i=0; i<values.size(); i++ )
                {
                    String valueStr = values.get( i );
                    // Entry i of VALUES becomes object id i, so the list is read as switches 0-3
                    // followed by the fader.
                    onStatus( i, valueStr );
                }
                
                ArrayList<String> labels = arguments.getStringArrayList( "NAMES" );
                
                for( int i=0; i<labels.size(); i++ )
                {
                    String nameStr = labels.get( i );
                    // NAMES uses the same index order, with index 4 labelling the knob.
                    setLabel( i, nameStr );
                }
                
                ArrayList<String> controlTypes = arguments.getStringArrayList( "PARAMTYPES" );

                for( int i=0; i<controlTypes.size(); i++ )
                {
                    String typeStr = controlTypes.get( i );
                    // PARAMTYPES uses the same order; "none" hides a control.
                    applyControlType( i, typeStr );
                }
                
                // Removing the listener keeps this pass to one run; a second run would append a
                // second set of offsets after the first four and apply the initial values again.
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener( layoutListener );
            }
        };
        
        viewTreeObserver.addOnGlobalLayoutListener( layoutListener );

        final OnTouchMotionView touchView = (OnTouchMotionView) rootView.findViewById( R.id.style_b2_touchView );
        touchView.setOnTouchListener( new View.OnTouchListener()
        {
        	@Override
            public boolean onTouch( View view, MotionEvent event )
            {
            	// Pulls the pointer index out of the action bits; for example, action 0x0105 is a
            	// second finger down and gives index 1.
            	final int   pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
                // The pointer id stays the same for the whole gesture, so toggles use it to match
                // a release to the press that caused it.
                final int   pointerID = event.getPointerId( pointerIndex );
                // Stays 0, so the fader gets no horizontal shift.
                int         viewPosX = 0;

                View baseView = rootView.findViewById( R.id.style_b_fragment_base_layout );
                
                 switch( event.getAction() & MotionEvent.ACTION_MASK )
                 {
                 case MotionEvent.ACTION_DOWN:
                 case MotionEvent.ACTION_POINTER_DOWN:
                 {
                	Rect rect = new Rect();
                	int index = 0;
                	
                	for( MyToggleButtonB  button : toggleButtons )
                    {
                        button.getGlobalVisibleRect( rect );
                        // Corrects the left edge by the base layout's left padding before hit
                        // testing.
                        int leftEdge = rect.left - baseView.getPaddingLeft();
                        boolean touched = isTouchInside( event, button, leftEdge, toggleOffsets.get( index ) );
                        if( touched )
                        	if( button.tryPress( pointerID ) )
                      		{
                            	updateChannelVisibility( index );
                            	// A latch reports its value on the press; a momentary press
                            	// reports nothing until release.
                            	if( button.getIsLatch() )
                                	listener.onValueChanged( index, button.getValue() );
                                else
                                {
                                	// a second momentary press while one is held releases all switches
                                	if( momentaryCount <= 0 )
                                		momentaryCount++;
                                	else
                                	{
                                		releaseAllToggles();
                                		momentaryCount = 0;
                                		// This break leaves only the for loop, so toggles after
                                		// this one are not tested for this event.
                                		break;
                                	}
                                }
                            }
                        
                        index++;
                    }

                    break;
                 }
                 case MotionEvent.ACTION_CANCEL: {
                     // A cancelled gesture frees every toggle, with no value sent.
                     releaseAllToggles();
                     momentaryCount = 0;
                     break;
                 }
                 case MotionEvent.ACTION_UP:
                 case MotionEvent.ACTION_POINTER_UP:
                 {
                	 int index = 0;
                	 
                	 for( MyToggleButtonB button : toggleButtons )
                     {
                		 // tryRelease matches on pointer id, so only toggles pressed by the
                		 // lifting finger respond.
                		 if( button.tryRelease( pointerID ) )
                		 {
                			 updateChannelVisibility( index );
                			 if( button.getIsLatch() )
                			 	listener.onValueChanged( index, button.getValue() );
                			 else
                			 {
                				 // Each momentary release lowers the count and reports the fixed
                				 // value 100, whatever the toggle's own value is.
                				 momentaryCount--;
                			 	listener.onValueChanged( index, 100 );
                			 }
                		}
                		 
                		 index++;
                     }

                     break;
                 }
                 }
                  
                // The fader sees every event type, moves included, but only while visible.
                if( faderView.getVisibility() == View.VISIBLE )
                {
                	if( faderView.handleTouch( event, viewPosX, (int)faderOffset ) )
                	{
                		// Index 4 is the fader's slot in the listener's numbering.
                		listener.onValueChanged( 4, faderView.getValue() );
                	}
                }
            
                // Returning true consumes the event so later events in the gesture keep coming to
                // this view.
                return( true );
            }
        });
        
        return rootView;
    }
    
    /**
     * Indexes 0-3 hide a channel, 4 hides the knob, and any other index does nothing.
     */
    public void resetControl( int index )
    {
    	switch( index )
        {
        case 0:
           resetChannel1();
            break;
        case 1:
            resetChannel2();
            break;
        case 2:
            resetChannel3();
            break;
        case 3:
            resetChannel4();
            break;
        case 4:
        	resetKnob();
        	break;
        }
    }
   
    /**
     * Indexes 0-3 label a channel, 4 labels the knob, and any other index is ignored.
     */
    public void setLabel( int index, String label )
    {
    	switch( index )
        {
        case 0:
           setChannel1Label( label );
            break;
        case 1:
            setChannel2Label( label );
            break;
        case 2:
            setChannel3Label( label );
            break;
        case 3:
            setChannel4Label( label );
            break;
        case 4:
        	setKnobLabel( label );
        	break;
        }
    }
    
    /**
     * "none" hides the control, "latchsw" and "unLatch" pass on to setChannelStyle, and any other
     * type string is ignored.
     */
    public void applyControlType( int objId, String typeStr )
    {
    	if( typeStr.equals( "none" ) )
    		resetControl( objId );
    	else if( typeStr.equals( "latchsw" ) || typeStr.equals( "unLatch" ) )
    		setChannelStyle( objId, typeStr );
    }
}
