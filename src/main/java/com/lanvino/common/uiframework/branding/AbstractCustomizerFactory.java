/*
 * Picks the customizer that styles a given view class and hands it the shared settings reader,
 * plus the context and coloring helper where that customizer needs them. The checks run from top
 * to bottom and the first match wins, so their order decides which customizer a class gets when it
 * derives from more than one checked type. Callers then set the colors, tag and target on the
 * returned object and call applyChanges. A class that matches nothing still gets a customizer
 * back, one that does nothing.
 */
package com.lanvino.common.uiframework.branding;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.customelements.answer.AnswerView;
import com.lanvino.common.customelements.internal.views.ObservableListView;
import com.lanvino.common.customelements.internal.views.buttons.DialerButton;
import com.lanvino.common.customelements.internal.views.indexer.IndexLettersView;
import com.lanvino.common.customelements.internal.views.tabs.TabsLayout;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.CrashInDebug;

public class AbstractCustomizerFactory
{
	private static final String TAG = "AbstractCustomizerFactory";
	
	private final ISettingsReader<ESetting> mSettings;
	private final Context mContext;

	private final Coloring mColoring;
	
	public AbstractCustomizerFactory(Context context, ISettingsReader<ESetting> settings, Coloring coloring)
	{
		mContext = context;
		mSettings = settings;
		mColoring = coloring;
	}
	
	/**
	 * Most branches accept the class or any subclass through isAssignableFrom. The
	 * ListView/ObservableListView, EditText and TextView/Button branches compare exact classes
	 * only, so a subclass of those types can only reach a later branch or the fallback.
	 */
	public AbstractCustomizer getCustomizer(Class<?> c)
	{
		if (c == IndexLettersView.class || IndexLettersView.class.isAssignableFrom(c))
		{
			return new IndexLettersCustomizer(mSettings);
		}
		else if (c == TabsLayout.class || TabsLayout.class.isAssignableFrom(c))
		{
			return new TabsLayoutCustomizer(mSettings);
		}
		else if (c == Toolbar.class || Toolbar.class.isAssignableFrom(c))
		{
			// Toolbar is a ViewGroup, so this check has to stay above the ViewGroup branch or
			// toolbars would get the generic group customizer.
			return new ToolbarCustomizer(mContext, mSettings, mColoring);
		}
        else if (c == FloatingActionButton.class
			 || FloatingActionButton.class.isAssignableFrom(c))
		{
			// FloatingActionButton derives from ImageView, so this branch has to stay above the
			// ImageView check or it would never be reached.
			return new FloatingActionButtonCustomizer(mSettings, mColoring);
		}
		else if (c == ImageView.class || ImageView.class.isAssignableFrom(c))
		{
			return new ImageViewCustomizer(mSettings, mColoring);
		}
		else if (c == ListView.class || c == ObservableListView.class)
		{
			return new ListViewCustomizer(mContext, mSettings);
		}
		else if (c == EditText.class)
		{
			return new EditTextCustomizer(mSettings);
		}
		else if (c == TextView.class || c == Button.class)
		{
			return new TextViewCustomizer(mSettings);
		}	
		else if (c == TabLayout.class || TabLayout.class.isAssignableFrom(c))
		{
			// TabLayout is a ViewGroup as well and must be tested before the ViewGroup branch.
			return new TabLayoutCustomizer(mSettings);
		}
		else if (c == ViewGroup.class || ViewGroup.class.isAssignableFrom(c))
		{
			// Every ViewGroup subclass not matched above stops here, so a class tested further
			// down only reaches its own branch if it is not a ViewGroup.
			return new ViewGroupCustomizer(mContext, mSettings, mColoring);
		}
		else if (c == ProgressBar.class || ProgressBar.class.isAssignableFrom(c))
		{
			return new ProgressBarCustomizer(mSettings);
		}
		else if (c ==  AnswerView.class || AnswerView.class.isAssignableFrom(c))
		{
			return new AnswerViewCustomizer(mSettings);
		}
		else if (c ==  DialerButton.class || DialerButton.class.isAssignableFrom(c))
		{
			return new DialerButtonCustomizer(mSettings);
		}
		
		// should not happen
		CrashInDebug.with(TAG, "Cannot assign UI customizer for " + c.getSimpleName());
		// After the unmatched class is reported, a no-op customizer is returned so callers can run
		// their usual setter and applyChanges sequence without a null check; setTarget is
		// overridden as well, so no view reference is kept.
		return new AbstractCustomizer() {

			@Override
			public void applyChanges()
			{		
				// stub
			}

			@Override
			public void setTarget(View target)
			{
				// stub
			}
		};
	}	
}
