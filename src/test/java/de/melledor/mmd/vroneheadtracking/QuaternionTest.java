/*
 * Checks Quaternion arithmetic against hand-worked values, with components read from toArray in x,
 * y, z, w order and a 1e-4 tolerance.
 */
package de.melledor.mmd.vroneheadtracking;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class QuaternionTest {
	private static void assertQuaternion(Quaternion actual, double... expected) {
		assertArrayEquals(expected, actual.toArray(), 1e-4);
	}

	@Test
	public void threeValuesRebuildWFromTheUnitNormClampedAtZero() {
		// 0.6 gives w = sqrt(1 - 0.36) = 0.8, while 1.2 would need the root of 1 - 1.44, so w is
		// 0.
		assertQuaternion(new Quaternion(new float[] {0.6f, 0, 0}), 0.6, 0, 0, 0.8);
		assertQuaternion(new Quaternion(new float[] {1.2f, 0, 0}), 1.2, 0, 0, 0);
	}

	@Test
	public void slerpBlendsNearParallelInputsLinearly() {
		Quaternion near = new Quaternion(new float[] {0.1f, 0, 0});
		// The expected value is the plain average of the components, with w of near being
		// sqrt(0.99).
		assertQuaternion(Quaternion.slerp(new Quaternion(new float[] {0, 0, 0, 1}), near, 0.5f), 0.05, 0, 0, (1 + Math.sqrt(0.99)) / 2);
	}

	@Test
	public void slerpTakesTheShorterArc() {
		double s = Math.sqrt(0.5);
		Quaternion negatedQuarterTurnZ = new Quaternion(new float[] {0, 0, (float) -s, (float) -s});
		// The dot product is -sqrt(0.5), so the target's sign is kept and the midpoint is an
		// eighth turn.
		Quaternion result = Quaternion.slerp(new Quaternion(new float[] {0, 0, 0, 1}), negatedQuarterTurnZ, 0.5f);
		assertQuaternion(result, 0, 0, -Math.sin(Math.PI / 8), -Math.cos(Math.PI / 8));
	}

	@Test
	public void multiplyIsTheHamiltonProductInOrder() {
		Quaternion x = Quaternion.fromAxisAngle(Math.PI / 2, new float[] {1, 0, 0});
		Quaternion y = Quaternion.fromAxisAngle(Math.PI / 2, new float[] {0, 1, 0});
		// Both components are sqrt(0.5), so every product term comes to 0.5.
		assertQuaternion(x.multiply(y), 0.5, 0.5, 0.5, 0.5);
	}
}
