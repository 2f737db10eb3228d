package valrarix._engine30;

/**
 * Mutable 4-component vector. The fourth component is a: alpha for colours, w for homogeneous
 * positions, and the scalar part for quaternions.
 */
public class Vector4
{
	public float x, y, z, a;

	public Vector4()
	{
	}

	public Vector4(float x, float y, float z, float a)
	{
		set(x, y, z, a);
	}

	public void set(float x, float y, float z, float a)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		this.a = a;
	}

	public void set(Vector4 v)
	{
		set(v.x, v.y, v.z, v.a);
	}

	public void set(Vector3 v, float a)
	{
		set(v.x, v.y, v.z, a);
	}

	/**
	 * Unpacks an Android ARGB colour int: x = red, y = green, z = blue, a = alpha, each 0 to 1.
	 */
	public void set(int argb)
	{
		set(((argb >> 16) & 0xFF) / 255f, ((argb >> 8) & 0xFF) / 255f, (argb & 0xFF) / 255f, ((argb >>> 24) & 0xFF) / 255f);
	}

	/**
	 * Reads the "x,y,z,a" form that toPrefString() writes, clamping each component to [min, max].
	 */
	public void set(String pref, float min, float max)
	{
		final String[] parts = pref.split(",");
		set(Utility.clamp(Float.parseFloat(parts[0]), min, max),
			Utility.clamp(Float.parseFloat(parts[1]), min, max),
			Utility.clamp(Float.parseFloat(parts[2]), min, max),
			Utility.clamp(Float.parseFloat(parts[3]), min, max));
	}

	public String toPrefString()
	{
		return x + "," + y + "," + z + "," + a;
	}

	/**
	 * Packs the components, taken as 0 to 1, back into an Android ARGB colour int.
	 */
	public int getWebColor()
	{
		return (toByte(a) << 24) | (toByte(x) << 16) | (toByte(y) << 8) | toByte(z);
	}

	public void divide(float s)
	{
		x /= s;
		y /= s;
		z /= s;
		a /= s;
	}

	public void multiply(float s)
	{
		x *= s;
		y *= s;
		z *= s;
		a *= s;
	}

	/**
	 * out = a + (b - a) * t on all four components. out may be a or b.
	 */
	public static void mix(Vector4 out, Vector4 a, Vector4 b, float t)
	{
		out.set(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t, a.z + (b.z - a.z) * t, a.a + (b.a - a.a) * t);
	}

	private static int toByte(float c)
	{
		return Math.round(Utility.clamp(c, 0f, 1f) * 255f);
	}
}
