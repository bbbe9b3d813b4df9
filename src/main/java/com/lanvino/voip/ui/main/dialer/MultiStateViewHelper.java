/*
 * Wraps a layout built around a MultiStateView that switches between content (state 0), error
 * (state 1) and empty (state 2) views, and exposes that layout's progress bar, index letters view
 * and recycler views. Both constructors inject the annotated fields from the given view, recolor
 * them, and fail fast if the required views are missing. Only the constructor that takes a Context
 * also installs the missing-permission view into state 1 and styles the fast-scroller list. After
 * loading, callers pick content or empty through setStateForNewData and use the getters to bind
 * adapters and listeners.
 */
package com.lanvino.voip.ui.main.dialer;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.customelements.internal.views.indexer.FastScrollerRecyclerView;
import com.lanvino.common.customelements.internal.views.indexer.IndexLettersView;
import com.lanvino.common.uiframework.annotations.AnnotationParser;
import com.lanvino.common.uiframework.annotations.ColorView;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.voip.R;
import com.kennyc.view.MultiStateView;

public class MultiStateViewHelper
{
	@InjectView( R.id.template_multi_state_view )
	private MultiStateView mMultiStateView;
	
	@ColorView( fore = ESetting.ColorBrandTint )
	@InjectView( R.id.template_multi_state_progress_bar )
	private ProgressBar mProgressBar;
	
	@ColorView( back = ESetting.ColorBrandTint, inv = true, tag = 9 )
	@InjectView( R.id.template_multi_state_index_letters_view )
	private IndexLettersView mIndexLettersView;
	
	@InjectView( R.id.template_multi_state_recycler_view )
	private RecyclerView mRecyclerView;

	/**
	 * This field is not part of the constructors' null check, but the Context constructor still
	 * needs it, because initFastScrollerUI dereferences it.
	 */
	@InjectView( R.id.fast_scroller_recycler )
	FastScrollerRecyclerView mFastScrollerRecyclerView;

	/**
	 * This field and the button are set only by the Context constructor, and only when the state-1
	 * view exists; otherwise both stay null.
	 */
	private TextView mPermissionErrorTextView;

	private Button mPermissionErrorButton;

	public MultiStateViewHelper( @NonNull View view )
	{
		// Injection has to run first, because both the recoloring and the null check act on the
		// fields it fills.
		AnnotationParser.injectViews( this, view );
		AnnotationParser.recolorViews( this );

		if( mMultiStateView == null || mIndexLettersView == null || mRecyclerView == null || mProgressBar == null )
		{
			throw new RuntimeException( "If you are using this class, you have to use the template_multi_state_recycler_view layout. " +
										"If you are using a different layout, you cannot use this class." );
		}
	}

	/**
	 * Runs the same injection and layout check as the one-argument constructor, then uses the
	 * context for the error text, the branding setting and resources.
	 */
	public MultiStateViewHelper( @NonNull View view, Context context )
	{
		AnnotationParser.injectViews( this, view );
		AnnotationParser.recolorViews( this );

		if( mMultiStateView == null || mIndexLettersView == null || mRecyclerView == null || mProgressBar == null )
		{
			throw new RuntimeException( "If you are using this class, you have to use the template_multi_state_recycler_view layout. " +
					"If you are using a different layout, you cannot use this class." );
		}

		initRequestPermissionButton( context );
		initFastScrollerUI( context );
	}

	/**
	 * Replaces the state-1 view with the missing-permission layout and fills its text with the
	 * contacts permission message; the request button is kept so callers can attach a handler.
	 */
	private void initRequestPermissionButton( Context context )
	{
		// state 1: error
		mMultiStateView.setViewForState( R.layout.missing_permission_error_state, 1 );

		View errorView = mMultiStateView.getView( 1 );

		if( errorView != null )
		{
			// The inflated error layout must contain both ids; a missing text view would make the
			// next setText throw.
			mPermissionErrorTextView = errorView.findViewById( R.id.missing_permission_error_state_text_view );

			mPermissionErrorTextView.setText( context.getString( R.string.tContactsListPermissionError ) );

			mPermissionErrorButton = errorView.findViewById( R.id.missing_permission_error_state_request_button );

		}
	}

	@NonNull
	public ProgressBar getLoadingView()
	{
		return mProgressBar;
	}

	/**
	 * The state-2 view is cast to TextView, so the empty-state view must be a TextView or a
	 * ClassCastException follows.
	 */
	@NonNull
	public TextView getNoDataView()
	{
		// state 2: empty
		return ( TextView )mMultiStateView.getView( 2 );
	}

	@NonNull
	public RecyclerView getRecyclerView()
	{
		return mRecyclerView;
	}

	@NonNull
	public FastScrollerRecyclerView getFastScrollerRecyclerView()
	{
		return mFastScrollerRecyclerView;
	}

	@NonNull
	public IndexLettersView getIndexLettersView()
	{
		return mIndexLettersView;
	}

	@NonNull
	public MultiStateView getMultiStateView()
	{
		return mMultiStateView;
	}

	/**
	 * true shows state 2 and false shows state 0; this method never selects the loading or error
	 * states.
	 */
	public void setStateForNewData( boolean isEmpty )
	{
		// state 2: empty, state 0: content
		if( isEmpty )
		{
			getMultiStateView().setViewState( 2 );
		}
		else
		{
			getMultiStateView().setViewState( 0 );
		}
	}

	public void hideIndexLetters()
	{
		getIndexLettersView().setVisibility( View.GONE );
	}

	/**
	 * Returns null when the one-argument constructor was used or the error view could not be
	 * found.
	 */
	public Button getPermissionErrorButton()
	{
		return mPermissionErrorButton;
	}

	/**
	 * The index bar text and the preview bubble take the brand tint decoded from settings, the bar
	 * stays transparent and the preview text is white. Text sizes come from integer resources,
	 * while the bar width of 80, zero margin and zero corner radius are fixed.
	 */
	private void initFastScrollerUI( Context context )
	{
		int brandColor = Coloring.decodeColor( Settings.get( context ).getStr( ESetting.ColorBrandTint ) );
		int indexBarColor = context.getResources().getColor( R.color.transparent );
		int indexTextColor = context.getResources().getColor( R.color.white );
		int alpha_indexer_box = context.getResources().getInteger( R.integer.alpha_indexer_box );
		int alpha_indexer_textSize = context.getResources().getInteger( R.integer.alpha_indexer_textSize );

		// Because the list gets its own LinearLayoutManager here, callers only need to set an
		// adapter.
		mFastScrollerRecyclerView.setLayoutManager( new LinearLayoutManager( context ) );
		mFastScrollerRecyclerView.setIndexTextSize( alpha_indexer_textSize );
		mFastScrollerRecyclerView.setTypeface( Typeface.DEFAULT_BOLD );
		mFastScrollerRecyclerView.setIndexBarColor( indexBarColor );
		mFastScrollerRecyclerView.setIndexBarCornerRadius( 0 );
		mFastScrollerRecyclerView.setIndexbarMargin( 0.0F );
		mFastScrollerRecyclerView.setIndexbarWidth( 80.0F );
		mFastScrollerRecyclerView.setIndexBarTextColor( brandColor );
		mFastScrollerRecyclerView.setPreviewTextSize( alpha_indexer_box );
		mFastScrollerRecyclerView.setPreviewTextColor( indexTextColor );
		mFastScrollerRecyclerView.setPreviewColor( brandColor );
		mFastScrollerRecyclerView.setAlphabetIndexerVisibility( true );
	}
}
