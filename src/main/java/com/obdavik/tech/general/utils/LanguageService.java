/*
 * Chooses between per-language and shared resources. The current language is one index into the
 * parallel code and flag arrays, so the same position names a language code and its flag icon. The
 * choice is saved as the code in the "language" preferences. image and audio try key_code first
 * and fall back to key, so any resource can exist in one shared form or once per language.
 */
package com.obdavik.tech.general.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdavik.tech.families2.lib.R;

import java.util.Arrays;
import java.util.Locale;

/**
 * The language of the pictures and spoken words, kept across starts. The first default is the
 * device's language when the game has it, else English.
 */
public class LanguageService {
	private static final String LANGUAGE = "language";
	/**
	 * The code and flag arrays must keep the same order and length, because position i in one
	 * matches position i in the other.
	 */
	private static final String[] s_codes = { "en", "fr", "it", "ar", "nl", "de", "pl", "tr", "es", "pt", "ru" };
	private static final Integer[] s_flags = { R.drawable.flag_en, R.drawable.flag_fr, R.drawable.flag_it,
			R.drawable.flag_ar, R.drawable.flag_nl, R.drawable.flag_de, R.drawable.flag_pl, R.drawable.flag_tr,
			R.drawable.flag_es, R.drawable.flag_pt, R.drawable.flag_ru };
	private Context m_context;
	private SharedPreferences m_settings;
	private int m_current;

	public LanguageService(Context context) {
		m_context = context.getApplicationContext();
		m_settings = m_context.getSharedPreferences("language", Context.MODE_PRIVATE);
		String device = Locale.getDefault().getLanguage();
		// indexOf gives -1 for a saved or device code the game lacks, and max turns that into 0
		// (English); a device language of "ja" with nothing saved gives index 0.
		m_current = Math.max(0, Arrays.asList(s_codes).indexOf(m_settings.getString(LANGUAGE, device)));
	}

	private boolean is(String code) {
		return s_codes[m_current].equals(code);
	}

	public boolean isEnglish() {
		return is("en");
	}

	public boolean isFrench() {
		return is("fr");
	}

	public boolean isItalian() {
		return is("it");
	}

	public boolean isArabic() {
		return is("ar");
	}

	public boolean isDutch() {
		return is("nl");
	}

	public boolean isGerman() {
		return is("de");
	}

	public boolean isPolish() {
		return is("pl");
	}

	public boolean isTurkish() {
		return is("tr");
	}

	public boolean isSpanish() {
		return is("es");
	}

	public boolean isPortuguese() {
		return is("pt");
	}

	public boolean isRussian() {
		return is("ru");
	}

	/**
	 * A fresh array each call, so callers may reorder it.
	 */
	public Integer[] getFlags() {
		return s_flags.clone();
	}

	public int getCurrentflagIndex() {
		return m_current;
	}

	public Integer getCurrentLanguageFlagIcon() {
		return s_flags[m_current];
	}

	public void setCurrentflag(Integer flagRes) {
		// The flag is found by its resource id, and its position gives the code that is saved.
		m_current = Arrays.asList(s_flags).indexOf(flagRes);
		m_settings.edit().putString(LANGUAGE, s_codes[m_current]).apply();
	}

	public int image(String key) {
		return resource(key, "drawable");
	}

	public Integer audio(String key) {
		return resource(key, "raw");
	}

	/**
	 * key_<language code> where the game has it, else key.
	 */
	private int resource(String key, String type) {
		String packageName = m_context.getPackageName();
		// For key "apple" in French this tries apple_fr, then apple, and returns 0 when neither
		// exists.
		int id = m_context.getResources().getIdentifier(key + "_" + s_codes[m_current], type, packageName);
		return id != 0 ? id : m_context.getResources().getIdentifier(key, type, packageName);
	}
}
