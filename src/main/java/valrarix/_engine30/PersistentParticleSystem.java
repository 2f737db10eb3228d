package valrarix._engine30;

import java.util.Arrays;
import java.util.Comparator;

/**
 * A fixed pool of particles, all created up front. Any particle that is not alive is set up again
 * on the next update(), so the system keeps every slot in use.
 */
public class PersistentParticleSystem {

    // ----------------------------------------------
    // Particle class
    // ----------------------------------------------

    public class Particle {

        // ----------------------------------------------
        // Variables
        // ----------------------------------------------

        // These can be set by you, and then will be copied to the _ variables in update()
        public Vector3 velocity = new Vector3();
        public Vector3 scale = new Vector3();
        public Vector4 color = new Vector4();
        public float angle = 0.0f;

        // Setting it to false will make the particle system set it up again on the next update
        public boolean alive = false;

        // Don't ever change these
        protected Vector3 _position = new Vector3();
        private Vector3 _velocity = new Vector3();
        private Vector3 _scale = new Vector3();
        private Vector4 _color = new Vector4();
        private float _angle = 0.0f;

        // ----------------------------------------------
        // Getters
        // ----------------------------------------------

        // Read only
        public Vector3 getPosition() {
            return _position;
        }

        // ----------------------------------------------
        // Methods
        // ----------------------------------------------

        void reset() {
            // Color is not touched here, so a particle keeps its last color unless particleSetup
            // sets it.
            _position.set(0, 0, 0);
            velocity.set(0, 0, 0);
            scale.set(1, 1, 1);
            angle = 0;
        }

        // Call this for each frame
        public boolean update(float t) {

            // Copy over the current values
            _velocity.set(velocity);
            _scale.set(scale);
            _color.set(color);
            _angle = angle;

            // Apply the updates
            _position.add(_velocity.x * t, _velocity.y * t, _velocity.z * t);

            // Always true; the system's update() ignores the result.
            return true;
        }

        /**
         * Moves the integrated position directly, without going through velocity.
         */
        void modifyPosition(float dx, float dy, float dz) {
            _position.x += dx;
            _position.y += dy;
            _position.z += dz;
        }

        /**
         * Draws from the _ copies, so changes to the public fields only show after the next
         * update(). The mesh must already be set up by renderFrame_setup.
         */
        public void render(RenderManager renderer, ShaderProgram shader, Mesh mesh) {
            // Uniform slots: position, color, scale, angle
            shader.setUniform(ShaderProgram.ARG_UNIFORM_VEC3_TRANSLATION, _position);
            shader.setUniform(ShaderProgram.ARG_UNIFORM_COLOR0, _color);
            shader.setUniform(ShaderProgram.ARG_UNIFORM_VEC3_SCALE, _scale);
            shader.setUniform(ShaderProgram.ARG_UNIFORM_FLOAT_ANGLE, _angle);
            mesh.renderFrame_render();
        }

    }  // class Particle


    // ----------------------------------------------
    // System class
    // ----------------------------------------------

    // ----------------------------------------------
    // Settings
    // ----------------------------------------------

    protected String meshName = "plane_16x16";
    protected String shaderName = "p_basic";
    protected String texName = "fifty_percent_grey";

    protected float spawnRate = 1.0f;
    protected float spawnRateVariance = 0.2f;

    // Range of X, Y, Z, from the exact center, for the particles to spawn
    // You only need to either set "spawnDomain" OR these
    // If "spawnDomain" is set, then only that is used, and these are ignored
    protected float spawnRangeX = 0.0f;
    protected float spawnRangeY = 0.0f;
    protected float spawnRangeZ = 0.0f;

    protected GlobalRand.Domain spawnDomain = null;

    // If textures are scrolled through, this is the 0 indexed last frame
    // Will only be used if this is set higher than 0
    protected int animLastFrame = 0;
    protected float animFramerate = 20.0f;
    protected int animFrameOffset = 0; // Increase this if you want diff start positions

    // ----------------------------------------------
    // Particle management
    // ----------------------------------------------

    public boolean enableSpawning = true;
    private int _animCurrentFrame = 0; // Do not change this
    private float _animTimeElapsed = 0.0f; // Do not change this

    private final Particle[] _particles;  // Do not change any of these either

    // ----------------------------------------------
    // Particle system methods
    // ----------------------------------------------

    public PersistentParticleSystem(int maxParticles) {
        // newParticle() runs inside this constructor, so a subclass override runs before the
        // subclass's own field initializers have.
        _particles = new Particle[maxParticles];
        // Initial
        for (int i = 0; i < _particles.length; i++) {
            // Extended classes may have different variables for their particles
            _particles[i] = newParticle();
        }
    }

    // You don't need to use this, but it's useful for extending the particle classes
    public Particle newParticle() {
        return new Particle();
    }

    /**
     * Live particles advance by t. Dead ones are set up and stepped right away, so every particle
     * is alive after one call.
     */
    public void update(float t) {
        // Update stuff
        for (int i = 0; i < _particles.length; i++) {
            if (_particles[i].alive) {
                _particles[i].update(t);
            }
            else if (!_particles[i].alive) {
                // Regenerate it ourselves, since this is a continuous system
                particleSetup(_particles[i]);
                // A tiny step copies the public values into the _ fields before the first render;
                // position moves by velocity * 0.001.
                _particles[i].update(0.001f);
            }
        }
        // Update animation frame
        if (this.animLastFrame > 0) {
            // Elapsed time only grows while animation is enabled.
            _animTimeElapsed += t;
            // The frame comes from total elapsed time, not a per-frame counter. Example: 1.3s at
            // 20 fps is frame 26; with offset 0 and last frame 7, 26 % 8 gives frame 2.
            _animCurrentFrame = (int) (_animTimeElapsed * animFramerate);
            // Apply offset value
            _animCurrentFrame += this.animFrameOffset;
            // Adjust to fit within our last frame
            _animCurrentFrame %= (this.animLastFrame + 1);
        }
    }

    public void render(RenderManager renderer, Vector3 position) {
        render(renderer, position.x, position.y, position.z);
    }

    public void render(RenderManager renderer, float x, float y, float z) {

        Mesh mesh = renderer.meshManager.getMeshByName(this.meshName);
        ShaderProgram shader = renderer.shaderManager.getProgram(this.shaderName);

        renderer.bind(shader);
        renderer.texManager.bindTextureID(this.texName);

        renderer.matModelIdentity();
        renderer.matModelTranslate(x, y, z);
        renderer.bindTransforms();

        // Extended class can do stuff
        renderStart(renderer);

        // Start rendering one mesh
        mesh.renderFrame_setup(shader, _animCurrentFrame, -1, 0.0f);
        // The mesh is set up once for the current animation frame; each live particle then only
        // sets its uniforms and draws.
        for (int i = 0; i < _particles.length; i++) {
            if (_particles[i].alive) {
                _particles[i].render(renderer, shader, mesh);
            }
        }
        mesh.renderFrame_clear();

        // Extended class can do stuff
        renderEnd(renderer);
    }

    // Use this to sort all the particles by depth in relation to the viewer
    public void sort(Comparator<Particle> comparator) {
        // Reorders the pool in place, so a particle's index is not stable across sorts.
        Arrays.sort(_particles, 0, _particles.length, comparator);
    }

    /**
     * Called for every particle found not alive in update(). Overrides that pick other values
     * should still end with alive set to true.
     */
    public void particleSetup(Particle particle) {

        particle.reset();

        Vector3 random;

        // getPosition() returns the particle's own position vector, so the spawn point is written
        // straight into it.
        random = particle.getPosition();

        if (this.spawnDomain == null) {

            float x = 0, y = 0, z = 0;
            // A range of 0.01 or less pins that axis at exactly 0; otherwise the value is picked
            // between -range and range.
            if (spawnRangeX > 0.01f) {
                x = GlobalRand.floatRange(-this.spawnRangeX, this.spawnRangeX);
            }
            if (spawnRangeY > 0.01f) {
                y = GlobalRand.floatRange(-this.spawnRangeY, this.spawnRangeY);
            }
            if (spawnRangeZ > 0.01f) {
                z = GlobalRand.floatRange(-this.spawnRangeZ, this.spawnRangeZ);
            }
            random.set(x, y, z);
        } else {
            // Get random point out of custom range
            spawnDomain.generate(random);
        }

        // Extended class will probably want to pick different stuff
        particle.alive = true;
    }

    // ----------------------------------------------
    // Overridables
    // ----------------------------------------------

    // Hooks called before and after the particles are rendered
    protected void renderStart(RenderManager renderer) {
    }

    protected void renderEnd(RenderManager renderer) {

    }

}
