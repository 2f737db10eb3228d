/*
 * Checks engine geometry and colour helpers against values worked out by hand: a curved path and
 * two kinds of Bezier path, the camera's field of view for a size at a distance, and a colour kept
 * through a colour preference as a string.
 */
package valrarix._engine30;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EngineJobsTest {
	/**
	 * Compares each component within 0.01, loose enough for sampled arc lengths.
	 */
	private static void assertVector(float x, float y, float z, Vector3 v) {
		assertEquals(x, v.x, 0.01f);
		assertEquals(y, v.y, 0.01f);
		assertEquals(z, v.z, 0.01f);
	}

	@Test
	public void curvedPathIsSolvedAlongItsLength() {
		// From (0, 0, 0) to (2, 0, 0) with control (1, 1, 0); the curve peaks at x = 1, where y =
		// 1 - 0.5 = 0.5.
		CurvedPath path = new CurvedPath(0, 0, 0, 2, 0, 0, 1, 1, 0);
		// Arc length of the parabola y = x - x^2/2 over [0, 2].
		assertEquals(2.2956f, path.getLength(), 0.01f);
		// The curve is symmetric about x = 1, so half its length falls at offset 0.5.
		assertEquals(0.5f, path.offsetAtDisplacement(path.getLength() / 2), 0.01f);

		Vector3 point = new Vector3();
		path.solveForOffset(0.5f, point);
		assertVector(1, 0.5f, 0, point);
		path.tangentAtOffset(0.5f, point);
		// At the peak the curve is level, so its tangent points along x.
		assertVector(1, 0, 0, point);
		path.tangentAtOffset(0f, point);
		// At the start the slope is 1, which normalises to (0.7071, 0.7071).
		assertVector(0.7071f, 0.7071f, 0, point);
	}

	@Test
	public void bezierPathMatchesTheCurveInBothModes() {
		BezierPath exact = new BezierPath(0, 0, 0, 3, 0, 0, new float[] {1, 2, 0, 2, -2, 0}, false);
		Vector3 point = new Vector3();
		exact.solveForOffset(0.5f, point);
		// Cubic Bezier at t=0.5: (P0 + 3 P1 + 3 P2 + P3) / 8.
		assertVector(1.5f, 0, 0, point);
		// At the start the curve heads for the first control point, (1, 2, 0).
		exact.tangentAtOffset(0f, point);
		// (1, 2) divided by its length, the square root of 5, gives (0.4472, 0.8944).
		assertVector(0.4472f, 0.8944f, 0, point);

		BezierPath quadratic = new BezierPath(0, 0, 0, 2, 0, 0, new float[] {1, 1, 0}, true);
		// One control point at (1, 1, 0) draws the same parabola as the curved path above, so the
		// lengths match.
		assertEquals(2.2956f, quadratic.getLength(), 0.01f);
		quadratic.solveForOffset(1f, point);
		assertVector(2, 0, 0, point);

		BezierPath fast = new BezierPath(0, 0, 0, 3, 0, 0, new float[] {1, 2, 0, 2, -2, 0}, true);
		fast.solveForOffset(0f, point);
		// With the last argument true, the ends of the curve are still reached exactly at offsets
		// 0 and 1.
		assertVector(0, 0, 0, point);
		fast.solveForOffset(1f, point);
		assertVector(3, 0, 0, point);
	}

	@Test
	public void fovForSizeAtDistanceIsTheInverseOfSizeAtDistance() {
		// Half the size over the distance is 10 / 10, the tangent of 45 degrees, so the full angle
		// is 90.
		assertEquals(90f, Camera.fovForSizeAtDistance(20f, 10f), 0.001f);
	}

	@Test
	public void colourPreferenceKeepsItsValue() {
		PreferenceColor preference = new PreferenceColor(RuntimeEnvironment.getApplication());
		Vector4 colour = new Vector4();
		colour.set(Color.argb(0x80, 0xFF, 0x40, 0x10));
		preference.setValue(colour.toPrefString());

		Vector4 back = new Vector4();
		back.set(preference.getValue(), 0f, 1f);
		assertEquals(Color.argb(0x80, 0xFF, 0x40, 0x10), back.getWebColor());
		// The y component holds green, 0x40 / 255 ≈ 0.251, and alpha is 0x80 / 255 ≈ 0.502.
		assertEquals(0x40 / 255f, back.y, 0.001f);
		assertEquals(0x80 / 255f, back.a, 0.001f);
	}
}
