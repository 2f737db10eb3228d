/*
 * Static quaternion helpers that operate on Vector4, with x, y and z as the vector part and a as
 * the scalar part, as the multiply formula uses them. They compose, invert and interpolate
 * rotations, convert to and from axis-angle, axis vectors and Euler angles, and rotate vectors.
 * Every method writes into a caller-given destination. The Vector4 overload of transformVector
 * goes through one static scratch vector that all calls share.
 */
package valrarix._engine30;

public class Quaternion
{
	private static final Vector3 tvTempVec = new Vector3();
	
	public static void identity(Vector4 dest)
	{
		dest.x = 0;
		dest.y = 0;
		dest.z = 0;
		// Identity rotation: vector part 0 and scalar part 1.
		dest.a = 1;
	}
	
	public static float magnitude(Vector4 in)
	{
		return (float) Math.sqrt(in.a * in.a + in.x * in.x + in.y * in.y + in.z * in.z);
	}
	
	public static void normalize(Vector4 in)
	{
		// A zero quaternion has magnitude 0, and dividing by it gives NaN components.
		float mag = magnitude(in);
		in.x /= mag;
		in.y /= mag;
		in.z /= mag;
		in.a /= mag;
	}
	
	public static void multiply(Vector4 dest, Vector4 a, Vector4 b)
	{
		// Hamilton product a times b. All four results are computed before dest is written, so
		// dest may be the same object as a or b.
		float newW = a.a * b.a - a.x * b.x - a.y * b.y - a.z * b.z;
		float newX = a.a * b.x + a.x * b.a + a.y * b.z - a.z * b.y;
		float newY = a.a * b.y - a.x * b.z + a.y * b.a + a.z * b.x;
		float newZ = a.a * b.z + a.x * b.y - a.y * b.x + a.z * b.a;
		dest.set(newX, newY, newZ, newW);		
	}
	
	public static void transformVector(Vector3 dest, Vector4 quat, Vector3 vec)
	{
		float x, y, z;
		float x2, y2, z2;
		float wx2, wy2, wz2;
		float xx2, xy2, xz2;
		float yy2, yz2;
		float zz2;

		// Builds the rotation matrix from doubled products. This is a true rotation only for a
		// unit quaternion. Locals are filled before dest is written, so dest may alias vec, as the
		// Vector4 overload relies on.
		x2 = quat.x + quat.x; y2 = quat.y + quat.y; z2 = quat.z + quat.z;
		wx2 = quat.a * x2; wy2 = quat.a * y2; wz2 = quat.a * z2;
		xx2 = quat.x * x2; xy2 = quat.x * y2; xz2 = quat.x * z2;
		yy2 = quat.y * y2; yz2 = quat.y * z2; zz2 = quat.z * z2;

		x = vec.x * (1.0f - yy2 - zz2) + vec.y * (xy2 - wz2) + vec.z * (xz2 + wy2);
		y = vec.x * (xy2 + wz2) + vec.y * (1.0f - xx2 - zz2) + vec.z * (yz2 - wx2);
		z = vec.x * (xz2 - wy2) + vec.y * (yz2 + wx2) + vec.z * (1.0f - xx2 - yy2);

		dest.x = x;
		dest.y = y;
		dest.z = z;
	}
	
	public static void transformVector(Vector4 dest, Vector4 quat, Vector4 vec)
	{
		tvTempVec.set(vec.x, vec.y, vec.z);
		transformVector(tvTempVec, quat, tvTempVec);
		// The fourth component of vec is copied through unrotated.
		dest.set(tvTempVec, vec.a);
	}
	
	public static void inverse(Vector4 dest, Vector4 in)
	{
		// Conjugate, which equals the inverse only for unit quaternions.
		dest.set(-in.x, -in.y, -in.z, in.a);
	}
	
	public static void set(Vector4 dest, Vector3 axis, float angle)
	{
		// Half angle is computed in double precision
		double tempAngle = (double) angle / 2.0d;
		// Gives a unit quaternion only when axis has unit length. For example, angle pi about
		// (0,0,1) gives a = 0 and z = 1.
		dest.a = (float) Math.cos(tempAngle);
		float sina = (float) Math.sin(tempAngle);
		dest.x = axis.x * sina;
		dest.y = axis.y * sina;
		dest.z = axis.z * sina;
	}
	
	public static void fromAxes(Vector4 dest, Vector3 x, Vector3 y, Vector3 z)
	{
		// Trace of the rotation matrix plus 1. Identity axes give 4, so s = 4, a = 1 and the
		// vector part is 0.
		float trace = x.x + 1.0f + y.y + z.z;
		if (trace > 1E-5f)
		{
			// "Standard" case
			float s = 2.0f * (float) Math.sqrt(trace); 
			dest.x = (y.z - z.y) / s;
			dest.y = (z.x - x.z) / s;
			dest.z = (x.y - y.x) / s;
			dest.a = s * 0.25f;
		}
		else if (x.x > y.y && x.x > z.z)
		{
			// X is the major axis
			float s = 2.0f * (float) Math.sqrt(x.x + 1.0f - y.y - z.z);
			dest.x = 0.25f * s;
			dest.y = (x.y + y.x) / s;
			dest.z = (z.x + x.z) / s;
			dest.a = (y.z - z.y) / s;
		}
		else if (y.y > z.z)
		{
			// Y is the major axis
			float s = 2.0f * (float) Math.sqrt(y.y + 1.0f - x.x - z.z);
			dest.x = (x.y + y.x) / s;
			dest.y = 0.25f * s;
			dest.z = (y.z + z.y) / s;
			dest.a = (z.x - x.z) / s;
		}
		else
		{
			// Z is the major axis
			float s = 2.0f * (float) Math.sqrt(z.z + 1.0f - x.x - y.y);
			dest.x = (z.x + x.z) / s;
			dest.y = (y.z + z.y) / s;
			dest.z = 0.25f * s;
			dest.a = (x.y - y.x) / s;
		}
	}

	public static void toAxisAngle(Vector4 dest, Vector4 in)
	{
		// The angle is stored in dest.a, and the axis in dest x, y and z.
		dest.a = 2 * (float) Math.acos(in.a);
		
		float s = (float) Math.sqrt(1.0f - in.a * in.a);
		
		// At zero rotation, s is about 0 and the axis is undefined. Dividing by 1 instead returns
		// the near-zero vector part as the axis.
		if (Math.abs(s) < 0.0005f)
		{
			s = 1f;
		}
		
		dest.x = in.x / s;
		dest.y = in.y / s;
		dest.z = in.z / s;
	}
	
	public static void toEulerAngles(Vector3 dest, Vector4 in)
	{
		// Rotations about x, y and z respectively. They are taken from the unit quaternion's
		// matrix terms.
		dest.x = (float) Math.atan2(2 * (in.a * in.x + in.y * in.z), 1 - 2 * (in.x * in.x + in.y * in.y));
		dest.y = (float) Math.asin(2 * (in.a * in.y - in.z * in.x));
		dest.z = (float) Math.atan2(2 * (in.a * in.z + in.x * in.y), 1 - 2 * (in.y * in.y + in.z * in.z));
	}
	
	public static void lerp(Vector4 dest, Vector4 start, Vector4 end, float alpha)
	{
		// Blends component by component without normalizing, so the result is generally not of
		// unit length.
		float omA = 1f - alpha;
		
		dest.x = (start.x * omA) + (end.x * alpha);
		dest.y = (start.y * omA) + (end.y * alpha);
		dest.z = (start.z * omA) + (end.z * alpha);
		dest.a = (start.a * omA) + (end.a * alpha);
	}
	
	public static void slerp(Vector4 dest, Vector4 start, Vector4 end, float alpha)
	{
		float startX = start.x, startY = start.y, startZ = start.z, startA = start.a;
		float endX = end.x, endY = end.y, endZ = end.z, endA = end.a;
		float dotProduct = startX * endX + startY * endY + startZ * endZ + startA * endA;
		
		// Negating end describes the same rotation and makes the blend follow the shorter arc.
		if (dotProduct < 0.0f)
		{
			dotProduct = -dotProduct;
			endX = -endX;
			endY = -endY;
			endZ = -endZ;
			endA = -endA;
		}
		
		float scale0, scale1;
		
		if ((1.0f + dotProduct) > Float.MIN_VALUE)
		{
			// When start and end nearly coincide, sin(angle) is close to 0, so linear weights are
			// used instead. With alpha 0, either path gives scale0 = 1 and scale1 = 0, which
			// returns start.
			if ((1.0f - dotProduct) > Float.MIN_VALUE)
			{
				double angle = Math.acos(dotProduct);
				double sinAngle = Math.sin(angle);
				scale0 = (float) (Math.sin((1.0f - alpha) * angle) / sinAngle);
				scale1 = (float) (Math.sin(alpha * angle) / sinAngle);
			}
			else
			{
				scale0 = 1.0f - alpha;
				scale1 = alpha;
			}
			
			dest.x = (scale0 * startX) + (scale1 * endX);
			dest.y = (scale0 * startY) + (scale1 * endY);
			dest.z = (scale0 * startZ) + (scale1 * endZ);
			dest.a = (scale0 * startA) + (scale1 * endA);
		}
		else
		{
			scale0 = (float) Math.sin((1.0f - alpha) * Math.PI * 0.5f);
			scale1 = (float) Math.sin(alpha * Math.PI * 0.5f);
			
			dest.x = (scale0 * startX) + (scale1 * endX);
			dest.y = (scale0 * startY) + (scale1 * endY);
			dest.z = (scale0 * startZ) + (scale1 * endZ);
			dest.a = startA;
		}
	}
}
