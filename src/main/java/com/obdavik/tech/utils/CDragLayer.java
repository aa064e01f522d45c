package com.obdavik.tech.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.obdavik.tech.families2.lib.ILesson;
import com.obdavik.tech.general.utils.CExamAudioPlayer;

import java.util.Date;

/**
 * The root of a question. While a drag runs it takes the touch events and draws the card under
 * the finger; when the finger lifts over a cell, the drop is resolved as a tap on that cell, so
 * both ways follow the lesson's rules. It fills the cells and finishes the question after the
 * last card.
 */
public class CDragLayer extends FrameLayout {
	private ILesson m_lesson;
	private CExamAudioPlayer m_mediaPlayer;
	private CDragController m_dragController;
	private FrameLayout m_dragLayout;
	private GridView m_dropGridView;
	private int m_level;
	private int m_question;
	private int m_cards;
	private int m_placedCards;
	private View m_dragView;
	private float m_touchX;
	private float m_touchY;
	private float m_offsetX;
	private float m_offsetY;

	public CDragLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLesson(ILesson lesson) {
		m_lesson = lesson;
	}

	public void setMediaPlayer(CExamAudioPlayer mediaPlayer) {
		m_mediaPlayer = mediaPlayer;
	}

	public void setDragController(CDragController dragController) {
		m_dragController = dragController;
	}

	public void setDragLayout(FrameLayout dragLayout) {
		m_dragLayout = dragLayout;
	}

	public void setDropGridView(GridView gridView) {
		m_dropGridView = gridView;
	}

	public void setCurrentQuestion(int level, int question, int cards) {
		m_level = level;
		m_question = question;
		m_cards = cards;
		m_placedCards = 0;
	}

	void onDragStart(View view) {
		int[] card = new int[2];
		int[] layer = new int[2];
		view.getLocationInWindow(card);
		getLocationInWindow(layer);
		m_offsetX = m_touchX - (card[0] - layer[0]);
		m_offsetY = m_touchY - (card[1] - layer[1]);
		m_dragView = view;
		view.setVisibility(View.INVISIBLE);
		invalidate();
	}

	void onDragEnd() {
		if (m_dragView != null)
			m_dragView.setVisibility(View.VISIBLE);
		m_dragView = null;
		invalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		m_touchX = event.getX();
		m_touchY = event.getY();
		if (m_dragView == null)
			return false;
		onDragEvent(event);
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (m_dragView == null)
			return false;
		m_touchX = event.getX();
		m_touchY = event.getY();
		onDragEvent(event);
		return true;
	}

	private void onDragEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			View cell = findCell();
			m_dragController.cancelDrag();
			if (cell != null)
				m_dropGridView.performItemClick(cell, m_dropGridView.getPositionForView(cell), 0);
			break;
		case MotionEvent.ACTION_CANCEL:
			m_dragController.cancelDrag();
			break;
		}
	}

	/**
	 * The grid cell under the finger, or null.
	 */
	private View findCell() {
		int[] layer = new int[2];
		int[] cell = new int[2];
		getLocationInWindow(layer);
		for (int i = 0; i < m_dropGridView.getChildCount(); i++) {
			View child = m_dropGridView.getChildAt(i);
			child.getLocationInWindow(cell);
			float x = m_touchX + layer[0] - cell[0];
			float y = m_touchY + layer[1] - cell[1];
			if (x >= 0 && x < child.getWidth() && y >= 0 && y < child.getHeight())
				return child;
		}
		return null;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (m_dragView != null) {
			canvas.save();
			canvas.translate(m_touchX - m_offsetX, m_touchY - m_offsetY);
			m_dragView.draw(canvas);
			canvas.restore();
		}
	}

	/**
	 * The card fills its cell: the cell stops accepting, shows the card's picture (or its result
	 * picture) on the drop background and the card's sounds play; the next card of the stack shows.
	 */
	void onDropCompleted(CDragableImageView card, CDragableImageView cell) {
		cell.m_acceptDrop = false;
		cell.setImageResource(m_dragController.getDropResultTumbId(card.getId()));
		cell.setBackgroundResource(m_dragController.getDropBackgroundImageId());
		m_mediaPlayer.playRawAudioFiles(m_dragController.getRawResource(card.getId()), 0);
		m_dragLayout.removeView(card);
		int cardsLeft = m_dragLayout.getChildCount();
		if (cardsLeft > 0) {
			CDragableImageView next = (CDragableImageView) m_dragLayout.getChildAt(cardsLeft - 1);
			next.setAlpha(1f);
			next.m_enableDrag = true;
		}
		if (++m_placedCards == m_cards)
			m_lesson.finishQuestion(m_level, m_question, getStars());
	}

	/**
	 * 3 stars within 30 seconds of the question's start, 2 within 60, else 1.
	 */
	private int getStars() {
		long seconds = (new Date().getTime() - m_lesson.getLastQuestionStartTime().getTime()) / 1000;
		return seconds <= 30 ? 3 : seconds <= 60 ? 2 : 1;
	}
}
