/*
 * Holds the application Context, Resources and AssetManager in static fields, so engine code can
 * read strings, integers, booleans, string arrays, raw resources and assets without passing a
 * context around. setContext must run before any other method, since every lookup reads these
 * fields. Named resources are resolved through getResourceID and then read or opened. The map
 * methods memory-map an asset or raw resource read-only through mapReadOnly.
 */
package valrarix._engine30;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/////////////////////////////////////////////////////////////////////////////////////////////////

public class AppContext {
    private static Context context;
    private static Resources resources;
    private static AssetManager assets;

    public static void setContext( Context context ) {
        // Keeps the application context rather than the one passed in, so the stored reference is
        // not tied to an activity or service lifetime.
        AppContext.context = context.getApplicationContext();
        resources = AppContext.context.getResources();
        assets = AppContext.context.getAssets();
    }

    public static Context getContext() {
        return context;
    }

    public static Resources getResources() {
        return resources;
    }

    /**
     * getIdentifier returns 0 when no resource of that name and type exists. The string getters
     * turn the resulting lookup failure into null, while the array, integer and boolean getters
     * let the exception propagate.
     */
    public static int getResourceID(String name, String resourceType) {
        return resources.getIdentifier(name, resourceType, context.getPackageName());
    }

    public static String getResourceString( int resourceID ) {
        String r;
        try {
            r = resources.getString( resourceID );
        } catch( Exception e ) {
            SysLog.writeD("ERROR: Couldn't find string with ID: " + resourceID);
            e.printStackTrace();
            r = null;
        }
        return r;
    }

    public static String getResourceString( String name ) {
        String s;
        try {
            s = resources.getString( getResourceID( name, "string" ) );
        } catch( Exception e ) {
            SysLog.writeD("ERROR: Couldn't find string: " + name);
            e.printStackTrace();
            s = null;
        }
        return s;
    }

    public static String[] getResourceStringArray( String name ) {
        return resources.getStringArray( getResourceID( name, "array" ) );
    }

    public static int getResourceInteger( String name ) {
        return resources.getInteger( getResourceID( name, "integer" ) );
    }

    public static int getResourceInteger( int resourceID ) {
        return resources.getInteger( resourceID );
    }

    public static boolean getResourceBoolean( int resourceID ) {return resources.getBoolean( resourceID ) ;}

    public static boolean getResourceBoolean( String name ) {
        return resources.getBoolean( getResourceID( name, "bool" ) );
    }

    public static InputStream openAsset(final String path) throws IOException {
        return assets.open(path);
    }

    /*
     * Maps an asset to memory. Use with care!
     */
    public static ByteBuffer mapAsset(final String path) {
        // openFd only works for assets stored uncompressed in the package, so a compressed asset
        // ends up in the catch and returns null.
        try {
            return mapReadOnly( assets.openFd( path ) );
        } catch( Exception e ) {
            SysLog.writeD("ERROR: Couldn't map asset: " + path);
            e.printStackTrace();
            return null;
        }
    }

    public static InputStream openResourceRaw( final String resourceName ) {
        return openResourceRaw( getResourceID( resourceName, "raw" ) );
    }

    public static InputStream openResourceRaw( final int resourceID ) {
        return resources.openRawResource( resourceID );
    }

    public static ByteBuffer mapResourceRaw( final String resourceName ) {
        return mapResourceRaw( getResourceID( resourceName, "raw" ) );
    }

    public static ByteBuffer mapResourceRaw( final int resourceID ) {
        try {
            // Unlike mapAsset, a failure here returns null without logging anything.
            return mapReadOnly( resources.openRawResourceFd( resourceID ) );
        } catch( Exception e ) {
            return null;
        }
    }

    /**
     * The descriptor's stream is positioned at the entry's start offset, so mapping from
     * position() for getLength() bytes covers just this entry within its containing file. Closing
     * the stream afterwards leaves the mapping usable, since a MappedByteBuffer stays valid after
     * its channel is closed.
     */
    private static ByteBuffer mapReadOnly( AssetFileDescriptor assetFD ) throws IOException {
        FileInputStream inputStream = assetFD.createInputStream();
        FileChannel fileChannel = inputStream.getChannel();
        MappedByteBuffer mmb = fileChannel.map(FileChannel.MapMode.READ_ONLY,
                fileChannel.position(), assetFD.getLength());
        inputStream.close();
        return mmb;
    }
}

/////////////////////////////////////////////////////////////////////////////////////////////////
