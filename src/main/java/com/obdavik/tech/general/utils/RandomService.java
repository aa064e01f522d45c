package com.obdavik.tech.general.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

public class RandomService {
	private static Random s_random = new Random();

	/**
	 * A whole number from min to max, both ends included.
	 */
	public static int rand(int min, int max) {
		return min + s_random.nextInt(max - min + 1);
	}

	/**
	 * Shuffles the array in place.
	 */
	public static <T> void shuffle(T[] array) {
		Collections.shuffle(Arrays.asList(array), s_random);
	}
}
