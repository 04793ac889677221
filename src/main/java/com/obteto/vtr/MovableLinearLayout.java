package com.obteto.vtr;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class MovableLinearLayout extends LinearLayout {

	private PointF mStartPoint = new PointF();
	private boolean isMoving = false;
	/**
	 * Scale from finger travel to margin change; 1.0 moves the layout pixel for pixel.
	 */
	private static final float RATIO = 1.0f; //Tweak me!

	float lastY;
	/**
	 * topMargin is kept between minHeight and maxHeight, so the layout always sits 10 to 200
	 * pixels above its parent's top.
	 */
	int minHeight = -200;
	int maxHeight = -10;
	LinearLayout lin = this;

	public MovableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Sizes are read and discarded.
		display.getWidth(); 
		display.getHeight();   
	}

	/**
	 * Runs the drag handling on every intercepted event; once a drag sets isMoving, events are
	 * taken from the children.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		//Always return false unless we are moving, see below
		return onTouchEvent(ev) || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		switch (event.getAction()) 
		{
		case MotionEvent.ACTION_DOWN:
			lastY = event.getRawY();
			mStartPoint.set(event.getX(), event.getY());
			isMoving = false;
			return super.onTouchEvent(event);

		case MotionEvent.ACTION_MOVE:
			float movingTo = event.getRawY();
			// Measured on the screen from the last recorded point, which is reset after each step,
			// so each move applies only the new increment; view-local Y shifts with the margin.
			float deltaY = Math.abs(movingTo - lastY);

			//Set moving flag if we are dragging
			if(deltaY > 1)
				isMoving = true;

			if (deltaY > 1) 
			{
				int change = Math.round(deltaY*RATIO); //The amount of Y pixels to change 
				// by.
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)lin.getLayoutParams();

				// Direction comes from raw screen Y against lastY, because view-local Y shifts as
				// the margin changes.
				if ((movingTo - lastY) > 0) 
				{//swipe down (lastY < movingTo), layout should shrink
					// Example: topMargin -50 with change 15 becomes -35; from -15 with change 15
					// it clamps to -10.
					if (params.topMargin+change < maxHeight) 
					{
						params.topMargin = params.topMargin+change;
					} else {
						params.topMargin = maxHeight;
					}
					lastY = event.getRawY(); //We need to record the last point we've been 
					//to
					mStartPoint.set(event.getX(), event.getY());
				} 
				else if ((lastY - movingTo) > 0) 
				{//swipe up, layout should expand
					if (params.topMargin-change > minHeight) 
					{
						params.topMargin = params.topMargin-change;
					} else {
						params.topMargin = minHeight;
					}
					lastY = event.getRawY();
					mStartPoint.set(event.getX(), event.getY());
				} 
				requestLayout();
			}
			// At either limit the drag flag is cleared, so the event falls through to the base
			// handler below.
			if(getTopMargin() == minHeight || getTopMargin() == maxHeight){
				isMoving = false;
			}
			
			break;

		case MotionEvent.ACTION_UP:
			// lastY goes back to 0 until the next ACTION_DOWN sets it.
			lastY = 0;
			isMoving = false;
			return super.onTouchEvent(event);
		}

		//If we are moving, we handled the event, otherwise pass to our parent
		boolean isHandle = isMoving;  
		// An exception from the base handler is swallowed and the event reported as unhandled.
		if(!isMoving) 
			try{
				isHandle = super.onTouchEvent(event);
			}catch(Exception e){}

		return isHandle;
	}

	public int getTopMargin(){

		// Both margin helpers assume the parent supplies MarginLayoutParams; any other type makes
		// this cast throw.
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)lin.getLayoutParams();  
		return lp.topMargin;

	}

	public void setTopMargin(int h){

		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)lin.getLayoutParams();  
		lp.setMargins(lp.leftMargin, h, lp.rightMargin, lp.bottomMargin);
		lin.requestLayout(); 
	}

}
