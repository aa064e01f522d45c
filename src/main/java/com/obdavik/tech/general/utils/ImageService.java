package com.obdavik.tech.general.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Sizes pictures by their aspect and places them on layouts.
 */
public class ImageService {

	/**
	 * The drawable's id by name, 0 when there is none.
	 */
	public static int getImageThumbId(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	private static Drawable drawable(Context context, int res) {
		return context.getResources().getDrawable(res, null);
	}

	public static int getScalledHeight(Context context, int res, int width) {
		Drawable d = drawable(context, res);
		return width * d.getIntrinsicHeight() / d.getIntrinsicWidth();
	}

	public static int getScalledWidth(Context context, int res, int height) {
		Drawable d = drawable(context, res);
		return height * d.getIntrinsicWidth() / d.getIntrinsicHeight();
	}

	/**
	 * The image's share of the background's width, applied to the screen width.
	 */
	public static int getImageWidthOnBackground(Context context, int res, int background, int screenWidth) {
		return screenWidth * drawable(context, res).getIntrinsicWidth() / drawable(context, background).getIntrinsicWidth();
	}

	public static int getImageHeightOnBackground(Context context, int res, int background, int screenHeight) {
		return screenHeight * drawable(context, res).getIntrinsicHeight() / drawable(context, background).getIntrinsicHeight();
	}

	/**
	 * Adds a view showing the image as its background, width wide and as high as the image's
	 * aspect gives. rule is a RelativeLayout rule, or -1 for none; callers pass null for unused.
	 */
	public static ImageView addImageWithWidthToLayout(int res, int width, ViewGroup layout, int left, int top, int right,
			int bottom, int rule, Object unused) {
		int height = getScalledHeight(layout.getContext(), res, width);
		ImageView view = addImageToLayout(res, width, height, left, top, right, bottom, layout);
		if (rule != -1)
			((RelativeLayout.LayoutParams) view.getLayoutParams()).addRule(rule);
		return view;
	}

	public static ImageView addImageToLayout(int res, int width, int height, int left, int top, int right, int bottom,
			ViewGroup layout) {
		ImageView view = new ImageView(layout.getContext());
		view.setBackgroundResource(res);
		ViewGroup.MarginLayoutParams params = layout instanceof RelativeLayout
				? new RelativeLayout.LayoutParams(width, height)
				: new ViewGroup.MarginLayoutParams(width, height);
		params.setMargins(left, top, right, bottom);
		layout.addView(view, params);
		return view;
	}
}
