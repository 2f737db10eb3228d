/*
 * A quadratic Bezier path through a start and an end point, bent toward one control point it does
 * not pass through. The setters flag the inherited dirty state. solveForOffset gives the point and
 * tangentAtOffset the unit direction for a parameter t, where 0 is the start and 1 is the end.
 */
package valrarix._engine30;

/**
 * Describes a 3D quadratic path between two end points, that is affected, but not intersected, by a bezier control.
 */
public class CurvedPath extends Spline {
	private final Vector3 start, end;
	private final Vector3 bezier;

	public CurvedPath(float sx, float sy, float sz, float ex, float ey, float ez, float mx, float my,  float mz) {
		start = new Vector3(0, 0, 0);
		end = new Vector3(0, 0, 0);
		bezier = new Vector3(0, 0, 0);

		setStart(sx, sy, sz);
		setEnd(ex, ey, ez);
		setBezier(mx, my, mz);
	}

	public CurvedPath(Vector3 start, Vector3 end, Vector3 bezier) {
		this(start.x, start.y, start.z, end.x, end.y, end.z, bezier.x, bezier.y, bezier.z);
	}

	/**
	 * A quadratic curve has exactly one control point.
	 */
	@Override
	public int getControlCount() {
		return 1;
	}

	@Override
	public void getControl(int control, Vector3 target) {
		target.set(bezier);
	}

	/**
	 * All three points start at the origin, and the dirty flag is left untouched.
	 */
	public CurvedPath() {
		start = new Vector3(0, 0, 0);
		end = new Vector3(0, 0, 0);
		bezier = new Vector3(0, 0, 0);
	}

	public void setEnd(float x, float y, float z) {
		end.set(x, y, z);
		dirty = true;
	}

	public void setStart(float x, float y, float z) {
		start.set(x, y, z);
		dirty = true;
	}

	public void setBezier(float x, float y, float z) {
		bezier.set(x, y, z);
		dirty = true;
	}

	@Override
	public void getEnd(Vector3 target) {
		target.set(end);
	}

	@Deprecated
	public Vector3 getEnd() {
		return end;
	}

	@Override
	public void getStart(Vector3 target) {
		target.set(start);
	}

	@Deprecated
	public Vector3 getStart() {
		return start;
	}

	@Deprecated
	public Vector3 solveForOffset(float t) {
		Vector3 ret = new Vector3();
		solveForOffset(t, ret);
		return ret;
	}

	@Override
	public void solveForOffset(float t, Vector3 target) {
		// The weights are Bernstein terms; at t = 0.5 they are 0.25, 0.5 and 0.25, so the result
		// lies between the chord midpoint and the control point.
		float oT = 1 - t;
		float oTsq = oT*oT;
		float tsq = t*t;
		float toTb = 2 * oT * t;

		float nX = start.x * oTsq + bezier.x * toTb + end.x * tsq;
		float nY = start.y * oTsq + bezier.y * toTb + end.y * tsq;
		float nZ = start.z * oTsq + bezier.z * toTb + end.z * tsq;

		target.x = nX;
		target.y = nY;
		target.z = nZ;
	}

	@Deprecated
	public Vector3 tangentAtOffset(float t) {
		Vector3 ret = new Vector3();
		tangentAtOffset(t, ret);
		return ret;
	}

	@Override
	public void tangentAtOffset(float t, Vector3 target) {
		// The difference between the two lerps used by de Casteljau's method has the same
		// direction as the curve's derivative, so once normalized it gives the unit tangent.
		target.set(
				bezier.x + t * (end.x - bezier.x) - (start.x + t * (bezier.x - start.x)),
				bezier.y + t * (end.y - bezier.y) - (start.y + t * (bezier.y - start.y)),
				bezier.z + t * (end.z - bezier.z) - (start.z + t * (bezier.z - start.z))
		);
		target.normalize();
	}
}
