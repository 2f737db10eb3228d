/*
 * Splits one large image into a grid of tiles small enough for a texture, compresses each tile to
 * ETC1 in app-private files, and later loads tiles as textures on demand through a TextureManager.
 * Attaching a data source (content URI, URL stream or file path) measures the image and picks the
 * grid, and cacheImage then decodes, scales, compresses and writes every tile plus a config file
 * with the version, size, grid and per-tile sizes. The constructor reads that config from the
 * private cache or from a bundled raw resource or asset, so a later instance can bind tiles
 * without any data source. Texture names and file names share the same format strings, and the
 * version field (1 or 2) picks which set is used. Row and column limits must be set before the
 * data source, because initDataSource reads them.
 */
package valrarix._engine30;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.opengl.ETC1Util;
import android.opengl.GLES20;
import android.os.Build;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

public class LargeImage {
	/**
	 * Receives progress fractions from cacheImage, starting at 0 and finishing with a final 1.0.
	 */
	public interface OnCacheProgressUpdatedListener {
		void onCacheProgressUpdated(float progress);
	}
	
	/**
	 * Written as the first int of a version-2 config, and restored by loadFromCache and
	 * loadFromPath before probing or after a failed read.
	 */
	private static final int VERSION = 2;
	/**
	 * Version-1 names put the image name after a prefix and keep per-tile sizes in separate
	 * per-tile config files; the two %d slots are row, then column.
	 */
	private static final String CONFIG_FILE_FORMAT = "largeimage_%s_config";
	private static final String IMAGE_CONFIG_FILE_FORMAT = "largeimage_%s_%d_%d_config";
	private static final String IMAGE_FILE_FORMAT = "largeimage_%s_%d_%d";
	/**
	 * Version-2 names put the image name first, and one config holds every tile's sizes; the tile
	 * format doubles as the texture name given to the TextureManager.
	 */
	private static final String CONFIG_FILE_V2_FORMAT = "%s_largeimage";
	private static final String IMAGE_FILE_V2_FORMAT = "%s_largeimage_%d_%d";

	/**
	 * Pixel cap per tile side, read only through getMaxTextureDimension so a subclass can change
	 * it.
	 */
	private final static int MAX_TEXTURE_DIMENSION = 1024;
	
	private int version = VERSION;
	private final String name;
	/**
	 * Zero means no limit on the tile count per side; only positive values take effect.
	 */
	private int maxRows = 0;
	private int maxColumns = 0;
	/**
	 * When positive, these replace the computed grid size outright.
	 */
	private int fixedRows = 0;
	private int fixedColumns = 0;
	private DataAccess dataAccess = null;
	
	private int width;
	private int height;
	/**
	 * Grid size in tiles; initDataSource never sets either below 1.
	 */
	private int imageRowDimension = 1;
	private int imageColumnDimension = 1;

	/**
	 * Indexed [column][row], the reverse of the row-then-column order of the method parameters.
	 */
	private LargeImagePartInfo[][] infos = null;
	/**
	 * Per tile: [0] scaled width, [1] scaled height, [2] source region width, [3] source region
	 * height.
	 */
	private int[][][] imageDimensions = null;
	
	/**
	 * SDK 10 is the first level with BitmapRegionDecoder, which every data source uses; a missing
	 * config leaves a zero-size 1x1 grid.
	 */
	public LargeImage(String name) {
		if(Build.VERSION.SDK_INT < 10)
			throw new RuntimeException("LargeImage requires SDK 10 or better!");

		this.width = 0;
		this.height = 0;
		this.name = name;
		
		if(!loadFromCache())
			loadFromPath();
	}
	
	public String getName() { return name; }
	
	public int getWidth() { return width; }
	public int getHeight() { return height; }
	
	public int getImageRowDimension() { return imageRowDimension; }
	public int getImageColumnDimension() { return imageColumnDimension; }
	
	/**
	 * Only consulted by initDataSource, so call this before setting a data source.
	 */
	public void setMaxDimensions(int rows, int columns) {
		this.maxRows = rows;
		this.maxColumns = columns;
	}
	
	public void setFixedDimensions(int rows, int columns) {
		this.fixedRows = rows;
		this.fixedColumns = columns;
	}
	
	public void setContentDataSource(Context context, Uri uri) {
		initDataSource(new ContentAccess(context, uri));
	}
	
	public void setUriDataSource(Uri uri) {
		initDataSource(new UriAccess(uri));
	}
	
	public void setPathDataSource(String path) {
		initDataSource(new PathAccess(path));
	}
	
	/**
	 * Out-of-range indices are ignored without error; otherwise the tile is loaded if needed and
	 * bound under the same name load registered it with.
	 */
	public void bind(TextureManager textureManager, int imageRow, int imageColumn) {
		if(imageRow < 0 || imageRow > this.imageRowDimension - 1)
			return;
		
		if(imageColumn < 0 || imageColumn > this.imageColumnDimension - 1)
			return;
		
		load(textureManager, imageRow, imageColumn);
		
		TextureManager.TextureInfo textureInfo;
		if(version == 1) {
			textureInfo = textureManager.getTextureInfo(
					String.format(Locale.US, IMAGE_FILE_FORMAT,
							name, imageRow, imageColumn));
		} else {
			textureInfo = textureManager.getTextureInfo(
					String.format(Locale.US, IMAGE_FILE_V2_FORMAT,
							name, imageRow, imageColumn));
		}
		
		GL20.gl.glBindTexture(textureInfo.glType, textureInfo.glID);
	}
	
	public TextureManager.TextureInfo getTextureInfo(TextureManager textureManager, int imageRow, int imageColumn) {

		if(imageRow < 0 || imageRow > this.imageRowDimension - 1)
			return null;
		
		if(imageColumn < 0 || imageColumn > this.imageColumnDimension - 1)
			return null;

		load(textureManager, imageRow, imageColumn);
		
		if(version == 1) {
			return textureManager.getTextureInfo(
					String.format(Locale.US, IMAGE_FILE_FORMAT,
							name, imageRow, imageColumn));
		} else {
			return textureManager.getTextureInfo(
					String.format(Locale.US, IMAGE_FILE_V2_FORMAT,
							name, imageRow, imageColumn));
		}
	}
	
	public void cacheImage() {
		cacheImage(null);
	}
	
	/**
	 * Tiles are cut column by column with rows inner; the config file is written only after every
	 * tile has succeeded, so a partly failed run leaves no config for the constructor to find.
	 */
	public boolean cacheImage(OnCacheProgressUpdatedListener listener) {
		boolean success = false;
		float progress;
		if(listener != null)
			listener.onCacheProgressUpdated(0.0f);

		if(dataAccess != null) {
			// Denominator is tile count plus one, so tile progress stays below 1 and the last
			// share covers the config write. Example: a 2x3 grid gives 7, and the tile at c=1, r=1
			// with 2 rows starts at 3/7 and spans 1/7.
			progress = (float)(imageRowDimension * imageColumnDimension + 1);
			// Fresh per-tile size table that saveRegion fills in as it writes each tile.
			imageDimensions = new int[imageColumnDimension][imageRowDimension][4];

			int xPos = 0;
			int yPos;
			
			int regionWidth;
			int regionHeight;
			
			boolean error = false;
			for(int c = 0; c < imageColumnDimension; c++) {
				regionWidth = (int)Math.ceil((float)width / (float)imageColumnDimension);
				yPos = 0;

				for(int r = 0; r < imageRowDimension; r++) {
					regionHeight = (int)Math.ceil((float)height / (float)imageRowDimension);

					if(regionWidth > width - xPos)
						regionWidth = width - xPos;

					if(regionHeight > height - yPos)
						regionHeight = height - yPos;

					// Passes this tile's starting fraction and its share so saveRegion can report
					// progress inside the tile.
					success = saveRegion(r, c, regionWidth, regionHeight, xPos, yPos, listener, (c * imageRowDimension + r) / progress, 1 / progress);

					yPos += regionHeight;
					if(listener != null)
						listener.onCacheProgressUpdated((c * imageRowDimension + r + 1) / progress);

					// A failed tile stops both loops and skips the config write.
					if(!success) {
						error = true;
						break;
					}
				}

				xPos += regionWidth;
				if(error)
					break;
			}

			if(!error) {
				FileOutputStream fos = null;
				DataOutputStream dos = null;
				try {
					// Version 1 stores only four ints with no version number, matching the four
					// reads in loadFromCache's version-1 branch.
					if(version == 1)
						fos = AppContext.getContext().openFileOutput(String.format(Locale.US, CONFIG_FILE_FORMAT, name), Context.MODE_PRIVATE);
					else
						fos = AppContext.getContext().openFileOutput(String.format(Locale.US, CONFIG_FILE_V2_FORMAT, name), Context.MODE_PRIVATE);
					dos = new DataOutputStream(fos);
					if(version == 1) {
						dos.writeInt(width);
						dos.writeInt(height);
						dos.writeInt(imageRowDimension);
						dos.writeInt(imageColumnDimension);
					} else {
						dos.writeInt(version);
						dos.writeInt(width);
						dos.writeInt(height);
						dos.writeInt(imageRowDimension);
						dos.writeInt(imageColumnDimension);

						// Rows outer, columns inner; loadFromStream reads in exactly this order.
						for(int r = 0; r < imageRowDimension; r++) {
							for(int c = 0; c < imageColumnDimension; c++) {
								dos.writeInt(imageDimensions[c][r][0]);
								dos.writeInt(imageDimensions[c][r][1]);
								dos.writeInt(imageDimensions[c][r][2]);
								dos.writeInt(imageDimensions[c][r][3]);
							}
						}
					}

					success = true;
				} catch(Exception ignored) {
					success = false;
				} finally {
					// Closing the DataOutputStream also closes the file stream, so only one of
					// them is closed.
					try {
						if(dos != null)
							dos.close();
						else if(fos != null)
							fos.close();
					} catch(Exception ignored) {}
				}
			}
		} else
			success = false;

		// The final 1.0 is reported whether or not caching succeeded.
		if(listener != null)
			listener.onCacheProgressUpdated(1.0f);
		
		return success;
	}
	
	public void load(TextureManager textureManager) {
		load(textureManager, false);
	}
	
	/**
	 * Requests every tile; each one is uploaded by the TextureManager through its own loader.
	 */
	public void load(TextureManager textureManager, boolean requireAlphaChannel) {
		for(int r = 0; r < imageRowDimension; r++) {
			for(int c = 0; c < imageColumnDimension; c++) {
				load(textureManager, r, c, requireAlphaChannel);
			}
		}
	}
	
	public void load(TextureManager textureManager, int imageRow, int imageColumn) {
		load(textureManager, imageRow, imageColumn, false);
	}
	
	/**
	 * Creates the info grid and the tile's loader lazily; in version 2 the loader constructor
	 * reads imageDimensions, so the config must already be loaded.
	 */
	public void load(TextureManager textureManager, int imageRow, int imageColumn, boolean requireAlphaChannel) {
		if(infos == null || infos[imageColumn][imageRow] == null) {
			if(infos == null)
				infos = new LargeImagePartInfo[imageColumnDimension][imageRowDimension];
			
			infos[imageColumn][imageRow] = new LargeImagePartInfo();
			infos[imageColumn][imageRow].textureLoader = new TextureLoaderLargeImage(this.name, imageRow, imageColumn);
		}
		
		// The loaded flag is set once the request is made, whatever its outcome, so later calls
		// skip the tile until unload clears it.
		if(!infos[imageColumn][imageRow].loaded) {
			if(version == 1)
				textureManager.loadTextureFromTextureLoader(
					String.format(Locale.US, IMAGE_FILE_FORMAT, name, imageRow, imageColumn),
					false,
					requireAlphaChannel,
					infos[imageColumn][imageRow].textureLoader);
			else
				textureManager.loadTextureFromTextureLoader(
					String.format(Locale.US, IMAGE_FILE_V2_FORMAT, name, imageRow, imageColumn),
					false,
					requireAlphaChannel,
					infos[imageColumn][imageRow].textureLoader);
				
			infos[imageColumn][imageRow].loaded = true;
		}
	}
	
	/**
	 * Frees each tile texture by name and clears the flags so the next load requests them again,
	 * keeping the existing loaders.
	 */
	public void unload(TextureManager textureManager) {
		for(int r = 0; r < imageRowDimension; r++) {
			for(int c = 0; c < imageColumnDimension; c++) {
				if(version == 1)
					textureManager.unload(String.format(Locale.US, IMAGE_FILE_FORMAT, name, r, c));
				else
					textureManager.unload(String.format(Locale.US, IMAGE_FILE_V2_FORMAT, name, r, c));
					
				if(infos != null && infos[c][r] != null)
					infos[c][r].loaded = false;
			}
		}
	}
	
	/**
	 * Deletes the config for the current version and every tile file, using the grid size held
	 * right now.
	 */
	public void deleteCache() {
		if(version == 1)
			AppContext.getContext().deleteFile(String.format(Locale.US, CONFIG_FILE_FORMAT, name));
		else
			AppContext.getContext().deleteFile(String.format(Locale.US, CONFIG_FILE_V2_FORMAT, name));
		
		for(int r = 0; r < imageRowDimension; r++) {
			for(int c = 0; c < imageColumnDimension; c++) {
				deleteCachedImage(r, c);
			}
		}
	}

	protected int getMaxTextureDimension() { return MAX_TEXTURE_DIMENSION; }
	
	/**
	 * A null source is stored but leaves size and grid unchanged. A failed measurement resets to a
	 * zero-size 1x1 grid.
	 */
	protected final void initDataSource(DataAccess dataAccess) {
		this.dataAccess = dataAccess;
		if(this.dataAccess == null)
			return;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		if(this.dataAccess.getDimensions(options)) {
			width = options.outWidth;
			height = options.outHeight;
	
			if(fixedRows > 0)
				imageRowDimension = fixedRows;
			else {
				imageRowDimension = 1;
				// Adds rows until the integer height per row fits the cap. Example: height 3000
				// with cap 1024 gives 3000, 1500, then 1000, so 3 rows; with maxRows 2 the loop
				// backs off to 2 rows, and saveRegion downsamples the 1500-pixel tiles.
				while((height / imageRowDimension) > getMaxTextureDimension()) {
					imageRowDimension++;
					
					if(maxRows > 0 && imageRowDimension > maxRows) {
						imageRowDimension--;
						break;
					}
				}
			}
			
			if(fixedColumns > 0)
				imageColumnDimension = fixedColumns;
			else {
				imageColumnDimension = 1;
				while((width / imageColumnDimension) > getMaxTextureDimension()) {
					imageColumnDimension++;
					
					if(maxColumns > 0 && imageColumnDimension > maxColumns) {
						imageColumnDimension--;
						break;
					}
				}
			}
		} else {
			width = 0;
			height = 0;
			imageRowDimension = 1;
			imageColumnDimension = 1;
		}
	}

	protected void deleteCachedImage(int imageRow, int imageColumn) {
		if(version == 1) {
			AppContext.getContext().deleteFile(String.format(Locale.US, IMAGE_CONFIG_FILE_FORMAT,
					name, imageRow, imageColumn));
			
			AppContext.getContext().deleteFile(String.format(Locale.US, IMAGE_FILE_FORMAT,
					name, imageRow, imageColumn));
		} else
			AppContext.getContext().deleteFile(String.format(Locale.US, IMAGE_FILE_V2_FORMAT,
					name, imageRow, imageColumn));
	}
	
	/**
	 * Subclasses measure the image and decode a rectangle; the base class adds downsampling and
	 * power-of-two scaling.
	 */
	protected abstract class DataAccess {
		public abstract boolean getDimensions(BitmapFactory.Options options);
		protected abstract Bitmap getBitmapRegion(Rect rectRegion, BitmapFactory.Options options) throws IOException;
		
		/**
		 * Returns the power of two up to maxPowerOfTwo nearest to num, and 0 if maxPowerOfTwo is
		 * not positive. Example: 700 with cap 1024 gives 512 (off by 188 against 324); because the
		 * test is strict, a tie such as 768 keeps the smaller 512.
		 */
		protected final int closestPowerOfTwo(int num, int maxPowerOfTwo) {
			int result = 0;
			
			if(maxPowerOfTwo > 0) {
				for(int p = 1; p <= maxPowerOfTwo; p *= 2) {
					if(Math.abs(num - p) < Math.abs(num - result))
						result = p;
				}
			}
			
			return result;
		}
		
		public Bitmap getPowerOfTwoBitmapForRegion(int width, int height, int left, int top,
			OnCacheProgressUpdatedListener listener, float progressStart, float progressFactor) throws IOException {
			
			Rect rectRegion = new Rect(left, top, left + width, top + height);
			
			// Smallest integer sample size that brings both sides within the cap. Example: a
			// 1500x834 region gives 2, for about 750x417.
			int newSize = 1;
			while(width / newSize > LargeImage.this.getMaxTextureDimension() ||
					height / newSize > LargeImage.this.getMaxTextureDimension())
				newSize++;

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = newSize;
			
			Bitmap region = getBitmapRegion(rectRegion, options);
			int closestPow2Width = 0;
			int closestPow2Height = 0;
			
			if(region == null)
				return null;
			
			// Reports the midpoint of the share handed in once decoding is done.
			if(listener != null)
				listener.onCacheProgressUpdated(progressStart + (progressFactor * 0.5f));
			
			// The longer side is snapped first and the other side scaled by the same ratio before
			// snapping. Example: 750x417 snaps to 512, 417 times 0.683 gives 284, which snaps to
			// 256, for 512x256.
			if(region.getWidth() > region.getHeight()){
				closestPow2Width = closestPowerOfTwo(region.getWidth(),
						LargeImage.this.getMaxTextureDimension());
				float newRatio = (float)closestPow2Width / (float)region.getWidth();
				closestPow2Height = closestPowerOfTwo((int)((float)region.getHeight() * newRatio),
						LargeImage.this.getMaxTextureDimension());
			} else{
				closestPow2Height = closestPowerOfTwo(region.getHeight(), LargeImage.this.getMaxTextureDimension());
				float newRatio = (float)closestPow2Height / (float)region.getHeight();
				closestPow2Width = closestPowerOfTwo((int)((float)region.getWidth() * newRatio),
						LargeImage.this.getMaxTextureDimension());
			}

			// Rescales only when a side changes, and recycles the decoded bitmap after copying it.
			if(closestPow2Width != region.getWidth() || closestPow2Height != region.getHeight()) {
				Bitmap newRegion = Bitmap.createScaledBitmap(region, closestPow2Width, closestPow2Height, true);
				region.recycle();
				region = newRegion;
			}
			
			return region;
		}
	}
	
	private class ContentAccess extends DataAccess {
		private final Context context;
		private final Uri uri;
		
		public ContentAccess(Context context, Uri uri) {
			super();
			this.context = context;
			this.uri = uri;
		}

		/**
		 * Reads bounds only and restores the caller's inJustDecodeBounds flag; returns true only
		 * when the descriptor opened.
		 */
		@Override
		public boolean getDimensions(BitmapFactory.Options options) {
			AssetFileDescriptor textureFd = null;
			boolean res = false;
			
			boolean preDecode = options.inJustDecodeBounds;
			options.inJustDecodeBounds = true;
			
			try {
				textureFd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
				if(textureFd != null) {
					BitmapFactory.decodeFileDescriptor(textureFd.getFileDescriptor(), null, options);
					res = true;
				}
			} catch(Exception ignored) {
			} finally {
				try {
					if(textureFd != null)
						textureFd.close();
				} catch(Exception ignored) {}
			}
			
			options.inJustDecodeBounds = preDecode;
			
			return res;
		}

		@Override
		protected Bitmap getBitmapRegion(Rect rectRegion, BitmapFactory.Options options) throws IOException {
			AssetFileDescriptor textureFd = null;
			Bitmap bitmap = null;
			
			try {
				textureFd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
				if(textureFd != null)
					bitmap = BitmapRegionDecoder.newInstance(textureFd.getFileDescriptor(), true).decodeRegion(
							rectRegion, options);
			} catch (FileNotFoundException ignored) {
			} finally {
				try {
					if(textureFd != null)
						textureFd.close();
				} catch(Exception ignored) {}
			}
			
			return bitmap;
		}
	}
	
	private class UriAccess extends DataAccess {
		private final Uri uri;
		
		public UriAccess(Uri uri) {
			super();
			this.uri = uri;
		}
		
		@Override
		public boolean getDimensions(BitmapFactory.Options options) {
			boolean preDecode = options.inJustDecodeBounds;
			options.inJustDecodeBounds = true;
			
			InputStream in = null;
			boolean success = true;
			
			// A URL stream can be read only once, so each call opens its own stream; any failure
			// reports false.
			try {
				in = new URL(uri.toString()).openStream();
				BitmapFactory.decodeStream(in, null, options);
			} catch(Exception ignored) {
				success = false;
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (Exception ignored) {}
			}
			
			options.inJustDecodeBounds = preDecode;
			
			return success;
		}

		@Override
		protected Bitmap getBitmapRegion(Rect rectRegion, BitmapFactory.Options options) throws IOException {
			InputStream in = null;
			Bitmap bitmap = null;
			
			try {
				in = new URL(uri.toString()).openStream();
				// Decodes the region from a fresh stream; a malformed URL gives null, while other
				// I/O errors reach the caller.
				if(in != null)
					bitmap = BitmapRegionDecoder.newInstance(in, true).decodeRegion(rectRegion, options);
			} catch(MalformedURLException ignored) {

			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (Exception ignored) {}
			}

			return bitmap;
		}
		
	}


	private class PathAccess extends DataAccess {

		private final String path;

		public PathAccess(String path) {
			super();
			this.path = path;
		}

		/**
		 * Reports size in display orientation: for 90 and 270 degree EXIF rotation the width and
		 * height swap, so the grid is laid out over the upright image.
		 */
		@Override
		public boolean getDimensions(BitmapFactory.Options options) {
			boolean preDecode = options.inJustDecodeBounds;
			options.inJustDecodeBounds = true;

			BitmapFactory.decodeFile(path, options);

			options.inJustDecodeBounds = preDecode;

			int orientation = ExifInterface.ORIENTATION_NORMAL;

			try {
				ExifInterface exif = new ExifInterface(path);
				orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			} catch(Exception ignored) {}

			if(orientation == ExifInterface.ORIENTATION_ROTATE_90 ||
				orientation == ExifInterface.ORIENTATION_ROTATE_270)
			{
				int w = options.outWidth;
				options.outWidth = options.outHeight;
				options.outHeight = w;
			}

			return true;
		}

		/**
		 * The requested rectangle is in display coordinates. toMatrix maps it into stored-pixel
		 * coordinates for decoding, and fromMatrix then turns the decoded piece upright.
		 */
		@Override
		protected Bitmap getBitmapRegion(Rect rectRegion, BitmapFactory.Options options) throws IOException {
			Bitmap newBitmap = null;

			int orientation = ExifInterface.ORIENTATION_NORMAL;

			try {
				ExifInterface exif = new ExifInterface(path);
				orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			} catch(Exception ignored) {}

			Matrix toMatrix = new Matrix();
			Matrix fromMatrix = new Matrix();
			RectF regionF = new RectF(rectRegion);
			Rect imageRegion = new Rect();

			boolean manipulateBitmap = true;

			// getWidth and getHeight are display sizes; for 90 and 270 degrees the stored frame is
			// getHeight wide, hence the swapped final translate.
			switch(orientation) {
				case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
					toMatrix.postScale(-1, 1);
					toMatrix.postTranslate(getWidth(), 0);
					fromMatrix.postScale(-1, 1);
					break;
				case ExifInterface.ORIENTATION_FLIP_VERTICAL:
					toMatrix.postScale(1, -1);
					toMatrix.postTranslate(0, getHeight());
					fromMatrix.postScale(1, -1);
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					toMatrix.postTranslate(getWidth() * -0.5f, getHeight() * -0.5f);
					toMatrix.postRotate(-90);
					toMatrix.postTranslate(getHeight() * 0.5f, getWidth() * 0.5f);
					fromMatrix.postRotate(90);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					toMatrix.postTranslate(getWidth() * -0.5f, getHeight() * -0.5f);
					toMatrix.postRotate(-180);
					toMatrix.postTranslate(getWidth() * 0.5f, getHeight() * 0.5f);
					fromMatrix.postRotate(180);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					toMatrix.postTranslate(getWidth() * -0.5f, getHeight() * -0.5f);
					toMatrix.postRotate(-270);
					toMatrix.postTranslate(getHeight() * 0.5f, getWidth() * 0.5f);
					fromMatrix.postRotate(270);
					break;
				// Any other orientation value decodes the rectangle as it is, with no flip or
				// rotation afterwards.
				default:
					manipulateBitmap = false;
					break;
			}

			// mapRect yields the bounding box of the transformed rectangle, which is then
			// truncated to whole pixels.
			toMatrix.mapRect(regionF);

			imageRegion.left = (int)regionF.left;
			imageRegion.top = (int)regionF.top;
			imageRegion.right = (int)regionF.right;
			imageRegion.bottom = (int)regionF.bottom;

			newBitmap = BitmapRegionDecoder.newInstance(path, true).decodeRegion(imageRegion, options);

			// Applies the inverse flip or rotation with filtering and recycles the intermediate
			// bitmap.
			if(newBitmap != null && manipulateBitmap) {
				Bitmap bitmap = newBitmap;
				newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), fromMatrix, true);
				bitmap.recycle();
			}

			return newBitmap;
		}

	}

	/**
	 * Tries the version-2 config name first; only a missing file falls back to the version-1 name
	 * and sets version 1. In version 2 the version is then taken from the stream.
	 */
	private boolean loadFromCache() {
		FileInputStream fis = null;
		DataInputStream dis = null;
		try {
			version = VERSION;
			try {
				fis = AppContext.getContext().openFileInput(String.format(Locale.US, CONFIG_FILE_V2_FORMAT, name));
			} catch(FileNotFoundException ignored) {
				fis = AppContext.getContext().openFileInput(String.format(Locale.US, CONFIG_FILE_FORMAT, name));
				version = 1;
			}

			dis = new DataInputStream(fis);
			if(version == 1) {
				width = dis.readInt();
				height = dis.readInt();
				imageRowDimension = dis.readInt();
				imageColumnDimension = dis.readInt();
			} else {
				loadFromStream(dis);
			}
		} catch(Exception ignored) {
			// Any read failure leaves a zero-size 1x1 image with an all-zero size entry and
			// returns false, so the constructor tries the bundled copy.
			version = VERSION;
			width = 0;
			height = 0;
			imageRowDimension = 1;
			imageColumnDimension = 1;
			imageDimensions = new int[imageColumnDimension][imageRowDimension][4];

			return false;
		} finally {
			try {
				if (dis != null)
					dis.close();
				else if (fis != null)
					fis.close();
			} catch(Exception ignored) {}
		}

		return true;
	}

	/**
	 * Looks for a bundled config with the version-2 name as a raw resource, then as an asset with
	 * a .cfg suffix; both use the version-2 stream layout.
	 */
	private boolean loadFromPath() {
		InputStream fis = null;
		DataInputStream dis = null;
		try {
			try {
				fis = AppContext.openResourceRaw(String.format(Locale.US, CONFIG_FILE_V2_FORMAT, name));
			} catch(Exception ignored) {}
			if(fis == null)
				fis = AppContext.openAsset(String.format(Locale.US, CONFIG_FILE_V2_FORMAT, name) + ".cfg");

			dis = new DataInputStream(fis);
			loadFromStream(dis);
		} catch(Exception ignored) {
			version = VERSION;
			width = 0;
			height = 0;
			imageRowDimension = 1;
			imageColumnDimension = 1;
			imageDimensions = new int[imageColumnDimension][imageRowDimension][4];

			return false;
		} finally {
			try {
				if (dis != null)
					dis.close();
				else if (fis != null)
					fis.close();
			} catch(Exception ignored) {}
		}

		return true;
	}

	/**
	 * The table is sized from the grid just read, before the per-tile entries are read into it.
	 */
	private void loadFromStream(DataInputStream dis) throws IOException {
		version = dis.readInt();
		width = dis.readInt();
		height = dis.readInt();
		imageRowDimension = dis.readInt();
		imageColumnDimension = dis.readInt();
		imageDimensions = new int[imageColumnDimension][imageRowDimension][4];

		for(int r = 0; r < imageRowDimension; r++) {
			for(int c = 0; c < imageColumnDimension; c++) {
				imageDimensions[c][r][0] = dis.readInt();
				imageDimensions[c][r][1] = dis.readInt();
				imageDimensions[c][r][2] = dis.readInt();
				imageDimensions[c][r][3] = dis.readInt();
			}
		}
	}

	/**
	 * The progress parameter is this tile's share, split into quarters: decoding and scaling,
	 * pixel copy, compression, then writing.
	 */
	private boolean saveRegion(int imageRow, int imageColumn, int width, int height, int left, int top, OnCacheProgressUpdatedListener listener,
		                 float progressStart, float progress) {
		boolean success = false;

		try {
			Bitmap bitmap;

			try {
				// Packs 3 bytes per pixel as RGB with alpha dropped, which is the input ETC1Util
				// compresses.
				final int bytesPerPixel = 3;
				int bytesPerRow;

				bitmap = dataAccess.getPowerOfTwoBitmapForRegion(width, height, left, top, listener,
						progressStart, progress * 0.25f);

				if(listener != null)
					listener.onCacheProgressUpdated(progressStart + (progress * 0.25f));

				if (bitmap != null) {
					int bitmapWidth = bitmap.getWidth();
					int bitmapHeight = bitmap.getHeight();

					// The exception thrown for these configs is caught by the outer handler, so
					// the tile reports failure.
					switch(bitmap.getConfig()) {
						case ALPHA_8:
						case ARGB_4444:
							throw new RuntimeException("Unsupported bitmap config [" +
									bitmap.getConfig().toString() + "]");
						default:
							bytesPerRow = bitmapWidth * bytesPerPixel;
							break;
					}

					ByteBuffer textureBuffer = ByteBuffer.allocateDirect(bitmapWidth * bitmapHeight * bytesPerPixel);
					textureBuffer.order(ByteOrder.nativeOrder());
					textureBuffer.position(0);

					int pixel;
					// Reports progress every quarter of the rows. Example: height 256 reports at y
					// = 64, 128 and 192; bitmaps under 4 rows give 0 and skip these updates.
					int updateFrequency = bitmapHeight / 4;
					for(int y = 0; y < bitmapHeight; y++) {
						for (int x = 0; x < bitmapWidth; x++) {
							pixel = bitmap.getPixel(x, y);
							// Takes red from bits 16-23, green from 8-15 and blue from 0-7 of the
							// packed ARGB pixel.
							textureBuffer.put((byte) ((pixel >> 16) & 0xFF));
							textureBuffer.put((byte) ((pixel >> 8) & 0xFF));
							textureBuffer.put((byte) (pixel & 0xFF));
						}

						if(y != 0 && updateFrequency != 0 && y % updateFrequency == 0)
							if(listener != null)
								listener.onCacheProgressUpdated(progressStart + (0.25f * progress)
										+ (((float) y / (float) bitmapHeight) * (0.25f * progress)));
					}

					if(listener != null)
						listener.onCacheProgressUpdated(progressStart + (progress * 0.5f));
					textureBuffer.position(0);

					ETC1Util.ETC1Texture compressedTexture = ETC1Util.compressTexture(textureBuffer,
							bitmapWidth, bitmapHeight, bytesPerPixel, bytesPerRow);

					bitmap.recycle();

					if(listener != null)
						listener.onCacheProgressUpdated(progressStart + (progress * 0.75f));
					
					// These sizes go into the version-2 config and into the version-2 tile loader.
					imageDimensions[imageColumn][imageRow][0] = bitmapWidth;
					imageDimensions[imageColumn][imageRow][1] = bitmapHeight;
					imageDimensions[imageColumn][imageRow][2] = width;
					imageDimensions[imageColumn][imageRow][3] = height;
					
					FileOutputStream fos = null;
					DataOutputStream dos = null;
					try {
						// Version 2 writes only the compressed texture; version 1 first writes a
						// four-int per-tile config, then opens a second file for the texture.
						if(version != 1) {
							fos = AppContext.getContext().openFileOutput(String.format(Locale.US, IMAGE_FILE_V2_FORMAT, name, imageRow, imageColumn), Context.MODE_PRIVATE);
							
						} else {
							fos = AppContext.getContext().openFileOutput(String.format(Locale.US, IMAGE_CONFIG_FILE_FORMAT, name, imageRow, imageColumn), Context.MODE_PRIVATE);
							dos = new DataOutputStream(fos);
							
							dos.writeInt(bitmapWidth);
							dos.writeInt(bitmapHeight);
							dos.writeInt(width);
							dos.writeInt(height);
							
							// Closed and cleared before the texture file opens, so the finally
							// block closes the texture stream instead.
							dos.close();
							dos = null;

							fos = AppContext.getContext().openFileOutput(String.format(Locale.US, IMAGE_FILE_FORMAT, name, imageRow, imageColumn), Context.MODE_PRIVATE);
						}
						
						ETC1Util.writeTexture(compressedTexture, fos);
						
						success = true;
					} catch(Exception ex) {
						ex.printStackTrace();
						success = false;
					} finally {
						if (dos != null) {
							try {
								dos.close();
							} catch(Exception ignored) {}
						} else try {
							if (fos != null)
								fos.close();
						} catch(Exception ignored) {}
					}
				} else {
					success = false;
				}
			} catch(Exception ex) {
				ex.printStackTrace();
				success = false;
			}
		} finally {
			// Requests a collection after every tile, whether it succeeded or not.
			System.gc();
		}
		
		return success;
	}

	/**
	 * Per-tile loader and whether a load request has been issued since the last unload.
	 */
	private class LargeImagePartInfo {
		public TextureLoaderLargeImage textureLoader = null;
		public boolean loaded = false;
		
		public LargeImagePartInfo() {}
	}

	private class TextureLoaderLargeImage extends TextureLoaderKTX {
		private final String name;
		private final int row;
		private final int col;
		
		public TextureLoaderLargeImage(String name, int row, int col) {
			// Version 2 passes this tile's source region size from imageDimensions; version 1
			// passes -1 and reads sizes from its per-tile config file instead.
			super(
					version != 1 ? imageDimensions[col][row][2] : -1,
					version != 1 ? imageDimensions[col][row][3] : -1);
			
			this.name = name;
			this.row = row;
			this.col = col;
		}
		
		/**
		 * Builds file names from the image name stored in this loader and its row and column, not
		 * from the texture name passed in. Returns null on any failure.
		 */
		@Override
		public TextureManager.TextureInfo load(String name, int glType,
				boolean requireAlphaChannel) {
			
			FileInputStream fis = null;
			DataInputStream dis = null;
			TextureManager.TextureInfo textureInfo = null;

			try {
				if(version == 1) {
					fis = AppContext.getContext().openFileInput(String.format(Locale.US, IMAGE_CONFIG_FILE_FORMAT, this.name, row, col));
					dis = new DataInputStream(fis);
					
					int newWidth = dis.readInt();
					int newHeight = dis.readInt();
					int nonPowerOfTwoWidth = dis.readInt();
					int nonPowerOfTwoHeight = dis.readInt();
					
					dis.close();
					dis = null;

					fis = AppContext.getContext().openFileInput(String.format(Locale.US, IMAGE_FILE_FORMAT, this.name, row, col));
					ETC1Util.loadTexture(glType, 0, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, ETC1Util.createTexture(fis));

					// A GL error after the ETC1 upload is logged and yields a null result.
					int err = GL20.gl.glGetError();
					if(err != GLES20.GL_NO_ERROR) {
						SysLog.writeD("Error loading large image etc1 texture 0x%x (%d, %d)", err, row, col);
						textureInfo = null;
					} else {
						textureInfo = new TextureManager.TextureInfo(0, glType, newWidth, newHeight,
								nonPowerOfTwoWidth, nonPowerOfTwoHeight, false);
					}
				} else {
					boolean loadedEtc1 = false;
					try {
						fis = AppContext.getContext().openFileInput(String.format(Locale.US, IMAGE_FILE_V2_FORMAT, this.name, row, col));
						ETC1Util.ETC1Texture texture = ETC1Util.createTexture(fis);
						ETC1Util.loadTexture(glType, 0, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, texture);

						int err = GL20.gl.glGetError();
						if(err != GLES20.GL_NO_ERROR)
							SysLog.writeD("Error loading large image etc1 texture 0x%x (%d, %d)", err, row, col);
						else
							textureInfo = new TextureManager.TextureInfo(0, glType, texture.getWidth(),
									texture.getHeight(), originalWidth, originalHeight, false);

						// Set even after a GL error, so only an exception while reading or
						// creating the texture leads to the KTX fallback below.
						loadedEtc1 = true;
					} catch(Exception ignored) {}

					// Fall back to the KTX loader when the ETC1 file can't be read
					if(!loadedEtc1)
						textureInfo = super.load(String.format(Locale.US, IMAGE_FILE_V2_FORMAT, this.name, row, col), glType, requireAlphaChannel);
				}
			} catch(Exception ignored) {
			} finally {
				try {
					if (dis != null)
						dis.close();
					else if (fis != null)
						fis.close();
				} catch(Exception ignored) {}
			}
			
			return textureInfo;
		}
	}
}
