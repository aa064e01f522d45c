package com.obdavik.tech.utils;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

/**
 * A card of the stack, or a cell of the grid. Its id is its picture's drawable id.
 */
public class CDragableImageView extends ImageView implements IDragSource {
	public boolean m_enableDrag;
	public boolean m_acceptDrop;
	private CDragController m_dragController;

	public CDragableImageView(Context context) {
		super(context);
	}

	public void setDragController(CDragController dragController) {
		m_dragController = dragController;
	}

	/**
	 * The id of the cell this card belongs on.
	 */
	public int getDropId() {
		return m_dragController.getDropId(getId());
	}

	@Override
	public void onDropCompleted(View target, boolean success) {
		if (success)
			m_dragController.onDropCompleted(this, target);
	}
}
