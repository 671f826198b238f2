/*
 * Wraps a compound button inflated from the acswitch layout and forwards listener, checked-state
 * and enabled calls to it, so callers can treat the container as the switch. Every constructor
 * runs initGui, so the inner button exists before any forwarding method is used.
 */
package com.oblezo.android.pico.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.oblezo.android.pico.R;

public class ACSwitch extends LinearLayout {
	
	/**
	 * Set by initGui; the layout must hold a CompoundButton with id myswitch.
	 */
	private CompoundButton mySwitch;
	
	public ACSwitch(Context context) {
        super(context);
        initGui();
    }

    public ACSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);    
        initGui();
    }
	
	public ACSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		initGui();
	}
	
	private void initGui() {
        LayoutInflater inflater = (LayoutInflater) getContext()
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Passing true attaches the inflated views to this container, which is why findViewById
        // below finds them.
        inflater.inflate(R.layout.acswitch, this, true);
        
        mySwitch = (CompoundButton)findViewById(R.id.myswitch);        
	}
	
	@Override
	public void setOnClickListener(View.OnClickListener l) {
		mySwitch.setOnClickListener(l);
	}

	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
		mySwitch.setOnCheckedChangeListener(onCheckedChangeListener);
	}

	public void setChecked(boolean checked) {
		mySwitch.setChecked(checked);
	}

	public boolean isChecked() {
		return mySwitch.isChecked();
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		mySwitch.setEnabled(enabled);
	}
	
	private void changeColor(boolean isChecked) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			return;
		}
		
	    int thumbColor;
	    if (isChecked) {
	        // The switch_color resource is read as a string, so it must be a form Color.parseColor
	        // accepts, such as "#RRGGBB".
	        String color = getContext().getString(R.color.switch_color);
	        thumbColor = Color.parseColor(color);
	    } else {
	        thumbColor = Color.argb(0xFF, 0xEC, 0xEC, 0xEC);
	    }

	    int trackColor = Color.argb(0xFF, 0x96, 0x96, 0x96);

	    try {
	        ((Switch)mySwitch).getThumbDrawable().setColorFilter(thumbColor, PorterDuff.Mode.MULTIPLY);
	    } catch (NullPointerException e) {
	    	e.printStackTrace();
	    }
	}
}
