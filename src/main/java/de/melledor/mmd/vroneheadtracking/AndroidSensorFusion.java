/*
 * Fuses Android's game rotation vector with gyroscope rates into a head orientation, returned as
 * an x, y, z, w array. The first getRotation call registers one listener instance for both sensors
 * and builds the quarter-turn-about-Z correction quaternions. It then sleeps in 10 ms steps until
 * a rotation vector arrives, and seeds the shared static fusedOrientation from it. After that,
 * onSensorChanged integrates each gyroscope sample into fusedOrientation, and each getRotation
 * call pulls it toward the latest rotation vector by slerp. Both writers lock on the class object.
 */
package de.melledor.mmd.vroneheadtracking;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class AndroidSensorFusion implements SensorEventListener {
	private static Quaternion quarterTurnZ;
	private static Quaternion inverseQuarterTurnZ;
	/**
	 * Conjugates a rotation by the quarter turn about Z, re-expressing it in a frame turned 90
	 * degrees; both correction fields are null until the first getRotation call builds them.
	 */
	private static Quaternion applyCorrection(Quaternion quaternion) {
		return inverseQuarterTurnZ.multiply(quaternion).multiply(quarterTurnZ);
	}
	
	/**
	 * Also serves as the monitor for one-time setup, so concurrent first calls register the
	 * listener only once.
	 */
	private static AtomicBoolean initialized = new AtomicBoolean(false);
		
	private static float[] gyroscopeReading;
	/**
	 * Seconds from the System.nanoTime origin at the previous gyroscope event; zero means no event
	 * has been seen yet.
	 */
	private static double lastTimestamp;
	
	private static float[] rotationVectorReading;
	
	private static Quaternion fusedOrientation;

	/**
	 * Slerp fraction per getRotation call: 0.05 moves the fused orientation 5% of the way toward
	 * the rotation vector each time.
	 */
	private static float correctionGain = 0.05f;
	/**
	 * Used as the angle for the extra rotation built about the latest raw rate vector on output.
	 */
	private static float gyroOffsetAngle = 0.035f;
	
	private static void failIf(boolean condition, String message) {
		if (condition) {
			Log.w("AndroidSensorFusion", message);
			throw new RuntimeException(message);
		}
	}
	
	public static double[] getRotation(Context context) {
		synchronized (initialized) {
			if (!initialized.get()) {
				SensorManager sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
						
				Sensor rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
				failIf(rotationVectorSensor == null, "No rotation vector provided");
	
				Sensor gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
				failIf(gyroSensor == null, "No gyroscope provided");
				
				// Register the listener
				AndroidSensorFusion listener = new AndroidSensorFusion();
				sensorManager.registerListener(listener, rotationVectorSensor, SensorManager.SENSOR_DELAY_GAME);
				sensorManager.registerListener(listener, gyroSensor, SensorManager.SENSOR_DELAY_FASTEST);
				
				quarterTurnZ = Quaternion.fromAxisAngle(Math.PI / 2.0, new float[] {0, 0, 1});
				inverseQuarterTurnZ = Quaternion.fromAxisAngle(-Math.PI / 2.0, new float[] {0, 0, 1});
				
				// Setup cannot finish without a first reading, because fusedOrientation is seeded
				// from it below.
				while (rotationVectorReading == null)
					SystemClock.sleep(10);
				
				fusedOrientation = applyCorrection(new Quaternion(rotationVectorReading));	
				
				initialized.set(true);
			}
		}
		
		// Retrieve new rotation reading
		Quaternion rotation = applyCorrection(new Quaternion(rotationVectorReading));
		
		// Apply complementary filter
		synchronized (AndroidSensorFusion.class) {
			// Blends the drifting gyro-integrated estimate toward the absolute sensor reading; the
			// lock keeps this from interleaving with the gyro update.
			fusedOrientation = Quaternion.slerp(fusedOrientation, rotation, correctionGain);
		}
		
		// Apply gyroscope if present
		Quaternion finalRotation;
		// Stays null until the first gyroscope event, in which case the fused orientation is
		// returned unchanged.
		if (gyroscopeReading != null)
			finalRotation = fusedOrientation.multiply(applyCorrection(Quaternion.fromAxisAngle(gyroOffsetAngle, gyroscopeReading)));
		else
			finalRotation = fusedOrientation;
		
		return finalRotation.toArray();
	}
	
	/**
	 * Both arguments are ignored; the call only logs an error.
	 */
	public static void setFactors(float rotationVector, float gyroscope) {
		Log.e("Sensor Fusion", "Development mode disabled! AndroidSensorFusion.setFactors will have no effect!");
    }

	// SensorEventListener Implementation
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float[] values = event.values;
		
		if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
			// Store gyroscope reading for later use
			gyroscopeReading = values;
			
			// Fuse gyroscope data
			double timestamp = System.nanoTime() / 1000000000.0; // n/s -> s
			// The first gyroscope event only records a timestamp, and events before setup seeds
			// fusedOrientation are skipped. With events 5 ms apart, deltaTime is 0.005 and is used
			// as the angle, with the rate vector as the axis.
			if (lastTimestamp != 0 && fusedOrientation != null) {		
				
				double deltaTime = timestamp - lastTimestamp;
				Quaternion gyroRotation = applyCorrection(Quaternion.fromAxisAngle(deltaTime, values));
				synchronized (AndroidSensorFusion.class) {
					fusedOrientation = fusedOrientation.multiply(gyroRotation);
				}
			}
			lastTimestamp = timestamp;
		}
		else if (event.sensor.getType() == Sensor.TYPE_GAME_ROTATION_VECTOR) {
			// Keeps a reference to the event's array rather than a copy.
			rotationVectorReading = values;
		}
	}	
}
