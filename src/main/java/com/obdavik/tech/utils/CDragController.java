package com.obdavik.tech.utils;

import android.content.Context;
import android.view.View;

import java.util.HashMap;

/**
 * Holds what a question's drag and drop needs: which cell each card belongs on, the picture and
 * sounds of a filled cell, and the drag in progress, which the drag layer moves under the finger.
 */
public class CDragController {
	public static final int DRAG_ACTION_MOVE = 0;

	private CDragLayer m_dragLayer;
	private HashMap<Integer, Integer> m_dropMap = new HashMap<Integer, Integer>();
	private HashMap<Integer, Integer> m_dropResultIds = new HashMap<Integer, Integer>();
	private HashMap<Integer, Integer[]> m_rawResources = new HashMap<Integer, Integer[]>();
	private int m_dropBackgroundImageId;

	public CDragController(Context context) {
	}

	public void setDragListener(CDragLayer dragLayer) {
		m_dragLayer = dragLayer;
	}

	public void setDropMap(HashMap<Integer, Integer> dropMap) {
		m_dropMap = dropMap;
	}

	public int getDropId(int dragId) {
		Integer dropId = m_dropMap.get(dragId);
		return dropId != null ? dropId : dragId;
	}

	public void setDropResultTumbId(int dragId, int resultId) {
		m_dropResultIds.put(dragId, resultId);
	}

	/**
	 * The picture a filled cell shows: the card's result picture, else the card's own.
	 */
	public int getDropResultTumbId(int dragId) {
		Integer resultId = m_dropResultIds.get(dragId);
		return resultId != null ? resultId : dragId;
	}

	public void setRawResource(int dragId, Integer[] raws) {
		m_rawResources.put(dragId, raws);
	}

	public Integer[] getRawResource(int dragId) {
		return m_rawResources.get(dragId);
	}

	public void setDropBackgroundImageId(int id) {
		m_dropBackgroundImageId = id;
	}

	public int getDropBackgroundImageId() {
		return m_dropBackgroundImageId;
	}

	/**
	 * Only a card whose drag is enabled, the top card of the stack, is dragged.
	 */
	public void startDrag(View view, IDragSource source, Object info, int action) {
		if (((CDragableImageView) view).m_enableDrag)
			m_dragLayer.onDragStart(view);
	}

	/**
	 * Ends the drag; a card that was not placed goes back to the stack.
	 */
	public void cancelDrag() {
		m_dragLayer.onDragEnd();
	}

	void onDropCompleted(CDragableImageView card, View target) {
		m_dragLayer.onDropCompleted(card, (CDragableImageView) target);
	}
}
