package valrarix._engine30;

import android.opengl.Matrix;

import java.io.Serializable;
import java.nio.FloatBuffer;

/**
 * Matrix4 implements a commonly used 4x4 matrix structure for use in
 * 3D graphics.
 */
public class Matrix4 implements Serializable {

	// Version number for serialization.
	private static final long serialVersionUID = 1L;

	public final float[] _m = new float[16];
	/**
	 * The buffer wraps _m, so writes to _m are visible through it without copying. Nothing in this
	 * class moves its position.
	 */
	public final transient FloatBuffer _mBuffer = FloatBuffer.wrap(_m);
	
	private float[] _scratch;
	
	// Static utility variables
	private static final float[] _identity = { 1, 0, 0, 0,
								 			   0, 1, 0, 0,
								 			   0, 0, 1, 0,
								 			   0, 0, 0, 1 };
	
	private static float[] invTranspose;
	private static float[] invResult;
	
	/**
	 * Constructor
	 */	
	public Matrix4() {
		// Every new matrix starts as identity, so the compose operations (rotate, scale,
		// translate) work on a fresh instance.
		setIdentity();
	}
	
	/**
	 * Copy constructor.
	 * @param matrix to copy.
	 */	
	public Matrix4(Matrix4 matrix) {
		set(matrix);
	}

	/**
	 * Rebuild a read matrix so its buffer wraps the restored values.
	 * @return a matrix holding the restored values.
	 */
	private Object readResolve() {
		Matrix4 matrix = new Matrix4();
		matrix.set(_m);
		return matrix;
	}

	/**
	 * Get the matrix in string form.
	 * @return string representing the matrix.
	 */
	public String toString() {
		// Each printed line is four consecutive elements, which is one column of the column-major
		// layout.
		return 
			"\n" +
			_m[0] + " " + _m[1] + " " + _m[2] + " " + _m[3] + "\n" +			
			_m[4] + " " + _m[5] + " " + _m[6] + " " + _m[7] + "\n" +			
			_m[8] + " " + _m[9] + " " + _m[10] + " " + _m[11] + "\n" +			
			_m[12] + " " + _m[13] + " " + _m[14] + " " + _m[15];
	}
	
	/**
	 * Check to see if _scratch has been initialized.
	 */
	private void checkScratch() {
		// Only rotate() uses this array. It is allocated once per instance, on the first rotation.
		if (_scratch == null) {
			_scratch = new float[16];
		}
	}
	
	/**
	 * Set all the values of the matrix from the values of another
	 * matrix.
	 * @param source matrix to copy from.
	 */
	public void set(Matrix4 source) {
		set(source._m);
	}
	
	/**
	 * Check whether the matrix equals the identity matrix.
	 * @return true if every element matches the identity matrix.
	 */
	public boolean isIdentity() {
		for (int i = 0; i < 16; i++) {
			// This is an exact float comparison, so rounding left over from rotations makes it
			// false. -0.0f still equals 0, and any NaN makes it false.
			if (_m[i] != _identity[i]) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Translate the matrix directly given another 3D Vector.
	 * @param t is the translation Vector3.
	 */
	public void translate(Vector3 t) {
		translateArray(_m, t.x, t.y, t.z);
	}	

	/**
	 * Translate the matrix directly given 3 coordinates.
	 * @param tx,ty,tz are the translation coordinates
	 */
	public void translate(float tx, float ty, float tz) {
		translateArray(_m, tx, ty, tz);
	}		
	
	/**
	 * Translate the given array as if it were a 4x4 matrix by
	 * coordinates.
	 * @param m input array of float that serves as the matrix.
	 * @param tx,ty,tz are the translation coordinates
	 */
	public static void translateArray(float[] m, float tx, float ty, float tz) {
		// This adds straight into the translation elements without going through the upper 3x3.
		// The offset is therefore not rotated or scaled by the current matrix: after scale(2),
		// translate(1,0,0) still moves by 1, not 2.
		m[12] += tx;
		m[13] += ty;
		m[14] += tz;
	}
	
	/**
	 * Scale the matrix uniformly.
	 * @param scale multiplies each x,y,z of the matrix.
	 */
	public void scale(float scale) {
		scale(scale, scale, scale);
	}
	
	/**
	 * Scale the matrix using a 3D Vector.
	 * @param scale multiplies each x,y,z of the matrix by the corresponding
	 * x,y,z of the 3D Vector.
	 */
	public void scale(Vector3 scale) {
		scale(scale.x, scale.y, scale.z);
	}
	
	/**
	 * Scale the matrix by using an x, y, z scaling factor for each
	 * corresponding axis.
	 * @param xs,ys,zs is the scale value for each axis.
	 */
	public void scale(float xs, float ys, float zs) {
		// Scales columns 0, 1 and 2 (index = column*4 + row), which equals M * S. The translation
		// in elements 12 to 14 is untouched.
		_m[0] *= xs;
		_m[4] *= ys;
		_m[8] *= zs;
		_m[1] *= xs;
		_m[5] *= ys;
		_m[9] *= zs;
		_m[2] *= xs;
		_m[6] *= ys;
		_m[10] *= zs;
	}
	
	/**
	 * Create a scale matrix direct from x,y,z.
	 * @param xs,ys,zs are the values to be scaled for each dimension.
	 */
	public void createScale(float xs, float ys, float zs) {
		// Overwrites the whole matrix, unlike scale(), which composes with it.
		System.arraycopy(_identity, 0, _m, 0, 16);
		_m[0] = xs;
		_m[5] = ys;
		_m[10] = zs;
	}
	
	/**
	 * Rotates the current matrix.
	 * @param rotation is a Vector4 where the 'a' component represents
	 * the degrees of rotation, and x,y,z represent the axis of rotation.
	 * The axis of rotation is assumed to be normalized.
	 */
	public void rotate(Vector4 rotation) {	
		rotate(rotation.a, rotation.x, rotation.y, rotation.z);
	}
	
	/**
	 * Rotates the current matrix (given a 3D axis).
	 * @param degrees is the degrees of rotation.
	 * @param axis is the 3D vector specifying the axis of rotation. The
	 * axis is assumed to be normalized.
	 **/
	public void rotate(float degrees, Vector3 axis) {
		rotate(degrees, axis.x, axis.y, axis.z);
	}		

	/**
	 * Rotates the current matrix.
	 * @param degrees specifies the degrees of rotation.
	 * @param x,y,z define the axis of rotation. The
	 * axis is assumed to be normalized.
	 */
	public void rotate(float degrees, float x, float y, float z) {
		checkScratch();		
		createRotationArray(_scratch, degrees, x, y, z);
		// This post-multiplies (_m = _m * R), so the rotation acts in the matrix's local space,
		// before the existing transform. The translation in elements 12 to 14 is left unchanged
		// because R's last column is (0,0,0,1).
		matrixArrayMultiply(_m, _m, _scratch);
	}
	
	/**
	 * Create a rotation matrix given a rotation around an axis.
	 * @param rotation is a Vector4 where the 'a' component represents
	 * the degrees of rotation, and x,y,z represent the axis of rotation.
	 * The axis of rotation is assumed to be normalized.
	 */
	public void createRotation(Vector4 rotation) {
		// Overwrites the matrix rather than composing with it. rotate() composes.
		createRotationArray(_m, rotation.a, rotation.x, rotation.y, rotation.z);
	}
	
	/**
	 * Create a rotation matrix given a rotation around an axis (given
	 * a 3D axis). 
	 * @param degrees is the degrees of rotation.
	 * @param axis is the 3D vector specifying the axis of rotation. The
	 * axis is assumed to be normalized.
	 */
	public void createRotation(float degrees, Vector3 axis) {
		createRotationArray(_m, degrees, axis.x, axis.y, axis.z);
	}	
	
	/**
	 * Create a rotation matrix given a rotation around an axis. 
	 * @param degrees specifies the degrees of rotation.
	 * @param x,y,z define the axis of rotation. The
	 * axis is assumed to be normalized.
	 */
	public void createRotation(float degrees, float x, float y, float z) {
		createRotationArray(_m, degrees, x, y, z);
	}

	/**
	 * Create a rotation matrix given a rotation around an axis, and
	 * normalize that axis.  This just makes sure the axis is normalized
	 * when you do it. Used when you don't know if your axis is normalized
	 * and want to play it safe.
	 * @param degrees specifies the degrees of rotation.
	 * @param x,y,z define the axis of rotation. 
	 */
	public void createRotationNormalize(float degrees, float x, float y, float z) {
		// A zero-length axis makes invLength infinite and the matrix NaN.
		float invLength = 1.0f / Vector3.magnitude(x, y, z);
		createRotationArray(_m, degrees, x * invLength, y * invLength, z * invLength);
	}	
	
	/**
	 * Sets the given 16 float array to a rotation matrix. Used
	 * for internal purposes.
	 * @param m is the 16 float array to set to a rotation matrix.
	 * @param degrees specifies the degrees of rotation.
	 * @param x,y,z define the axis of rotation. The
	 * axis is assumed to be normalized.
	 */	
	private static void createRotationArray(float[] m, float degrees, float x, float y, float z) {
		float s, c, sxx, syy, szz, sxy, sxz, syz, t;
		// 57.295776 is degrees per radian. For example, 90 degrees about (0,0,1) gives s = 1, c =
		// 0 and t = 1, so m[0] = 0, m[1] = 1, m[4] = -1 and m[5] = 0. The X axis then maps to +Y.
		double radians = degrees / 57.295776f;
		s = (float) Math.sin(radians);
		c = (float) Math.cos(radians);
		t = 1-c;

		// The axis must be unit length. Otherwise these products are scaled and the upper 3x3 is
		// no longer a pure rotation.
		sxx = x*x*t;
		syy = y*y*t;
		szz = z*z*t;
		sxy = x*y*t;
		sxz = x*z*t;
		syz = y*z*t;
		
		m[0] = sxx + c;
		m[4] = sxy - z*s;
		m[8] = sxz + y*s;
		m[12] = 0;
		m[1] = sxy + s*z;
		m[5] = syy + c;
		m[9] = syz - x*s;
		m[13] = 0;		
		m[2] = sxz - y*s;
		m[6] = syz + x*s;
		m[10] = szz + c;
		m[14] = 0;
		
		m[3] = 0;
		m[7] = 0;
		m[11] = 0;
		m[15] = 1;
	}
	
	/**
	 * Create a view look at matrix.
	 * @param ex,ey,ez Eye coordinates in space.
	 * @param cx,cy,cz Target the eye should be looking at.
	 * @param ux,uy,uz	Up vector, direction of sky from eye's perspective.
	 */
	public void lookAt(float ex, float ey, float ez,
					   float cx, float cy, float cz,
					   float ux, float uy, float uz) {
		
		lookAtArray(_m, ex, ey, ez, cx, cy, cz, ux, uy, uz);
	}

	/**
	 * Create a view look at matrix.
	 * @param m is the 16 float array to store the matrix in.
	 * @param ex,ey,ez Eye coordinates in space.
	 * @param cx,cy,cz Target the eye should be looking at.
	 * @param ux,uy,uz	Up vector, direction of sky from eye's perspective.
	 */
	public static void lookAtArray(float[] m, 
			   					   float ex, float ey, float ez,
			   					   float cx, float cy, float cz,
			   					   float ux, float uy, float uz) {
		
		float fx, fy, fz, upx, upy, upz, sx, sy, sz, rlf, rls;
	
	    fx = cx-ex;
	    fy = cy-ey;
	    fz = cz-ez;
	    
	    // An eye equal to the target gives zero length here. rlf becomes infinite and the whole
	    // matrix turns NaN.
	    rlf = 1.0f / Matrix.length(fx, fy, fz);
	    fx *= rlf;
	    fy *= rlf;
	    fz *= rlf;
	
	    sx = fy * uz - fz * uy;
	    sy = fz * ux - fx * uz;
	    sz = fx * uy - fy * ux;
	    
	    // s = f x up. An up vector parallel to the view direction gives zero length here, with the
	    // same NaN result. Because s and f are both unit and orthogonal, the up vector computed
	    // next is already unit length.
	    rls = 1.0f / Matrix.length(sx, sy, sz);
	    sx *= rls;
	    sy *= rls;
	    sz *= rls;
	    
	    upx = sy * fz - sz * fy;
	    upy = sz * fx - sx * fz;
	    upz = sx * fy - sy * fx;
	
	    // The rows are side, up and negated forward, so the camera looks down its own -Z axis.
	    m[0] = sx;
	    m[1] = upx;
	    m[2] = -fx;
	    m[3] = 0.0f;
	    m[4] = sy;
	    m[5] = upy;
	    m[6] = -fy;
	    m[7] = 0;
	    m[8] = sz;
	    m[9] = upz;
	    m[10] = -fz;
	    m[11] = 0;
	    m[12] = 0;
	    m[13] = 0;
	    m[14] = 0;
	    m[15] = 1.0f;
	    
	    // translateM post-multiplies, so the eye offset is rotated into camera space and m[12..14]
	    // end up as -(R * eye).
	    Matrix.translateM(m, 0, -ex, -ey, -ez);
	}

	/**
	 * Matrix multiply. (result = temp * m)
	 * @param result is the matrix to store the result in.
	 * @param multiply is the temp matrix to multiply by the first.
	 * @param input is the matrix to multiplied by the second matrix.
	 */
	public static void matrixMultiply(Matrix4 result, Matrix4 multiply, Matrix4 input) {
		matrixArrayMultiply(result._m, multiply._m, input._m);
	}	
	
	/**
	 * Array matrix multiply. (result = temp * m)
	 * The matrices are held in column-major memory [0..15].
	 * @param result is the matrix (as 16 float array) to store the 
	 * result in.
	 * @param multiply is the temp matrix (as 16 float array) to multiply by the 
	 * first.
	 * @param input is the matrix (as 16 float array) to multiplied by the 
	 * second matrix.
	 */
	private static void matrixArrayMultiply(float[] result, float[] multiply, float[] input) {
		// Read every element first so result may be the same array as an operand.
		float a0 = multiply[0];
		float a1 = multiply[1];
		float a2 = multiply[2];
		float a3 = multiply[3];
		float a4 = multiply[4];
		float a5 = multiply[5];
		float a6 = multiply[6];
		float a7 = multiply[7];
		float a8 = multiply[8];
		float a9 = multiply[9];
		float a10 = multiply[10];
		float a11 = multiply[11];
		float a12 = multiply[12];
		float a13 = multiply[13];
		float a14 = multiply[14];
		float a15 = multiply[15];
		
		float b0 = input[0];
		float b1 = input[1];
		float b2 = input[2];
		float b3 = input[3];
		float b4 = input[4];
		float b5 = input[5];
		float b6 = input[6];
		float b7 = input[7];
		float b8 = input[8];
		float b9 = input[9];
		float b10 = input[10];
		float b11 = input[11];
		float b12 = input[12];
		float b13 = input[13];
		float b14 = input[14];
		float b15 = input[15];
		
		// Column-major, so result[col*4+row] is row "row" of multiply times column "col" of input.
		// Each output reads only the locals above, which keeps aliasing harmless.
		result[0] = a0*b0 + a4*b1 + a8*b2 + a12*b3;
		result[4] = a0*b4 + a4*b5 + a8*b6 + a12*b7;
		result[8] = a0*b8 + a4*b9 + a8*b10 + a12*b11;
		result[12] = a0*b12 + a4*b13 + a8*b14 + a12*b15;
		result[1] = a1*b0 + a5*b1 + a9*b2 + a13*b3;
		result[5] = a1*b4 + a5*b5 + a9*b6 + a13*b7;
		result[9] = a1*b8 + a5*b9 + a9*b10 + a13*b11;
		result[13] = a1*b12 + a5*b13 + a9*b14 + a13*b15;
		result[2] = a2*b0 + a6*b1 + a10*b2 + a14*b3;
		result[6] = a2*b4 + a6*b5 + a10*b6 + a14*b7;
		result[10] = a2*b8 + a6*b9 + a10*b10 + a14*b11;
		result[14] = a2*b12 + a6*b13 + a10*b14 + a14*b15;
		result[3] = b0*a3 + b1*a7 + b2*a11 + b3*a15;
		result[7] = b4*a3 + b5*a7 + b6*a11 + b7*a15;
		result[11] = b8*a3 + b9*a7 + b10*a11 + b11*a15;
		result[15] = a3*b12 + a7*b13 + a11*b14 + a15*b15;
	}
	
	/**
	 * Get the 3D Vector X axis component of the matrix.
	 * @param axis is the Vector3 to store the X axis in.
	 */
	public void getAxisX(Vector3 axis) {
		// Reads elements 0, 4 and 8, which is row 0 of the column-major layout, not column 0.
		axis.x = _m[0];
		axis.y = _m[4];
		axis.z = _m[8];
	}
	
	/**
	 * Get the 3D Vector Y axis component of the matrix.
	 * @param axis is the Vector3 to store the Y axis in.
	 */
	public void getAxisY(Vector3 axis) {
		// Row 1 (elements 1, 5, 9).
		axis.x = _m[1];
		axis.y = _m[5];
		axis.z = _m[9];
	}	
	
	/**
	 * Get the 3D Vector Z axis component of the matrix.
	 * @param axis is the Vector3 to store the Z axis in.
	 */
	public void getAxisZ(Vector3 axis) {
		// Row 2 (elements 2, 6, 10).
		axis.x = _m[2];
		axis.y = _m[6];
		axis.z = _m[10];
	}	
	
	/**
	 * Get the 3D translation component of the matrix.
	 * @param translation is the Vector3 to store the translation in.
	 */
	public void getTranslation(Vector3 translation) {
		// Elements 12 to 14 are the translation column of the column-major layout.
		translation.x = _m[12];
		translation.y = _m[13];
		translation.z = _m[14];
	}

	/**
	 * Get the left frustum plane of the matrix. This plane can be
	 * used to calculate bounds or perform collision with a frustum.
	 * @param plane is a Vector4 to store the left frustum plane (x,y,z = normal,
	 * a = distance).
	 */
	public void getFrustumPlaneLeft(Vector4 plane) {
		// Left plane = row 3 + row 0, where row r is elements r, r+4, r+8 and r+12. The plane is
		// not normalized. A point is inside when x*plane.x + y*plane.y + z*plane.z + plane.a >= 0,
		// given a projection (or projection times view) matrix.
		plane.x = _m[3] + _m[0];
		plane.y = _m[7] + _m[4];
		plane.z = _m[11] + _m[8];
		plane.a = _m[15] + _m[12];
	}
	
	/**
	 * Get the right frustum plane of the matrix. This plane can be
	 * used to calculate bounds or perform collision with a frustum.
	 * @param plane is a Vector4 to store the right frustum plane (x,y,z = normal,
	 * a = distance).
	 */
	public void getFrustumPlaneRight(Vector4 plane) {
		// Right plane = row 3 - row 0. It is unnormalized like the others, so distances are scaled
		// by the normal's length.
		plane.x = _m[3] - _m[0];
		plane.y = _m[7] - _m[4];
		plane.z = _m[11] - _m[8];
		plane.a = _m[15] - _m[12];
	}	
	
	/**
	 * Get the top frustum plane of the matrix. This plane can be
	 * used to calculate bounds or perform collision with a frustum.
	 * @param plane is a Vector4 to store the top frustum plane (x,y,z = normal,
	 * a = distance).
	 */
	public void getFrustumPlaneTop(Vector4 plane) {
		// Top plane = row 3 - row 1.
		plane.x = _m[3] - _m[1];
		plane.y = _m[7] - _m[5];
		plane.z = _m[11] - _m[9];
		plane.a = _m[15] - _m[13];
	}		

	/**
	 * Get the bottom frustum plane of the matrix. This plane can be
	 * used to calculate bounds or perform collision with a frustum.
	 * @param plane is a Vector4 to store the bottom frustum plane (x,y,z = normal,
	 * a = distance).
	 */
	public void getFrustumPlaneBottom(Vector4 plane) {
		plane.x = _m[3] + _m[1];
		plane.y = _m[7] + _m[5];
		plane.z = _m[11] + _m[9];
		plane.a = _m[15] + _m[13];
	}
	
	/**
	 * Get the near frustum plane of the matrix. This plane can be
	 * used to calculate bounds or perform collision with a frustum.
	 * @param plane is a Vector4 to store the near frustum plane (x,y,z = normal,
	 * a = distance).
	 */
	public void getFrustumPlaneNear(Vector4 plane) {
		// Near plane = row 3 + row 2. Far uses row 3 - row 2.
		plane.x = _m[3] + _m[2];
		plane.y = _m[7] + _m[6];
		plane.z = _m[11] + _m[10];
		plane.a = _m[15] + _m[14];
	}	
	
	/**
	 * Get the far frustum plane of the matrix. This plane can be
	 * used to calculate bounds or perform collision with a frustum.
	 * @param plane is a Vector4 to store the far frustum plane (x,y,z = normal,
	 * a = distance).
	 */
	public void getFrustumPlaneFar(Vector4 plane) {
		plane.x = _m[3] - _m[2];
		plane.y = _m[7] - _m[6];
		plane.z = _m[11] - _m[10];
		plane.a = _m[15] - _m[14];
	}	
	
	/**
	 * Vector multiply a Vector4 with the matrix. Result and source
	 * Vector4's cannot be the same. (you cant do a = a * M) 
	 * @param result is a Vector4 to store the result.
	 * @param input is the source Vector4 to multiply from.
	 * @param matrix is the Matrix4 to use in the multiplication.
	 */
	public static void vec4Multiply(Vector4 result, Vector4 input, Matrix4 matrix) {
		float[] m = matrix._m;		
		float x = input.x;
		float y = input.y;
		float z = input.z;
		float a = input.a;
		// All four input components are copied to locals before result is written, so result may
		// be the same object as input.
		float rx = (m[0]*x + m[4]*y + m[8]*z + m[12]*a);
		float ry = (m[1]*x + m[5]*y + m[9]*z + m[13]*a);
		float rz = (m[2]*x + m[6]*y + m[10]*z + m[14]*a);
		float ra = (m[3]*x + m[7]*y + m[11]*z + m[15]*a);
		result.x = rx;
		result.y = ry;
		result.z = rz;
		result.a = ra;		
	}
	
	/**
	 * Vector multiply a Vector4 with the matrix. Result and source
	 * Vector4's cannot be the same. (you cant do a = a * M) 
	 * @param result is a Vector4 to store the result.
	 * @param input is the source Vector4 to multiply from.
	 */
	public void vec4Multiply(Vector4 result, Vector4 input) {
		vec4Multiply(result, input, this);
	}
	
	/**
	 * Vector multiply a 4x1 float array with the matrix. Result and source
	 * matrices cannot be the same. (you cant do a = a * M) 
	 * @param result is a 4x1 float array to store the result.
	 * @param int4 is the source 4x1 float array to multiply from.
	 * @param matrix is the Matrix4 to use in the multiplication.
	 */
	public static void vec4Multiply(float[] result, float[] int4, Matrix4 matrix) {
		float[] m = matrix._m;
		float x = int4[0];
		float y = int4[1];
		float z = int4[2];
		float a = int4[3];
		// The inputs are read into locals before any write, so result may be the same array as
		// int4.
		float rx = (m[0]*x + m[4]*y + m[8]*z + m[12]*a);
		float ry = (m[1]*x + m[5]*y + m[9]*z + m[13]*a);
		float rz = (m[2]*x + m[6]*y + m[10]*z + m[14]*a);
		float ra = (m[3]*x + m[7]*y + m[11]*z + m[15]*a);
		result[0] = rx;
		result[1] = ry;
		result[2] = rz;
		result[3] = ra;		
	}	
	
	/**
	 * Vector multiply a Vector3 with the matrix. Result and source
	 * Vector3's cannot be the same. (you cant do a = a * M) 
	 * @param result is a Vector3 to store the result.
	 * @param input is the source Vector3 to multiply from.
	 */
	public void vectorMultiply(Vector3 result, Vector3 input) {
		vectorMultiply(result, input, this);
	}
	
	/**
	 * Vector multiply a Vector3 with the matrix. Result and source
	 * Vector3's cannot be the same. (you cant do a = a * M) 
	 * @param result is a Vector3 to store the result.
	 * @param source is the source Vector3 to multiply from.
	 * @param matrix is the Matrix4 to use in the multiplication.
	 */
	public static void vectorMultiply(Vector3 result, Vector3 source, Matrix4 matrix) {
		float[] m = matrix._m;		
		// w is taken as 1, so the translation is applied. The fourth row is never used, so no
		// division by w takes place. All three sums are finished before result is written, so
		// result may be source.
		float x = (m[0]*source.x + m[4]*source.y + m[8]*source.z + m[12]);
		float y = (m[1]*source.x + m[5]*source.y + m[9]*source.z + m[13]);
		float z = (m[2]*source.x + m[6]*source.y + m[10]*source.z + m[14]);
		result.x = x;
		result.y = y;
		result.z = z;
	}		
	
	/**
	 * Set the passed in float array to the inverse of source. The arrays can be
	 * the same. This function treats every array passed in as a 4x4 matrix.
	 * @param inverse is the 4x4 float array to set (must be 16 floats).
	 * @param source is a 4x4 float array (must be 16 floats).
	 */
	public static void invert(float[] inverse, float[] source) {
		arrayInvert(inverse, 0, source, 0);
	}
	
	/**
	 * Set inverse matrix to the inverse matrix passed in.
	 * @param inverse is the matrix to set to the inverse of the passed in matrix.
	 * @param source is a matrix to copy and set invert source.
	 */
	public static void invert(Matrix4 inverse, Matrix4 source) {
		arrayInvert(inverse._m, 0, source._m, 0);
	}

	/**
	 * Set values from the given source matrix.
	 * @param source is the matrix to copy.
	 */
	public void set(float[] source) {
		// Shorter arrays are ignored and the matrix keeps its values. Longer arrays contribute
		// only their first 16 floats.
		if (source.length < 16) {
			return;
		}
		System.arraycopy(source, 0, _m, 0, 16);
	}
	
	/**
	 * Set the matrix to the identity matrix.
	 */
	public void setIdentity() {
		System.arraycopy(_identity, 0, _m, 0, 16);
	}
	
	/**
	 * Set the matrix to the orthogonal projection matrix (similar to OpenGL).
	 * This function uses the same structure as the GLU version, and makes it
	 * compatible with OpenGL.
	 */
	public void matrixOrtho(float left, float right,
						    float bottom, float top,
				            float znear, float zfar) {
		matrixArrayOrtho(_m, left, right, bottom, top, znear, zfar);
	}
	
	/**
	 * Set the matrix to the orthogonal projection matrix (similar to OpenGL).
	 * This function uses the same structure as the GLU version, and makes it
	 * compatible with OpenGL.
	 */
	public static void matrixOrtho(Matrix4 matrix,
								   float left, float right,
						           float bottom, float top,
				                   float znear, float zfar) {
		matrixArrayOrtho(matrix._m, left, right, bottom, top, znear, zfar);	
	}	
	
	public static void matrixArrayOrtho(float[] m,
										float left, float right,
							            float bottom, float top,
					                    float znear, float zfar) {
	    float tx,ty,tz;
	    float A, B, C;
	
	    if(left == right) {
	        throw new IllegalArgumentException("matrixArrayOrtho: left == right");
	    }
	    if(bottom == top) {
	        throw new IllegalArgumentException("matrixArrayOrtho: bottom == top");
	    }
	    if(znear == zfar) {
	        throw new IllegalArgumentException("matrixArrayOrtho: near == far");
	    }
	    
	    // For example, left 0 and right 2 give tx = 0.5, m[0] = 1 and m[12] = -1, so x = 0 maps to
	    // -1 and x = 2 maps to +1.
	    tx = 1.0f/(right-left);
	    ty = 1.0f/(top-bottom);
	    tz = 1.0f/(zfar - znear);
	    A = 2.0f*tx;
	    B = 2.0f*ty;
	    // C is negative, so z = -znear maps to -1 and z = -zfar maps to +1.
	    C = -2.0f*tz;
	
	    m[0] = A;   m[4] =  0;  m[8] = 0;    m[12] = -(right+left)*tx;
	    m[1] = 0;   m[5] =  B;  m[9] = 0;    m[13] = -(top+bottom)*ty;
	    m[2] = 0;   m[6] =  0;  m[10] = C;   m[14] = -(zfar+znear)*tz;
	    m[3] = 0.0f; m[7] = 0.0f; m[11] = 0.0f; m[15] = 1.0f;
	}
	
	/**
	 * Set the matrix to the perspective projection matrix (similar to OpenGL).
	 * This function uses the same structure as the GLU version, and makes it
	 * compatible with OpenGL.
	 */
	public void matrixPerspective(float fovy, float aspect, float zNear, float zFar) {
		matrixPerspective(this, fovy, aspect, zNear, zFar);
	}
	
	/**
	 * Set the matrix to the perspective projection matrix (similar to OpenGL).
	 * This function uses the same structure as the GLU version, and makes it
	 * compatible with OpenGL.
	 */
	public static void matrixPerspective(Matrix4 matrix,
										 float fovy, float aspect,
										 float zNear, float zFar) {

		if (zNear <= 0.0f) {
			throw new IllegalArgumentException
			("znear <= 0 isn't a good idea");
		}
		
		// A zFar equal to zNear passes this check but is rejected inside matrixArrayFrustum.
		if (zFar < zNear) {
			throw new IllegalArgumentException
			("zfar shouldn't be lower than znear");
		}
			float top, bottom, right, left;
	
	   // Half the field of view, converted from degrees to radians
	   top = zNear * (float) Math.tan(fovy * 0.008726646f);
	   // For example, fovy 90 and zNear 1 give top = tan(45 degrees) = 1. An aspect of 1.5 then
	   // gives right = 1.5.
	   bottom = -(top);
	   right = top * aspect;
	   left = -(right);
	
	   // Call frustum.
	   matrixArrayFrustum(matrix._m, left, right, bottom, top, zNear, zFar);
	}
	
	/**
	 * Set the matrix to the frustum projection matrix (similar to OpenGL).
	 * This function uses the same structure as the GLU version, and makes it
	 * compatible with OpenGL.
	 */
	public void matrixFrustum(float left, float right,
							  float bottom, float top,
							  float znear, float zfar) {
		matrixArrayFrustum(_m, left, right, bottom, top, znear, zfar);
	}
	
	/**
	 * Set the matrix to the frustum projection matrix (similar to OpenGL).
	 * This function uses the same structure as the GLU version, and makes it
	 * compatible with OpenGL.
	 */
	public static void matrixFrustum(Matrix4 matrix,
							         float left, float right,
								     float bottom, float top,
								     float znear, float zfar) {
		matrixArrayFrustum(matrix._m, left, right, bottom, top, znear, zfar);
	}	
	
	private static void matrixArrayFrustum(float[] m,
										   float left, float right,
									       float bottom, float top,
									       float znear, float zfar) {
	
	    float temp2, temp3, temp4;
	    float tempA, tempB, tempC, tempD;
	
	    if(left == right) {
	        throw new IllegalArgumentException("matrixArrayFrustum: left == right");
	    }
	    
	    if(top == bottom) {
	        throw new IllegalArgumentException("matrixArrayFrustum: top == bottom");
	    }
	    
	    if(znear == zfar) {
	        throw new IllegalArgumentException("matrixArrayFrustum: near == far");
	    }
	    
	    // Both planes must lie in front of the eye because w = -z is the divisor.
	    if(znear <= 0.0f) {
	        throw new IllegalArgumentException("matrixArrayFrustum: near <= 0.0f");
	    }
	    
	    if(zfar <= 0.0f) {
	        throw new IllegalArgumentException("matrixArrayFrustum: far <= 0.0f");
	    }
	
	    temp2 = 1.0f / (right - left);
	    temp3 = 1.0f / (top - bottom);
	    // temp4 is negative when near < far. For example, near 1 and far 3 give m[10] = -2 and
	    // m[14] = -3, while m[11] = -1 makes w = -z. Then z = -1 maps to -1/1 = -1 and z = -3 maps
	    // to 3/3 = 1.
	    temp4 = 1.0f / (znear - zfar);
	    tempA = znear * temp2 * 2.0f;	// General Form Setting A
	    tempB = (right + left) * temp2;	// General Form Setting B
	    tempC = znear * temp3 * 2.0f;	// General Form Setting C
	    tempD = (top + bottom) * temp3;	// General Form Setting D

	    // Row 1
	    m[ 0] = tempA; m[ 4] =  0.0f; m[ 8] =  tempB; m[12] =  0.0f;
	    
	    // Row 2
	    m[ 1] =  0.0f; m[ 5] = tempC; m[ 9] =  tempD; m[13] =  0.0f;
	    
	    // Row 3
	    m[ 2] =  0.0f; m[ 6] =  0.0f; m[10] = (zfar + znear) * temp4; m[14] = zfar * znear * temp4 * 2.0f;
		
	    // Row 4
	    m[ 3] =  0.0f; m[ 7] =  0.0f; m[11] = -1.0f; m[15] =  0.0f;
	}
	   
	/**
	 * Calculate the float [16] matrix inverse of the source
	 * matrix. A boolean is returned on whether the calculation was
	 * successful or not.
	 * @param destination is the matrix in array form to store the result (should be 16 floats in size).
	 * @param inOffset indicates where the result starts in the destination array.
	 * @param source is the matrix in array form (should be 16 floats in size).
	 * @param outOffset indicates where the matrix starts in the source array.
	 * @return - Always true.
	 */
	public static boolean arrayInvert(float[] destination, int inOffset, float[] source, int outOffset) {
		// Allocate a scratch array to use for the matrix transpose.
		if (invTranspose == null) {
			// invTranspose and invResult are allocated on first use and then reused by every later
			// call from every instance.
			invTranspose = new float[16];
		}
		
		// Transpose the values of the source array so that we can do a non-transposed
		// multiply later
		transposeM(invTranspose, 0, source, outOffset);
		
	    float src00 = invTranspose[0], src01 = invTranspose[1], src02 = invTranspose[2], src03 = invTranspose[3];
	    float src10 = invTranspose[4+0], src11 = invTranspose[4+1], src12 = invTranspose[4+2], src13 = invTranspose[4+3];
	    float src20 = invTranspose[8+0], src21 = invTranspose[8+1], src22 = invTranspose[8+2], src23 = invTranspose[8+3];
	    float src30 = invTranspose[12+0], src31 = invTranspose[12+1], src32 = invTranspose[12+2], src33 = invTranspose[12+3];

	    // calculate pairs for first 8 elements (cofactors)
	    float tmp0 = src22 * src33;
	    float tmp1 = src23 * src32;
	    float tmp2 = src21 * src33;
	    float tmp3 = src23 * src31;
	    float tmp4 = src21 * src32;
	    float tmp5 = src22 * src31;
	    float tmp6 = src20 * src33;
	    float tmp7 = src23 * src30;
	    float tmp8 = src20 * src32;
	    float tmp9 = src22 * src30;
	    float tmp10 = src20 * src31;
	    float tmp11 = src21 * src30;

	    // calculate first 8 elements (cofactors)
	    if (invResult == null) {
			invResult = new float[16];
		}	    
	    // The cofactors go into the static invResult, and destination is written only in the final
	    // loop, after source has been fully copied into invTranspose. That ordering is what allows
	    // destination and source to be the same array.
	    float[] dst = invResult;
	    dst[0] = (tmp0*src11 + tmp3*src12 + tmp4*src13);
	    dst[0] -= (tmp1*src11 + tmp2*src12 + tmp5*src13);
	    dst[1] = (tmp1*src10 + tmp6*src12 + tmp9*src13);
	    dst[1] -= (tmp0*src10 + tmp7*src12 + tmp8*src13);
	    dst[2] = (tmp2*src10 + tmp7*src11 + tmp10*src13);
	    dst[2] -= (tmp3*src10 + tmp6*src11 + tmp11*src13);
	    dst[3] = (tmp5*src10 + tmp8*src11 + tmp11*src12);
	    dst[3] -= (tmp4*src10 + tmp9*src11 + tmp10*src12);
	    dst[4] = (tmp1*src01 + tmp2*src02 + tmp5*src03);
	    dst[4] -= (tmp0*src01 + tmp3*src02 + tmp4*src03);
	    dst[5] = (tmp0*src00 + tmp7*src02 + tmp8*src03);
	    dst[5] -= (tmp1*src00 + tmp6*src02 + tmp9*src03);
	    dst[6] = (tmp3*src00 + tmp6*src01 + tmp11*src03);
	    dst[6] -= (tmp2*src00 + tmp7*src01 + tmp10*src03);
	    dst[7] = (tmp4*src00 + tmp9*src01 + tmp10*src02);
	    dst[7] -= (tmp5*src00 + tmp8*src01 + tmp11*src02);

	    // calculate pairs for second 8 elements (cofactors)
	    tmp0 = src02*src13; 
	    tmp1 = src03*src12; 
	    tmp2 = src01*src13; 
	    tmp3 = src03*src11; 
	    tmp4 = src01*src12; 
	    tmp5 = src02*src11; 
	    tmp6 = src13*src00; 
	    tmp7 = src03*src10; 
	    tmp8 = src12*src00; 
	    tmp9 = src02*src10; 
	    tmp10 = src11*src00; 
	    tmp11 = src10*src01; 

	    // calculate second 8 elements (cofactors)
	    dst[8] = tmp0*src31 + tmp3*src32 + tmp4*src33;
	    dst[8] -= tmp1*src31 + tmp2*src32 + tmp5*src33;
	    dst[9] = tmp1*src30 + tmp6*src32 + tmp9*src33;
	    dst[9] -= tmp0*src30 + tmp7*src32 + tmp8*src33;
	    dst[10] = tmp2*src30 + tmp7*src31 + tmp10*src33;
	    dst[10] -= tmp3*src30 + tmp6*src31 + src33*tmp11;
	    dst[11] = tmp5*src30 + tmp8*src31 + tmp11*src32;
	    dst[11] -= src30*tmp4 + src31*tmp9 + src32*tmp10;
	    dst[12] = tmp2*src22 + tmp5*src23 + tmp1*src21;
	    dst[12] -= tmp4*src23 + tmp0*src21 + tmp3*src22;
	    dst[13] = tmp8*src23 + tmp0*src20 + tmp7*src22;
	    dst[13] -= tmp6*src22 + tmp9*src23 + tmp1*src20;
	    dst[14] = tmp6*src21 + tmp11*src23 + tmp3*src20;
	    dst[14] -= src23*tmp10 + tmp2*src20 + tmp7*src21;
	    dst[15] = tmp10*src22 + tmp4*src20 + tmp9*src21;
	    dst[15] -= tmp8*src21 + tmp11*src22 + tmp5*src20;

	    // calculate determinant
	    float idet = 1.0f/(src00*dst[0]+src01*dst[1]+src02*dst[2]+src03*dst[3]);

	    // calculate matrix inverse
	    for (int i = 0; i < 16; i++) {
		    // If the determinant is zero, idet is infinite and every output element becomes
		    // infinite or NaN. The method still returns true, so a singular source cannot be
		    // detected from the return value.
		    destination[i+inOffset] = dst[i]*idet;
	    }
	    return true;		
	}
	
	/**
	 * Transpose the source array into the destination array
	 * where both arrays are matrices (4x4).
	 * @param dest is the outgoing matrix (should be 16 floats).
	 * @param outOffset is the integer offset where to start storing the result.
	 * @param source is the input matrix (16 floats).
	 * @param inOffset is the integer offset where to start reading the input.
	 */
	public static void transposeM(float[] dest, int outOffset, float[] source, int inOffset) {
		// dest and source must not be the same region. With dest == source, the i = 0 pass
		// overwrites source[4], source[8] and source[12] before later passes read them.
		for (int i = 0; i < 4; ++i) {
			int srcOffset = i*4 + inOffset;
			dest[outOffset+i] = source[srcOffset];
			dest[outOffset+4+i] = source[srcOffset+1];
			dest[outOffset+8+i] = source[srcOffset+2];
			dest[outOffset+12+i] = source[srcOffset+3];
		}		
	}

}
