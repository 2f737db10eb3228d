package valrarix._engine30;

/**
 * Mutable 3D vector. The operations change this vector in place; the static forms write into an
 * out vector that may be one of the inputs.
 */
public class Vector3
{
	public float x, y, z;

	public Vector3()
	{
	}

	public Vector3(float x, float y, float z)
	{
		set(x, y, z);
	}

	public Vector3(Vector3 v)
	{
		set(v);
	}

	public void set(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void set(Vector3 v)
	{
		x = v.x;
		y = v.y;
		z = v.z;
	}

	public void add(Vector3 v)
	{
		x += v.x;
		y += v.y;
		z += v.z;
	}

	public void add(float x, float y, float z)
	{
		this.x += x;
		this.y += y;
		this.z += z;
	}

	public void subtract(Vector3 v)
	{
		x -= v.x;
		y -= v.y;
		z -= v.z;
	}

	public void multiply(float s)
	{
		x *= s;
		y *= s;
		z *= s;
	}

	/**
	 * A zero vector has no direction and is left as it is.
	 */
	public void normalize()
	{
		float mag = magnitude();
		if(mag > 0)
		{
			x /= mag;
			y /= mag;
			z /= mag;
		}
	}

	public float magnitude()
	{
		return magnitude(x, y, z);
	}

	public float dotProduct(Vector3 v)
	{
		return x * v.x + y * v.y + z * v.z;
	}

	public float dotProduct(float x, float y, float z)
	{
		return this.x * x + this.y * y + this.z * z;
	}

	public float distanceTo(float x, float y, float z)
	{
		return distanceBetween(this.x, this.y, this.z, x, y, z);
	}

	/**
	 * Heading in the XY plane in degrees, counter-clockwise from +X. (0, 1, 0) gives 90.
	 */
	public float angleZ()
	{
		return (float) Math.toDegrees(Math.atan2(y, x));
	}

	public float largestAxisExtent()
	{
		return Math.max(Math.abs(x), Math.max(Math.abs(y), Math.abs(z)));
	}

	public static float magnitude(float x, float y, float z)
	{
		return (float) Math.sqrt(x * x + y * y + z * z);
	}

	public static void crossProduct(Vector3 out, Vector3 a, Vector3 b)
	{
		// Computed before writing, so out may be a or b.
		float cx = a.y * b.z - a.z * b.y;
		float cy = a.z * b.x - a.x * b.z;
		float cz = a.x * b.y - a.y * b.x;
		out.set(cx, cy, cz);
	}

	public static float distanceBetween(Vector3 a, Vector3 b)
	{
		return distanceBetween(a.x, a.y, a.z, b.x, b.y, b.z);
	}

	public static float distanceBetween(float x1, float y1, float z1, float x2, float y2, float z2)
	{
		return magnitude(x2 - x1, y2 - y1, z2 - z1);
	}

	/**
	 * out = a + (b - a) * t. out may be a or b.
	 */
	public static void lerp(Vector3 out, Vector3 a, Vector3 b, float t)
	{
		out.set(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t, a.z + (b.z - a.z) * t);
	}

	public static void subtract(Vector3 out, Vector3 a, Vector3 b)
	{
		out.set(a.x - b.x, a.y - b.y, a.z - b.z);
	}
}
