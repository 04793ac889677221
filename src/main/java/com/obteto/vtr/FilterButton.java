/*
 * A button that flips between two card backgrounds and keeps a boolean in step with the drawable
 * shown.
 */
package com.obteto.vtr;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class FilterButton extends Button {

	/**
	 * This starts false, but the XML background stays until setState first runs.
	 */
	boolean state = false;
	
	public FilterButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void turn(){
		
		if(state == false) setState(true);
		else setState(false);
	}
	
	public boolean getState(){
		return state;
	}
	
	public void setState(boolean s){
		
		if(s){
			state = true;
			setBackgroundDrawable(getResources().getDrawable(R.drawable.background_card_on));
		}
		else{
			state = false;
			setBackgroundDrawable(getResources().getDrawable(R.drawable.background_card));
		}
	}

}
