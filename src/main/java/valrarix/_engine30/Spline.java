/*
 * Approximates a parametric curve's arc length and draws the curve with its control polygon.
 * Subclasses supply the start, control and end points and solve a position for an offset from 0 to
 * 1. update samples 21 evenly spaced offsets into a cumulative length table, which getLength and
 * offsetAtDisplacement read. The inner Mesh packs the path samples and then the control polygon
 * into one vertex buffer, rebuilding it when the table or sampling settings change. render draws
 * both ranges as line strips and points with separate colors and sizes.
 */
package valrarix._engine30;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public abstract class Spline {
	/**
	 * Created in the constructor as an inner instance, so its methods read this spline's points
	 * and length table.
	 */
	public final Mesh mesh;
	
	public Spline() {
		mesh = new Mesh();
		
		dirty = true;
	}
	
	public abstract int getControlCount();
	public abstract void getStart(Vector3 v);
	public abstract void getControl(int index, Vector3 v);
	public abstract void getEnd(Vector3 v);
	
	public abstract void tangentAtOffset(float offset, Vector3 v);
	public abstract void solveForOffset(float offset, Vector3 v);
	
	public float getLength() {
		update();
		
		return length;
	}
	
	/**
	 * Inverts the length table: walks to the first sample at or past the displacement, then
	 * interpolates between it and the sample before. With a table 0, 2, 4 and displacement 3, the
	 * loop stops at sample 2, steps back to 1, adds (3-2)/(4-2)=0.5 and returns 1.5 x 0.05 =
	 * 0.075.
	 */
	public float offsetAtDisplacement(float displacement) {
		update();
		
		if(displacement <= 0.0f) return 0.0f;
		// Clamping keeps the walk inside the table, whose last entry equals the total length.
		if(displacement >= getLength()) return 1.0f;
		
		float offset = 0.0f;
		float offsetEnd = 0.0f;
		int sample = 0;
		while(offsetEnd < displacement) {
			++sample;
			offset = offsetEnd;
			offsetEnd = lengthAtSample[sample];
		}
		--sample;
		
		// The denominator is positive because the previous end was below the displacement.
		float sampleOffset = sample + ((displacement - offset) / (offsetEnd - offset));
		return sampleOffset * sampleInterval;
	}
	
	
	/*
	 * Protected members
	 */
	protected void update() {
		// Runs only while dirty is set, so repeated getLength calls reuse the table.
		if(!dirty) return;
		dirty = false;
		
		Vector3 p, q;
		
		q = scratchVec3a;
		p = scratchVec3b;
		
		length = 0.0f;
		getStart(q);
		// Sums chord lengths between samples at offsets 0.05, 0.1, up to 1.0, so entry i holds the
		// length up to offset i x 0.05. Chords never exceed the arc they span.
		float offset = lengthAtSample[0] = 0.0f;
		
		for(int i=1;i<sampleCount;++i) {
			offset += sampleInterval;
			solveForOffset(offset, p);
			length += Vector3.distanceBetween(q, p);
			lengthAtSample[i] = length;
			// q carries the previous sample into the next step.
			q.set(p);
		}
		
		// Path vertices depend on the spline, so the mesh must re-upload on the next render.
		mesh.glVBODirty = true;
	}
	
	protected boolean dirty;
	
	
	
	/*
	 * Private members
	 */
	private final int sampleCount = 21;
	private final float sampleInterval = 0.05f; // offset step between samples over the range (0, 1)
	private float length = 0;
	private final float[] lengthAtSample = new float[sampleCount];
	
	private final Vector3 scratchVec3a = new Vector3();
	private final Vector3 scratchVec3b = new Vector3();
	private final Vector4 relScratchColor = new Vector4();
	
	
	
	//*****************************************
	
	
	public class Mesh {
		/*
		 * Constants and shader identifiers
		 */
		private static final String shaderName = "curvedpath";
		
		private int pathPointCount = 10;
		private int pathPointWidth = 10;
		private int pathLineWidth = 2;
		private final Vector4 pathColorStart = new Vector4(1f, 1f, 1f, 1f);
		private final Vector4 pathColorEnd = new Vector4(1f, 1f, 1f, 1f);
		
		private int controlPointWidth = 15;
		private int controlLineWidth = 2;
		private final Vector4 controlPathColor = new Vector4(0, 0, 1f, 1f);
		
		// defines the sampling method for obtaining points along the spline
		// false = parameterValue constant; true = displacement constant
		private boolean uniform = false;
		
		private boolean glVBODirty = true;
		private int glVBOId = 0;
		private final int glVBOStride = 16; // 4 floats x 4 bytes
		
		
		
		public void setUniformDisplacement(boolean uniform) {
			if(uniform == this.uniform) return;
			this.uniform = uniform;
			glVBODirty = true;
		}
		
		/**
		 * A strip of n segments needs n + 1 vertices; only a real change marks the buffer for
		 * rebuild.
		 */
		public void setPathSegmentsCount(int segmentsCount) {
			int pointCount = segmentsCount + 1;
			if(pointCount == pathPointCount) return;
			pathPointCount = pointCount;
			glVBODirty = true;
		}
		
		/**
		 * Colors and widths are applied as uniforms or GL state at draw time, so these setters
		 * leave the buffer untouched.
		 */
		public void setPathColor(Vector4 start, Vector4 end) {
			pathColorStart.set(start);
			pathColorEnd.set(end);
		}
		
		public void setPathPointWidth(int pathPointWidth) {
			this.pathPointWidth = pathPointWidth;
		}
		
		public void setPathLineWidth(int pathLineWidth) {
			this.pathLineWidth = pathLineWidth;
		}
		
		public void setControlPathColor(Vector4 color) {
			controlPathColor.set(color);
		}
		
		public void setControlPathPointWidth(int controlPointWidth) {
			this.controlPointWidth = controlPointWidth;
		}
		
		public void setControlPathLineWidth(int controlLineWidth) {
			this.controlLineWidth = controlLineWidth;
		}
		
		
		
		/*
		 * Rendering
		 */
		public void render(RenderManager renderManager) {
			// reload runs first so the buffer is current and the shader program exists before it
			// is fetched.
			reload(renderManager);
			ShaderProgram program = renderManager.shaderManager.getProgram(shaderName);
			renderManager.bind(program);
			renderManager.bindTransforms();
			
			// Each vertex is x, y, z plus one float at byte 12; one buffer feeds both attributes.
			program.setAttribute(ShaderProgram.ARG_ATTRIB_POSITION, glVBOId,  GL20.GL_FLOAT, false, glVBOStride, 0);
			program.setAttribute(ShaderProgram.ARG_ATTRIB_FLOAT_POSITION, glVBOId,  GL20.GL_FLOAT, false, glVBOStride, 12);
			program.setUniform(ShaderProgram.ARG_UNIFORM_COLOR0, pathColorStart);
			program.setUniform(ShaderProgram.ARG_UNIFORM_COLOR1, pathColorEnd);
			program.setUniform(ShaderProgram.ARG_UNIFORM_FLOAT_SIZE, pathPointWidth);
			
			if(pathLineWidth > 0) {
				GL20.gl.glLineWidth(pathLineWidth);
				GL20.gl.glDrawArrays(GL20.GL_LINE_STRIP, 0, pathPointCount);
			}
			if(pathPointWidth > 0) {
				GL20.gl.glDrawArrays(GL20.GL_POINTS, 0, pathPointCount);
			}
			
			program.setUniform(ShaderProgram.ARG_UNIFORM_COLOR0, controlPathColor);
			program.setUniform(ShaderProgram.ARG_UNIFORM_COLOR1, controlPathColor);
			program.setUniform(ShaderProgram.ARG_UNIFORM_FLOAT_SIZE, controlPointWidth);
			
			if(controlLineWidth > 0) {
				GL20.gl.glLineWidth(controlLineWidth);
				// The control polygon follows the path samples: start, each control, then end.
				GL20.gl.glDrawArrays(GL20.GL_LINE_STRIP, pathPointCount, getControlPointCount());
			}
			if(controlPointWidth > 0) {
				GL20.gl.glDrawArrays(GL20.GL_POINTS, pathPointCount, getControlPointCount());
			}
		}
		
		/*
		 * Rendering - Reload
		 */
		private void reload(RenderManager renderManager) {
			if(dirty) update();
			
			// A missing buffer, as with the initial id 0, forces a rebuild even when nothing else
			// changed.
			if(!GL20.gl.glIsBuffer(glVBOId)) glVBODirty = true;
			if(!glVBODirty) return;
			
			
			// Create VBO if doesn't exist
			
			if(!GL20.gl.glIsBuffer(glVBOId)) {
				IntBuffer intDump = Utility.newIntBuffer(1);
				GL20.gl.glGenBuffers(1, intDump);
				glVBOId = intDump.get(0);
			}
			
			
			// Create buffer for data
			
			final int totalPointCount = pathPointCount + getControlPointCount();
			final int newVBOBufferSize = totalPointCount * glVBOStride;
			// _vboBufferSize starts at -1, so the first pass always allocates; later passes reuse
			// the buffer while the vertex count is unchanged.
			if(newVBOBufferSize != _vboBufferSize) {
				_vboBufferSize = newVBOBufferSize;
				_vboBuffer = Utility.newFloatBuffer(_vboBufferSize);
			}
			
			
			// Generate data
			
			for(int i=0;i<pathPointCount;++i) {
				// With the default 10 points, k runs 0, 1/9, ... 1. In uniform mode each k is
				// taken as a fraction of total length and converted back to an offset, spacing
				// points evenly along the curve.
				float k = (float)i / (pathPointCount - 1);
				if(uniform) k = offsetAtDisplacement(k * getLength());
				solveForOffset(k, relScratchPosition);
				addPoint(_vboBuffer, relScratchPosition, k);
			}
			
			getStart(relScratchPosition);
			addPoint(_vboBuffer, relScratchPosition, 0f);
			
			for(int i=0;i<getControlCount();++i) {
				getControl(i, relScratchPosition);
				// Controls get evenly spaced values between the start's 0 and the end's 1; two
				// controls get 1/3 and 2/3.
				float k = (float)(i + 1) / (getControlCount() + 1);
				addPoint(_vboBuffer, relScratchPosition, k);
			}
			
			getEnd(relScratchPosition);
			addPoint(_vboBuffer, relScratchPosition, 1f);
			
			
			// Shove data into VBO
			
			((Buffer)_vboBuffer).position(0);
			// The rewind just before makes the upload read from the first float and the next
			// refill write from the start.
			GL20.gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, glVBOId);
			GL20.gl.glBufferData(GL20.GL_ARRAY_BUFFER, _vboBufferSize, _vboBuffer, GL20.GL_STATIC_DRAW);
			GL20.gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, 0);
			
			
			// Clean up
			
			glVBODirty = false;
			// The program is created here, so the first render can fetch it right after reload
			// returns.
			if(!renderManager.shaderManager.isProgram(shaderName)) renderManager.shaderManager.createProgram(shaderName, "curvedpath_vs", "curvedpath_ps");
		}
		
		private void addPoint(FloatBuffer fb, Vector3 v, float f) {
			fb.put(v.x); fb.put(v.y); fb.put(v.z); fb.put(f);
		}
		
		private int getControlPointCount() {
			return getControlCount() + 2;
		}
	}
	
	
	private FloatBuffer _vboBuffer;
	private int _vboBufferSize = -1;
	private final Vector3 relScratchPosition = new Vector3();
}
