/*
 * Shows a full-screen dialog of stickers on a background, and counts the stickers received in the
 * "stickers" preferences under the data's prefix. Unless in viewing mode, each Show first grants
 * one more sticker, up to the data's total. It then draws stickers 1 through that count at
 * pseudo-random spots. A back button at the top-left margin dismisses the dialog and calls the
 * finish listener.
 */
package com.obdavik.tech.gifts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.obdavik.tech.general.utils.DisplayService;
import com.obdavik.tech.general.utils.ImageService;
import com.obdavik.tech.general.utils.LanguageService;
import com.obdavik.tech.general.utils.OnActivityFinishListener;
import com.obdavik.tech.general.utils.ViewService;

import java.util.Random;

/**
 * A full-page board of the stickers received, kept across starts. Receiving adds the next sticker;
 * each sticker keeps its own random spot. Back closes the board and tells the listener.
 */
public class StickersPage {
	private Activity m_activity;
	private StickersPageData m_data;
	private OnActivityFinishListener m_finishListener;

	public StickersPage(Activity activity, StickersPageData data, OnActivityFinishListener finishListener,
			LanguageService languageService) {
		m_activity = activity;
		m_data = data;
		m_finishListener = finishListener;
	}

	public void Show() {
		SharedPreferences settings = m_activity.getSharedPreferences("stickers", Context.MODE_PRIVATE);
		// The count is keyed by prefix, so separate boards keep separate counts.
		int received = settings.getInt(m_data.m_prefix, 0);
		// The pre-increment makes the saved count and the drawn count both include the new
		// sticker.
		if (!m_data.m_isViewing && received < m_data.m_stickers)
			settings.edit().putInt(m_data.m_prefix, ++received).apply();

		final Dialog dialog = new Dialog(m_activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ViewService.SetFullPage(dialog);
		RelativeLayout board = new RelativeLayout(m_activity);
		board.setBackgroundResource(m_data.m_background);
		DisplayService display = new DisplayService(m_activity);
		int width = display.getWidth();
		int height = display.getHeight();
		// Stickers are squares a fifth of the screen width, and the back button is half that wide.
		int size = width / 5;
		for (int i = 1; i <= received; i++) {
			// Seeding with the sticker number gives the same spot on every Show, so sticker 3
			// never moves. x lies in 0..width-size-1 and y in size..height-size-1, which keeps a
			// sticker-high band free at the top and every sticker inside the screen.
			Random spot = new Random(i);
			// Sticker i is resolved by name, so the prefix "star_" gives star_1, star_2 and so on.
			ImageService.addImageToLayout(ImageService.getImageThumbId(m_activity, m_data.m_prefix + i), size, size,
					spot.nextInt(width - size), size + spot.nextInt(height - size * 2), 0, 0, board);
		}
		int margin = display.getRegularSideMargin();
		ImageService.addImageWithWidthToLayout(m_data.m_back, size / 2, board, margin, margin, 0, 0, -1, null)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
						m_finishListener.finishActivity();
					}
				});
		dialog.setContentView(board);
		dialog.show();
	}
}
