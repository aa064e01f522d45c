/*
 * Contract a lesson screen offers to the code that drives its levels and questions: the hosting
 * Activity, the complexity level and lesson type, icon lookup, and hooks for loading a levels page
 * or question, finishing a question with a star count, exiting, handling a time-out and buying the
 * full version.
 */
package com.obdavik.tech.families2.lib;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obdavik.tech.utils.CApplicationController;

import java.util.Date;

public interface ILesson {

	public abstract void setIconView(int categoryId, int levelId,
			ImageView imageView);

	public abstract Integer getQuestionIcon(int categoryId, int questionId);

	public abstract void exit();

	public abstract Activity getContext();

	public abstract boolean isFinishing();

	public abstract int getComplexityLevel();

	public abstract void setComplexityLevel(int complexityLevel);

	public abstract boolean isExiting();

	public abstract void finishLevel(int categoryId);

	public abstract CApplicationController.TLessonType getType();

	public abstract void loadLevelsPage(int categoryId, boolean simulateUserPressing);

	public abstract void loadQuestion(int categoryId, int questionId);

	public abstract void addPrisesButton(RelativeLayout layout);

	public abstract void handleExitQuestion(int categoryId);

	/**
	 * Called with the star count earned for one question of a category.
	 */
	public void finishQuestion(int categoryId, int questionId, int stars);

	public abstract boolean isNewQuestion(int categoryId, int questionId);

	public abstract void purchaseFullVersion();

	public abstract void handleTimeOut();

	public abstract Date getLastQuestionStartTime();


}
