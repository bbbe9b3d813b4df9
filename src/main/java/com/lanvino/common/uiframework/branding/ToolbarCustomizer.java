/*
 * Colors a support Toolbar and its contents: background, title and subtitle, plain children,
 * direct children of nested groups, action-menu items and the overflow button. Icons become state
 * drawables built from the title and brand colors. Exceptions are bitmaps matching a fixed list of
 * status images, text views tagged NO_RECOLOR and, when raw logos are on, listed menu ids. The
 * protected bitmaps are decoded once into a static set shared by all instances. That set is
 * dropped on any configuration change and rebuilt before use.
 */
package com.lanvino.common.uiframework.branding;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.TintAwareDrawable;
import android.support.v7.graphics.drawable.DrawableWrapper;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.ui.ConfigurationChangeNotifier;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.CrashInDebug;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ToolbarCustomizer extends AbstractCustomizer
{
	private static final String LOG_TAG = "ToolbarCustomizer";

	/**
	 * Resources whose bitmaps are never tinted. buildBitmapSet casts each one to BitmapDrawable,
	 * so every entry has to load as a bitmap.
	 */
	@DrawableRes
	private final static int[] DO_NOT_COLOR = new int[] {
			R.drawable.ic_presence_available,
			R.drawable.ic_presence_away,
			R.drawable.ic_presence_busy,
			R.drawable.ic_presence_disturb,
			R.drawable.ic_presence_on_phone,
			R.drawable.ic_presence_offline,
			R.drawable.ic_presence_unknown,
			R.drawable.ic_presence_connected,
			R.drawable.ic_presence_busy,
			R.drawable.ic_presence_watch,
			R.drawable.ic_presence_pending_authorization,
			R.drawable.account_status_disabled,
			R.drawable.account_status_trying_to_register,
			R.drawable.account_status_registred,
			R.drawable.account_status_registred_outgoing,
			R.drawable.account_status_registration_failed,
			R.drawable.account_status_registration_failed,
			R.drawable.icon_group_available,
			R.drawable.icon_group_disabled,
			R.drawable.im_sms_icon
	};
	/**
	 * Bitmaps of DO_NOT_COLOR, shared by all instances. The field is null until first built, and
	 * becomes null again after a configuration change.
	 */
	private static Set<Bitmap> BITMAP_SET;
	/**
	 * Held in a static final field so it stays strongly reachable while attached as a weak
	 * observer. Clearing the set makes the next build reload the bitmaps for the new
	 * configuration.
	 */
	private final static ConfigurationChangeNotifier.IObserver mConfigurationChangeNotifierObserver = new ConfigurationChangeNotifier.IObserver() {
		@Override
		public void accept(@NotNull Configuration newConfig) {
			BITMAP_SET = null;
		}
	};

	/**
	 * View or menu item ids left uncolored when the UseRawLogoImages setting is on.
	 */
	private static final Set<Integer> ITEMS_THAT_USE_RAW_LOGOS = new HashSet<>();
	static {
		ITEMS_THAT_USE_RAW_LOGOS.add(R.id.secondary_tablet_menu_logo);

		ConfigurationChangeNotifier.INSTANCE.getObservable().attachWeakObserver(mConfigurationChangeNotifierObserver);
	}

	private Coloring mFactory;
	private ISettingsReader<ESetting> mSettings;
	/**
	 * Title text captured in applyChanges. String.valueOf turns a null title into "null", so views
	 * are then compared against that text.
	 */
	private String mTitleText = "";
	private boolean mUseRawLogos;

	public ToolbarCustomizer(Context aContext, @NonNull ISettingsReader<ESetting> aSettings, Coloring aColoringFactory) {
		mFactory = aColoringFactory;
		mSettings = aSettings;
		// Read once here, so a later change to this setting only affects a new customizer.
		mUseRawLogos = mSettings.getBool(ESetting.UseRawLogoImages);

		buildBitmapSet(aContext);
	}

	private static void buildBitmapSet(Context aContext) {
		// Loads only when the set is missing, so repeated calls are cheap. The set is assigned
		// only after all of its bitmaps have loaded.
		if (BITMAP_SET == null) {
			Set<Bitmap> bitmaps = new HashSet<>(DO_NOT_COLOR.length);
			for (int drawableId : DO_NOT_COLOR) {
				bitmaps.add(((BitmapDrawable)AndroidUtils.getDrawable(aContext, drawableId)).getBitmap());
			}
			BITMAP_SET = bitmaps;
		}
	}

	@Override
	public void applyChanges()
	{
		if (mTarget == null) {
			CrashInDebug.with(LOG_TAG, "Target should be set prior to this call");
			return;
		}

		// Built again here because a configuration change may have cleared the set since
		// construction, and containedInSet needs it.
		buildBitmapSet(mTarget.getContext());

		// The swap is stored in the field, so later calls use the nav bar setting instead of
		// transparent.
		if ( ESetting.ColorTransparent == mBackgroundColor) {
			mBackgroundColor = ESetting.ColorNavBar;
		}

		final int brandColor = Coloring.decodeColor(mSettings.getStr(ESetting.ColorBrandDefault));
		final int bgColor = Coloring.decodeColor(mSettings.getStr(mBackgroundColor));
		final int titleColor =  mIsInverse || ESetting.ColorTransparent == mForegroundColor ?
								Coloring.getContrastColor(bgColor) :
								Coloring.decodeColor(mSettings.getStr(mForegroundColor));

		Toolbar toolbar = (Toolbar)mTarget;
		mTitleText = String.valueOf(toolbar.getTitle());

		mTarget.setBackgroundColor(bgColor);

		// Any failure while finding or coloring the custom title view is ignored, so the rest of
		// the toolbar is still colored.
		try {
			TextView textView = (TextView) toolbar.findViewById(R.id.screen_toolbar_title);
			if (null != textView) {
				textView.setTextColor(titleColor);
			}
		} catch (Throwable t) {
		};

		toolbar.setTitleTextColor(titleColor);
		toolbar.setSubtitleTextColor(titleColor);

		for (int index=0; index < toolbar.getChildCount(); index++) {
			View childView = toolbar.getChildAt(index);

			// Only ImageView and TextView children are changed by this call; the type-specific
			// handling follows.
			recolorViewForeground(childView, titleColor, brandColor);
			if (childView instanceof ActionMenuView) {
				ActionMenuView actionMenuView = (ActionMenuView)childView;
				for (int menuIndex = 0; menuIndex < actionMenuView.getMenu().size(); menuIndex++) {
					// Items with a custom action view get the badge icon inside it recolored.
					// Other items get their menu icon replaced by a state drawable, and their
					// rendered view is found by id.
					View actionView = actionMenuView.getMenu().getItem(menuIndex).getActionView();
					if (actionView != null){
						if(!useRawLogo(actionView.getId())) {
							ImageView actionImage = (ImageView) actionView.findViewById(R.id.badgeable_item_icon);
							recolorViewForeground(actionImage, titleColor, brandColor);
						}
						setBackground(actionView, brandColor);
					} else {
						int id = actionMenuView.getMenu().getItem(menuIndex).getItemId();
						Drawable menuIcon = actionMenuView.getMenu().getItem(menuIndex).getIcon();
						// The child view is looked up by item id. Items hidden or moved to overflow
						// have no child view here, so the lookup returns null.
						View menuView = actionMenuView.findViewById(id);
						if (!useRawLogo(id) && (menuIcon == null || shouldRecolor(menuIcon))) {
							menuIcon = mFactory.createContrastStateDrawable(titleColor, brandColor, menuIcon);
							actionMenuView.getMenu().getItem(menuIndex).setIcon(null);
							actionMenuView.getMenu().getItem(menuIndex).setIcon(menuIcon);
							recolorViewForeground(menuView, titleColor, brandColor);
						}
						setBackground(menuView, brandColor);
					}
				}

				// Runs after the item loop to reach the overflow button, which has no menu item of
				// its own.
				colorAdditionalOverflowButtons(brandColor, titleColor, actionMenuView);
			}
			else if (childView instanceof ViewGroup) /* other child view groups: recolor their direct children */  {
				for (int tabIndex = 0; tabIndex < ((ViewGroup) childView).getChildCount(); tabIndex++) {
					View tabView = ((ViewGroup) childView).getChildAt(tabIndex);

					recolorViewForeground(tabView, titleColor, brandColor);
					setBackground(tabView, brandColor);
				}
			} else {
				setBackground(childView, brandColor);
			}
		}

	}

	/*
	 * Colors the overflow menu button, if it is the last child of the action menu view.
	 * */
	private void colorAdditionalOverflowButtons(int brandColor, int titleColor, ActionMenuView actionMenuView) {
		// getChildAt returns null for an out-of-range index, so an empty menu view yields null at
		// index -1 and is skipped. The button is recognized by its class name only.
		int childCount = actionMenuView.getChildCount();
		View lastChild = actionMenuView.getChildAt(childCount - 1);
		if (null != lastChild && lastChild.getClass().getSimpleName().contains("OverflowMenuButton")) {
			recolorViewForeground(lastChild, titleColor, brandColor);
			setBackground(lastChild, brandColor);
		}
	}

	/**
	 * A null view matches neither instanceof check, so nothing happens.
	 */
	private void recolorViewForeground(@Nullable View view, int titleColor, int bgColor)
	{
		if (view instanceof ImageView) {
			ImageView image = (ImageView)view;
			Drawable img = image.getDrawable();
			if (shouldRecolor(img)) {
				Drawable imgColored;
				// Wrapper and tint-aware drawables are tinted through colorDrawableWrap with a
				// state list. Any other drawable is turned into a new state drawable by the
				// coloring factory.
				if (img instanceof DrawableWrapper ||
					img instanceof android.support.v7.graphics.drawable.DrawableWrapper) {
					imgColored = Coloring.colorDrawableWrap(img,
							Coloring.createContrastStateColors(titleColor, bgColor));
				} else if (img instanceof TintAwareDrawable) {
					imgColored = Coloring.colorDrawableWrap(img,
							Coloring.createContrastStateColors(titleColor, bgColor));
				} else {
					imgColored = mFactory.createContrastStateDrawable(titleColor, bgColor, img);
				}
				image.setImageDrawable(imgColored);
			}
		} else if (view instanceof TextView) {
			TextView textView = (TextView)view;
			// The title text view is skipped, since its color was already set from titleColor in
			// applyChanges.
			if (shouldRecolor(textView)	&& !TextUtils.equals(textView.getText(), mTitleText)){
				textView.setTextColor(Coloring.createContrastStateColors(titleColor, bgColor));
				view.setOnTouchListener(new ColoringTouchListener(textView, titleColor, bgColor));
			}
		}
	}

	private boolean shouldRecolor(Drawable aLogo)
	{
		if (aLogo == null) {
			return false;
		}

		// Only a BitmapDrawable can match the protected set, so vector and other drawables are
		// recolored.
		boolean colorDrawable = true;
		if (aLogo instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable)aLogo).getBitmap();
			colorDrawable = !containedInSet(bitmap);
		}

		return colorDrawable;
	}

	private boolean shouldRecolor(TextView textView) {
		if ("NO_RECOLOR".equals(textView.getTag())) {
			return false;
		}

		// A single protected bitmap among the compound drawables is enough to leave the whole text
		// view uncolored.
		for (Drawable drawable : textView.getCompoundDrawables()) {
			if (drawable != null && !shouldRecolor(drawable)) {
				return false;
			}
		}

		return true;
	}

	private boolean containedInSet(Bitmap aBitmap)
	{
		// Linear scan with Bitmap.sameAs, which compares size, config and pixels, so a bitmap
		// loaded separately from the same resource still matches. BITMAP_SET must already be
		// built.
		for (Bitmap bitmap : BITMAP_SET) {
			if (bitmap.sameAs(aBitmap)) {
				return true;
			}
		}

		return false;
	}

	private void setBackground(@Nullable View view, int bgColor)
	{
		boolean isTitle = view instanceof TextView &&
						  TextUtils.equals(((TextView)view).getText(), mTitleText);
		if (view != null && !isTitle) {
			view.setBackground(Coloring.createBackgroundDrawable(0, bgColor));
		}
	}

	private boolean useRawLogo(int viewId) {
		// An item keeps its raw logo only when the setting is on and its id is in the list.
		return mUseRawLogos && ITEMS_THAT_USE_RAW_LOGOS.contains(viewId);
	}
}
