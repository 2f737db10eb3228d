package valrarix._engine30;

import android.net.Uri;
import android.text.TextUtils;

import java.net.URI;
import java.net.URISyntaxException;

/** url parser/encoder/decoder
 *
 * this is intended to be provided a URL string as a filepath with a protocol
 */
public class URIParser {
    /** create an encoded file-path for web use given a string
     * @param input - simple un-encoded url string
     * @return an encoded URI, e.g. example.com/some page | example.com/some%20page */
     
    public static URI parse(String input) throws URISyntaxException {
    	 return parse(input, null);
    }
    
    public static URI parse(String input, URIParser customParser) throws URISyntaxException { 
        // Input must contain "://"; without it parsed[1] throws ArrayIndexOutOfBoundsException.
        // Only the part after the first "://" is used.
        String parsed[] = input.split("://");               // split protocol
        String remainder;
        String protocol, base, path, query, fragment;       // our url building blocks
        int start,end;                                      // positional markers

        protocol = parsed[0];
        remainder = parsed[1];

        start = remainder.indexOf("/");                     // everything after domain is a path
        if (start > -1) {
            base = remainder.substring(0,start);
            path  = remainder.substring(start);

            start = path.indexOf("#");                      // everything after a '#' is a fragment
            if ( start > -1) {
                fragment = path.substring(start + 1);
                path  = path.substring(0,start);
            } else {
                fragment = "";
            }

            end = path.indexOf("?");                        // parse path for query string
            if (end > -1) {
                query = path.substring(end + 1);
                path = path.substring(0,end);
            } else {
                end = fragment.indexOf("?");                // else parse fragment for query string
                if (end > -1) {
                    query = fragment.substring(end + 1);
                    fragment = fragment.substring(0,end);
                } else {
                    query = "";
                }
            }
        } else {
            base = remainder;
            path = "";
            query = "";
            fragment = "";
        }

        // Empty parts become null so the URI constructor leaves them out instead of emitting empty
        // components.
        if (TextUtils.isEmpty(path)) path = null;
        if (TextUtils.isEmpty(query)) query = null;
        if (TextUtils.isEmpty(fragment)) fragment = null;
        
        // No user info and port -1 mean neither is included. This constructor quotes illegal
        // characters, so a space in the path becomes %20. The hooks receive null for any missing
        // part.
        return (customParser != null) ? new URI(protocol, null, customParser.processHost(base), -1 , customParser.processPath(path), customParser.processQuery(query), customParser.processFragment(fragment)) :
                                        new URI(protocol, null, base, -1 , path, query, fragment);
    }

    /** converts an URI into an Android URI object for use in intents and so on */
    public static Uri getAndroidUriFromURI(URI input) {
        // Raw (already encoded) parts are passed to the encoded setters, so nothing is encoded a
        // second time.
        return (input != null) ? new Uri.Builder().scheme(input.getScheme()).encodedAuthority(input.getRawAuthority()).encodedPath(input.getRawPath())
                                                  .encodedQuery(input.getRawQuery()).encodedFragment(input.getRawFragment()).build() :
                                 null;
    }

    /** test for equality between two URI's, tests all parts */
    public static boolean isURIEqual(URI URI1, URI URI2) {
        // Two nulls count as equal. The components compared below are the decoded ones, so
        // differently escaped forms of the same text match.
        if (URI1 == null && URI2 == null) return true;
        if (URI1 == null || URI2 == null) return false;

        if (!TextUtils.equals(URI1.getScheme(), URI2.getScheme()))       return false;
        if (!TextUtils.equals(URI1.getAuthority(), URI2.getAuthority())) return false;
        if (!TextUtils.equals(URI1.getPath(), URI2.getPath()))           return false;
        if (!TextUtils.equals(URI1.getQuery(), URI2.getQuery()))         return false;
        if (!TextUtils.equals(URI1.getFragment(), URI2.getFragment()))   return false;
   
        return true;
    }
    
    /** overrideable (somewhat) arbitrary string escaping - path and host escaping may generate unexpected results when arbitrarily previsously escaped */
    protected String processPath(String input) {
        // Default hooks pass values through unchanged; subclasses override them to escape parts
        // before the URI is built.
        return input;
    }
    
    protected String processHost(String input) {
        return input;
    }
    
    protected String processFragment(String input) {
        return input;
    }
    
    protected String processQuery(String input) {
        return input;
    }    
    
}
