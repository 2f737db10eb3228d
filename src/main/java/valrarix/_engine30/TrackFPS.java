package valrarix._engine30;

import android.content.Context;
import android.content.SharedPreferences;

public class TrackFPS {
    private float fpsSampleHistory[] = new float[2048];
    private float fpsSum = 0.0f;
    private int   fpsSamples = 0;
    private float fpsMin = 9999.0f;
    private float fpsMax = 0.0f;

    public void update(float fps_sample) {
        int current = getHistoryCurrent(); 
        // Once 2048 samples are taken, the oldest entries are overwritten. fpsSum, fpsSamples, min
        // and max keep covering every sample.
        fpsSampleHistory[current] = fps_sample;
        fpsSum += fps_sample;
        fpsSamples += 1;
        if (fpsMin > fps_sample) fpsMin = fps_sample;
        if (fpsMax < fps_sample) fpsMax = fps_sample;
    }
    
    private int getHistoryCurrent() {
        return (fpsSamples % fpsSampleHistory.length);
    }

    private int getHistoryMax() {
        return (fpsSamples >= fpsSampleHistory.length ? fpsSampleHistory.length : fpsSamples);
    }

    public String getHistoryString() {
        int maxIndex = getHistoryMax();       
        String output = "";

        // Emits slots in index order, which after wrap-around is not chronological.
        for (int i = 0; i < maxIndex; i++) {
            output += fpsSampleHistory[i] + " ";
        }

        return output;
    }

    /**
     * Returns the live internal array, not a copy.
     */
    public float[] getHistory()    { return fpsSampleHistory; }
    public float getAverage()      { return (fpsSum / fpsSamples); }
    public float getMin()          { return fpsMin; }
    public float getMax()          { return fpsMax; }
    public int getNumSamples()     { return fpsSamples; }

    public static final String RESULTS_STRING_SEPARATOR = ";";
    
    /** save content to a pref file - don't forget to add new lines in the list below
     *  note the current system for this is obviously a bit fragile, TODO - make this better
     *  in the future
     */
    public void saveToPref(Context prefContext, String list, String key) {
        SharedPreferences prefs = prefContext.getSharedPreferences(list, Context.MODE_PRIVATE); 
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(key, saveToString());
        // commit() writes synchronously before returning.
        editor.commit();
    } // saveToPref

    /** Convenience function to save whatever we care about in results to a string                   
     *  that can be loaded later from loadFromString
     */
    public String saveToString() {
        // Format is "average;count;h0 h1 ... ". Example: samples 30 and 60 give "45.0;2;30.0 60.0
        // ".
        String output = "";                                             // average test results
        output += getAverage() + RESULTS_STRING_SEPARATOR;
        output += getNumSamples() + RESULTS_STRING_SEPARATOR;           // count test results
        output += getHistoryString();                                   // individual results

        return output;
    } /* saveToString() */

    /** function to preload results of a test set from a string */
    public void loadFromString(String input) {
        String parsed[] = input.split(RESULTS_STRING_SEPARATOR);
        String subparsed[];

        // set aside room for the section headers above
        if (parsed.length < 3 ) {
            SysLog.writeV("loadFromString: Error parsing input!");
            return;
        }

        // load average test results
        float avg = Float.parseFloat(parsed[0]);
        int count = Integer.parseInt(parsed[1]);
        // The sum is rebuilt from average times count, so it is only as exact as the saved float.
        fpsSum = avg * count;
        fpsSamples = count;

        // load individual test results
        subparsed = parsed[2].split( " ");
        float min = 9999.0f;
        float max = 0.0f;
        for (int i = 0; i < subparsed.length; i++) {
            float fps = Float.parseFloat(subparsed[i]);
            fpsSampleHistory[i] = fps;
            if (fps < min) min = fps;
            if (fps > max) max = fps;
        }

        fpsMin = min;
        fpsMax = max;
    }

}
