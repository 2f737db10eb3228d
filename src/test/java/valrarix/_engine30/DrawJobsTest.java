/*
 * Draws engine text, post effects, a Bezier path and a camera preview inside Frames.draw, then
 * checks measured sizes and that Frames.assertNoEngineErrors() passes. Each drawing lambda returns
 * true once its work is done. Two tests run outside a frame: text wrapping with a width and height
 * limit, and AudioCapture fed through the byte array set on DeviceVisualizer.outputMix.
 */
package valrarix._engine30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import device.DeviceVisualizer;

@RunWith(RobolectricTestRunner.class)
public class DrawJobsTest {
	/** The engine font's metrics give each glyph 15 of a 256-pixel atlas's 16-pixel cells. */
	private static final float GLYPH_WIDTH = (15 + 0.5f) / 16;

	@Test
	public void textIsMeasuredAndDrawnWithTheEngineFont() throws Exception {
		Frames.draw(r -> {
			final TextRender text = new TextRender("Hi", "enginefont", 256, AppContext.getContext());
			text.precache(r.rm);
			text.render(r.rm, 0, 5, 0, true);
			assertEquals(2 * GLYPH_WIDTH, text.stringWidth(), 0.0001f);
			assertEquals(256, r.rm.texManager.getTextureInfo("enginefont").width);
			return true;
		});
		Frames.assertNoEngineErrors();
	}

	@Test
	public void multiColourTextIsWrappedAndDrawnInItsColours() throws Exception {
		Frames.draw(r -> {
			final MultiColorTextRender text = new MultiColorTextRender("Hello world", "enginefont", 256, AppContext.getContext());
			text.setColorList(new Vector4[] {new Vector4(1, 0, 0, 1), new Vector4(0, 1, 0, 1)}, true);
			// Six glyphs, 5.8125 units: "Hello world" at eleven glyphs does not fit, but each
			// five-glyph word does.
			text.setMaxTextWidth(6 * GLYPH_WIDTH);
			text.precache(r.rm);
			text.render(r.rm, 0, 5, 0, false);
			// The line breaks at the space, and is as wide as its wider line, "Hello".
			assertEquals(2, text.stringHeight(), 0.0001f);
			assertEquals(5 * GLYPH_WIDTH, text.stringWidth(), 0.0001f);
			return true;
		});
		Frames.assertNoEngineErrors();
	}

	@Test
	public void textNarrowerThanOneGlyphIsWrappedAGlyphALine() {
		// The height limit of two lines bounds the wrapping.
		final TextRender text = new TextRender("Hi", "enginefont", 256, GLYPH_WIDTH / 2, 2, RuntimeEnvironment.getApplication());
		assertEquals(2, text.stringHeight(), 0.0001f);
		assertEquals(GLYPH_WIDTH, text.stringWidth(), 0.0001f);
	}

	@Test
	public void postEffectsBlurAndRaysDrawThroughTheirTargets() throws Exception {
		Frames.draw(r -> {
			final TextureManager.TextureInfo scene = r.rm.texManager.getTextureInfo("white_dot");
			// The blur targets are 64 by 32, and the result keeps the 64 width.
			final RenderPostBlur blur = new RenderPostBlur(64, 32);
			blur.reload(r.rm);
			blur.process(r.rm, scene);
			blur.bindResult();
			// Binding the result before the size check leaves it bound while the ray and blur
			// passes below draw.
			assertEquals(64, blur.getResultWidth());

			final RenderPostRays rays = new RenderPostRays(64, 32);
			rays.loadAssets(r.rm);
			rays.setRayOrigin(r.camera, new Vector3(0, 10, 0));
			rays.process(r.rm, scene);
			rays.composite(r.rm, 0.5f);

			final BlurPass pass = new BlurPass(r.rm, r.surfaceWidth(), r.surfaceHeight(), 2, 5, 5);
			pass.setSampleCounts(5, 5);
			pass.start(r.rm, GL20.GL_COLOR_BUFFER_BIT, true);
			pass.finish(r.rm, 1f, null, GL20.GL_COLOR_BUFFER_BIT, true);
			pass.renderToScreen(r.rm, 0.5f);
			return true;
		});
		Frames.assertNoEngineErrors();
	}

	@Test
	public void bezierPathIsDrawnWithItsProgram() throws Exception {
		Frames.draw(r -> {
			// A path from (0, 5, 0) to (2, 5, 0) with one control point, (1, 5, 1).
			final BezierPath path = new BezierPath(0, 5, 0, 2, 5, 0, new float[] {1, 5, 1}, false);
			path.mesh.setPathSegmentsCount(8);
			path.mesh.setUniformDisplacement(true);
			path.mesh.render(r.rm);
			// Drawing the mesh must have loaded the "curvedpath" shader program.
			assertTrue(r.rm.shaderManager.isProgram("curvedpath"));
			return true;
		});
		Frames.assertNoEngineErrors();
	}

	@Test
	public void hardwareCameraShowsItsPreviewAndTakesAPhoto() throws Exception {
		final Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		// Registers a back camera turned 90 degrees in the shadow, so the manager has a camera to
		// open.
		ShadowCamera.addCameraInfo(0, back);
		final HardwareCameraManager camera = new HardwareCameraManager(RuntimeEnvironment.getApplication());
		camera.setIsLandscape(false);
		// Filled by the listener: bitmap width and height, reported width and height, and facing.
		final int[] photo = new int[5];
		camera.setHardwareCameraListener((bitmap, width, height, facing) -> {
			photo[0] = bitmap.getWidth();
			photo[1] = bitmap.getHeight();
			photo[2] = width;
			photo[3] = height;
			photo[4] = facing;
		});

		Frames.draw(r -> {
			camera.precache(r.rm);
			camera.enableCamera();
			camera.onUpdate();
			// The lambda returns false while the preview cannot yet be bound, and the photo is
			// taken only once it can.
			if(!camera.bindPreviewAll(r.rm.shaderManager.getProgram("hardwarecamera"))) return false;
			camera.takePhoto();
			camera.onDestroy();
			return true;
		});
		// The 1280 x 960 picture, decoded at half size and turned upright; the preview's size turned
		// with it.
		assertEquals(480, photo[0]);
		assertEquals(640, photo[1]);
		assertEquals(480, photo[2]);
		assertEquals(640, photo[3]);
		assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, photo[4]);
		// onDestroy() inside the frame has turned the camera off.
		assertFalse(camera.isCameraEnabled());
		Frames.assertNoEngineErrors();
	}

	@Test
	public void audioCaptureMeasuresTheOutputMix() {
		// Each sample one step below silence (128).
		DeviceVisualizer.outputMix = new byte[] {(byte)127};
		// The raw data checked below has 128 entries.
		final AudioCapture capture = new AudioCapture(AudioCapture.TYPE_PCM, 64, RuntimeEnvironment.getApplication());
		capture.start();
		capture.refreshData();

		assertEquals(128, capture.getRawData(AudioCapture.TYPE_PCM, false).length);
		// With every sample at 127, the waveform intensity is that sample value.
		assertEquals(127f, capture.getWaveformIntensity(), 0.001f);
		// Columns of 8 rows, lit from the bottom up to 127/256 of the height: rows 4 to 7 of the image.
		final byte[] image = new byte[4 * 8 * 4];
		assertTrue(capture.getWaveformTexture(image, 4, 8, new Vector4(1, 1, 1, 1), new Vector4(0, 0, 0, 0)));
		// Pixels have 4 bytes and rows 4 pixels, so rows start every 16 bytes: byte 64 starts row
		// 4 in the lit colour, and byte 48 starts row 3 in the clear colour.
		assertEquals((byte)255, image[4 * 4 * 4]);
		assertEquals(0, image[3 * 4 * 4]);
		capture.release();
	}
}
