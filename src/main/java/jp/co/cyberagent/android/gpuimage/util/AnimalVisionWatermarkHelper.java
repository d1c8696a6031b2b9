/*
 * Static helpers for an animal-vision sticker style: a fixed watermark scale, a watermark resource
 * id, and a check that a StickerConfig's style is "animal", ignoring case.
 */
package jp.co.cyberagent.android.gpuimage.util;

import jp.co.cyberagent.android.gpuimage.face.StickerConfig;

public class AnimalVisionWatermarkHelper {

	private static final String ANIMAL_VISION_STYLE_NAME = "animal";
	private static final String DRAGONFLY = "dragonfly";
	private static final String BEE = "bee";
	private static final String CAT = "cat";
	private static final String SNAKE = "snake";
	private static final String BIRD = "bird";
	private static final String FISH = "fish";
	private static final String CHAMELEON = "chameleon";
	
	public static float getAnimalVisionWatermarkScale() {
		return 0.16f;
	}
	
	/**
	 * Returns -1 for any sc, null or not.
	 */
	public static int getAnimalVisionWatermarkResId(StickerConfig sc) {
		if (sc != null) {
			sc.getBackFilterName();
		} 
		return -1;
	}

	/**
	 * A null config counts as unsupported; a style of "Animal" matches.
	 */
	public static boolean isAnimalVisionSupported(StickerConfig sc) {
		if (sc == null) {
			return false;
		} else {
			return ANIMAL_VISION_STYLE_NAME.equalsIgnoreCase(sc.getStyle());
		}
	}

}
