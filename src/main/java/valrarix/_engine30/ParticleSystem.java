package valrarix._engine30;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class ParticleSystem
{
	//particle colors that linearly interpolate between two values
	//set texName to something else to display different particle graphics
	protected final Vector4 startColor = new Vector4(1, 1, 1, 1);
	protected final Vector4 destColor = new Vector4(1, 1, 1, 1);
	protected Vector4[] colorGraph = null;
	protected String texName = "white_dot";


	//mesh and shader/program settings, although for basic particles
	//you shouldn't need to change these often
	protected String meshName = "plane_16x16";
	protected String shaderName = "p_basic";


	//the particle's main container - values refer to what
	//you might see run-time, and change while the app is running
	public class Particle
	{
		//color, position, scale, etc, of the particle
		protected Vector3 _tailPosition;

		protected Vector3 _scale = new Vector3(1,1,1);
		protected Vector4 _color = new Vector4(1,1,1,1);

		
		//start and end velocity - reset when this particle is
		//born, and set in particleSetup() overrides.

		//then, the velocity vector is interpolated between start and end
		//throughout the particle's life, and added to the position

		public Vector3 startVelocity = new Vector3();
		public Vector3 destVelocity = new Vector3();
		
		public Vector3 startScale = new Vector3();
		public Vector3 destScale = new Vector3();
		
		//linearly interpolates color, UNLESS you supply a graph.
		//position and scale do not support using a graph.
		public Vector4[] partColorGraph = null;

		//position relative to the particle system's origin
		protected Vector3 _position = new Vector3(0, 0, 0);

		
		protected float _angle = 0;
		
		//start, destination, and difference in angle to reach it
		//over the particle's lifetime.
		//if rotation remains uniform, don't update these, instead
		//add an angular velocity to the current angle.
		public float angularVelocity;
		public float startAngle;
		public float destAngle;
		
		public float lifetime;
		
		//tail line delay - fraction of the lifetime before the tail end of the line
		//starts following the head.
		//starts at tailDelay * lifetime of particle, up until the end.
		//should not be greater than 1.0.
		public float tailDelay = 0.75f;
		
		private boolean _useAngles = false;
		private boolean _useScale = false;
		
		//living so long as time elapsed is less than lifetime
		public boolean alive = false;
		
		//seconds since this particle was spawned
		protected float _timeElapsed = 0;
		
		//funnels data to the GPU as uniforms
		public void render(RenderManager mgr, ShaderProgram prog, Mesh mesh)
		{
			prog.setUniform(ShaderProgram.ARG_UNIFORM_VEC3_TRANSLATION, _position);
			prog.setUniform(ShaderProgram.ARG_UNIFORM_COLOR0, _color);
			prog.setUniform(ShaderProgram.ARG_UNIFORM_VEC3_SCALE, _scale);
			prog.setUniform(ShaderProgram.ARG_UNIFORM_FLOAT_ANGLE, _angle);
			
			mesh.renderFrame_render();
		}
		
		//initial values should be set BEFORE you render
		public Particle()
		{
		}
		
		/**
		 * Only the fields set here return to defaults. Others, such as angularVelocity, tailDelay,
		 * partColorGraph, _color and _angle, keep their values from the slot's previous life
		 * unless particleSetup changes them. isLine belongs to the enclosing system.
		 */
		void reset()
		{
			_position.set(0, 0, 0);
			_timeElapsed = 0;

			startVelocity.set(0,0,0);
			destVelocity.set(0,0,0);
			
			//unity scale by default
			startScale.set(1,1,1);
			destScale.set(1,1,1);
			
			startAngle = 0;
			destAngle = 0;
			
			//one-second lifetime by default
			lifetime = 1;
			
			if(isLine)
			{
				if(_tailPosition == null)
					_tailPosition = new Vector3();
				else
					_tailPosition.set(0.0f, 0.0f, 0.0f);
			}
		}
		
		/**
		 * This returns the particle's own vector, so writes to it move the particle.
		 */
		public Vector3 getPosition()
		{
			return _position;
		}
		
		/**
		 * Call this after particleSetup has set the angles and scales, because the flags are read
		 * from those values. With equal angles the angle is pinned to startAngle and then turned
		 * by angularVelocity.
		 */
		public void setUsageFlags()
		{
			if(startAngle != destAngle)
				_useAngles = true;
			else
			{
				_useAngles = false;
				_angle = startAngle;
			}
			
			// Scale is interpolated only when some start or end component differs from 1.
			if(startScale.x != 1 || startScale.y != 1 || startScale.z != 1 || destScale.x != 1 || destScale.y != 1 || destScale.z != 1)
				_useScale = true;
			else
			{
				_useScale = false;
				_scale.set(1, 1, 1);
			}
		}
		
		//advances the particle by dt seconds.
		//returns false once its lifetime is over.
		public boolean update(float dt)
		{
			_timeElapsed += dt;			
			// The comparison is strict, so a step that lands exactly on lifetime still updates
			// once with f = 1.
			if(_timeElapsed > lifetime)
			{
				alive = false;
				return false;
			}
			
			//fraction of completion
			float f = _timeElapsed / lifetime;
			
			//fraction of strength for the start value
			float fStart = (1.0f - f);
			
			if(_useColor)
			{
				
				//fraction of completion for the start and end color
				if(colorGraph == null)
				{
					_color.x = (startColor.x * fStart) + (destColor.x * f);
					_color.y = (startColor.y * fStart) + (destColor.y * f);
					_color.z = (startColor.z * fStart) + (destColor.z * f);
				
					//alpha
					_color.a = (startColor.a * fStart) + (destColor.a * f);
				}
				else
				{
					vec4FromGraph(_color, f, colorGraph);
				}
			}
			
			// A per-particle graph is applied after the system color and overwrites it. It runs
			// even when the system's _useColor is false.
			if(partColorGraph != null)
			{
				vec4FromGraph(_color, f, partColorGraph);
			}
			
			if(_useScale)
			{
				_scale.x = (startScale.x * fStart) + (destScale.x * f);
				_scale.y = (startScale.y * fStart) + (destScale.y * f);
				_scale.z = (startScale.z * fStart) + (destScale.z * f);
			}
			
			//interpolate between start and destination angle, OR
			//rotate at a constant speed with angular velocity
			if(_useAngles)
				_angle = (startAngle * fStart) + (destAngle * f);
			else		
				_angle += angularVelocity * dt;
			
			//add the weighted start and end values to the position
			float velocityX = (startVelocity.x * fStart) + (destVelocity.x * f);
			float velocityY = (startVelocity.y * fStart) + (destVelocity.y * f);
			float velocityZ = (startVelocity.z * fStart) + (destVelocity.z * f);
			
			// Position moves by the interpolated velocity times dt, so the path depends on the
			// size of the frame steps.
			_position.x += velocityX * dt;
			_position.y += velocityY * dt;
			_position.z += velocityZ * dt;
			
			if(isLine)
			{
				// The tail starts moving once the life fraction passes tailDelay. It uses the
				// velocity the head had tailDelay of the lifetime earlier. With tailDelay 0.75 the
				// tail starts at 75% of the life and reaches the head's 25% velocity at death, so
				// it never catches up.
				float f_tail = ((_timeElapsed / lifetime) - tailDelay);
				if(f_tail > 0.0f)
				{
					float fStart_tail = 1.0f - f_tail;
					float velX_tail = (startVelocity.x * fStart_tail) + (destVelocity.x * f_tail);
					float velY_tail = (startVelocity.y * fStart_tail) + (destVelocity.y * f_tail);
					float velZ_tail = (startVelocity.z * fStart_tail) + (destVelocity.z * f_tail);
					
					_tailPosition.x += velX_tail * dt;
					_tailPosition.y += velY_tail* dt;
					_tailPosition.z += velZ_tail * dt;
				}
			}
			
			return true;
		}
		
	}
	
	//spawning settings
	protected int spawnBurst = 0;		//number to spawn on the first frame
	protected float spawnRate = 1f;		//seconds between spawns
	protected float spawnRateVariance = 0.2f;	//range of variance (randomly generated spawnrate)
	protected float spawnRangeX = 0;	//local region where particles spawn on each axis
	protected float spawnRangeY = 0;
	protected float spawnRangeZ = 0;
	
	//the spawn domain supercedes the individual ranges on each axis,
	//so that you can use planes without messing around with unused ranges.
	protected GlobalRand.Domain spawnDomain = null;
	
	
	//sprite animation settings - relative to a sprite sheet on the particle texture
	//(part of the automatically UV'd mesh)
	//last frame of 0 disables animation - i.e. a single-frame sprite
	
	/** first frame = 0. */
	protected int animLastFrame = 0;
	
	/** in frames-per-second **/
	protected float animFramerate = 20;
	
	/** frame number to start at **/
	protected int animFrameOffset = 0;
	
	//seconds of updates since creation or the last reset()
	protected float sTimeElapsed = 0;
	public float getTimeElapsed()
	{
		return sTimeElapsed;
	}
	
	
	//if checked, the whole system is rotated about the Z axis
	//to follow the camera's heading
	protected boolean orientOnZ = false;
	
	//direction in which the system's particles flow.
	//when rendering with a velocity, the system is rotated from this
	//direction onto the velocity
	protected Vector3 flowDirection = null;
	
	
	//if spawner is rendering as a point or line.
	public boolean isLine;
	
	
	//global calculated values - current settings of the particle system

	//if global psystem can create particles as orderd
	public boolean enableSpawning = true;
	
	//time since last particle spawn
	private float _timeSinceLastSpawn = 0;
	
	//random offset added to spawnRate for the next spawn
	private float _nextSpawnRateVariance = 0;
	
	private boolean _useColor = true;

	
	//which frame to display on the sprite sheet.
	protected int _animCurrentFrame = 0;
	
	//fractional time elapsed, used to increment _animCurrentFrame.
	private float _animTimeElapsed = 0;
	
	
	//fast rendering-related settings and pointers
	protected boolean useFastRendering = false;
	protected boolean fastBuffersNeedUpdate = true;
	
	private float[] arPosition;
	private float[] arTailDelta;
	private float[] arUV;
	private float[] arTranslation;
	private float[] arAngle;
	private float[] arColor;
	private int[] arIndex;
	
	private FloatBuffer bufPosition;
	private FloatBuffer bufTailDelta;
	private FloatBuffer bufUV;
	private FloatBuffer bufTranslation;
	private FloatBuffer bufAngle;
	private FloatBuffer bufColor;
	private IntBuffer bufIndex;
	private int bufIndexHandle = -1;
	
	private boolean createFastBuffers = true;
	
	//vectors and such used only for rendering.
	private Vector3 vecScratch;
	private Matrix4 matFacing;
	
	//the order here isn't random - it matches pairs of triangles up
	//for indexes and UV's
	private void initFastBuffers()
	{
		if(createFastBuffers)
		{
			vecScratch = new Vector3();
			matFacing = new Matrix4();
			
			// The sizes follow maxParticleCount(): 4 vertices per particle and 3 floats per
			// coordinate. With 32 particles that is 128 vertices, 384 position floats and 192
			// indices.
			int maxVerts = maxParticleCount() * 4;
			int maxCoords = maxVerts * 3;

			arPosition = new float[maxCoords];
			arUV = new float[maxVerts * 2];
			arTranslation = new float[maxCoords];
			arAngle = new float[maxVerts * 1];
			arColor = new float[maxVerts * 4];
			
			arIndex = new int[maxParticleCount() * 6];
			
			//each quad has 4 vertices:
			//0 = (1,1), 1 = (1,0), 2 = (0,0), 3 = (0,1)
			//and two triangles: {0, 1, 3} and {3, 1, 2}
			bufPosition = Utility.newFloatBuffer(maxCoords);
			bufUV = Utility.newFloatBuffer(maxVerts * 2);
			bufTranslation = Utility.newFloatBuffer(maxCoords);
			bufAngle = Utility.newFloatBuffer(maxVerts);
			bufColor = Utility.newFloatBuffer(maxVerts * 4);
			bufIndex = Utility.newIntBuffer(maxParticleCount() * 6);
			
			if(isLine)
			{
				arTailDelta = new float[maxCoords];	
				bufTailDelta = Utility.newFloatBuffer(maxCoords);
			}
			
			
			for(int i = 0; i < _particles.length; i++)
			{
				int baseCoord = i * 4;
				for(int x = 0; x < 4; x++)
				{
					int indexCoord = baseCoord * 2 + (x * 2);					
					switch(x)
					{
						case 0:
							arUV[indexCoord + 0] = 1;
							arUV[indexCoord + 1] = 1;
							break;
						case 1:
							arUV[indexCoord + 0] = 1;
							arUV[indexCoord + 1] = 0;
							break;
						case 2:
							arUV[indexCoord + 0] = 0;
							arUV[indexCoord + 1] = 0;
							break;
						case 3:
							arUV[indexCoord + 0] = 0;
							arUV[indexCoord + 1] = 1;
							break;
					}
				}
				
				int baseIndex = i * 6;				
				arIndex[baseIndex + 0] = baseCoord + 0;
				arIndex[baseIndex + 1] = baseCoord + 1;
				arIndex[baseIndex + 2] = baseCoord + 3;
				arIndex[baseIndex + 3] = baseCoord + 3;
				arIndex[baseIndex + 4] = baseCoord + 1;
				arIndex[baseIndex + 5] = baseCoord + 2;
			}
			
			//clear the vertex positions
			for(int i = 0; i < arPosition.length; i++)
				arPosition[i] = 0;

			bufUV.put(arUV);
			bufUV.rewind();
			
			bufIndex.put(arIndex);
			bufIndex.rewind();
			
			IntBuffer handle = Utility.newIntBuffer(1);
			GL20.gl.glGenBuffers(1, handle);
			bufIndexHandle = handle.get(0);
			
			GL20.gl.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, bufIndexHandle);
			// The size is in bytes, 4 per int. The indices and UVs never change, so they are built
			// only once here.
			GL20.gl.glBufferData(GL20.GL_ELEMENT_ARRAY_BUFFER, bufIndex.capacity() * 4, bufIndex, GL20.GL_STATIC_DRAW);
		}
		
		// Later calls do nothing until deleteFastBuffers() sets createFastBuffers back to true.
		createFastBuffers = false;
	}
	
	private void deleteFastBuffers()
	{
		if(bufIndexHandle != -1)
		{
			IntBuffer b = Utility.newIntBuffer(1);
			b.put(bufIndexHandle);
			b.rewind();
			GL20.gl.glDeleteBuffers(1, b);
			bufIndexHandle = -1;
		}

		bufPosition = null;
		bufTailDelta = null;
		bufUV = null;
		bufTranslation = null;
		bufAngle = null;
		bufColor = null;
		bufIndex = null;
		
		arPosition = null;
		arTailDelta = null;
		arUV = null;
		arTranslation = null;
		arAngle = null;
		arColor = null;
		arIndex = null;
		
		createFastBuffers = true;
	}
	
	public void delete()
	{
		deleteFastBuffers();
	}
	
	//the number of particles in play is limited to this array's size.
	protected final Particle[] _particles;
	/**
	 * The base constructor calls this and newParticle(). An override runs before the subclass's
	 * own fields are set, so it must not depend on them.
	 */
	protected int maxParticleCount()
	{
		return 32;
	}
	
	public int getNumParticles()
	{
		return _numParticles;
	}
	
	//number of particles living and getting updated each frame
	private int _numParticles;
	
	public ParticleSystem()
	{
		//set up the abstract base class's particles.
		_particles = new Particle[maxParticleCount()];
		for(int i = 0; i < _particles.length; i++)
			_particles[i] = newParticle();
	}
	
	//override me when you want an extended Particle class
	protected Particle newParticle()
	{
		return new Particle();
	}
	
	//call me in extended constructors.
	//this method checks whether the particles need to compute color at all
	protected void setUsageFlags()
	{
		// Color work is skipped only when both colors are opaque white and there is no graph. Call
		// this after changing them, since _useColor starts as true.
		if(startColor.x == 1 && startColor.y == 1 && startColor.z == 1 && startColor.a == 1
			&& destColor.x == 1 && destColor.y == 1 && destColor.z == 1 && destColor.a == 1
			&& colorGraph == null)
		{
			_useColor = false;
		}
		else
			_useColor = true;
	}
	
	public void update(float dt)
	{
		int originalCount = _numParticles;
		
		int spawnCount = 0;
		if(enableSpawning)
		{
			if(spawnBurst > 0)
			{
				spawnCount = spawnBurst;
				// A burst spawns spawnBurst particles once and then turns spawning off. The timed
				// path is never used while spawnBurst is above zero.
				enableSpawning = false;
			}
			else if(_numParticles < maxParticleCount())
			{
				_timeSinceLastSpawn += dt;
				// The timer carries its remainder into the next frame. With spawnRate 1, no
				// variance and 2.5s accumulated, this loops twice and leaves 0.5. A new random
				// variance is drawn after each spawn, so each interval differs.
				while(_timeSinceLastSpawn + _nextSpawnRateVariance > spawnRate)
				{					
					_timeSinceLastSpawn -= (spawnRate + _nextSpawnRateVariance);
					_nextSpawnRateVariance = GlobalRand.floatRange(-spawnRateVariance, spawnRateVariance);
					spawnCount++;
				}
			}
		}
		
		//iterate over all particles and update alive ones, spawning new objects in where applicable
		for(int i = 0; i < _particles.length; i++)
		{
			if(_particles[i].alive)
			{
				if(!_particles[i].update(dt))
					_numParticles--;
			}
			else
			{
				if(spawnCount > 0)
				{
					float simluateDt = 0;
					
					//break up spawns evenly in time;
					//bursts spawn all at once
					if(spawnCount > 1 && spawnBurst == 0) //ignore solo and burst modes
						simluateDt = (spawnCount - 1) * spawnRate;
					
					particleSetup(_particles[i]);	//set up pos, vector, etc
					
					//precalculate these values, so that the particle memory is in place, existing, and up-to-date
					//at first render.
					_particles[i].setUsageFlags();
					if(_particles[i].update(simluateDt))
						_numParticles++;
					spawnCount--;
				}
			}
		}

		//move forward in animation over time
		if(animLastFrame > 0)
		{
			_animTimeElapsed += dt;
			// The frame comes from total animation time, not from a step count. At 20 fps and
			// 0.37s, (int)7.4 = 7. With offset 2 that gives 9, and with animLastFrame 5 it wraps
			// to 9 % 6 = 3.
			_animCurrentFrame = (int)(_animTimeElapsed * animFramerate);
			_animCurrentFrame += animFrameOffset;
			_animCurrentFrame = _animCurrentFrame % (animLastFrame + 1);
		}
		
		sTimeElapsed += dt;
		
		//update the fast buffer here,
		//and when removing particles but not adding any
		if(_numParticles > 0 || originalCount > 0)
			fastBuffersNeedUpdate = true;
	}

	
	//forwards to the full render method, without orientation
	public void render(RenderManager mgr, Vector3 position)
	{
		render(mgr, position.x, position.y, position.z, null);
	}
	
	//rotates the system from flowDirection onto the velocity
	public void render(RenderManager mgr, Vector3 position, Vector3 currentVelocity)
	{
		render(mgr, position.x, position.y, position.z, currentVelocity);
	}

	//forwards to the full render method, without orientation
	public void render(RenderManager mgr, float locX, float locY, float locZ)
	{
		render(mgr, locX, locY, locZ, null);
	}
	
	//rotates the system from flowDirection onto the velocity, if both are set
	public void render(RenderManager mgr, float locX, float locY, float locZ, Vector3 currentVelocity)
	{
		if(useFastRendering)
		{
			initFastBuffers();
			
			GL20.gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, 0);
			GL20.gl.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, 0);
			
			if(isLine)
				renderFastLines(mgr, locX, locY, locZ, currentVelocity);
			else
				renderFastPoints(mgr, locX, locY, locZ, currentVelocity);
			return;
		}
		
		//GL resources are looked up at render time
		Mesh mesh = mgr.meshManager.getMeshByName(meshName);
		ShaderProgram prog = mgr.shaderManager.getProgram(shaderName);
		mgr.bind(prog);
		prog.setSample(ShaderProgram.ARG_SAMPLE_DIFFUSE, 0);
		mgr.texManager.bindTextureID(texName);

		//handle direction orientation
		if(currentVelocity != null && flowDirection != null)
		{	
			handleOrientation(mgr, currentVelocity);
		}
		else
		{
			mgr.matModelIdentity();
		}
		
		//just one, shared direction
		if(orientOnZ)
			mgr.matModelRotate(mgr.getCamera().getDirection().angleZ() - 90, 0, 0, 1);
		
		mgr.matModelTranslate(locX, locY, locZ);
		mgr.bindTransforms();
		
		renderStart(mgr, prog, mesh);
		mesh.renderFrame_setup(prog, _animCurrentFrame, -1, 0);
		
		for(int i = 0; i < _particles.length; i++)
		{
			if(_particles[i].alive)
				_particles[i].render(mgr, prog, mesh);
		}
		
		mesh.renderFrame_clear();
		renderEnd(mgr);
	}
	
	//FAST RENDERING:
	//draws all particles as camera-facing quads in a single draw call.
	public void renderFastPoints(RenderManager mgr, float locX, float locY, float locZ, Vector3 currentVelocity)
	{
		// There is nothing to draw until initFastBuffers() has created the index buffer.
		if(bufIndexHandle == -1)
			return;
		
		ShaderProgram prog = mgr.shaderManager.getProgram(shaderName);
		mgr.bind(prog);
		
		mgr.texManager.bindTextureID(texName);
		
		mgr.matModelIdentity();
		mgr.matModelTranslate(locX, locY, locZ);
		mgr.bindTransforms();

		//rotate bulk particles so that points face the camera:
		//strip the translation from the camera matrix and invert it
		matFacing.set(mgr.getCamera().getMatCamera());
		matFacing.getTranslation(vecScratch);
		matFacing.translate(-vecScratch.x, -vecScratch.y, -vecScratch.z);
		Matrix4.invert(matFacing, matFacing);	
		prog.setUniform(ShaderProgram.ARG_UNIFORM_MATRIX_MISC, matFacing);
		
		if(fastBuffersNeedUpdate)
		{
			for(int i = 0; i < _particles.length; i++)
			{
				Particle part = _particles[i];
				
				int baseCoord = i * 4;
				for(int x = 0; x < 4; x++)
				{
					int indexCoord = baseCoord + x;					
					int texCoord = baseCoord * 3 + (x * 3);					
					int colorCoord = baseCoord * 4 + (x * 4);
					
					if(part.alive)
					{
						switch(x)
						{
							case 0:
								// The quad's width comes from scale.x and its height from scale.z.
								// The third coordinate is left at the zero it had when the array
								// was made. A scale of (2, 1, 4) gives corners at x = ±1 and y =
								// ±2.
								arPosition[texCoord + 0] = (0.5f * part._scale.x);
								arPosition[texCoord + 1] = (part._scale.z * -0.5f);
								break;
							case 1:
								arPosition[texCoord + 0] = (0.5f * part._scale.x);
								arPosition[texCoord + 1] = (part._scale.z * 0.5f);
								break;
							case 2:
								arPosition[texCoord + 0] = (part._scale.x * -0.5f);
								arPosition[texCoord + 1] = (part._scale.z * 0.5f);
								
								break;
							case 3:
								arPosition[texCoord + 0] = (part._scale.x * -0.5f);
								arPosition[texCoord + 1] = (part._scale.z * -0.5f);
								
								break;
						}
						
						//keep track of particle's current color and angle
						arColor[colorCoord + 0] = part._color.x;
						arColor[colorCoord + 1] = part._color.y;
						arColor[colorCoord + 2] = part._color.z;
						arColor[colorCoord + 3] = part._color.a;
						
						arAngle[indexCoord] = part._angle;
						
						//should already be in good place
						arTranslation[texCoord + 0] = part._position.x;
						arTranslation[texCoord + 1] = part._position.y;
						arTranslation[texCoord + 2] = part._position.z;
					}
					else
					{
						// Dead slots collapse to a single point, so their two triangles cover no
						// pixels. The draw call can then always cover every slot. Their color,
						// angle and translation entries keep older values.
						arPosition[texCoord + 0] = 0.0f;
						arPosition[texCoord + 1] = 0.0f;
						arPosition[texCoord + 2] = 0.0f;
					}
				}
			}
			
			fastBuffersNeedUpdate = false;
		}
		
		// The arrays are copied into the buffers on every call, even when they were not rebuilt.
		// Each rewind sets the position back to 0, so the next put overwrites from the start and
		// the attribute reads from the first element.
		bufPosition.put(arPosition);
		bufPosition.rewind();
		
		bufColor.put(arColor);
		bufColor.rewind();
		
		bufTranslation.put(arTranslation);
		bufTranslation.rewind();
		
		bufAngle.put(arAngle);
		bufAngle.rewind();
		
		prog.setAttribute(ShaderProgram.ARG_ATTRIB_POSITION, bufPosition);	
		prog.setAttribute(ShaderProgram.ARG_ATTRIB_TEXCOORD0, bufUV);
		prog.setAttribute(ShaderProgram.ARG_ATTRIB_COLOR0, bufColor);
		prog.setAttribute(ShaderProgram.ARG_ATTRIB_POSITION_BLEND, bufTranslation);
		prog.setAttribute(ShaderProgram.ARG_ATTRIB_FLOAT_SIZE, bufAngle);
		
		prog.setSample(ShaderProgram.ARG_SAMPLE_DIFFUSE, 0);
		mgr.texManager.bindTextureID(texName);
				
		GL20.gl.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, bufIndexHandle);
		// Every slot is drawn, whether alive or not, because the count is the full index capacity.
		GL20.gl.glDrawElements(GL20.GL_TRIANGLES, bufIndex.capacity(), GL20.GL_UNSIGNED_INT, 0);
	}
	
	//FAST RENDERING:
	//draws all particles as lines in a single draw call.
	public void renderFastLines(RenderManager mgr, float locX, float locY, float locZ, Vector3 currentVelocity)
	{
		if(bufIndexHandle == -1)
			return;
		
		ShaderProgram prog = mgr.shaderManager.getProgram(shaderName);
		mgr.bind(prog);
		
		mgr.texManager.bindTextureID(texName);
		
		mgr.matModelIdentity();
		mgr.matModelTranslate(locX, locY, locZ);
		mgr.bindTransforms();

		//lines - send the camera position relative to the system instead.
		vecScratch = mgr.getCamera().getPosition();
		// This is the camera position relative to the system origin, not a facing matrix.
		prog.setUniform(ShaderProgram.ARG_UNIFORM_VEC3_OFFSET, vecScratch.x - locX, vecScratch.y - locY, vecScratch.z - locZ);
		
		if(fastBuffersNeedUpdate)
		{
			for(int i = 0; i < _particles.length; i++)
			{
				Particle part = _particles[i];
				
				int baseCoord = i * 4;
				for(int x = 0; x < 4; x++)
				{
					int texCoord = baseCoord * 3 + (x * 3);					
					int colorCoord = baseCoord * 4 + (x * 4);
					
					if(part.alive)
					{
						switch(x)
						{
							case 0:
								arPosition[texCoord + 0] = (0.5f * part._scale.x);
								break;
							case 1:
								arPosition[texCoord + 0] = (0.5f * part._scale.x);
								// Vertices 1 and 2 get y = 1 and vertices 0 and 3 get y = 0. The
								// zero y for 0 and 3 is never written here and relies on the array
								// never holding other values there.
								arPosition[texCoord + 1] = 1.0f;
								break;
							case 2:
								arPosition[texCoord + 0] = (part._scale.x * -0.5f);
								arPosition[texCoord + 1] = 1.0f;
								break;
							case 3:
								arPosition[texCoord + 0] = (part._scale.x * -0.5f);
								break;
						}
						
						//keep track of particle's current color
						arColor[colorCoord + 0] = part._color.x;
						arColor[colorCoord + 1] = part._color.y;
						arColor[colorCoord + 2] = part._color.z;
						arColor[colorCoord + 3] = part._color.a;
						
						// All four vertices of a line get the same tail offset from the head.
						arTailDelta[texCoord + 0] = (part._tailPosition.x - part._position.x);
						arTailDelta[texCoord + 1] = (part._tailPosition.y - part._position.y);
						arTailDelta[texCoord + 2] = (part._tailPosition.z - part._position.z);
						
						//should already be in good place
						arTranslation[texCoord + 0] = part._position.x;
						arTranslation[texCoord + 1] = part._position.y;
						arTranslation[texCoord + 2] = part._position.z;
					}
					else
					{
						arPosition[texCoord + 0] = 0.0f;
						arPosition[texCoord + 1] = 0.0f;
						arPosition[texCoord + 2] = 0.0f;
					}
				}
			}
			
			fastBuffersNeedUpdate = false;
		}
		
		bufPosition.put(arPosition);
		bufPosition.rewind();
		
		bufTailDelta.put(arTailDelta);
		bufTailDelta.rewind();
		
		bufColor.put(arColor);
		bufColor.rewind();
		
		bufTranslation.put(arTranslation);
		bufTranslation.rewind();

		
		prog.setAttribute(ShaderProgram.ARG_ATTRIB_POSITION, bufPosition);
		prog.setAttribute(ShaderProgram.ARG_ATTRIB_NORMAL, bufTailDelta);
		prog.setAttribute(ShaderProgram.ARG_ATTRIB_TEXCOORD0, bufUV);
		prog.setAttribute(ShaderProgram.ARG_ATTRIB_COLOR0, bufColor);
		prog.setAttribute(ShaderProgram.ARG_ATTRIB_POSITION_BLEND, bufTranslation);
		prog.setAttribute(ShaderProgram.ARG_ATTRIB_FLOAT_SIZE, bufAngle);
		
		prog.setSample(ShaderProgram.ARG_SAMPLE_DIFFUSE, 0);
		mgr.texManager.bindTextureID(texName);
		
		GL20.gl.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, bufIndexHandle);
		GL20.gl.glDrawElements(GL20.GL_TRIANGLES, bufIndex.capacity(), GL20.GL_UNSIGNED_INT, 0);
	}
	
	public void reload(RenderManager mgr)
	{
		if(meshName != null) 
			mgr.meshManager.createMeshFromFile(meshName);
		if(texName != null)
			mgr.texManager.loadTextureFromPath(texName);
		
		// After a reload the next fast render rebuilds all arrays and the index buffer.
		deleteFastBuffers();
	}
	
	public void reset()
	{
		// enableSpawning and the spawn timers keep their values, so a burst system stays stopped
		// after a reset.
		for(int i = 0; i < _particles.length; i++)
			_particles[i].alive = false;
		_numParticles = 0;
		sTimeElapsed = 0;
	}
	
	private Vector3 orientScratch;
	protected void handleOrientation(RenderManager mgr, Vector3 currentVelocity)
	{
		//rotate the system from flowDirection onto the current velocity
		
		if(orientScratch == null)
			orientScratch = new Vector3();
		
		//rotation axis
		Vector3.crossProduct(orientScratch, flowDirection, currentVelocity);
		float lengths = (float)Math.sqrt(flowDirection.dotProduct(flowDirection) * currentVelocity.dotProduct(currentVelocity));
		if(lengths == 0)
		{
			mgr.matModelIdentity();
			return;
		}
		float cos = Math.max(-1.0f, Math.min(1.0f, currentVelocity.dotProduct(flowDirection) / lengths));
		if(orientScratch.x == 0 && orientScratch.y == 0 && orientScratch.z == 0)
		{
			//parallel directions: use any axis perpendicular to flowDirection
			if(flowDirection.y != 0 || flowDirection.z != 0)
				orientScratch.set(0, flowDirection.z, -flowDirection.y);
			else
				orientScratch.set(0, 1, 0);
		}
		orientScratch.normalize();
		
		//angle between the two directions, in degrees
		float angle = (float)Math.acos(cos) * 57.295776f;

		mgr.matModelCreateRotation(angle, orientScratch.x, orientScratch.y, orientScratch.z);
	}
	
	//for special rendering in extended methods - start of loop
	protected void renderStart(RenderManager mgr)
	{
		
	}
	
	//given the exact shader and mesh we're here to use before rendering each frame
	protected void renderStart(RenderManager mgr, ShaderProgram prog, Mesh mesh)
	{
		renderStart(mgr);
	}
	
	//end of loop
	protected void renderEnd(RenderManager mgr)
	{
		
	}
	
	//resets a particle and places it within the spawn domain or spawn ranges
	//of this ParticleSystem.
	public void particleSetup(Particle part)
	{
		part.reset();
		
		Vector3 newPos = part.getPosition();
		
		if(spawnDomain == null)
		{
			float xOffset = 0;
			float yOffset = 0;
			float zOffset = 0;
			
			//positions are relative to the system's origin
			if(spawnRangeX > 0.01f) xOffset = GlobalRand.floatRange(-spawnRangeX, spawnRangeX);
			if(spawnRangeY > 0.01f) yOffset = GlobalRand.floatRange(-spawnRangeY, spawnRangeY);
			if(spawnRangeZ > 0.01f) zOffset = GlobalRand.floatRange(-spawnRangeZ, spawnRangeZ);
			
			newPos.set(xOffset, yOffset, zOffset);
		}
		else
		{
			spawnDomain.generate(newPos);
		}
		
		// The tail starts on the head. _tailPosition exists here because part.reset() created it
		// for line systems.
		if(isLine)
		{
			part._tailPosition.x = newPos.x;
			part._tailPosition.y = newPos.y;
			part._tailPosition.z = newPos.z;
		}
		
		part.alive = true;
	}
	
	//interpolates a graph of coordinates.
	//normal color, scale interpolation is actually only one control point
	public static void vec4FromGraph(Vector4 outColor, float fell, Vector4[] colorGraph)
	{
		//find two most adjacent points, implemented with array of Vector4's
		//in rgba order
		int maxV = colorGraph.length - 1;
		
		// The graph's entries are spread evenly over the life. With 5 entries and fell 0.6, 4 *
		// 0.6 = 2.4 blends entries 2 and 3 with fract 0.4. At fell 1.0 both indices clamp to 4 and
		// fract is 0. The graph needs at least one entry.
		int whole = (int)(maxV * fell);
		
		int second = whole + 1;
		
		if(whole >= maxV)
			whole = maxV;
		// With a single entry, maxV is 0 and both indices clamp to 0.
		if(second >= maxV)
			second = maxV;
		
		float fract = maxV * fell - (float)whole;
		
		Vector4 a = colorGraph[whole];
		Vector4 b = colorGraph[second];

		float fA = 1.0f - fract;
		float fB = fract;
		
		//lerp the two with the applied fract, set new graph values.
		
		float x = (fA * a.x) + (fB * b.x);
		float y = (fA * a.y) + (fB * b.y);
		float z = (fA * a.z) + (fB * b.z);
		float alpha = (fA * a.a) + (fB * b.a);
		
		outColor.x = x;
		outColor.y = y;
		outColor.z = z;
		outColor.a = alpha;
	}
	
	private String arrayString(float[] ar)
	{
		String retVal = "[ ";
		for(int i = 0; i < ar.length; i++)
			retVal += ar[i] + ", ";
		retVal += " ]";
		return retVal;
	}
	
}
