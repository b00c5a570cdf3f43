package de.melledor.mmd.vroneheadtracking;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;

// AndroidSensorFusion sets itself up once per JVM, so these run in name order and share its listener.
// Its System.nanoTime calls read Robolectric's clock, which the tests move.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "de.melledor.mmd.vroneheadtracking")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AndroidSensorFusionTest {
	private static final float S = (float) Math.sqrt(0.5);
	private static SensorEventListener listener;
	private final Context context = RuntimeEnvironment.getApplication();
	private final ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));

	private static void send(int type, float... values) {
		listener.onSensorChanged(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(type), values).build());
	}

	private static void assertRotation(double[] actual, double... expected) {
		assertArrayEquals(expected, actual, 1e-3);
	}

	@Test
	public void a_getRotationNeedsBothSensors() {
		assertEquals("No rotation vector provided", assertThrows(RuntimeException.class, () -> AndroidSensorFusion.getRotation(context)).getMessage());
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR));
		assertEquals("No gyroscope provided", assertThrows(RuntimeException.class, () -> AndroidSensorFusion.getRotation(context)).getMessage());
	}

	@Test
	public void b_firstGetRotationWaitsForAReadingInTheTurnedFrame() throws Exception {
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR));
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
		FutureTask<double[]> first = new FutureTask<>(() -> AndroidSensorFusion.getRotation(context));
		new Thread(first).start();
		while (sensors.getListeners().isEmpty())
			Thread.sleep(10);
		listener = sensors.getListeners().get(0);
		Thread.sleep(100);
		assertFalse(first.isDone());
		// A quarter turn about X comes back as one about -Y.
		send(Sensor.TYPE_GAME_ROTATION_VECTOR, S, 0, 0, S);
		assertRotation(first.get(5, TimeUnit.SECONDS), 0, -S, 0, S);
	}

	@Test
	public void c_setFactorsLeavesTheGain() {
		AndroidSensorFusion.setFactors(1, 1);
		assertTrue(ShadowLog.getLogsForTag("Sensor Fusion").get(0).msg.contains("Development mode disabled!"));
		// The reading moves the result by 5% of the 90° to it, not all the way.
		send(Sensor.TYPE_GAME_ROTATION_VECTOR, 0, 0, 0);
		double half = Math.toRadians(0.95 * 45);
		assertRotation(AndroidSensorFusion.getRotation(context), 0, -Math.sin(half), 0, Math.cos(half));
	}

	@Test
	public void d_gyroscopeTurnsTheResultBetweenCalls() {
		// A device up for a day, with readings 5 ms apart: 2 rad/s about Z for 5 ms, then at rest.
		ShadowSystemClock.advanceBy(Duration.ofDays(1));
		send(Sensor.TYPE_GYROSCOPE, 0, 0, 2);
		ShadowSystemClock.advanceBy(Duration.ofMillis(5));
		send(Sensor.TYPE_GYROSCOPE, 0, 0, 2);
		ShadowSystemClock.advanceBy(Duration.ofMillis(5));
		send(Sensor.TYPE_GYROSCOPE, 0, 0, 0);
		// The 0.01 rad turn gives z = w·0.005, w being about 0.73, and the filter step keeps 96% of it.
		double z = AndroidSensorFusion.getRotation(context)[2];
		assertEquals(0.0035, z, 1e-4);
	}
}
