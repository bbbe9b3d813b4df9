package com.lanvino.common.customelements.internal.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A list view that branding colors as a plain {@link ListView}.
 */
public class ObservableListView extends ListView {

	public ObservableListView(Context context) {
		super(context);
	}

	public ObservableListView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}
}
