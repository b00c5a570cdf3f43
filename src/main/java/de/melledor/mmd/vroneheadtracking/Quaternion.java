/*
 * Quaternion with scalar part w, stored as doubles. Every operation returns a new instance rather
 * than changing this one.
 */
package de.melledor.mmd.vroneheadtracking;

public final class Quaternion {
	private double x, y, z, w;
	
	private Quaternion(double x, double y, double z, double w) {
		this.setComponents(x, y, z, w);
	}
	
	Quaternion(float[] vector) {
		if (vector.length == 3) {
			// Treats three values as the vector part of a unit quaternion and recovers w as sqrt(1
			// - |v|²), clamped at zero; (0.6, 0, 0) gives w = 0.8.
			double w = Math.sqrt(Math.max(1 - (vector[0]*vector[0] + vector[1]*vector[1] + vector[2]*vector[2]), 0));	
			this.setComponents(vector[0], vector[1], vector[2], w);
		}
		else {
			this.setComponents(vector[0], vector[1], vector[2], vector[3]);
		}
	}
	
	/**
	 * Takes the angle in radians; the axis is not normalized here, so the result is unit length
	 * only for a unit axis.
	 */
	static Quaternion fromAxisAngle(double angle, float[] axis) {
		double sinHalfAngle = Math.sin(angle / 2.0);
		return new Quaternion(axis[0] * sinHalfAngle, axis[1] * sinHalfAngle, axis[2] * sinHalfAngle, Math.cos(angle / 2.0));
	}
	
	public static Quaternion slerp(Quaternion qa, Quaternion qb, float t) {
		double  ratioA, ratioB;
		double angle, cosValue, sinValue;

		

		cosValue = qa.x * qb.x + qa.y * qb.y + qa.z * qb.z + qa.w * qb.w;

	    // Within 0.01 of parallel, sin(angle) is near zero, so a linear blend replaces the
	    // division.
	    if ((1.0 - Math.abs(cosValue)) < 0.01) {
	            ratioA = 1.0f - t;
	            ratioB = t;
	    } else {
	            angle = Math.acos(Math.abs(cosValue));
	            sinValue = Math.sin(angle);
	            ratioA = Math.sin((1.0f - t) * angle) / sinValue;
	            ratioB = Math.sin(t * angle) / sinValue;
	    }

	    // A negative dot product means opposite hemispheres; negating qa's weight takes the
	    // shorter arc, since q and -q are the same rotation.
	    if (cosValue < 0.0f)
	            ratioA = -ratioA;
	    
		return new Quaternion(
			ratioA * qa.x + ratioB * qb.x,
			ratioA * qa.y + ratioB * qb.y,
			ratioA * qa.z + ratioB * qb.z,
			ratioA * qa.w + ratioB * qb.w
		);
	}	
	
	private void setComponents(double x, double y, double z, double w) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}
	
	/**
	 * Hamilton product this × other; order matters, since a.multiply(b) generally differs from
	 * b.multiply(a).
	 */
	public final Quaternion multiply(Quaternion other) {		
		return new Quaternion(
			w * other.x + x * other.w + y * other.z - z * other.y,
			w * other.y + y * other.w + z * other.x - x * other.z,
			w * other.z + z * other.w + x * other.y - y * other.x,
			w * other.w - x * other.x - y * other.y - z * other.z
		);
	}
	
	/**
	 * Components are returned in x, y, z, w order.
	 */
	public final double[] toArray() {
		return new double[] {x, y, z, w};
	}
	
	@Override
	public final String toString() {
		return String.format("%f %f %f %f", x, y, z, w);
	}
}
