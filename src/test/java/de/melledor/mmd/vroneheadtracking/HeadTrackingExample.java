package de.melledor.mmd.vroneheadtracking;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * The README's example: a host app's part, played from a recorded sensor file. Robolectric is the
 * Android host, and its sensor manager stands in for the device's sensors.
 * Run: mvn -q test -Dtest=HeadTrackingExample -Dreadings=PATH
 * A line of the file is "rotation X Y Z [W]" (game rotation vector) or "gyro X Y Z" (rad/s).
 */
@RunWith(RobolectricTestRunner.class)
public class HeadTrackingExample {
	@Test
	public void play() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
		Map<String, Integer> types = Map.of("rotation", Sensor.TYPE_GAME_ROTATION_VECTOR, "gyro", Sensor.TYPE_GYROSCOPE);
		Map<String, Sensor> device = new HashMap<>();
		String[][] readings = Files.readAllLines(Paths.get(System.getProperty("readings"))).stream()
				.filter(line -> !line.isBlank()).map(line -> line.trim().split("\\s+")).toArray(String[][]::new);
		for (String[] reading : readings)
			device.computeIfAbsent(reading[0], kind -> {
				Sensor sensor = ShadowSensor.newInstance(types.get(kind));
				sensors.addSensor(sensor);
				return sensor;
			});

		// The host's first call waits for the first rotation reading.
		FutureTask<double[]> first = new FutureTask<>(() -> AndroidSensorFusion.getRotation(context));
		new Thread(first).start();
		while (sensors.getListeners().isEmpty() && !first.isDone())
			Thread.sleep(10);
		if (sensors.getListeners().isEmpty()) {
			try {
				first.get();
			} catch (ExecutionException e) {
				System.out.println(e.getCause().getMessage());
			}
			return;
		}

		boolean started = false;
		for (String[] reading : readings) {
			float[] values = new float[reading.length - 1];
			for (int i = 0; i < values.length; i++)
				values[i] = Float.parseFloat(reading[i + 1]);
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(device.get(reading[0]), values).build());
			if (started || reading[0].equals("rotation")) {
				double[] q = started ? AndroidSensorFusion.getRotation(context) : first.get();
				started = true;
				System.out.printf("%-32s -> %.4f %.4f %.4f %.4f%n", String.join(" ", reading), q[0], q[1], q[2], q[3]);
			}
			Thread.sleep(20);
		}
	}
}
