package com.obdavik.tech.utils;

import com.obdavik.tech.general.utils.RandomService;

/**
 * The lessons' name for RandomService: rand(min, max) with both ends included, and shuffle in
 * place.
 */
public class CRandomService extends RandomService {
}
