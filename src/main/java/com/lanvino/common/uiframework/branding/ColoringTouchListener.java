/*
 * Gives the compound drawables of a TextView a pressed look. The constructor builds two tinted
 * copies of the four drawables: one in the original color and one in the contrast of the given
 * color. It then installs the original set. onTouch swaps in the contrast set while a touch is
 * down or moving inside the view, and restores the originals when the touch ends or leaves the
 * view's bounds. mIsDragging carries the press state from one event to the next, and onTouch
 * always returns false so the view still handles every event itself.
 */
package com.lanvino.common.uiframework.branding;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.coloring.Coloring;

public class ColoringTouchListener implements View.OnTouchListener
{
	private Drawable[] mOriginal;
	private Drawable[] mColored;
	private TextView mView;
	private boolean mIsDragging;
	
	public ColoringTouchListener(TextView view, int originalColor, int contrastColor)
	{
		mView = view;
		
		// The array holds four slots in the order left, top, right, bottom, and any slot may be
		// null. Both copies keep the same indices, so slots 0 to 3 map straight back to
		// setCompoundDrawables.
		Drawable[] view_drawables = mView.getCompoundDrawables();
		mOriginal = new Drawable[view_drawables.length];
		
		Coloring coloring = BriaGraph.INSTANCE.getColoring();
		
		
		// colorize view drawables
		for(int i=0; i < view_drawables.length; i++)
		{
			if(view_drawables[i] != null)
			{	
				// create new drawable and set new bounds
				mOriginal[i] = coloring.colorDrawable(view_drawables[i], originalColor);
				// setCompoundDrawables draws each drawable with its own bounds, so the tinted copy
				// takes over the source bounds; without them it would draw at empty bounds.
				mOriginal[i].setBounds(view_drawables[i].getBounds());
			}
			else
			{
				mOriginal[i] = null;
			}			
		}
		
		mColored = new Drawable[mOriginal.length];
		for(int i=0; i < mOriginal.length; i++)
		{
			if(mOriginal[i] != null)
			{
				// The pressed tint is the contrast of the color passed in, not that color itself.
				// EditTextCustomizer passes its background here, so pressed icons take the color
				// that reads well on that background.
				mColored[i] = coloring.colorDrawable(mOriginal[i], Coloring.getContrastColor(contrastColor));
				mColored[i].setBounds(mOriginal[i].getBounds());
			}
			else
			{
				mColored[i] = mOriginal[i];
			}
		}

		// set original state
		mView.setCompoundDrawables(mOriginal[0], mOriginal[1], mOriginal[2], mOriginal[3]);		
		mView.invalidate();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// The coordinates are relative to the view. For a width of 200, an x of -1 or 201 counts
		// as outside, while an x of 200 still counts as inside because of the int cast and the
		// strict greater-than test.
		boolean isDragEventEnded = event.getX() < 0 || (int)event.getX() > v.getWidth() || event.getY() < 0 || (int)event.getY() > v.getHeight();
		
		// touch moved outside of the view while pressed: restore original drawables
		if(isDragEventEnded && mIsDragging && mOriginal != null && mColored != null)
		{
			// This runs only after a press started inside the view. The originals come back, but
			// the flag stays set during MOVE events, so moving back inside re-applies the colored
			// set.
			mView.setCompoundDrawables(mOriginal[0], mOriginal[1], mOriginal[2], mOriginal[3]);	
			
			if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
			{
				mIsDragging = false;
			}
			
			// Returning here skips the switch, so a MOVE outside the view cannot put the colored
			// drawables back.
			return false;
		}
		
		switch(event.getAction()) 
		{
			case MotionEvent.ACTION_HOVER_ENTER:
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
			{	
				mIsDragging = true;
		        if(mOriginal != null && mColored != null)
		        {
		        	mView.setCompoundDrawables(mColored[0], mColored[1], mColored[2], mColored[3]);
		        }
		        else
		        {
		        	break;
		        }
		        
		        break;
			}
			
			case MotionEvent.ACTION_HOVER_EXIT:
			case MotionEvent.ACTION_OUTSIDE:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
			{	
				if(mOriginal != null && mColored != null)
		        {
					mView.setCompoundDrawables(mOriginal[0], mOriginal[1], mOriginal[2], mOriginal[3]);
		        }
				
				break;
			}
		}
		
		// UP and CANCEL clear the flag on every path, so the next DOWN starts a new gesture.
		if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
		{
			mIsDragging = false;
		}
		
		return false;
	}
}
