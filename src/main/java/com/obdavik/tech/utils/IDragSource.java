package com.obdavik.tech.utils;

import android.view.View;

/**
 * A view that can be dragged; told how its drop ended.
 */
public interface IDragSource {
	public void onDropCompleted(View target, boolean success);
}
