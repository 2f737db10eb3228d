/*
 * Gives null-tolerant, exception-free access to org.json objects and arrays: parsing, typed reads
 * by key or index, and writes. Each read family has short overloads that fill in a default (empty
 * string, 0, false, 0.0f or null) and a case-sensitive flag, then delegate to one full overload.
 * That overload checks for a missing or JSON-null entry, tries the library getter, and falls back
 * to the caller's default on any failure. Writers skip a null container, store Java null as
 * JSONObject.NULL, and swallow any library exception, so a rejected write leaves the container
 * unchanged.
 */
package valrarix._engine30;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtils {

	/**
	 * Any parse failure, including null or malformed input, yields a new empty object rather than
	 * an exception, so callers can always chain reads on the result.
	 */
	public static JSONObject create( String data ) {
		JSONObject json = null;
		try {
			json = new JSONObject( data );
		} catch( Exception e ) {}
		if( json == null ) {
			json = new JSONObject();
		}
		return json;
	}
	
	/**
	 * Same as create but for arrays: bad input gives an empty JSONArray.
	 */
	public static JSONArray createArray( String data ) {
		JSONArray json = null;
		try {
			json = new JSONArray( data );
		} catch( Exception e ) {}
		if( json == null ) {
			json = new JSONArray();
		}
		return json;
	}
	
	public static String getString( JSONObject data, String name ) {
		return getString( data, name, "", false );
	}
	
	public static String getString( JSONObject data, String name, boolean ignoreCase ) {
		return getString( data, name, "", ignoreCase );
	}
	
	public static String getString( JSONObject data, String name, String defaultValue ) {
		return getString( data, name, defaultValue, false );
	}
	
	/**
	 * With ignoreCase the key is first resolved to its stored spelling; if no key matches, name
	 * becomes null and the default is returned. A key that is present but holds JSON null also
	 * returns the default rather than an empty or "null" string.
	 */
	public static String getString( JSONObject data, String name, String defaultValue, boolean ignoreCase ) {
		if( ignoreCase ) {
			name = getNameCaseInsensitive( data, name );
		}
		// This guard is repeated in every keyed getter so that absent keys, JSON null values and a
		// null container all take the default path without reaching the throwing library getter.
		if( data == null || name == null || !data.has( name ) || data.isNull( name ) ) {
			return defaultValue;
		}
		String value;
		try {
			value = data.getString( name );
		} catch( Exception e ) {
			value = null;
		}
		if( value == null ) {
			value = defaultValue;
		}
		return value;
	}
	
	public static int getInt( JSONObject data, String name ) {
		return getInt( data, name, 0, false );
	}
	
	public static int getInt( JSONObject data, String name, boolean ignoreCase ) {
		return getInt( data, name, 0, ignoreCase );
	}
	
	public static int getInt( JSONObject data, String name, int defaultValue ) {
		return getInt( data, name, defaultValue, false );
	}
	
	/**
	 * The default covers both a missing key and a value the library getter cannot read as an int,
	 * so a 0 result is ambiguous unless a distinct default is passed.
	 */
	public static int getInt( JSONObject data, String name, int defaultValue, boolean ignoreCase ) {
		if( ignoreCase ) {
			name = getNameCaseInsensitive( data, name );
		}
		if( data == null || name == null || !data.has( name ) || data.isNull( name ) ) {
			return defaultValue;
		}
		int value;
		try {
			value = data.getInt( name );
		} catch( Exception e ) {
			value = defaultValue;
		}
		return value;
	}
	
	public static boolean getBoolean( JSONObject data, String name ) {
		return getBoolean( data, name, false, false );
	}
	
	public static boolean getBoolean( JSONObject data, String name, boolean defaultValue ) {
		return getBoolean( data, name, defaultValue, false );
	}
	
	public static boolean getBoolean( JSONObject data, String name, boolean defaultValue, boolean ignoreCase ) {
		if( ignoreCase ) {
			name = getNameCaseInsensitive( data, name );
		}
		if( data == null || name == null || !data.has( name ) || data.isNull( name ) ) {
			return defaultValue;
		}
		boolean value;
		try {
			value = data.getBoolean( name );
		} catch( Exception e ) {
			value = defaultValue;
		}
		return value;
	}
	
	public static float getFloat( JSONObject data, String name ) {
		return getFloat( data, name, 0.0f, false );
	}
	
	public static float getFloat( JSONObject data, String name, boolean ignoreCase ) {
		return getFloat( data, name, 0.0f, ignoreCase );
	}
	
	public static float getFloat( JSONObject data, String name, float defaultValue ) {
		return getFloat( data, name, defaultValue, false );
	}
	
	/**
	 * Read as double and narrowed, so precision is lost for values a float cannot hold exactly;
	 * for example 0.1 comes back as the nearest float, 0.100000001...
	 */
	public static float getFloat( JSONObject data, String name, float defaultValue, boolean ignoreCase ) {
		if( ignoreCase ) {
			name = getNameCaseInsensitive( data, name );
		}
		if( data == null || name == null || !data.has( name ) || data.isNull( name ) ) {
			return defaultValue;
		}
		float value;
		try {
			value = (float)data.getDouble( name );
		} catch( Exception e ) {
			value = defaultValue;
		}
		return value;
	}
	
	public static JSONObject getJSONObject( JSONObject data, String name ) {
		return getJSONObject( data, name, null, false );
	}
	
	public static JSONObject getJSONObject( JSONObject data, String name, boolean ignoreCase ) {
		return getJSONObject( data, name, null, ignoreCase );
	}
	
	public static JSONObject getJSONObject( JSONObject data, String name, JSONObject defaultValue ) {
		return getJSONObject( data, name, defaultValue, false );
	}
	
	/**
	 * The default itself is null unless given, so callers of the short overloads must null-check
	 * the result.
	 */
	public static JSONObject getJSONObject( JSONObject data, String name, JSONObject defaultValue, boolean ignoreCase ) {
		if( ignoreCase ) {
			name = getNameCaseInsensitive( data, name );
		}
		if( data == null || name == null || !data.has( name ) || data.isNull( name ) ) {
			return defaultValue;
		}
		JSONObject value;
		try {
			value = data.getJSONObject( name );
		} catch( Exception e ) {
			value = defaultValue;
		}
		return value;
	}
	
	public static JSONArray getJSONArray( JSONObject data, String name ) {
		return getJSONArray( data, name, null, false );
	}
	
	public static JSONArray getJSONArray( JSONObject data, String name, boolean ignoreCase ) {
		return getJSONArray( data, name, null, ignoreCase );
	}
	
	public static JSONArray getJSONArray( JSONObject data, String name, JSONArray defaultValue ) {
		return getJSONArray( data, name, defaultValue, false );
	}
	
	/**
	 * Returns the stored array instance rather than a copy, so changes made through the result
	 * also change data.
	 */
	public static JSONArray getJSONArray( JSONObject data, String name, JSONArray defaultValue, boolean ignoreCase ) {
		if( ignoreCase ) {
			name = getNameCaseInsensitive( data, name );
		}
		if( data == null || name == null || !data.has( name ) || data.isNull( name ) ) {
			return defaultValue;
		}
		JSONArray value;
		try {
			value = data.getJSONArray( name );
		} catch( Exception e ) {
			value = defaultValue;
		}
		return value;
	}

    /**
     * Returns the key as actually stored in data, or null when data or name is null or nothing
     * matches. An exact match is preferred; otherwise both sides are lower-cased with Locale.US,
     * so for example "Width" finds a stored "width". If several keys differ only by case,
     * whichever the key iterator reaches first wins.
     */
    public static String getNameCaseInsensitive( JSONObject data, String name ) {
        String realName = null;
        if( data != null && name != null ) {
            if( data.has( name ) ) {
                realName = name;
            } else {
                Iterator<String> keys = data.keys();
                String key;
                // A fixed locale keeps the lower-casing independent of the device language, so a
                // mapping such as Turkish dotless i cannot stop ASCII keys from matching.
                name = name.toLowerCase( Locale.US );
                while( keys.hasNext() ) {
                    key = keys.next();
                    if( key != null && TextUtils.equals( name, key.toLowerCase( Locale.US ) ) ) {
                        realName = key;
                        break;
                    }
                }
            }
        }
        return realName;
    }
	
	/**
	 * A null value is stored as JSONObject.NULL so the key still exists; the getters above then
	 * treat it as missing and return their default.
	 */
	public static void put( JSONObject data, String name, String value ) {
		if( data != null ) {
			try {
				data.put( name, value == null ? JSONObject.NULL : value );
			} catch( Exception e ) {}
		}
	}
	
	public static void put( JSONObject data, String name, int value ) {
		if( data != null ) {
			try {
				data.put( name, value );
			} catch( Exception e ) {}
		}
	}
	
	public static void put( JSONObject data, String name, boolean value ) {
		if( data != null ) {
			try {
				data.put( name, value );
			} catch( Exception e ) {}
		}
	}
	
	/**
	 * Widened to double for the library call; a NaN or infinite float is rejected by JSONObject
	 * and the exception is swallowed, so nothing is written.
	 */
	public static void put( JSONObject data, String name, float value ) {
		if( data != null ) {
			try {
				data.put( name, (double)value );
			} catch( Exception e ) {}
		}
	}
	
	public static void put( JSONObject data, String name, JSONObject value ) {
		if( data != null ) {
			try {
				data.put( name, value == null ? JSONObject.NULL : value );
			} catch( Exception e ) {}
		}
	}
	
	public static void put( JSONObject data, String name, JSONArray value ) {
		if( data != null ) {
			try {
				data.put( name, value == null ? JSONObject.NULL : value );
			} catch( Exception e ) {}
		}
	}
	
	public static String getArrayString( JSONArray data, int i ) {
		return getArrayString( data, i, "" );
	}
	
	/**
	 * Index getters mirror the keyed ones, but the guard is a bounds check: a negative or
	 * past-the-end index returns the default without touching the array.
	 */
	public static String getArrayString( JSONArray data, int i, String defaultValue ) {
		if( data == null || i < 0 || i >= data.length() ) {
			return defaultValue;
		}
		String value;
		try {
			value = data.getString( i );
		} catch( Exception e ) {
			value = null;
		}
		if( value == null ) {
			value = defaultValue;
		}
		return value;
	}
	
	public static int getArrayInt( JSONArray data, int i ) {
		return getArrayInt( data, i, 0 );
	}
	
	public static int getArrayInt( JSONArray data, int i, int defaultValue ) {
		if( data == null || i < 0 || i >= data.length() ) {
			return defaultValue;
		}
		int value;
		try {
			value = data.getInt( i );
		} catch( Exception e ) {
			value = defaultValue;
		}
		return value;
	}
	
	public static boolean getArrayBoolean( JSONArray data, int i ) {
		return getArrayBoolean( data, i, false );
	}
	
	public static boolean getArrayBoolean( JSONArray data, int i, boolean defaultValue ) {
		if( data == null || i < 0 || i >= data.length() ) {
			return defaultValue;
		}
		boolean value;
		try {
			value = data.getBoolean( i );
		} catch( Exception e ) {
			value = defaultValue;
		}
		return value;
	}
	
	public static float getArrayFloat( JSONArray data, int i ) {
		return getArrayFloat( data, i, 0.0f );
	}
	
	public static float getArrayFloat( JSONArray data, int i, float defaultValue ) {
		if( data == null || i < 0 || i >= data.length() ) {
			return defaultValue;
		}
		float value;
		try {
			value = (float)data.getDouble( i );
		} catch( Exception e ) {
			value = defaultValue;
		}
		return value;
	}
	
	public static JSONObject getArrayJSONObject( JSONArray data, int i ) {
		return getArrayJSONObject( data, i, null );
	}
	
	public static JSONObject getArrayJSONObject( JSONArray data, int i, JSONObject defaultValue ) {
		if( data == null || i < 0 || i >= data.length() ) {
			return defaultValue;
		}
		JSONObject value;
		try {
			value = data.getJSONObject( i );
		} catch( Exception e ) {
			value = defaultValue;
		}
		return value;
	}
	
	public static JSONArray getArrayJSONArray( JSONArray data, int i ) {
		return getArrayJSONArray( data, i, null );
	}
	
	public static JSONArray getArrayJSONArray( JSONArray data, int i, JSONArray defaultValue ) {
		if( data == null || i < 0 || i >= data.length() ) {
			return defaultValue;
		}
		JSONArray value;
		try {
			value = data.getJSONArray( i );
		} catch( Exception e ) {
			value = defaultValue;
		}
		return value;
	}
	
	/**
	 * Appends at the end; a null string is appended as JSONObject.NULL so the array length still
	 * grows by one.
	 */
	public static void addArray( JSONArray data, String value ) {
		if( data != null ) {
			try {
				data.put( value == null ? JSONObject.NULL : value );
			} catch( Exception e ) {}
		}
	}
	
	public static void addArray( JSONArray data, int value ) {
		if( data != null ) {
			try {
				data.put( value );
			} catch( Exception e ) {}
		}
	}
	
	public static void addArray( JSONArray data, boolean value ) {
		if( data != null ) {
			try {
				data.put( value );
			} catch( Exception e ) {}
		}
	}
	
	public static void addArray( JSONArray data, float value ) {
		if( data != null ) {
			try {
				data.put( (double)value );
			} catch( Exception e ) {}
		}
	}
	
	public static void addArray( JSONArray data, JSONObject value ) {
		if( data != null ) {
			try {
				data.put( value == null ? JSONObject.NULL : value );
			} catch( Exception e ) {}
		}
	}
	
	public static void addArray( JSONArray data, JSONArray value ) {
		if( data != null ) {
			try {
				data.put( value == null ? JSONObject.NULL : value );
			} catch( Exception e ) {}
		}
	}
	
	/**
	 * Writes at index i; org.json pads the array with nulls up to i when i is past the end, and
	 * errors such as a negative index are swallowed.
	 */
	public static void putArray( JSONArray data, int i, String value ) {
		if( data != null ) {
			try {
				data.put( i, value == null ? JSONObject.NULL : value );
			} catch( Exception e ) {}
		}
	}
	
	public static void putArray( JSONArray data, int i, int value ) {
		if( data != null ) {
			try {
				data.put( i, value );
			} catch( Exception e ) {}
		}
	}
	
	public static void putArray( JSONArray data, int i, boolean value ) {
		if( data != null ) {
			try {
				data.put( i, value );
			} catch( Exception e ) {}
		}
	}
	
	public static void putArray( JSONArray data, int i, float value ) {
		if( data != null ) {
			try {
				data.put( i, (double)value );
			} catch( Exception e ) {}
		}
	}
	
	public static void putArray( JSONArray data, int i, JSONObject value ) {
		if( data != null ) {
			try {
				data.put( i, value == null ? JSONObject.NULL : value );
			} catch( Exception e ) {}
		}
	}
	
	public static void putArray( JSONArray data, int i, JSONArray value ) {
		if( data != null ) {
			try {
				data.put( i, value == null ? JSONObject.NULL : value );
			} catch( Exception e ) {}
		}
	}
}
