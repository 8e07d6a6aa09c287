/*
 * Checks two calls whose results can be worked out by hand: ColorPicker's colour for an index out
 * of a count, and CourseLinear's interpolation between two compass headings in degrees.
 */
package dorlaren.android.ontime.neride;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dorlaren.android.ontime.neride.animation.RotationInterpolator;
import dorlaren.android.ontime.neride.art.ColorPicker;

@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {

	@Test
	public void colorPickerRunsThroughTheHueBuckets() {
		int[] buckets = { Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW };
		for (int i = 0; i < buckets.length; i++) {
			assertEquals(buckets[i], ColorPicker.getColor(i, 6));
		}
		// half way through a bucket: red to magenta, then yellow back towards red
		assertEquals(Color.rgb(255, 0, 127), ColorPicker.getColor(1, 12));
		// Index 11 of 12 is half way along the yellow bucket, so green falls from 255 to 127 while
		// red stays at 255.
		assertEquals(Color.rgb(255, 127, 0), ColorPicker.getColor(11, 12));
	}

	@Test
	public void courseLinearTakesTheShortWayAcrossNorth() {
		RotationInterpolator interpolator = new RotationInterpolator.CourseLinear();
		// From 350 to 10 the short way is +20 degrees, and 0.75 of it gives 365, which wraps to 5.
		assertEquals(5f, interpolator.interpolate(0.75f, 350f, 10f), 1e-4);
		// The short way back is -20, so 10 - 15 = -5, which wraps to 355.
		assertEquals(355f, interpolator.interpolate(0.75f, 10f, 350f), 1e-4);
		assertEquals(90f, interpolator.interpolate(0.5f, 60f, 120f), 1e-4);
	}
}
