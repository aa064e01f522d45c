/*
 * Checks that CApplicationController counts launches, rations its pop-ups, unlocks content once
 * bought, counts finished lessons, and keeps stars. Each call to nextStart clears the controller's
 * static instance and builds a new one from the application, which imitates a restart of the
 * program. Values that the test expects to survive that call are therefore kept outside the
 * controller object. The bought state is forced straight into the billing stub's static field and
 * is cleared after every test.
 */
package com.obdavik.tech.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static com.obdavik.tech.families2.lib.TestSupport.nextStart;

import com.obdavik.tech.families2.lib.CMatchLesson;
import com.obdavik.tech.monetization.BillingService;
import com.obdavik.tech.utils.CApplicationController.SectionType;
import com.obdavik.tech.utils.CApplicationController.TLessonType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class CApplicationControllerTest {

	/**
	 * The stub's isPurchased returns this private static field, so writing it by reflection sets
	 * what the controller sees as bought.
	 */
	private static void setBought(boolean bought) throws Exception {
		Field purchased = BillingService.class.getDeclaredField("s_purchased");
		purchased.setAccessible(true);
		purchased.set(null, bought);
	}

	/**
	 * s_purchased is static, so a test that sets it to true would otherwise leave it set for the
	 * tests that run after it.
	 */
	@After
	public void notBought() throws Exception {
		setBought(false);
	}

	@Test
	public void popUpsWaitForTheSecondLaunchAndShowOnceALaunch() throws Exception {
		CApplicationController controller = nextStart();
		assertEquals(1, controller.registerLaunch());
		assertFalse(controller.shallShowRateUs());
		assertFalse(controller.shallShowPopUpAds());
		assertFalse(controller.shallShowAppIconsPopUp());
		assertFalse(controller.shallShowObdavikAdOnBack());
		assertFalse(controller.showSharePopUp());

		// The count of 2 shows that launches are kept across restarts. Pop-up ads and the
		// app-icons pop-up answer true once and then false with no register call, so asking uses
		// them up. Rate-us, the back ad and share stay true until their own register call.
		controller = nextStart();
		assertEquals(2, controller.registerLaunch());
		assertTrue(controller.shallShowPopUpAds());
		assertFalse(controller.shallShowPopUpAds());
		assertTrue(controller.shallShowAppIconsPopUp());
		assertFalse(controller.shallShowAppIconsPopUp());
		assertTrue(controller.shallShowRateUs());
		controller.registerRateUsShow();
		assertFalse(controller.shallShowRateUs());
		assertTrue(controller.shallShowObdavikAdOnBack());
		controller.obdavikAdWasShownOnBack();
		assertFalse(controller.shallShowObdavikAdOnBack());
		assertTrue(controller.showSharePopUp());
		controller.registerSharePopUp();
		assertFalse(controller.showSharePopUp());

		// A third launch on the same controller offers rate-us and the back ad again, so marking
		// them shown lasts only for the launch in which it was done.
		assertEquals(3, controller.registerLaunch());
		assertTrue(controller.shallShowRateUs());
		assertTrue(controller.shallShowObdavikAdOnBack());
	}

	@Test
	public void theFullVersionUnlocksAndShowsNoHouseAds() throws Exception {
		CApplicationController controller = nextStart();
		// Two launches get past the first launch, when all pop-ups are off, so the false answers
		// after the purchase come from the purchase alone.
		controller.registerLaunch();
		controller.registerLaunch();
		// For MATCH with 1, the value 6 is still free and 7 is the first that needs the purchase.
		assertFalse(controller.isQuestionForPurchase(TLessonType.MATCH, 1, 6));
		assertTrue(controller.isQuestionForPurchase(TLessonType.MATCH, 1, 7));
		assertTrue(controller.shallShowObdavikAdButton());

		// The controller is not restarted, so the test expects the bought state to be read again
		// on each call.
		setBought(true);
		assertTrue(controller.isFullVersion());
		assertFalse(controller.isQuestionForPurchase(TLessonType.MATCH, 1, 12));
		assertFalse(controller.shallShowPopUpAds());
		assertFalse(controller.shallShowAppIconsPopUp());
		assertFalse(controller.shallShowObdavikAdOnBack());
		assertFalse(controller.shallShowObdavikAdButton());
	}

	@Test
	public void eachFinishedSectionCountsOnceAndIsKept() throws Exception {
		CApplicationController controller = nextStart();
		// Whether a lesson counts as finished depends on the section set on CMatchLesson.
		// Finishing the same section twice adds 1.
		CMatchLesson.setCurrentSectionType(SectionType.LEVEL_2);
		assertFalse(controller.isLessonFinished(TLessonType.MATCH));
		controller.finishLesson(TLessonType.MATCH);
		controller.finishLesson(TLessonType.MATCH);
		assertEquals(1, controller.getFinishedLessonsNumber());
		assertTrue(controller.isLessonFinished(TLessonType.MATCH));

		CMatchLesson.setCurrentSectionType(SectionType.LEVEL_3);
		assertFalse(controller.isLessonFinished(TLessonType.MATCH));
		controller.finishLesson(TLessonType.MATCH);
		// The new controller from nextStart still reads 2, so finished sections are kept across a
		// restart.
		assertEquals(2, nextStart().getFinishedLessonsNumber());
	}

	@Test
	public void starsAreKeptPerSectionLevelAndQuestion() throws Exception {
		// The stars are written through one controller and read through a fresh one. A different
		// section or question that was never set reads 0.
		nextStart().setQuestionStars(SectionType.LEVEL_1, 1, 3, 2);
		CApplicationController controller = nextStart();
		assertEquals(2, controller.getQuestionStars(SectionType.LEVEL_1, 1, 3));
		assertEquals(0, controller.getQuestionStars(SectionType.LEVEL_2, 1, 3));
		assertEquals(0, controller.getQuestionStars(SectionType.LEVEL_1, 1, 4));
	}
}
