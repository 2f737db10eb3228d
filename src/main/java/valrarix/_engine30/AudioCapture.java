/*
 * Captures the device's audio output mix through an Android Visualizer and turns it into waveform
 * (PCM), FFT, or both kinds of data, plus an average-intensity figure and RGBA bar textures. The
 * constructor fixes the capture type and buffer size, and start() must enable capture before reads
 * succeed. Each getter either reuses the last capture or calls refreshData(), which runs
 * captureData() and records whether it succeeded. The raw and formatted buffers are allocated once
 * and overwritten by every capture, and the getters return them directly. A capture that stays
 * silent longer than the idle limit is reported as failed, so the getters then return empty
 * arrays, false or 0.
 */
package valrarix._engine30;

import android.content.Context;
import android.media.AudioManager;
import android.media.audiofx.Visualizer;

public class AudioCapture
{
   //
   // Public class constants.
   //
   public static final int TYPE_PCM = 0;
   /**
    * The type chosen at construction decides what captureData reads: PCM fills mRawVizData with
    * waveform bytes, FFT fills that same buffer with FFT bytes, and ALL also allocates the
    * frequency buffers so both are read on each capture.
    */
   public static final int TYPE_FFT = 1;
   public static final int TYPE_ALL = 2;  //PCM and FFT data

   //
   // Private class constants.
   //
   private static final int WAVEFORM_INTENSITY_HISTORY_COUNT = 16;
   /**
    * Each history slot covers one window longer than this delay, so the 16 slots span roughly 16 ×
    * 250 ms = 4 s of intensity extremes.
    */
   private static final long WAVEFORM_INTENSITY_HISTORY_CHECK_DELAY_MS = 250;
	/**
	 * Measured from the last capture containing non-silent data, or from start() enabling the
	 * visualizer.
	 */
	private static long MAX_IDLE_TIME_MS = 3000;  //idle time before the capture is considered inactive

   //
   // Private members.
   //
   private final Context mContext;
   /**
    * Null when the Visualizer constructor failed or after release(); every capture then fails
    * because error keeps its -1 sentinel.
    */
   private Visualizer mVisualizer;
   /**
    * Holds waveform bytes for PCM and ALL, but FFT bytes for FFT-only capture; callers of
    * getRawData receive this same array, so the next capture overwrites what they hold.
    */
   private byte[] mRawVizData;
   private int[] mFormattedVizData;
   /**
    * Allocated only for TYPE_ALL and null for the other types; every read of it is guarded by an
    * mType == TYPE_ALL check.
    */
   private byte[] mRawFreqData;
   private int[] mFormattedFreqData;
   /**
    * Shared empty arrays returned in place of data whenever the last capture failed, so callers
    * get length 0 rather than null.
    */
   private byte[] mRawNullData = new byte[0];
   private int[] mFormattedNullData = new int[0];
   /**
    * Fixed at construction; the type arguments of the getters only choose between the two buffers
    * when this is TYPE_ALL.
    */
   private int mType;
   /**
    * Mean of the unsigned waveform samples of the last computed capture, in the range 0..255.
    */
   private float mWaveformIntensity = 0;
   /**
    * Rolling extremes: new values widen them at once, and they are rebuilt from the history slots
    * each time the history advances.
    */
   private float mWaveformIntensityMin = 0;
   private float mWaveformIntensityMax = 0;
   /**
    * Slot currently collecting extremes; wraps modulo 16.
    */
   private int mWaveformIntensityHistoryIndex = 0;
   private long mLastWaveformIntensityHistoryCheckMS = 0;
   /**
    * A value of -1 marks a slot that has never been written, which the history scan skips.
    */
   private float[] mWaveformIntensityMinHistory = new float[WAVEFORM_INTENSITY_HISTORY_COUNT];
   private float[] mWaveformIntensityMaxHistory = new float[WAVEFORM_INTENSITY_HISTORY_COUNT];
   /**
    * STREAM_MUSIC volume divided by its maximum, refreshed on each capture; it stays 0 until the
    * first capture runs.
    */
   private float mCurrentStreamVolume = 0;
   /**
    * Starts false, so the first data getter always triggers a capture even when refresh is false.
    */
   private boolean mLastRefreshValid = false;
   /**
    * Cleared by every refreshData() so the intensity getters recompute from the new samples
    * instead of returning a stale average.
    */
   private boolean mLastWaveformIntensityValid = false;
	/**
	 * Zero until start() sets it; without that reset, a silent first capture would look idle at
	 * once because the time since 0 far exceeds the limit.
	 */
	private long mLastValidCaptureTimeMs;

   /////////////////////////////////////////////////////////////////////////
   public interface AudioCaptureSource
   /////////////////////////////////////////////////////////////////////////
   {
      /**
       * Lets other objects hand out a shared AudioCapture instance.
       */
      public AudioCapture getAudioCapture();
   }

   /////////////////////////////////////////////////////////////////////////
	public AudioCapture(int type, int captureSize, Context context)
   /////////////////////////////////////////////////////////////////////////
   {
      int[] bounds;

      mType = type;
      mContext = context;

      //verify caller's requested capture size against device limits
      bounds = Visualizer.getCaptureSizeRange();
      // Clamps the request into the device's supported range; for example, with a range of 128 to
      // 1024, a request of 4096 becomes 1024 and a request of 64 becomes 128.
      if (captureSize < bounds[0])
      {
         captureSize = bounds[0];
      }
      if (captureSize > bounds[1])
      {
         captureSize = bounds[1];
      }

      //init waveform intensity history
      for (int i = 0; i < WAVEFORM_INTENSITY_HISTORY_COUNT; i++)
      {
         // Marks every slot unused so the first values are accepted by the < 0 checks in
         // getWaveformIntensity.
         mWaveformIntensityMinHistory[i] = -1;
         mWaveformIntensityMaxHistory[i] = -1;
      }

      //use final capture size to size data buffers
      mRawVizData = new byte[captureSize];
      // Formatted arrays match the raw length because getFormattedData converts the buffers
      // element by element.
      mFormattedVizData = new int[captureSize];
      if (mType == AudioCapture.TYPE_ALL)
      {
         // Only ALL needs a second buffer, because PCM and FFT-only capture share mRawVizData.
         mRawFreqData = new byte[captureSize];
         mFormattedFreqData = new int[captureSize];
      }

      //init visualizer instance
      mVisualizer = null;
      try
      {
         mVisualizer = new Visualizer(0);  //audio session 0 is the output mix
         if (mVisualizer != null)
         {
            //check if visualizer initially enabled
            if (mVisualizer.getEnabled())
            {
               // Visualizer.setCaptureSize is only accepted while the visualizer is disabled, so
               // an instance that comes up enabled is switched off first.
               mVisualizer.setEnabled(false);  //disable it explicitly
            }

            // Uses the clamped size, so the Visualizer's buffer length and the local buffers
            // agree.
            mVisualizer.setCaptureSize(mRawVizData.length);
         }
      }
      catch(UnsupportedOperationException e2)
      {
			// Failures are only logged and construction still completes; if the Visualizer
			// constructor itself threw, mVisualizer stays null and later captures report failure.
			SysLog.writeD("AudioCapture: Visualizer cstor UnsupportedOperationException");
      }
      catch(IllegalStateException e3)
      {
			SysLog.writeD("AudioCapture: Visualizer cstor IllegalStateException");
      }
      catch (RuntimeException e4)
      {
			// Catches any other runtime failure after the two more specific handlers above.
			SysLog.writeD("AudioCapture: Visualizer cstor RuntimeException");
      }
   } //end constructor

   /////////////////////////////////////////////////////////////////////////
   public void start()
   /////////////////////////////////////////////////////////////////////////
   {
      // Does nothing when no visualizer exists, so captures keep failing rather than throwing.
      if (mVisualizer != null)
      {
         try
         {
            if (!mVisualizer.getEnabled())
            {
               mVisualizer.setEnabled(true);
					// Starts a fresh idle window, giving the stream the full idle limit to produce
					// sound before silence is treated as inactivity.
					mLastValidCaptureTimeMs = System.currentTimeMillis();
            }
         }
         catch (IllegalStateException e)
         {
				SysLog.writeD("AudioCapture: start() IllegalStateException");
         }
      }
   } //end start()

   /////////////////////////////////////////////////////////////////////////
   public void stop()
   /////////////////////////////////////////////////////////////////////////
   {
      if (mVisualizer != null)
      {
         try
         {
            // Only disables an enabled visualizer; the instance is kept so start() can enable it
            // again.
            if (mVisualizer.getEnabled())
            {
               mVisualizer.setEnabled(false);
            }
         }
         catch (IllegalStateException e)
         {
				SysLog.writeD("AudioCapture: stop() IllegalStateException");
         }
      }
   } //end stop()

   /////////////////////////////////////////////////////////////////////////
   public void release()
   /////////////////////////////////////////////////////////////////////////
   {
      if (mVisualizer != null)
      {
         // Releases the native visualizer; afterwards start(), stop() and release() do nothing,
         // and captures return failure.
         mVisualizer.release();
         mVisualizer = null;
      }
   } //end release()

   /////////////////////////////////////////////////////////////////////////
   public void refreshData()
   /////////////////////////////////////////////////////////////////////////
   {
      // Stores the result that every getter checks before returning data, so a failed or idle
      // capture makes them return empty or false.
      mLastRefreshValid = captureData();
      mLastWaveformIntensityValid = false;
   } //end refreshData()

   /////////////////////////////////////////////////////////////////////////
   public float getVolume()
   /////////////////////////////////////////////////////////////////////////
   {
      //return current stream volume as a ratio between 0 and 1
      return mCurrentStreamVolume;
   } //end getVolume()

   /////////////////////////////////////////////////////////////////////////
   public float getRawWaveformIntensityMin()
   /////////////////////////////////////////////////////////////////////////
   {
      // Raw variants return the rolling extremes as computed, without the small-range substitution
      // applied by getWaveformIntensityMin/Max.
      return getRawWaveformIntensityMin(false);
   } //end getRawWaveformIntensityMin()

   /////////////////////////////////////////////////////////////////////////
   public float getRawWaveformIntensityMin(boolean refresh)
   /////////////////////////////////////////////////////////////////////////
   {
      // Recomputes only when the cached average is stale or the caller asks for a fresh capture.
      if (!mLastWaveformIntensityValid || refresh)
      {
         getWaveformIntensity(refresh);  //update cached values
      }
      return mWaveformIntensityMin;
   } //end getRawWaveformIntensityMin()

   /////////////////////////////////////////////////////////////////////////
   public float getRawWaveformIntensityMax()
   /////////////////////////////////////////////////////////////////////////
   {
      return getRawWaveformIntensityMax(false);
   } //end getRawWaveformIntensityMax()

   /////////////////////////////////////////////////////////////////////////
   public float getRawWaveformIntensityMax(boolean refresh)
   /////////////////////////////////////////////////////////////////////////
   {
      if (!mLastWaveformIntensityValid || refresh)
      {
         getWaveformIntensity(refresh);  //update cached values
      }
      return mWaveformIntensityMax;
   } //end getRawWaveformIntensityMax()

   /////////////////////////////////////////////////////////////////////////
   public float getWaveformIntensityMin()
   /////////////////////////////////////////////////////////////////////////
   {
      return getWaveformIntensityMin(false);
   } //end getWaveformIntensityMin()

   /////////////////////////////////////////////////////////////////////////
   public float getWaveformIntensityMin(boolean refresh)
   /////////////////////////////////////////////////////////////////////////
   {
      // When max − min is below 31, both bounds are replaced; for example, min 120 and max 140
      // give a range of 20, so this returns 0 and the Max getter returns 255.
      if (!mLastWaveformIntensityValid || refresh)
      {
         getWaveformIntensity(refresh);  //update cached values
      }

      //check if intensity range is too small
      if ((mWaveformIntensityMax - mWaveformIntensityMin) < 31)
      {
         //range is small - ignore minimum
         return 0;
      }
      else
      {
         return mWaveformIntensityMin;
      }
   } //end getWaveformIntensityMin()

   /////////////////////////////////////////////////////////////////////////
   public float getWaveformIntensityMax()
   /////////////////////////////////////////////////////////////////////////
   {
      return getWaveformIntensityMax(false);
   } //end getWaveformIntensityMax()

   /////////////////////////////////////////////////////////////////////////
   public float getWaveformIntensityMax(boolean refresh)
   /////////////////////////////////////////////////////////////////////////
   {
      // Same threshold as the Min getter; with min 60 and max 200 the range is 140, so the real
      // maximum of 200 is returned.
      if (!mLastWaveformIntensityValid || refresh)
      {
         getWaveformIntensity(refresh);  //update cached values
      }

      //check if intensity range is too small
      if ((mWaveformIntensityMax - mWaveformIntensityMin) < 31)
      {
         //range is small - ignore maximum
         return 255;
      }
      else
      {
         return mWaveformIntensityMax;
      }
   } //end getWaveformIntensityMax()

   /////////////////////////////////////////////////////////////////////////
   public float getWaveformIntensity()
   /////////////////////////////////////////////////////////////////////////
   {
      return getWaveformIntensity(false);
   } //end getWaveformIntensity()

   /////////////////////////////////////////////////////////////////////////
   public float getWaveformIntensity(boolean refresh)
   /////////////////////////////////////////////////////////////////////////
   {
      long curTimeMS;

      // FFT-only capture has no waveform, so 0 is returned without touching the cached values or
      // the history.
      if ((mType != AudioCapture.TYPE_PCM) && (mType != AudioCapture.TYPE_ALL))
      {
         return 0; //method not supported
      }
      else if (!mLastWaveformIntensityValid || refresh)
      {
         // With refresh true this re-captures, and refreshData clears mLastWaveformIntensityValid
         // before it is set again below; a failed capture returns the empty array.
         byte[] waveformData = getRawData(AudioCapture.TYPE_PCM, refresh);

         //compute waveform overall average with values normalized between 0 to 255
         mWaveformIntensity = 0;
         // Averages unsigned samples; for example, samples 128, 130 and 126 sum to 384 and give
         // 128, the silent level.
         for (int i = 0; i < waveformData.length; i++)
         {
            // The samples are unsigned 8-bit, so silence (128) contributes 128.
            mWaveformIntensity += waveformData[i] & 0xFF;
         }
         // An empty buffer from a failed capture skips the division and leaves the average at 0,
         // which then enters the history like any other value.
         if (waveformData.length > 0)
         {
            mWaveformIntensity /= waveformData.length;
         }
         mLastWaveformIntensityValid = true;

         //update waveform intensity history for this new value
         if ((mWaveformIntensity < mWaveformIntensityMinHistory[mWaveformIntensityHistoryIndex]) ||
             (mWaveformIntensityMinHistory[mWaveformIntensityHistoryIndex] < 0))
         {
            // Records the extremes seen during the current window, accepting the first value when
            // the slot still holds the -1 marker.
            mWaveformIntensityMinHistory[mWaveformIntensityHistoryIndex] = mWaveformIntensity;
         }
         if ((mWaveformIntensity > mWaveformIntensityMaxHistory[mWaveformIntensityHistoryIndex]) ||
             (mWaveformIntensityMaxHistory[mWaveformIntensityHistoryIndex] < 0))
         {
            mWaveformIntensityMaxHistory[mWaveformIntensityHistoryIndex] = mWaveformIntensity;
         }

         //update rolling min/max
         if (mWaveformIntensity < mWaveformIntensityMin)
         {
            // Widens the rolling bounds at once, so a new peak is reported before the next history
            // advance.
            mWaveformIntensityMin = mWaveformIntensity;
         }
         if (mWaveformIntensity > mWaveformIntensityMax)
         {
            mWaveformIntensityMax = mWaveformIntensity;
         }

         //check if we need to push history forward
         curTimeMS = System.currentTimeMillis();
         // The check time starts at 0, so the first computed value always advances the history and
         // rebuilds the bounds.
         if ((curTimeMS - mLastWaveformIntensityHistoryCheckMS) > WAVEFORM_INTENSITY_HISTORY_CHECK_DELAY_MS)
         {
            //push history forward and set initial value to current intensity
            mWaveformIntensityHistoryIndex = ((mWaveformIntensityHistoryIndex + 1) % WAVEFORM_INTENSITY_HISTORY_COUNT);
            // Reusing the next slot discards the extremes recorded 16 windows earlier, which is
            // how old values fall out of the rolling range.
            mWaveformIntensityMinHistory[mWaveformIntensityHistoryIndex] = mWaveformIntensity;
            mWaveformIntensityMaxHistory[mWaveformIntensityHistoryIndex] = mWaveformIntensity;

            //reset rolling min/max by analyzing history
            mWaveformIntensityMin = mWaveformIntensity;
            mWaveformIntensityMax = mWaveformIntensity;
            // Rebuilds the bounds from every slot written so far, skipping slots still at -1, with
            // the current value as the starting point.
            for (int i = 0; i < WAVEFORM_INTENSITY_HISTORY_COUNT; i++)
            {
               if (mWaveformIntensityMinHistory[i] >= 0)
               {
                  if (mWaveformIntensityMinHistory[i] < mWaveformIntensityMin)
                  {
                     mWaveformIntensityMin = mWaveformIntensityMinHistory[i];
                  }
               }
               if (mWaveformIntensityMaxHistory[i] >= 0)
               {
                  if (mWaveformIntensityMaxHistory[i] > mWaveformIntensityMax)
                  {
                     mWaveformIntensityMax = mWaveformIntensityMaxHistory[i];
                  }
               }
            }

            //remember check time
            mLastWaveformIntensityHistoryCheckMS = curTimeMS;
         }
      } //end else if

      //return average intensity between 0 and 255
      return mWaveformIntensity;
   } //end getWaveformIntensity()

   /////////////////////////////////////////////////////////////////////////
   public byte[] getRawData()
   /////////////////////////////////////////////////////////////////////////
   {
      // Always captures new data in the constructed type.
      return getRawData(mType, true);
   } //end getRawData()

   /////////////////////////////////////////////////////////////////////////
   public byte[] getRawData(int type, boolean refresh)
   /////////////////////////////////////////////////////////////////////////
   {
      // A stale or failed last capture forces a new attempt even when refresh is false.
      if (!mLastRefreshValid || refresh)
      {
         refreshData();
      }
      if (mLastRefreshValid)
      {
         // Only ALL stores two buffers; for PCM and FFT-only the type argument is ignored and the
         // single buffer is returned.
         if (mType == AudioCapture.TYPE_ALL)
         {
            if (type == AudioCapture.TYPE_FFT)
            {
               return mRawFreqData;
            }
            else
            {
               return mRawVizData;
            }
         }
         else
         {
            return mRawVizData;
         }
      }
      // Reached when the capture failed or the stream has been idle past the limit.
      return mRawNullData;  //return empty array
   } //end getRawData()

   /////////////////////////////////////////////////////////////////////////
   public int[] getFormattedData(int num, int den)
   /////////////////////////////////////////////////////////////////////////
   {
      // Always captures new data in the constructed type.
      return getFormattedData(mType, num, den, true);
   } //end getFormattedData()

   /////////////////////////////////////////////////////////////////////////
   public int[] getFormattedData(int type, int num, int den, boolean refresh)
   /////////////////////////////////////////////////////////////////////////
   {
      int i;

      // Integer scaling multiplies before dividing, so den must be nonzero; the result array is
      // reused and overwritten by the next call.
      if (!mLastRefreshValid || refresh)
      {
         refreshData();
      }
      if (mLastRefreshValid)
      {
         if (mType == AudioCapture.TYPE_PCM)
         {
            // Re-centres each unsigned sample around 0; for example, raw 0xFF becomes 255 − 128 =
            // 127, and with num 2 and den 3 gives 254 / 3 = 84 after truncation.
            for (i = 0; i < mFormattedVizData.length; i++)   //waveform data is unsigned 8-bit
            {
               //convert unsigned byte to a signed value centered on 0 and scale it
               mFormattedVizData[i] = ((mRawVizData[i] & 0x000000FF) - 128) * num / den;
            }
            return mFormattedVizData;
         }
         else if (mType == AudioCapture.TYPE_ALL)
         {
            if (type == AudioCapture.TYPE_FFT)
            {
               // FFT bytes are already signed, so only scaling is applied; for example, −64 with
               // num 1 and den 2 becomes −32.
               for (i = 0; i < mFormattedFreqData.length; i++)    //fft data -128 to 127
               {
                  //scale frequency data
                  mFormattedFreqData[i] = mRawFreqData[i] * num / den;
               }
               return mFormattedFreqData;
            }
            else
            {
               for (i = 0; i < mFormattedVizData.length; i++)  //ALL is the same as PCM
               {
                  //convert unsigned byte to a signed value centered on 0 and scale it
                  mFormattedVizData[i] = ((mRawVizData[i] & 0x000000FF) - 128) * num / den;
               }
               return mFormattedVizData;
            }
         }
         else
         {
            // FFT-only capture: mRawVizData holds signed FFT bytes here, so no centring is applied
            // and the type argument is ignored.
            for (i = 0; i < mFormattedVizData.length; i++)   //fft data -128 to 127
            {
               //scale frequency data
               mFormattedVizData[i] = mRawVizData[i] * num / den;
            }
            return mFormattedVizData;
         } //end else if
      } //end if (mLastRefreshValid)
      // Reached when the capture failed or the stream has been idle past the limit.
      return mFormattedNullData;  //return empty array
   } //end getFormattedData()

   /////////////////////////////////////////////////////////////////////////
   public boolean getWaveformTexture(byte[] textureBuffer, int width, int height, Vector4 activeColor, Vector4 inactiveColor)
   /////////////////////////////////////////////////////////////////////////
   {
      // Uses cached data unless it is missing or the last capture failed.
      return getWaveformTexture(textureBuffer, width, height, activeColor, inactiveColor, false);
   } //end getWaveformTexture()

   /////////////////////////////////////////////////////////////////////////
   public boolean getWaveformTexture(byte[] textureBuffer, int width, int height, Vector4 activeColor, Vector4 inactiveColor, boolean refresh)
   /////////////////////////////////////////////////////////////////////////
   {
      byte[] dataBuffer;

      // Waveform textures require waveform data, so FFT-only capture returns false.
      if ((mType != AudioCapture.TYPE_PCM) && (mType != AudioCapture.TYPE_ALL))
      {
         return false;
      }
      else if (!mLastRefreshValid || refresh)
      {
         refreshData();  //update cached data
      }
      // After a failed refresh no buffer is valid, so the texture is left untouched.
      if (!mLastRefreshValid)
      {
         return false;
      }

      //get latest waveform data
      dataBuffer = getRawData(AudioCapture.TYPE_PCM, false);  //use cached data
      if (dataBuffer == null)
      {
         //no data
         return false;
      }

      //update texture buffer with data from waveform data
      return getWaveformTexture(dataBuffer, 0, dataBuffer.length, textureBuffer, width, height, activeColor, inactiveColor);
   } //end getWaveformTexture()

   /////////////////////////////////////////////////////////////////////////
   public boolean getWaveformTexture(byte[] dataBuffer, int dataOffset, int dataCount, byte[] textureBuffer, int width, int height, Vector4 activeColor, Vector4 inactiveColor)
   /////////////////////////////////////////////////////////////////////////
   {
      int x;
      int y;
      int dataIndexStart;
      int dataIndexEnd;
      int textureIndexRowStart;
      int textureRowSize;
      float columnValue;
      float columnScaleFactor;
      float dataCountPerColumn;

      // The buffer must hold exactly width × height RGBA pixels; for example, 64 × 32 needs 8192
      // bytes.
      if ((textureBuffer == null) || (textureBuffer.length == 0) || ((width * height * 4) != textureBuffer.length))
      {
			SysLog.writeD("AudioCapture: getWaveformTexture() textureBuffer size does not match requested image size!");
         return false;
      }
      else if ((dataBuffer == null) || (dataBuffer.length == 0))
      {
         return false;
      }
      else if ((dataOffset < 0) || (dataOffset > dataBuffer.length) || (dataCount == 0) || ((dataOffset + dataCount) > dataBuffer.length))
      {
         // Rejects ranges that fall outside dataBuffer and empty ranges.
         return false;
      }
      else if (width > dataCount)
      {
         // Requiring at least one sample per column keeps each column's sample count at 1 or more,
         // so the average below never divides by zero.
         return false;
      }

      //compute the number of data values per column
      dataCountPerColumn = (float)dataCount / width;

      //compute various offsets and scales
      textureIndexRowStart = (height - 1) * width * 4;  //first row starts at top
		// Row y is written at textureIndexRowStart − y × textureRowSize, so y = 0 is the last row
		// in the buffer and bars grow upward from it.
		textureRowSize = width * 4;  //RGBA
      // Maps an average sample of 0..255 onto 0..height rows.
      columnScaleFactor = (float)height / 256.0f;

      //loop and compute each texture column value and apply color
      for (x = 0; x < width; x++)
      {
         // Column boundaries use a fractional step; for example, 1024 samples over 300 columns
         // gives 3.413, so column 1 covers indices 3 to 5.
         dataIndexStart = (int)(x * dataCountPerColumn);
         dataIndexEnd = (int)((x + 1) * dataCountPerColumn);

         //loop and average all data values within this column
         columnValue = 0;
         for (y = dataIndexStart; y < dataIndexEnd; y++)
         {
            columnValue += dataBuffer[y + dataOffset] & 0xFF;  //unsigned 8-bit sample, 0 - 255
         }
         // Example: with height 64, an average of 128 scales to 128 × 64 / 256 = 32.
         columnValue = (columnValue / (dataIndexEnd - dataIndexStart)) * columnScaleFactor;

         //fill in this column with a single color
         for (y = 0; y < height; y++)
         {
            // With a scaled value of 32, rows y = 0..31 take the active colour and the rest take
            // the inactive colour.
            if (columnValue > y)
            {
					// Colour components are scaled by 255 and narrowed to a byte; for example, 1.0
					// becomes 255, which is stored as the byte 0xFF.
					textureBuffer[(textureIndexRowStart - (y * textureRowSize)) + (x * 4)] = (byte)(activeColor.x * 255.0f);      //r
					textureBuffer[(textureIndexRowStart - (y * textureRowSize)) + (x * 4) + 1] = (byte)(activeColor.y * 255.0f);  //g
					textureBuffer[(textureIndexRowStart - (y * textureRowSize)) + (x * 4) + 2] = (byte)(activeColor.z * 255.0f);  //b
					textureBuffer[(textureIndexRowStart - (y * textureRowSize)) + (x * 4) + 3] = (byte)(activeColor.a * 255.0f);  //a
            }
            else
            {
					textureBuffer[(textureIndexRowStart - (y * textureRowSize)) + (x * 4)] = (byte)(inactiveColor.x * 255.0f);      //r
					textureBuffer[(textureIndexRowStart - (y * textureRowSize)) + (x * 4) + 1] = (byte)(inactiveColor.y * 255.0f);  //g
					textureBuffer[(textureIndexRowStart - (y * textureRowSize)) + (x * 4) + 2] = (byte)(inactiveColor.z * 255.0f);  //b
					textureBuffer[(textureIndexRowStart - (y * textureRowSize)) + (x * 4) + 3] = (byte)(inactiveColor.a * 255.0f);  //a
            }
         } //end loop over y
      } //end loop over x

      return true;
   } //end getWaveformTexture()

   /////////////////////////////////////////////////////////////////////////
   public boolean getFftTexture(byte[] textureBuffer, int width, int height, Vector4 activeColor, Vector4 inactiveColor)
   /////////////////////////////////////////////////////////////////////////
   {
      // Uses cached data unless it is missing or the last capture failed.
      return getFftTexture(textureBuffer, width, height, activeColor, inactiveColor, false);
   } //end getFftTexture()

   /////////////////////////////////////////////////////////////////////////
   public boolean getFftTexture(byte[] textureBuffer, int width, int height, Vector4 activeColor, Vector4 inactiveColor, boolean refresh)
   /////////////////////////////////////////////////////////////////////////
   {
      byte[] dataBuffer;

      // FFT textures need FFT bytes, so PCM-only capture returns false.
      if ((mType != AudioCapture.TYPE_FFT) && (mType != AudioCapture.TYPE_ALL))
      {
         return false;
      }
      else if (!mLastRefreshValid || refresh)
      {
         refreshData();  //update cached data
      }
      if (!mLastRefreshValid)
      {
         return false;
      }

      //get latest fft data
      dataBuffer = getRawData(AudioCapture.TYPE_FFT, false);  //use cached data
      // For FFT-only capture getRawData returns mRawVizData, which holds the FFT bytes in that
      // mode.
      if (dataBuffer == null)
      {
         //no data
         return false;
      }

      //update texture buffer with data from fft data
      return getFftTexture(dataBuffer, 0, dataBuffer.length, textureBuffer, width, height, activeColor, inactiveColor);
   } //end getFftTexture()

   /////////////////////////////////////////////////////////////////////////
   public boolean getFftTexture(byte[] dataBuffer, int dataOffset, int dataCount, byte[] textureBuffer, int width, int height, Vector4 activeColor, Vector4 inactiveColor)
   /////////////////////////////////////////////////////////////////////////
   {
      int x;
      int y;
      int dataIndexStart;
      int dataIndexEnd;
      int textureIndexRowStart;
      int textureRowSize;
      float columnValue;
      float columnScaleFactor;
      float dataCountPerColumn;
      int halfHeight;

      // The buffer must hold exactly width × height RGBA pixels.
      if ((textureBuffer == null) || (textureBuffer.length == 0) || ((width * height * 4) != textureBuffer.length))
      {
			SysLog.writeD("AudioCapture: getFftTexture() textureBuffer size does not match requested image size!");
         return false;
      }
      else if ((dataBuffer == null) || (dataBuffer.length == 0))
      {
         return false;
      }
      else if ((dataOffset < 0) || (dataOffset > dataBuffer.length) || (dataCount == 0) || ((dataOffset + dataCount) > dataBuffer.length))
      {
         return false;
      }
      else if (width > (dataCount / 2))
      {
         // Every column must span at least two bytes, because the averaging below reads every
         // second byte.
         return false;
      }

      //compute the number of data values per column
      dataCountPerColumn = dataCount / width;

      //compute various offsets and scales
      textureIndexRowStart = (height - 1) * width * 4;  //first row starts at top
		// Same bottom-up row addressing as the waveform texture: y = 0 is the last row in the
		// buffer.
		textureRowSize = width * 4;  //RGBA
      // Signed FFT bytes lie in −128..127, and this factor maps the full signed range onto height
      // rows.
      columnScaleFactor = (float)height / 128.0f;
      // Bars extend up or down from this middle row according to the sign of the column value.
      halfHeight = height / 2;

      //loop and compute each texture column value and apply color
      for (x = 0; x < width; x++)
      {
         // dataCountPerColumn comes from integer division here, so every column starts on a whole
         // multiple of that step; for example, 512 bytes over 64 columns gives a step of 8.
         dataIndexStart = (int)(x * dataCountPerColumn);
         dataIndexEnd = (int)((x + 1) * dataCountPerColumn);

         //loop and average every other data value within this column
         columnValue = 0;
         // Reads bytes start, start + 2, … within the column, and skips index 0 of the range.
         for (y = dataIndexStart; y < dataIndexEnd; y += 2)
         {
            if (y != 0)
            {
               //skip the very first value
               columnValue += dataBuffer[y + dataOffset];
            }
         }
         // With a step of 8, column 0 sums bytes 2, 4 and 6 and divides by 0.5 × 8 − 1 = 3, while
         // every other column sums 4 bytes and divides by 4.
         if (x == 0)
         {
            if (dataCountPerColumn < 2)
            {
               columnValue = 0;
            }
            else
            {
					columnValue = columnValue / (0.5f * dataCountPerColumn - 1);  //first value was skipped
            }
         }
         else
         {
				columnValue = columnValue / (0.5f * dataCountPerColumn);
         }
         // Example: with height 64, an average of 16 scales to 16 × 64 / 128 = 8.
         columnValue *= columnScaleFactor;

         //fill in this column with a single color
         for (y = 0; y < height; y++)
         {
            // With halfHeight 32, a value of 8 lights rows 32..39; a value of −8 requires y − 32 >
            // −8, so it lights rows 25..31.
            if (((columnValue < 0) && (y < halfHeight) && ((y - halfHeight) > columnValue)) ||
                ((columnValue >= 0) && (y >= halfHeight) && ((y - halfHeight) < columnValue)))
            {
					// Colour components are scaled by 255 and narrowed to a byte, as in the
					// waveform texture.
					textureBuffer[(textureIndexRowStart - (y * textureRowSize)) + (x * 4)] = (byte)(activeColor.x * 255.0f);      //r
					textureBuffer[(textureIndexRowStart - (y * textureRowSize)) + (x * 4) + 1] = (byte)(activeColor.y * 255.0f);  //g
					textureBuffer[(textureIndexRowStart - (y * textureRowSize)) + (x * 4) + 2] = (byte)(activeColor.z * 255.0f);  //b
					textureBuffer[(textureIndexRowStart - (y * textureRowSize)) + (x * 4) + 3] = (byte)(activeColor.a * 255.0f);  //a
            }
            else
            {
					textureBuffer[(textureIndexRowStart - (y * textureRowSize)) + (x * 4)] = (byte)(inactiveColor.x * 255.0f);      //r
					textureBuffer[(textureIndexRowStart - (y * textureRowSize)) + (x * 4) + 1] = (byte)(inactiveColor.y * 255.0f);  //g
					textureBuffer[(textureIndexRowStart - (y * textureRowSize)) + (x * 4) + 2] = (byte)(inactiveColor.z * 255.0f);  //b
					textureBuffer[(textureIndexRowStart - (y * textureRowSize)) + (x * 4) + 3] = (byte)(inactiveColor.a * 255.0f);  //a
            }
         } //end loop over y
      } //end loop over x

      return true;
   } //end getFftTexture()

   /////////////////////////////////////////////////////////////////////////
   private boolean captureData()
   /////////////////////////////////////////////////////////////////////////
   {
      int error;
      int errorFreq = 0;
      int i;
      int j;
      int pcmAdjustment;
      boolean retVal = true;

      // Get the current volume.
      AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
      // Read on every capture, so getVolume follows volume changes made between refreshes.
      mCurrentStreamVolume = (float)audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

      //try to read the data from the visualizer instance
      error = -1;
      // −1 is not Visualizer.SUCCESS, so a read that is skipped or interrupted by an exception
      // counts as a failure below.
      errorFreq = -1;
      try
      {
         if (mVisualizer != null)
         {
            // Which Visualizer reads run, and into which buffer, depends only on mType.
            if (mType == AudioCapture.TYPE_PCM)
            {
               error = mVisualizer.getWaveForm(mRawVizData);  //wave form
            }
            else if (mType == AudioCapture.TYPE_ALL)
            {
               error = mVisualizer.getWaveForm(mRawVizData);  //wave form
               errorFreq = mVisualizer.getFft(mRawFreqData);  //frequency
            }
            else
            {
               error = mVisualizer.getFft(mRawVizData);  //frequency
            }
         }
      }
      catch (IllegalStateException e)
      {
			// Logged only: the error codes keep whatever they held, so the failure is handled by
			// the checks below.
			SysLog.writeD("AudioCapture: captureData() IllegalStateException: " + this);
      }
      catch (Throwable t)
      {
         //log the failed capture before passing the exception on
         if (error != Visualizer.SUCCESS)
         {
				// Logs whichever code is still failing, then passes the throwable on to the caller
				// of refreshData.
				SysLog.writeD("AudioCapture: captureData() :  " + this + " error: " + error);
         }
         else if (mType == AudioCapture.TYPE_ALL)
         {
				SysLog.writeD("AudioCapture: captureData() : " + this + " error freq: " + errorFreq);
         }
         throw t;
      }

      //check for errors
      if (error == Visualizer.SUCCESS)
      {
         // For ALL, a good waveform read still fails the capture when the FFT read did not
         // succeed.
         if (mType == AudioCapture.TYPE_ALL)
         {
            if (errorFreq != Visualizer.SUCCESS)
            {
					SysLog.writeD("AudioCapture: captureData() : " + this + " error freq: " + errorFreq);
               retVal = false;
            }
         }
      }
      else
      {
			SysLog.writeD("AudioCapture: captureData() :  " + this + " error: " + error);
         retVal = false;
      }

      //check for device inactivity
      if (retVal)
      {
         // Chooses the byte value that counts as silence in mRawVizData for the current type.
         if ((mType == AudioCapture.TYPE_PCM) || (mType == AudioCapture.TYPE_ALL))
         {
            //silent unsigned waveform samples (128) read as -128 in a Java byte
            pcmAdjustment = -128;
         }
         else
         {
            //silent fft data is zero
            pcmAdjustment = 0;
         }

         //check if all captured data is silent
         i = 0;
         j = 0;
         // The loop stops at the first byte that differs from silence, so i equals the length only
         // when every byte is silent.
         for (i = 0; i < mRawVizData.length; i++)
         {
            if (mRawVizData[i] != pcmAdjustment)
            {
               break;
            }
         }
         if (mType == AudioCapture.TYPE_ALL)
         {
            for (j = 0; j < mRawFreqData.length; j++)
            {
               if (mRawFreqData[j] != 0)
               {
                  break;
               }
            }
         }

         // For ALL, silence in either the waveform or the FFT buffer is enough to count the
         // capture as silent.
         if ((i == mRawVizData.length) || ((mType == AudioCapture.TYPE_ALL) && (j == mRawFreqData.length)))
         {
            // Silent data is still accepted for up to 3000 ms after the last non-silent capture or
            // start(); for example, 3500 ms of silence makes this and each later silent capture
            // fail.
            if ((System.currentTimeMillis() - mLastValidCaptureTimeMs) > MAX_IDLE_TIME_MS)
            {
               //device inactive - captured data stayed silent too long
               retVal = false;
            }
         }
         else
         {
            //captured data is good - remember when it was seen
            mLastValidCaptureTimeMs = System.currentTimeMillis();
         }
      } //end if (retVal)

      //return final result
      return retVal;
   } //end captureData()
} //end class AudioCapture
