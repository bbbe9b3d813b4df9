package com.lanvino.common.uiframework.branding;

import android.view.View;

import com.lanvino.common.controller.settings.ESetting;

/**
 * Customizers should be implemented in order to adjust style of particular control
 * according to applied branding.
 * Implementation should usually take into account background and foreground color
 */
public abstract class AbstractCustomizer
{
	/**
	 * Setting keys, not color values; subclasses read the string through their settings reader and
	 * decode it. Either may stay null, and each customizer decides how to treat that.
	 */
	protected ESetting mBackgroundColor;
	protected ESetting mForegroundColor;
	/**
	 * When true, several customizers derive the foreground as the contrast of the background and
	 * swap the background for ColorBrandDefault.
	 */
	protected boolean mIsInverse;
	
	/**
	 * One of the Tag constants; zero is URIS, so an unset tag behaves as URIS.
	 */
	protected int mTag;
	
	protected View mTarget;
	
	protected AbstractCustomizer(){}
	
	/**
	 * Sets specific setting that contains color value for control background 
	 * @param color specific color setting
	 */
	public void setBackgroundColor(ESetting color)
	{
		this.mBackgroundColor = color;
	}
	
	/**
	 * Sets specific setting that contains color value for control foreground text
	 * @param color color that should be set
	 * @param inverse indicates whether color that was set should act as foreground color
	 */
	public void setForegroundColor(ESetting color, boolean inverse)
	{
		this.mForegroundColor = color;
		this.mIsInverse = inverse;
	}
	
	public void setTag(int tag){ this.mTag = tag; }
	
	public void setTarget(View target)
	{
		this.mTarget = target;
	}
	
	/**
	 * Performs changes to target view according to passed settings
	 */
	public abstract void applyChanges();
	
	/**
	 * Values are not contiguous and are compared with == by the customizers, so changing a value
	 * changes which branch a view takes.
	 */
	public static class Tag 
	{
		public static final int NS = -1; // no style
		public static final int URIS = 0;
		public static final int IBC = 4; // image button color
		public static final int OSO = 5; // option selector outline
		public static final int DBC = 6; // dialer button color
		public static final int DNCF = 7; // display name color, foreground
		public static final int DNCB = 8; // display name color, background
		public static final int FCS = 9; // field color, selected
		public static final int PDBC = 10; // phone dial background color
		public static final int PDEBC = 11; // phone dial edit background color
		public static final int PDDB = 12; // phone dial digit background
		public static final int PNFC = 13; // phone number field color
		public static final int BB = 16; // button bar
		public static final int LBC = 17; // list background color
		public static final int CIB = 18; // colored image background
	}
}
