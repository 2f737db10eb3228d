/*
 * Runs mesh loading, skinned animation, mesh lights, particle systems and the thing manager inside
 * frames of a renderer, through Frames.draw. Model text is built in memory with text(), loaded by
 * MeshFBX or Mesh.load, then given to the mesh manager. Every job returns true after one frame,
 * and captured results are checked afterwards on the test thread. Shader programs are created
 * inside each job from the frame's render manager before anything is drawn. Most tests end with
 * Frames.assertNoEngineErrors, so an error logged under the engine's tag fails a test even when
 * its assertions pass.
 */
package valrarix._engine30;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MeshJobsTest {
	/**
	 * Lines are joined with "\n" and encoded as US-ASCII, so any non-ASCII character would become
	 * '?'.
	 */
	private static ByteArrayInputStream text(String... lines) {
		return new ByteArrayInputStream(String.join("\n", lines).getBytes(StandardCharsets.US_ASCII));
	}

	private static void createSimpleProgram(RenderManager rm) {
		// "simple" is the program name Target's shaderName uses and the one the skinned test
		// binds.
		rm.shaderManager.createProgram("simple", "simple_vs", "simple_ps");
	}

	@Test
	public void fbxTextMeshIsLoadedIntoTheMeshManager() throws Exception {
		// A one-slot array lets the lambda pass its result out, since a lambda can only capture
		// effectively final locals.
		final Mesh.Data[] loaded = new Mesh.Data[1];
		Frames.draw(r -> {
			final Mesh.Data data = MeshFBX.loadFBX(text(
					"; FBX 6.1.0 project file",
					"Objects:  {",
					"	Model: \"Model::Triangle\", \"Mesh\" {",
					"		Properties60:  {",
					"			Property: \"Lcl Scaling\", \"Lcl Scaling\", \"A+\",2,2,2",
					"			Property: \"Lcl Translation\", \"Lcl Translation\", \"A\",1,2,3",
					"		}",
					"		Vertices: 0,0,0,1,0,0,0,1,0",
					"		PolygonVertexIndex: 0,1,-3",
					"		LayerElementNormal: 0 {",
					"			Normals: 0,0,1,0,0,1,0,0,1",
					"		}",
					"		LayerElementUV: 0 {",
					"			UV: 0,0,1,0,0,1",
					"		}",
					"	}",
					"}"));
			// The name is set before createMeshFromData so the manager files the mesh under it for
			// getMeshByName.
			data.name = "fbx_triangle";
			// false and a null MeshLights; the lights test passes its MeshLights in that last
			// slot.
			final Mesh mesh = r.rm.meshManager.createMeshFromData(data, false, null);
			assertSame(mesh, r.rm.meshManager.getMeshByName("fbx_triangle"));
			// The file has no tags.
			assertFalse(mesh.hasTag("bn_root"));
			// A prefix with no matching tags gives an empty array, not null.
			assertEquals(0, mesh.getTagList("bn_").length);
			loaded[0] = data;
			return true;
		});
		final Mesh.Data data = loaded[0];
		// Scaled by 2, then moved by (1, 2, 3).
		assertArrayEquals(new float[] {1, 2, 3, 3, 2, 3, 1, 4, 3}, data.positions, 0);
		// A unit normal component of 1 is stored as the signed byte 127.
		assertArrayEquals(new byte[] {0, 0, 127, 0, 0, 127, 0, 0, 127}, data.normals);
		assertArrayEquals(new float[] {0, 0, 1, 0, 0, 1}, data.texcoords, 0);
		// The last corner, -3, is vertex 2.
		assertArrayEquals(new short[] {0, 1, 2}, data.indices);
		Frames.assertNoEngineErrors();
	}

	@Test
	public void missingMeshFileGivesTheStandInMesh() throws Exception {
		final Mesh[] mesh = new Mesh[1];
		Frames.draw(r -> {
			// An unknown name must still return a mesh rather than null.
			mesh[0] = r.rm.meshManager.getMeshByName("no_such_mesh");
			return true;
		});
		assertNotNull(mesh[0]);
	}

	@Test
	public void meshLightsDrawTheirColourBucketsInSequence() throws Exception {
		// Parsed outside the frame; only the mesh manager and shader work happen inside the job.
		final Mesh.Data data = Mesh.load("lights", text(
				"TMDL 1",
				"numframes 1",
				"vertex 3",
				"v 0 5 0",
				"v 1 5 0",
				"v 0 5 1",
				"normal 3",
				"n 0 -1 0",
				"n 0 -1 0",
				"n 0 -1 0",
				"tc 3",
				"t 0 0",
				"t 1 0",
				"t 0 1",
				"color 3",
				"c 250 0 0 255",
				"c 0 0 255 255",
				"c 255 10 0 255",
				"winding 1",
				"w 0 1 2"));
		final MeshLights lights = new MeshLights();
		lights.addBucket("red", 255, 0, 0);
		lights.addBucket("blue", 0, 0, 255);
		final MeshLights.LightController controller = new MeshLights.LightController();
		// Two one-second steps: red, then blue, each naming the bucket it lights.
		final MeshLights.LightController.Sequence sequence = controller.new Sequence(
				new float[] {1, 1}, new Vector4[] {new Vector4(1, 0, 0, 1), new Vector4(0, 0, 1, 1)}, new String[] {"red", "blue"});
		controller.addSequence(sequence);

		Frames.draw(r -> {
			r.rm.shaderManager.createProgram("lights", "simple_vs", "simple_ps");
			r.rm.meshManager.createMeshFromData(data, false, lights);
			// 1.5 s is past the first one-second step, so the sequence is in its second step; the
			// current name is checked to be "blue".
			controller.update(1.5f);
			controller.render(r.rm, lights, "white_dot", 1f, 1f);
			return true;
		});
		assertEquals("blue", sequence.getCurrentName());
		// Vertices 0 (250,0,0) and 2 (255,10,0) must both count for red, and vertex 1 (0,0,255)
		// for blue, so colours close to a bucket match, not only exact ones.
		assertTrue(ShadowLog.getLogsForTag("engine30").stream().anyMatch(item -> item.msg.equals("MeshLights bucket red found 2 matches")));
		assertTrue(ShadowLog.getLogsForTag("engine30").stream().anyMatch(item -> item.msg.equals("MeshLights bucket blue found 1 matches")));
		Frames.assertNoEngineErrors();
	}

	@Test
	public void animPlayerPosesTheBonesOfASkinnedMesh() throws Exception {
		// The base pose: one bone at the origin, facing +x with +z up.
		final Mesh.Data base = Mesh.load("skinned", text(
				"TMDL 8",
				"numframes 1",
				"numtagframes 1",
				"vertex 3",
				"v 0 5 0",
				"v 1 5 0",
				"v 0 5 1",
				"normal 3",
				"n 0 -1 0",
				"n 0 -1 0",
				"n 0 -1 0",
				"tc 3",
				"t 0 0",
				"t 1 0",
				"t 0 1",
				"skindata 3",
				"s 0 0 0 0 255 0 0 0",
				"s 0 0 0 0 255 0 0 0",
				"s 0 0 0 0 255 0 0 0",
				"winding 1",
				"w 0 1 2",
				"tag bn_root",
				"p 0 0 0 0 0 1 1 0 0"));
		// The animation: over three frames the bone moves along +x and turns a quarter about +z.
		final Mesh.Data walk = Mesh.load("walk", text(
				"TMDL 8",
				"numtagframes 3",
				"tag bn_root",
				"p 0 0 0 0 0 1 1 0 0",
				"p 1 0 0 0 0 1 0.7071068 0.7071068 0",
				"p 2 0 0 0 0 1 0 1 0"));
		// With these arguments, one 0.5 s update must reach frame 1, and a 5 s update must pass
		// the end and hold the last frame, as the asserts below expect.
		final AnimPlayer player = new AnimPlayer(0, 2, 1f, false);
		// The base pose comes first, then the animation whose tags drive the bones.
		player.setBones(base, walk);
		final int[] ends = {0};
		// Counts calls at frame 2; the test expects exactly one even after further updates past
		// the end.
		player.addCallback(2, (frame, elapsed, fraction) -> ends[0]++);

		Frames.draw(r -> {
			createSimpleProgram(r.rm);
			final Mesh mesh = r.rm.meshManager.createMeshFromData(base, false, null);
			player.update(0.5f);
			r.rm.bind(r.rm.shaderManager.getProgram("simple"));
			r.rm.renderSkinned(mesh, player);
			return true;
		});
		assertEquals(1, player.getCurrentFrame());
		final float[] rotation = new float[4];
		// Bone 0's rotation, four floats, copied into the Vector4 in buffer order.
		player.getCurrentQuatBuffer().get(0, rotation);
		final Vector3 forward = new Vector3();
		// Rotating +x by frame 1's pose must give (0.7071, 0.7071, 0), an eighth turn about +z:
		// halfway through the quarter turn.
		Quaternion.transformVector(forward, new Vector4(rotation[0], rotation[1], rotation[2], rotation[3]), new Vector3(1, 0, 0));
		assertEquals(0.7071f, forward.x, 0.001f);
		assertEquals(0.7071f, forward.y, 0.001f);
		assertEquals(0f, forward.z, 0.001f);
		final float[] position = new float[3];
		player.getCurrentPosBuffer().get(0, position);
		// Bone 0 is at frame 1's position, (1,0,0).
		assertArrayEquals(new float[] {1, 0, 0}, position, 0.001f);

		// Past the end the player holds the last frame's pose and tells of the end once.
		player.update(5f);
		// A further update after the end must not fire the frame-2 callback a second time.
		player.update(0.5f);
		player.getCurrentPosBuffer().get(0, position);
		// (2,0,0) is frame 2's position, held past the end.
		assertArrayEquals(new float[] {2, 0, 0}, position, 0.001f);
		assertEquals(1, ends[0]);
		Frames.assertNoEngineErrors();
	}

	/** A burst of four particles that rise along +z for two seconds. */
	static class Sparks extends ParticleSystem {
		Sparks() {
			// Four particles appear at once, not spread over time.
			spawnBurst = 4;
		}

		@Override
		public void particleSetup(Particle part) {
			super.particleSetup(part);
			// Start and end velocity are equal, so speed stays at 1 along +z for the whole life.
			part.startVelocity.set(0, 0, 1);
			part.destVelocity.set(0, 0, 1);
			part.lifetime = 2;
		}
	}

	@Test
	public void particleSystemSpawnsMovesDrawsAndRetiresItsParticles() throws Exception {
		final Sparks sparks = new Sparks();
		Frames.draw(r -> {
			r.rm.shaderManager.createProgram("p_basic", "particle_basic_vs", "particle_basic_ps");
			sparks.reload(r.rm);
			// Two 0.5 s updates make 1 s in all, yet z is checked at 0.5 at speed 1, so only the
			// second update moves the burst.
			sparks.update(0.5f);
			sparks.update(0.5f);
			assertEquals(4, sparks.getNumParticles());
			assertEquals(0.5f, sparks._particles[0].getPosition().z, 0.001f);
			sparks.render(r.rm, 0, 20, 0);
			// Each particle's age reaches at least 2.5 s, past its 2 s lifetime, so none may
			// remain.
			sparks.update(2f);
			assertEquals(0, sparks.getNumParticles());
			// After reload and render, this mesh must be loaded and this texture must have loaded
			// without error.
			assertTrue(r.rm.meshManager.isLoaded("plane_16x16"));
			assertFalse(r.rm.texManager.getTextureInfo("white_dot").errorDuringLoad);
			return true;
		});
		Frames.assertNoEngineErrors();
	}

	/** Three particles that drift along +x, drawn with the default texture; keeps each particle it sets up. */
	static class Drift extends PersistentParticleSystem {
		final List<Particle> setUp = new ArrayList<>();

		Drift() {
			// Three slots, each always holding a particle.
			super(3);
		}

		@Override
		public void particleSetup(Particle particle) {
			super.particleSetup(particle);
			particle.velocity.set(1, 0, 0);
			// Records every particle passed to setup, refills included; the test counts these.
			setUp.add(particle);
		}
	}

	/** Native graphics, as on a device: a texture that no resource or file holds fails to load. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void persistentParticlesKeepEverySlotInPlay() throws Exception {
		final Drift drift = new Drift();
		Frames.draw(r -> {
			r.rm.shaderManager.createProgram("p_basic", "particle_basic_vs", "particle_basic_ps");
			// Both updates run in the frame before render, so the particles exist and have moved
			// when drawn.
			drift.update(0.5f);
			drift.update(0.5f);
			drift.render(r.rm, 0, 20, 0);
			return true;
		});
		// Only one setup per slot while all particles stay alive.
		assertEquals(3, drift.setUp.size());
		// Set up with a step of 0.001 s, then moved for 0.5 s.
		assertEquals(0.501f, drift.setUp.get(0).getPosition().x, 0.0001f);

		// Killing one particle must make the next update refill its slot, so setUp grows from 3 to
		// 4.
		drift.setUp.get(0).alive = false;
		drift.update(0.5f);
		assertEquals(4, drift.setUp.size());
		Frames.assertNoEngineErrors();
	}

	/** Counts its updates and keeps the strength of the last touch. */
	static class Target extends Thing {
		int updates;
		float touchStrength = -1;

		Target(float x, float y, float z) {
			// The camera looks along +y, so an origin at y = 5 with x = 0 is straight ahead at the
			// screen centre.
			origin.set(x, y, z);
			meshName = "plane_2x2";
			shaderName = "simple";
			touch_isTouchable = true;
			// Touches within 0.2 of the origin count as hits.
			touch_radius = 0.2f;
		}

		@Override
		public void update(float t) {
			super.update(t);
			updates++;
		}

		@Override
		protected void onTouch(float fromX, float fromY, float strength, int ORIENTATION) {
			touchStrength = strength;
		}
	}

	@Test
	public void thingManagerUpdatesDrawsAndTouchesItsThings() throws Exception {
		final ThingManager things = new ThingManager(4);
		final Target centre = new Target(0, 5, 0);
		final Target brief = new Target(3, 5, 0);
		// Lives 0.5 s, so the first 1 s update outlives it.
		brief.sLifetime = 0.5f;
		things.add(centre);
		things.add(brief);

		Frames.draw(r -> {
			createSimpleProgram(r.rm);
			things.update(1f);
			// Two updates: centre is updated twice, and brief is removed after its 0.5 s lifetime.
			things.update(1f);
			things.render(r.rm);
			// A touch at the exact screen centre lands on centre's origin; full strength 1 is
			// expected there. The last argument is the orientation.
			assertTrue(things.checkTouch(r.surfaceWidth() / 2f, r.surfaceHeight() / 2f, r.surfaceWidth(), r.surfaceHeight(), 0));
			return true;
		});
		assertEquals(2, centre.updates);
		assertEquals(1, things.count());
		// A removed thing has its owner cleared.
		assertNull(brief.owner);
		assertEquals(1f, centre.touchStrength, 0.01f);
		Frames.assertNoEngineErrors();
	}
}
