/*
 * Describes a viewpoint and lens and lazily builds the projection matrix, the view matrix
 * (matCamera) and their product from them. Setters store the new values and mark the affected
 * cached matrix dirty. Getters rebuild a dirty matrix only when it is requested, and each rebuild
 * also recomputes the combined matrix. The mode chooses between the orthographic box and the
 * perspective field of view, aspect ratio and clip range. rmNeedsUpdate is raised whenever the
 * state changes, so a renderer can notice the change.
 */
package valrarix._engine30;

/**
 * Camera provides control for projection matrix and view matrix.
 */
public class Camera {
	public static final int MODE_ORTHO = 0;
	public static final int MODE_PERSPECTIVE = 1;

	/** Set whenever the camera state changes. */
	protected boolean rmNeedsUpdate;

	/**
	 * Cached matrices; matProjCamera holds matProject multiplied by matCamera and is recomputed
	 * whenever either of them is refreshed or set directly.
	 */
	private final Matrix4 matProject;
	private final Matrix4 matCamera;
	private final Matrix4 matProjCamera;

	/**
	 * True when the matching cached matrix no longer matches the stored lens or viewpoint values
	 * and must be rebuilt before use.
	 */
	private boolean matProjectDirty;
	private boolean matCameraDirty;

	private int camMode;

	private float perFovY;
	private float perNearClip;
	private float perFarClip;
	private float aspectRatio;

	private float orthoLeft;
	private float orthoRight;
	private float orthoBottom;
	private float orthoTop;
	private float orthoNear;
	private float orthoFar;

	private final Vector3 posOrigin;
	private final Vector3 posLookAt;
	private final Vector3 up;
	private final Vector3 viewDirection;
	private boolean viewDirectionDirty;

	/**
	 * Treats fov as the angle across the longer side. When aspect is above 1 that side is
	 * horizontal, so the angle is converted; otherwise it is already vertical.
	 */
	public static float fovCircularToVertical(float fov, float aspect) {
		return aspect > 1 ? fovHorizontalToVertical(fov, aspect) : fov;
	}

	public static float fovCircularToHorizontal(float fov, float aspect) {
		return aspect < 1 ? fovVerticalToHorizontal(fov, aspect) : fov;
	}

	/**
	 * Example: a horizontal angle of 90 with aspect 2 gives tan(45)=1, then 1/2=0.5,
	 * atan(0.5)=26.57, doubled to about 53.13 degrees.
	 */
	public static float fovHorizontalToVertical(float fov, float aspect) {
		return (float)(Math.toDegrees(Math.atan(Math.tan(Math.toRadians(fov / 2)) / aspect)) * 2);
	}

	public static float fovVerticalToHorizontal(float fov, float aspect) {
		return (float)(Math.toDegrees(Math.atan(Math.tan(Math.toRadians(fov / 2)) * aspect)) * 2);
	}

	/**
	 * Full extent visible at a distance; for example fov 90 gives tan(45)*2=2, so at distance 10
	 * the size is 20.
	 */
	public static float fovSizeAtDistance(float fov, float distance) {
		final float size = (float)Math.tan(Math.toRadians(fov / 2)) * 2;
		return distance * size;
	}

	/**
	 * Inverse of fovSizeAtDistance; for example size 20 at fov 90 gives 20/2 = distance 10.
	 */
	public static float fovDistanceForSize(float fov, float size) {
		final float toSize = (float)Math.tan(Math.toRadians(fov / 2)) * 2;
		return size / toSize;
	}

	public static float fovForSizeAtDistance(float size, float distance) {
		// Example: size 20 at distance 10 gives atan(1) * 2 = 90 degrees.
		return (float)Math.toDegrees(Math.atan(size / 2 / distance)) * 2;
	}

	/**
	 * Projects a world position to clip position.
	 *
	 * @param clip Receives clip position
	 * @param camera Viewing information
	 * @param world World position to be projected
	 */
	public static void projectClipFromWorld(Vector4 clip, Camera camera, Vector4 world) {
		// getMatProjCamera rebuilds any stale matrix first; the result is then divided by its own
		// a component.
		camera.getMatProjCamera().vec4Multiply(clip, world);
		clip.divide(clip.a);
	}

	/**
	 * camMode is first given a default, then setMode overwrites it with the requested type and
	 * marks every cache dirty.
	 */
	public Camera(int type) {
		matProject = new Matrix4();
		matCamera = new Matrix4();
		matProjCamera = new Matrix4();

		matProjectDirty = true;
		matCameraDirty = true;

		camMode = MODE_ORTHO;

		perFovY = 60;
		perNearClip = 1f;
		perFarClip = 1000f;
		aspectRatio = (9f / 16f);

		orthoLeft = -1f;
		orthoRight = 1f;
		orthoBottom = -1f;
		orthoTop = 1f;
		orthoNear = 0f;
		orthoFar = 1f;

		posOrigin = new Vector3();
		posLookAt = new Vector3(0, 1f, 0);
		up = new Vector3(0, 0, 1);
		viewDirection = new Vector3();
		viewDirectionDirty = true;

		setMode(type);
	}

	/**
	 * The mode is left unchanged, so the orthographic lens set here only affects the projection
	 * while the mode is MODE_ORTHO.
	 */
	public void setIdentity() {
		setLensOrtho(-1f, 1f, 1f, -1f, -1f, 1f);
		setPositionAndLook(0f, 0f, 0f, 0f, 0f, 1f, 0f, -1f, 0f);
	}

	public void setMode(int type) {
		camMode = type;
		matProjectDirty = true;
		matCameraDirty = true;
		viewDirectionDirty = true;
		rmNeedsUpdate = true;
	}

	/**
	 * Clears the dirty flag, so this matrix is kept instead of being rebuilt from position, look
	 * and up. A later setPosition, setLook, setUp or setMode marks it dirty again and replaces it.
	 */
	public void setMatCamera(Matrix4 mat) {
		matCamera.set(mat);
		matCameraDirty = false;
		rmNeedsUpdate = true;

		Matrix4.matrixMultiply(matProjCamera, matProject, matCamera);
	}

	public void setMatProject(Matrix4 mat) {
		matProject.set(mat);
		matProjectDirty = false;
		rmNeedsUpdate = true;

		Matrix4.matrixMultiply(matProjCamera, matProject, matCamera);
	}


	/**
	 * An exact float match returns early, leaving every dirty flag as it was, so setting the same
	 * position again triggers no rebuild.
	 */
	public void setPosition(float x, float y, float z) {
		if(posOrigin.x == x && posOrigin.y == y && posOrigin.z == z)
			return;

		posOrigin.x = x;
		posOrigin.y = y;
		posOrigin.z = z;
		matCameraDirty = true;
		viewDirectionDirty = true;
		rmNeedsUpdate = true;
	}

	public void setLook(float x, float y, float z) {
		if(posLookAt.x == x && posLookAt.y == y && posLookAt.z == z)
			return;

		posLookAt.x = x;
		posLookAt.y = y;
		posLookAt.z = z;
		matCameraDirty = true;
		viewDirectionDirty = true;
		rmNeedsUpdate = true;
	}

	/**
	 * The view direction depends only on position and look, so only the camera matrix is
	 * invalidated here.
	 */
	public void setUp(float x, float y, float z) {
		if(up.x == x && up.y == y && up.z == z)
			return;

		up.x = x;
		up.y = y;
		up.z = z;

		matCameraDirty = true;
		rmNeedsUpdate = true;
	}

	public void setPositionAndLook(float pX, float pY, float pZ,
								   float lX, float lY, float lZ,
								   float uX, float uY, float uZ) {

		if(posOrigin.x == pX && posOrigin.y == pY && posOrigin.z == pZ &&
		   posLookAt.x == lX && posLookAt.y == lY && posLookAt.z == lZ &&
		   up.x == uX && up.y == uY && up.z == uZ)
			return;

		posOrigin.x	= pX;
		posOrigin.y	= pY;
		posOrigin.z	= pZ;
		posLookAt.x	= lX;
		posLookAt.y	= lY;
		posLookAt.z	= lZ;
		up.x		= uX;
		up.y		= uY;
		up.z		= uZ;

		matCameraDirty = true;
		viewDirectionDirty = true;
		rmNeedsUpdate = true;
	}

	/**
	 * These values are stored in either mode, but refreshMatProjection reads them only while the
	 * mode is MODE_ORTHO.
	 */
	public void setLensOrtho(float left, float right, float bot, float top, float near, float far) {
		if(left == orthoLeft && right == orthoRight && bot == orthoBottom && top == orthoTop && near == orthoNear && far == orthoFar)
			return;

		matProjectDirty = true;
		rmNeedsUpdate = true;

		orthoLeft = left;
		orthoRight = right;
		orthoBottom = bot;
		orthoTop = top;
		orthoNear = near;
		orthoFar = far;
	}

	public void setLensPerspective(float fovY, float near, float far) {
		if(perFovY == fovY && perNearClip == near && perFarClip == far)
			return;

		matProjectDirty = true;
		rmNeedsUpdate = true;

		perFovY = fovY;
		perNearClip = near;
		perFarClip = far;
	}

	/**
	 * Returns vertical field of view.
	 * @return Degrees
	 */
	public float getFOVVertical() {
		return perFovY;
	}

	/**
	 * Returns horizontal field of view, based on the current aspect ratio.
	 * @return Degrees
	 */
	public float getFOVHorizontal() {
		// Example with the defaults: fovY 60 and aspect 9/16 gives tan(30)=0.577*0.5625=0.325,
		// atan of about 18.0, so about 36 degrees.
		return fovVerticalToHorizontal(perFovY, aspectRatio);
	}

	/**
	 * Returns width based on distance. In orthographic projection mode,
	 * depth is ignored.
	 * @param depth Distance from camera
	 * @return Horizontal size
	 */
	public float getFOVHorizontalSize(float depth) {
		// The ortho box has a fixed width, so depth has no effect here.
		if(camMode == MODE_ORTHO)
			return orthoRight - orthoLeft;
		else
			return fovSizeAtDistance(getFOVHorizontal(), depth);
	}

	/**
	 * Returns height based on distance. In orthographic projection mode,
	 * depth is ignored.
	 * @param depth Distance from camera
	 * @return Vertical size
	 */
	public float getFOVVerticalSize(float depth) {
		if(camMode == MODE_ORTHO)
			return orthoTop - orthoBottom;
		else
			return fovSizeAtDistance(getFOVVertical(), depth);
	}

	/**
	 * Only the perspective matrix and the horizontal field of view read the aspect ratio.
	 */
	public void setAspectRatio(float ratio) {
		if(aspectRatio == ratio)
			return;

		matProjectDirty = true;
		rmNeedsUpdate = true;

		aspectRatio = ratio;
	}

	/**
	 * a:b ratio represented by a float. Width / height.
	 *
	 * @return Aspect ratio
	 */
	public float getAspectRatio() {
		return aspectRatio;
	}

	/**
	 * Copy camera state. Ignores cached matrixes, so calls to setLook or
	 * setLensPerspective will propagate cache changes.
	 *
	 * @param oCam Existing camera
	 */
	public void copyExistingCamera(Camera oCam) {
		// setMode marks all caches dirty first, so the matrices are rebuilt even when the copied
		// values match this camera's. Only the lens of the source's active mode is copied; the
		// other lens keeps this camera's values.
		setMode(oCam.camMode);
		if(oCam.camMode == MODE_ORTHO) {
			setLensOrtho(oCam.orthoLeft, oCam.orthoRight, oCam.orthoBottom, oCam.orthoTop, oCam.orthoNear, oCam.orthoFar);
		} else {
			setLensPerspective(oCam.perFovY, oCam.perNearClip, oCam.perFarClip);
		}
		setPositionAndLook(
				oCam.posOrigin.x, oCam.posOrigin.y, oCam.posOrigin.z,
				oCam.posLookAt.x, oCam.posLookAt.y, oCam.posLookAt.z,
				oCam.up.x, oCam.up.y, oCam.up.z);
		setAspectRatio(oCam.aspectRatio);
	}

	/**
	 * The returned vector is the field itself. Writing to it does not set any dirty flag, so
	 * setPosition is the way to move the camera.
	 */
	public Vector3 getPosition() {
		return posOrigin;
	}
	public Vector3 getLook() {
		return posLookAt;
	}
	public Vector3 getUp() {
		return up;
	}

	/**
	 * Cached unit vector from position toward look, rebuilt only after position or look changes;
	 * for example origin (0,0,0) and look (0,3,0) give (0,1,0).
	 */
	public Vector3 getDirection() {
		if(viewDirectionDirty) {
			viewDirection.set(posLookAt);
			viewDirection.subtract(posOrigin);
			viewDirection.normalize();
			viewDirectionDirty = false;
		}
		return viewDirection;
	}

	public Matrix4 getMatCamera() {
		if(matCameraDirty)
			refreshMatCamera();
		return matCamera;
	}

	public Matrix4 getMatProjection() {
		if(matProjectDirty)
			refreshMatProjection();
		return matProject;
	}

	public Matrix4 getMatProjCamera() {
		// Each refresh recomputes the product. When both are dirty, the first product uses the old
		// projection, and the projection refresh that follows then overwrites it with a product
		// from both fresh matrices.
		if(matCameraDirty)
			refreshMatCamera();
		if(matProjectDirty)
			refreshMatProjection();

		return matProjCamera;
	}

	private void refreshMatProjection() {
		if(camMode == MODE_ORTHO)
			matProject.matrixOrtho(orthoLeft, orthoRight, orthoBottom, orthoTop, orthoNear, orthoFar);
		else
			matProject.matrixPerspective(perFovY, aspectRatio, perNearClip, perFarClip);

		Matrix4.matrixMultiply(matProjCamera, matProject, matCamera);
		matProjectDirty = false;
	}

	private void refreshMatCamera() {
		matCamera.lookAt(
				posOrigin.x, posOrigin.y, posOrigin.z,
				posLookAt.x, posLookAt.y, posLookAt.z,
				up.x,		 up.y,        up.z
		);
		Matrix4.matrixMultiply(matProjCamera, matProject, matCamera);
		matCameraDirty = false;
	}
}
