package dorlaren.android.ontime.neride.art;

import android.graphics.Color;

public class ColorPicker {

	private static final int MINIMUM = 0;
	private static final int MAXIMUM = 1;
	private static final int DECREASING = 2;
	private static final int INCREASING = 3;

	/**
	 * HSV to RGB
	 * 
	 * 6 buckets, based on hue value.  In the first bucket, red is solid 255 and the 
	 * other colors depend on the parts distance from the end of the bucket.
	 * 
	 */
	@SuppressWarnings("unused")
	private static float colorCalculation(int type, float positionTrue, int positionInt) {

		float returnValue = 0F;
		float indexPercentage = positionTrue - positionInt;
		//might not need these values
		float brightness = 1;
		float saturation = 1;
		
		float minVal = brightness * (1 - saturation);
		float maxVal = 1 - ( 1 - brightness);
		float range = maxVal - minVal;

		switch (type) {
		case MINIMUM:
			returnValue = minVal;
			break;
		case MAXIMUM:
			returnValue = maxVal;
			break;
		case DECREASING:
			returnValue = maxVal - range * indexPercentage;
			break;
		case INCREASING:
			returnValue = minVal + range * indexPercentage;
			break;
		}
		

		return returnValue;
	}
		
	public static int getColor(int index, int total) {
		/*
		 * red, green, and blue arrays to show value in the sine waves.  
		 * ie. the type and range of values for the colors in each wave
		 */
		int[] redArray = new int[]{MAXIMUM, DECREASING, MINIMUM, MINIMUM, INCREASING, MAXIMUM};
		int[] greenArray = new int[]{MINIMUM, MINIMUM, INCREASING, MAXIMUM, MAXIMUM, DECREASING};
		int[] blueArray = new int[]{INCREASING, MAXIMUM, MAXIMUM, DECREASING, MINIMUM, MINIMUM};

		float inputPositionTrue = index * 6.0F / total;
		int inputPosition = (int) Math.floor(inputPositionTrue);

		int redType = redArray[inputPosition];
		int greenType = greenArray[inputPosition];
		int blueType = blueArray[inputPosition];

		float redVal = colorCalculation(redType,inputPositionTrue, inputPosition) * 255F; 
		float greenVal = colorCalculation(greenType,inputPositionTrue, inputPosition) * 255F;

		float blueVal = colorCalculation(blueType,inputPositionTrue, inputPosition) * 255F;

		return Color.rgb((int)redVal, (int) greenVal, (int)blueVal);
	}

}
