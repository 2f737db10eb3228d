/*
 * Loads textures through TextureManager from several sources and checks the sizes it reports, the
 * filters it sets, unloading and reloading, the image cache and LargeImage tiling. Test files are
 * written to the application's files directory before drawing; GL work runs inside Frames.draw,
 * whose callback gets the renderer r, and Frames.assertNoEngineErrors is checked afterwards. The
 * callback returns false to ask for another frame and true when done, which the precache test uses
 * to see one texture loaded per frame.
 */
package valrarix._engine30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.opengl.GLES20;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Test data: a 4x4 single-level ETC1 KTX is written here; res/raw of the tests holds a 4x4 DXT1
 * DDS (dds_checker_dds) and a 2x2 TGA (tga_checker).
 */
@RunWith(RobolectricTestRunner.class)
public class TextureJobsTest {
	/** A KTX file of one 4x4 ETC1 image, one mip level, as the files/ source "<name>.ktx". */
	private static void writeKtx(String name) throws IOException {
		// 64 header bytes (12-byte identifier, endianness word, 12 header fields of 4 bytes), then
		// the 4-byte image size and one 8-byte ETC1 block, which covers a 4x4 image.
		final ByteBuffer ktx = ByteBuffer.allocate(64 + 4 + 8).order(ByteOrder.LITTLE_ENDIAN);
		ktx.put(new byte[] {(byte)0xAB, 'K', 'T', 'X', ' ', '1', '1', (byte)0xBB, '\r', '\n', 0x1A, '\n'});
		ktx.putInt(0x04030201);
		// glType, glTypeSize, glFormat, glInternalFormat (ETC1_RGB8_OES), glBaseInternalFormat
		ktx.putInt(0).putInt(1).putInt(0).putInt(0x8D64).putInt(GLES20.GL_RGB);
		// width, height, depth, array elements, faces, mip levels, key/value bytes
		ktx.putInt(4).putInt(4).putInt(0).putInt(0).putInt(1).putInt(1).putInt(0);
		// Image size 8, followed by the block's 8 bytes, all zero.
		ktx.putInt(8).putLong(0);
		// Named "<name>.ktx" in the files directory, where the lookup by name finds it.
		try(OutputStream out = RuntimeEnvironment.getApplication().openFileOutput(name + ".ktx", Context.MODE_PRIVATE)) {
			out.write(ktx.array());
		}
	}

	private static String writeJpeg(String fileName, int width, int height) throws IOException {
		final Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// A solid colour, since only the size of the result is checked.
		photo.eraseColor(Color.rgb(200, 120, 40));
		final File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), fileName);
		try(OutputStream out = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The full path is what copyImageToCache and setPathDataSource take.
		return file.getPath();
	}

	private static void assertSizes(int width, int height, int originalWidth, int originalHeight, TextureManager.TextureInfo info) {
		assertFalse(info.errorDuringLoad);
		assertEquals(width, info.width);
		assertEquals(height, info.height);
		assertEquals(originalWidth, info.originalWidth);
		assertEquals(originalHeight, info.originalHeight);
	}

	@Test
	public void texturesLoadByNameFromEachSource() throws Exception {
		writeKtx("ktx_checker");
		final Bitmap photo = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
		// The bitmap is 100 x 50; the lookup below expects it back as 128 x 64 with the original
		// size kept.
		assertTrue(TextureManager.copyBitmapToCache(RuntimeEnvironment.getApplication(), photo, "cached_photo"));

		Frames.draw(r -> {
			final TextureManager textures = r.rm.texManager;
			// The KTX comes from the file written above, the DDS and TGA from the test raw
			// resources.
			assertSizes(4, 4, 4, 4, textures.getTextureInfo("ktx_checker"));
			assertSizes(4, 4, 4, 4, textures.getTextureInfo("dds_checker"));
			assertSizes(16, 16, 16, 16, textures.getTextureInfo("white_dot"));
			assertSizes(2, 2, 2, 2, textures.getTextureInfo("tga_checker"));
			// Cached at 128 x 64, the powers of two nearest to its size and ratio.
			assertSizes(128, 64, 100, 50, textures.getTextureInfo("cached_photo"));
			return true;
		});
		Frames.assertNoEngineErrors();
	}

	@Test
	public void unloadedTextureIsLoadedAgainOnItsNextLookup() throws Exception {
		Frames.draw(r -> {
			final TextureManager textures = r.rm.texManager;
			// Loaded, then kept in the one-entry lookup cache; unloaded by an equal string.
			textures.getTextureInfo("white_dot");
			textures.getTextureInfo("white_dot");
			assertTrue(textures.unload(new String("white_dot")));
			// Looking up after the unload loads the texture again rather than returning the
			// unloaded entry.
			assertFalse(textures.getTextureInfo("white_dot").errorDuringLoad);
			assertTrue(textures.isLoaded("white_dot"));
			return true;
		});
		Frames.assertNoEngineErrors();
	}

	@Test
	public void singleLevelCompressedTexturesAreNotMipmapFiltered() throws Exception {
		writeKtx("ktx_checker");
		// Filled inside the frame callback and read after draw returns, one slot per texture.
		final int[] filters = new int[2];
		Frames.draw(r -> {
			r.rm.texManager.bindTextureID("ktx_checker");
			GL20.gl.glGetTexParameteriv(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MIN_FILTER, filters, 0);
			r.rm.texManager.bindTextureID("dds_checker");
			GL20.gl.glGetTexParameteriv(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MIN_FILTER, filters, 1);
			return true;
		});
		// Plain linear minification, not a mipmap mode, for both single-level compressed files.
		assertEquals(GL20.GL_LINEAR, filters[0]);
		assertEquals(GL20.GL_LINEAR, filters[1]);
	}

	@Test
	public void imageCacheKeepsAPowerOfTwoCopyAndTheOriginalSize() throws IOException {
		final Context context = RuntimeEnvironment.getApplication();
		final String path = writeJpeg("photo.jpg", 300, 200);
		assertTrue(TextureManager.copyImageToCache(context, path, "photo"));

		final int[] size = new int[2];
		final int[] originalSize = new int[2];
		final Bitmap cached = TextureManager.loadCachedImage(context, "photo", size, originalSize, false);
		assertNotNull(cached);
		// The 300 x 200 photo is stored as 256 x 128, while originalSize keeps 300 x 200.
		assertEquals(256, cached.getWidth());
		assertEquals(128, cached.getHeight());
		assertEquals(300, originalSize[0]);
		assertEquals(200, originalSize[1]);
	}

	/** Tiles of at most 64 pixels a side. */
	static class SmallTiledImage extends LargeImage {
		SmallTiledImage(String name) {
			super(name);
		}

		@Override
		protected int getMaxTextureDimension() {
			// Caps each tile texture at 64 pixels so a small test image still splits into several
			// tiles.
			return 64;
		}
	}

	@Test
	public void largeImageIsCachedAsEtc1TilesAndLoadedTileByTile() throws Exception {
		AppContext.setContext(RuntimeEnvironment.getApplication());
		final LargeImage image = new SmallTiledImage("panorama");
		// One row by three columns, which the dimension getters report back after caching.
		image.setMaxDimensions(1, 3);
		image.setPathDataSource(writeJpeg("panorama.jpg", 300, 100));
		// Caches the JPEG as tiles under the name "panorama".
		assertTrue(image.cacheImage(null));
		assertEquals(1, image.getImageRowDimension());
		assertEquals(3, image.getImageColumnDimension());

		// A new instance with the same name and no data source, so load has only the cache to
		// read.
		final LargeImage cached = new SmallTiledImage("panorama");
		Frames.draw(r -> {
			cached.load(r.rm.texManager);
			for(int column = 0; column < 3; column++) {
				// Each 100 x 100 region is decoded at half size, then scaled to 64 x 64.
				assertSizes(64, 64, 100, 100, cached.getTextureInfo(r.rm.texManager, 0, column));
			}
			return true;
		});
		Frames.assertNoEngineErrors();
	}

	@Test
	public void largeImageOfAMirroredPhotoIsCached() throws Exception {
		AppContext.setContext(RuntimeEnvironment.getApplication());
		final String path = writeJpeg("mirrored.jpg", 100, 100);
		final ExifInterface exif = new ExifInterface(path);
		// Sets an EXIF orientation that mirrors the image, so caching has to handle it.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_FLIP_HORIZONTAL));
		exif.saveAttributes();
		final LargeImage image = new SmallTiledImage("mirrored");
		image.setPathDataSource(path);
		assertTrue(image.cacheImage(null));
	}

	@Test
	public void precacheQueueLoadsOneTextureAFrame() throws Exception {
		final RenderPrecacheQueue queue = new RenderPrecacheQueue();
		queue.requestTexture("white_dot");
		queue.requestTexture("enginefont", false, true);
		final int[] frame = {0};
		Frames.draw(r -> {
			final TextureManager textures = r.rm.texManager;
			// First frame: process loads only the first request and returns true.
			if(0 == frame[0]++) {
				assertTrue(queue.process(r.rm));
				assertTrue(textures.isLoaded("white_dot"));
				assertFalse(textures.isLoaded("enginefont"));
				return false;
			}
			// Second frame: process loads the font and returns false.
			assertFalse(queue.process(r.rm));
			assertSizes(256, 256, 256, 256, textures.getTextureInfo("enginefont"));
			return true;
		});
	}
}
