/*
 * Builds a full-page, non-cancelable dialog from the given layout and fills the root view found by
 * id. In award mode it adds one to the section's saved gift count in the "gifts" preferences,
 * shows the newly won gift centred on a pop-up, and lays out replay, home and next buttons. Once
 * every gift is won it shows the example picture instead. In view mode it draws a grid of won
 * gifts and shadows with only a home button. Each button dismisses m_dialog, the dialog from the
 * latest Show, before running its listener.
 */
package com.obdavik.tech.gifts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obdavik.tech.general.utils.DisplayService;
import com.obdavik.tech.general.utils.ImageService;
import com.obdavik.tech.general.utils.LanguageService;
import com.obdavik.tech.general.utils.ViewService;

/**
 * A full-page gifts page. After a question it awards the section's next gift, kept across starts,
 * and offers next, replay and home; in view mode it shows every gift of the section, the won ones
 * and the shadows of the others.
 */
public class SurprisePage {
	private String m_sectionName;
	private Activity m_activity;
	private int m_rootId;
	private int m_layoutId;
	private SurprisePageData m_data;
	private OnClickListener m_next;
	private OnClickListener m_replay;
	private OnClickListener m_home;
	/**
	 * Gift counts are stored per section name.
	 */
	private SharedPreferences m_gifts;
	private Dialog m_dialog;

	public SurprisePage(String sectionName, Activity activity, LanguageService languageService, int rootId, int layoutId,
			SurprisePageData data, OnClickListener next, OnClickListener replay, OnClickListener home) {
		m_sectionName = sectionName;
		m_activity = activity;
		m_rootId = rootId;
		m_layoutId = layoutId;
		m_data = data;
		m_next = next;
		m_replay = replay;
		m_home = home;
		m_gifts = activity.getSharedPreferences("gifts", Context.MODE_PRIVATE);
	}

	private int image(String name) {
		return ImageService.getImageThumbId(m_activity, name);
	}

	public void Show() {
		m_dialog = new Dialog(m_activity);
		m_dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		ViewService.SetFullPage(m_dialog);
		// Back cannot close the page, so only the buttons leave it.
		m_dialog.setCancelable(false);
		m_dialog.setContentView(m_layoutId);
		RelativeLayout root = (RelativeLayout) m_dialog.findViewById(m_rootId);
		root.setBackgroundResource(m_data.m_background);
		DisplayService display = new DisplayService(m_activity);
		int width = display.getWidth();
		int height = display.getHeight();
		int margin = display.getRegularSideMargin();
		// Buttons are a fifth of the width wide, and their top is placed as if they were square,
		// one margin above the bottom.
		int buttonWidth = width / 5;
		int buttonTop = height - margin - buttonWidth;

		if (m_data.m_viewOnly) {
			showAllGifts(root, width, buttonTop - margin);
			// The home button is centred, and its null listener makes it only close the page.
			addButton(root, m_data.m_home, (width - buttonWidth) / 2, buttonTop, buttonWidth, null);
		} else {
			int popUpWidth = width * 9 / 10;
			ImageView popUp = ImageService.addImageWithWidthToLayout(m_data.m_popUp, popUpWidth, root, (width - popUpWidth) / 2,
					margin * 3, 0, 0, -1, null);
			// The award is saved before anything is drawn, so every award-mode Show grants at most
			// one gift.
			int won = awardGift();
			int gift = won > 0 ? image(m_data.m_giftPrefix + won) : m_data.m_example;
			int giftWidth = popUpWidth / 2;
			// Centres the gift vertically in the pop-up: the pop-up top plus half the height
			// difference. The pop-up height comes from the layout params that
			// addImageWithWidthToLayout set, so it is known before the dialog is laid out.
			int giftTop = margin * 3 + (popUp.getLayoutParams().height - ImageService.getScalledHeight(m_activity, gift, giftWidth)) / 2;
			ImageView giftView = ImageService.addImageWithWidthToLayout(gift, giftWidth, root, (width - giftWidth) / 2, giftTop, 0,
					0, -1, null);
			if (m_data.m_animate) {
				// The gift grows from nothing to full size; the pivot is given in the view's own
				// pixels, giftWidth/2 on both axes.
				ScaleAnimation grow = new ScaleAnimation(0, 1, 0, 1, giftWidth / 2f, giftWidth / 2f);
				grow.setDuration(600);
				giftView.startAnimation(grow);
			}
			// Three buttons with four equal gaps: on a 1080 px screen the buttons are 216 wide,
			// the gap is (1080-648)/4 = 108, and the lefts are 108, 432 and 756.
			int gap = (width - buttonWidth * 3) / 4;
			addButton(root, m_data.m_replay, gap, buttonTop, buttonWidth, m_replay);
			addButton(root, m_data.m_home, gap * 2 + buttonWidth, buttonTop, buttonWidth, m_home);
			addButton(root, m_data.m_next, gap * 3 + buttonWidth * 2, buttonTop, buttonWidth, m_next);
		}
		m_dialog.show();
	}

	/**
	 * Wins the section's next gift and returns its number, or 0 once all are won.
	 */
	private int awardGift() {
		int won = m_gifts.getInt(m_sectionName, 0);
		// With 8 gifts and 3 saved, 4 is stored and returned; at 8 nothing changes and 0 sends
		// Show to the example picture.
		if (won == m_data.m_gifts)
			return 0;
		m_gifts.edit().putInt(m_sectionName, ++won).apply();
		return won;
	}

	/**
	 * Every gift in rows of four above the given bottom.
	 */
	private void showAllGifts(RelativeLayout root, int width, int bottom) {
		int won = m_gifts.getInt(m_sectionName, 0);
		int columns = 4;
		// Ceiling division, so 10 gifts need 3 rows. The cell is the smaller of the column width
		// and the row height, and the grid is centred across. With width 1080, bottom 1500 and 10
		// gifts, the cell is 270, left is 0, and each image is 243.
		int rows = (m_data.m_gifts + columns - 1) / columns;
		int cell = Math.min(width / columns, bottom / rows);
		int left = (width - cell * columns) / 2;
		for (int i = 1; i <= m_data.m_gifts; i++) {
			// Gift numbers up to the saved count use the won picture, and the rest use the shadow.
			int gift = image((i <= won ? m_data.m_giftPrefix : m_data.m_giftShadowPrefix) + i);
			ImageService.addImageToLayout(gift, cell * 9 / 10, cell * 9 / 10, left + (i - 1) % columns * cell,
					(i - 1) / columns * cell, 0, 0, root);
		}
	}

	/**
	 * A button closes the page, then runs its listener.
	 */
	private void addButton(RelativeLayout root, int image, int left, int top, int width, final OnClickListener listener) {
		ImageView button = ImageService.addImageWithWidthToLayout(image, width, root, left, top, 0, 0, -1, null);
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Dismissing first lets the listener open the next page without this one on top.
				m_dialog.dismiss();
				if (listener != null)
					listener.onClick(v);
			}
		});
	}
}
