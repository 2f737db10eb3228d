/*
 * Reads a text-based FBX description from a stream and turns it into Mesh.Data. Lines are read one
 * at a time, and loadFBX keeps a state that says whether the next line should start a new object
 * or continue the properties of the object on top of a shared stack. The three parse helpers pass
 * that state, the stack and the top-level list among themselves, and they recurse on whatever text
 * a name, brace or value list leaves over on the line. An object leaves the stack when a later
 * sibling name or closing brace appears, and it joins its parent's children, or the top-level list
 * when there is no parent. The finished tree goes to getDataFromFBXObjects, which picks the first
 * mesh model with vertices, indices, normals and UVs, applies its local scale, rotation and
 * translation, and splits its triangles and quads into a triangle index list. A parse that ends in
 * the error state, or missing data, yields null.
 */
package valrarix._engine30;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Scanner;

/**
 * All members are static, and the parse state, the object stack and the top-level list are locals
 * of loadFBX passed to each helper, so separate calls keep no state in this class.
 */
public class MeshFBX {

    /**
     * Expects a new object name or an opening brace; each parse helper returns one of these three
     * states to tell loadFBX how to read the next line.
     */
    private static final int STATE_FBX_OBJECT_LIST = 0;
    /**
     * Expects more of the top object's values: a line starting with a comma continues its list,
     * while a name line or a closing brace finishes that object.
     */
    private static final int STATE_FBX_PROPERTIES = 1;
    /**
     * Ends the read loop in loadFBX, which then returns null instead of building mesh data.
     */
    private static final int STATE_FBX_ERROR = -1;

    /**
     * One node of the parsed tree: the text before a line's first colon, the values after it in
     * order, and the objects nested under it in the order they leave the stack.
     */
    private static class FBXObject {
        public String name;
        public ArrayList<String> properties;
        public ArrayList<FBXObject> children;

        public FBXObject()
        {
            name = "";
            properties = new ArrayList<String>();
            children = new ArrayList<FBXObject>();
        }

        /**
         * Debug dump: one log line per node, indented by one tab per depth level, then each child
         * at depth plus one. For example, print(0) on an Objects node with one Model child logs
         * "FBX [Objects] P " and then a tab-indented "FBX [Model] P [Model::Cube] [Mesh] ".
         */
        @SuppressWarnings("unused")
        public void print(int depth)
        {
            String line = "";
            for (int i = 0; i < depth; i++)
            {
                line += "\t";
            }
            line += "FBX [" + name + "]";
            line += " P ";
            for (int i = 0; i < properties.size(); i++)
            {
                line += "[" + properties.get(i) + "] ";
            }
            SysLog.writeD(line);

            // Recursion walks the whole subtree depth first, so nesting depth sets recursion
            // depth.
            for (int i = 0; i < children.size(); i++)
            {
                children.get(i).print(depth + 1);
            }
        }
    }

    /** The vertex index of a polygon corner; the last corner of a polygon is stored as -(index + 1). */
    private static int cornerIndex(int entry) {
        // Example: -3 yields 2 and 5 stays 5.
        return entry < 0 ? -entry - 1 : entry;
    }

    /**
     * Reads the stream to its end or to the first error and builds the object tree, then extracts
     * mesh data from it. The scanner decodes UTF-8. Blank lines and lines whose first non-space
     * character is ';' are skipped before any helper sees them. Returns null on a parse error or
     * when no complete mesh is found.
     */
    public static Mesh.Data loadFBX(InputStream stream)
    {
        final Scanner scanner = new Scanner(stream, "UTF-8");
        // objectStack holds the chain of open objects, innermost last; FBXObjects receives each
        // object that leaves the stack with nothing beneath it.
        final ArrayList<FBXObject> objectStack = new ArrayList<FBXObject>();
        final ArrayList<FBXObject> FBXObjects = new ArrayList<FBXObject>();

        SysLog.writeD("Begin parsing FBX");

        // Counts every line read, skipped ones included, so the first line is 0 and logged line
        // numbers are zero-based.
        int lineIndex = -1;
        int state = STATE_FBX_OBJECT_LIST;
        while (scanner.hasNextLine())
        {
            // Trimming lets the helpers test the first character for a letter, brace, comma or
            // quote whatever the indentation.
            String line = scanner.nextLine().trim();
            lineIndex++;
            if (line.startsWith(";") || line.contentEquals(""))
            {
                continue;
            }

            switch (state)
            {
                // A line that is neither a name nor an opening brace, such as a closing brace,
                // fails here and is retried as the end of an object with an empty body; the failed
                // attempt still writes its own log line.
                case STATE_FBX_OBJECT_LIST:
                    state = parseFBXObjectToStack(line,
                            state,
                            objectStack,
                            FBXObjects,
                            lineIndex);
                    if (state == STATE_FBX_ERROR)
                    {
                        state = checkFBXObjectFinished(line,
                                state,
                                objectStack,
                                FBXObjects,
                                false,
                                lineIndex);
                    }
                    break;
                // If the line cannot be read as values or as the end of the top object, it gets
                // one more try as the end of that object.
                case STATE_FBX_PROPERTIES:
                    state = parseFBXObjectProperties(line,
                            state,
                            objectStack,
                            FBXObjects,
                            false,
                            lineIndex);
                    if (state == STATE_FBX_ERROR)
                    {
                        state = checkFBXObjectFinished(line,
                                state,
                                objectStack,
                                FBXObjects,
                                true,
                                lineIndex);
                    }
                    break;
                default:
                    SysLog.writeD("Weird");
                    break;
            }

            // Stops at the first error; the stack is still flushed below, but the result is null.
            if (state == STATE_FBX_ERROR)
            {
                break;
            }
        }

        // Move anything still on the stack to the array
        FBXObject lastObject = getStackTop(objectStack);
        // Objects still open at end of input are attached to the object beneath them in turn, and
        // the bottom one goes to FBXObjects. Because objects are popped one line late, the last
        // top-level object is normally still here. Example: a stack of Objects then Model makes
        // Model a child of Objects and puts Objects in the top-level list.
        while (lastObject != null) {
            popStack(objectStack);
            FBXObject nextObject = getStackTop(objectStack);
            if (nextObject != null)
            {
                nextObject.children.add(lastObject);
            }
            else
            {
                FBXObjects.add(lastObject);
            }
            lastObject = nextObject;
        }

        Mesh.Data meshData = null;
        // Only a parse that never reached the error state goes on to mesh extraction.
        if (state != STATE_FBX_ERROR)
        {
            meshData = getDataFromFBXObjects(FBXObjects);
        }
        else
        {
            SysLog.writeD("Error parsing FBX!");
        }

        return meshData;
    }

    /**
     * Handles a line that should start a new object. A line starting with a letter must contain a
     * colon: the text before it becomes a new object pushed on the stack, and any text after it is
     * read as that object's values. A leading '{' is stripped and the rest parsed again, a lone
     * '{' keeps OBJECT_LIST, and anything else is an error. Example: "Version: 232" pushes Version
     * with the value "232" and returns PROPERTIES.
     */
    private static int parseFBXObjectToStack(String line,
                                             int state,
                                             ArrayList<FBXObject> objectStack,
                                             ArrayList<FBXObject> FBXObjects,
                                             int lineIndex)
    {
        int retState = state;
        // A remainder handed on by another helper may start with ';'; it is a comment, so the
        // state passed in is returned unchanged.
        if (line.startsWith(";")) {
            return retState;
        }

        if (Character.isLetter(line.charAt(0))) {
            // The first colon is the split point, so in a "Model: "Model::Cube"" line the name is
            // Model and the quoted colons are left to the value parser.
            int colonIndex = line.indexOf(":");
            int semiIndex = line.indexOf(";");
            if (colonIndex != -1)
            {
                if ((semiIndex != -1) && (colonIndex > semiIndex)) {
                    // The colon is inside a comment
                    return STATE_FBX_ERROR;
                }

                FBXObject newObject = new FBXObject();
                newObject.name = line.substring(0, colonIndex);
                pushStack(objectStack, newObject);

                if (colonIndex < line.length() - 1) {
                    // We have a colon and more stuff after it, so move to properties
                    line = line.substring(colonIndex + 1);
                    line = line.trim();
                    // Passing true lets the remainder be read as values even though it does not
                    // start with a comma.
                    return parseFBXObjectProperties(line,
                            state,
                            objectStack,
                            FBXObjects,
                            true,
                            lineIndex);

                }
                else if (colonIndex == (line.length() - 1)) {
                    retState = STATE_FBX_PROPERTIES;
                }
            } else {
                SysLog.writeD("parseFBXObjectToStack: Error parsing line [" + lineIndex + "],[" + line + "]");
                retState = STATE_FBX_ERROR;
            }
        } else if (line.startsWith("{")) {
            // Text after the brace, as in "{ Version: 232", is parsed as another object start,
            // recursing once for each leading brace.
            if (line.length() > 1) {
                line = line.substring(1);
                line = line.trim();
                return parseFBXObjectToStack(line,
                        retState,
                        objectStack,
                        FBXObjects,
                        lineIndex);
            } else {
                retState = STATE_FBX_OBJECT_LIST;
            }
        } else {
            // Lines such as "}" or "-1,2" end here; loadFBX then retries them through
            // checkFBXObjectFinished.
            SysLog.writeD("parseFBXObjectToStack: Error parsing line [" + lineIndex + "],[" + line + "]");
            retState = STATE_FBX_ERROR;
        }
        return retState;
    }

    /**
     * Closes objects. An object stays on top after its name line while its values continue, and it
     * leaves the stack only when the next name line or closing brace arrives in PROPERTIES state;
     * it then joins its parent's children, or FBXObjects when nothing is beneath it. Each name
     * line or brace handled here pops at most one object. So a '}' after a nested object's last
     * child pops that child, and the nested object itself is popped by the next sibling name or
     * brace.
     */
    private static int checkFBXObjectFinished(String line,
                                              int state,
                                              ArrayList<FBXObject> objectStack,
                                              ArrayList<FBXObject> FBXObjects,
                                              boolean justFinishedProperties,
                                              int lineIndex)
    {
        int retState = state;
        if (line.startsWith(";")) {
            return retState;
        }

        // Coming from OBJECT_LIST, a '}' ends a body that held nothing: the object that opened it
        // is still on top and is not popped here. Switching to PROPERTIES lets the next name or
        // brace pop it. Example: "Foo: {" then "}" leaves Foo on the stack until the following
        // line.
        if (justFinishedProperties == false) {
            if (line.startsWith("}")) {
                if (line.length() > 1) {
                    // Text after the brace is handed to the value parser as if it were a new line
                    // read in PROPERTIES state.
                    line = line.substring(1);
                    line = line.trim();
                    return parseFBXObjectProperties(line,
                            retState,
                            objectStack,
                            FBXObjects,
                            false,
                            lineIndex);
                }
                else {
                    retState = STATE_FBX_PROPERTIES;
                }
            }
            else {

                SysLog.writeD("checkFBXObjectFinished: Error parsing line [" + lineIndex + "],[" + line + "] (should be a closing brace)");
                retState = STATE_FBX_ERROR;
            }
        }
        else {
            // A name line means the top object's list is over: that object is popped and attached,
            // and the same line then starts the next object.
            if (Character.isLetter(line.charAt(0))) {

                FBXObject lastObject = getStackTop(objectStack);
                if (lastObject != null) {
                    popStack(objectStack);

                    FBXObject nextObject = getStackTop(objectStack);
                    if (nextObject != null) {
                        nextObject.children.add(lastObject);
                    }
                    else {
                        FBXObjects.add(lastObject);
                    }
                    if (line.length() > 0) // Default to letter is start of new object
                    {
                        return parseFBXObjectToStack(line,
                                state,
                                objectStack,
                                FBXObjects,
                                lineIndex);
                    }
                    else {
                        retState = STATE_FBX_OBJECT_LIST;
                    }
                } else {
                    // With an empty stack there is no open object to finish, so the line is an
                    // error.
                    SysLog.writeD("checkFBXObjectFinished: Error parsing line [" + lineIndex + "],[" + line + "]");
                    retState = STATE_FBX_ERROR;
                }
            }
            else if (line.startsWith("}")) {
                FBXObject lastObject = getStackTop(objectStack);
                if (lastObject != null) {
                    popStack(objectStack);

                    FBXObject nextObject = getStackTop(objectStack);
                    if (nextObject != null) {
                        nextObject.children.add(lastObject);
                    }
                    else {
                        FBXObjects.add(lastObject);
                    }

                    if (line.length() > 1)
                    {
                        line = line.substring(1);
                        line = line.trim();
                        return parseFBXObjectProperties(line,
                                state,
                                objectStack,
                                FBXObjects,
                                false,
                                lineIndex);
                    }
                    else {
                        retState = STATE_FBX_PROPERTIES;
                    }
                }
                else {
                    SysLog.writeD("checkFBXObjectFinished: Error parsing line [" + lineIndex + "],[" + line + "]");
                    retState = STATE_FBX_ERROR;
                }
            }
            else {
                // Any other start, such as a line of digits, is an error here, so continuation
                // lines of a value list need a leading comma.
                SysLog.writeD("checkFBXObjectFinished: Error parsing line [" + lineIndex + "],[" + line + "]");
                retState = STATE_FBX_ERROR;
            }
        }
        return retState;
    }

    /**
     * Appends comma-separated values to the object on top of the stack. It reads values when
     * justFinishedName is true or the line starts with a comma. Otherwise a leading '{' opens that
     * object's body and anything else is passed to checkFBXObjectFinished as the end of the
     * object. It returns PROPERTIES when the line ends inside the list, so a following comma line
     * continues it. Example: ", 4,5" appends "4" and "5".
     */
    private static int parseFBXObjectProperties(String line,
                                                int state,
                                                ArrayList<FBXObject> objectStack,
                                                ArrayList<FBXObject> FBXObjects,
                                                boolean justFinishedName,
                                                int lineIndex)
    {
        FBXObject lastObject = getStackTop(objectStack);
        if (justFinishedName || line.startsWith(","))
        {
            // With an empty stack the values have no owner, so the line is dropped and PROPERTIES
            // returned.
            if (lastObject != null) {

                String property = "";
                // wasQuoted keeps an empty quoted value "" as a value, while an empty unquoted
                // value left at the end of the line, as after a trailing comma, is dropped.
                boolean wasQuoted = false;
                int lineLength = line.length();
                int i = 0;
                // A leading comma marks a continuation line; skipping it keeps it from adding an
                // empty value before the first real one.
                if (line.startsWith(","))
                {
                    i++;
                }
                while (i < lineLength) {
                    char nextChar = line.charAt(i);
                    i++;

                    // Whitespace before any character of a value is skipped, so ", 4" reads as
                    // "4".
                    if (Character.isWhitespace(nextChar)) {
                        if (property.contentEquals("") && !wasQuoted)
                        {
                            continue;
                        }
                        // Whitespace after a property ends the list, anything after it is parsed as an object
                        lastObject.properties.add(property);
                        String remainder = line.substring(i);
                        remainder = remainder.trim();
                        // Example: the tail "\"Mesh\" {" adds "Mesh", leaves "{" and switches to
                        // OBJECT_LIST; "232 Foo: 1" adds "232" and then pushes Foo with value "1".
                        if (!remainder.contentEquals("")) {
                            if (remainder.startsWith("{")) {
                                if (remainder.length() > 1) {
                                    remainder = remainder.substring(1);
                                    remainder = remainder.trim();
                                    return parseFBXObjectToStack(remainder,
                                            state,
                                            objectStack,
                                            FBXObjects,
                                            lineIndex);
                                }
                                return STATE_FBX_OBJECT_LIST;
                            }
                            return parseFBXObjectToStack(remainder,
                                    state,
                                    objectStack,
                                    FBXObjects,
                                    lineIndex);
                        }
                        return STATE_FBX_PROPERTIES;
                    } else if (nextChar == '{') {
                        // We start a sub object parse and return state to parsing a list of FBXObjects
                        if (!property.contentEquals("") || wasQuoted) {
                            lastObject.properties.add(property);
                        }
                        String remainder = line.substring(i);
                        remainder = remainder.trim();
                        if (!remainder.contentEquals("")) {
                            return parseFBXObjectToStack(remainder,
                                    state,
                                    objectStack,
                                    FBXObjects,
                                    lineIndex);
                        } else {
                            return STATE_FBX_OBJECT_LIST;
                        }
                    } else if (nextChar == ';') {
                        // The rest of the line is a comment
                        break;
                    } else if (nextChar == ',') {
                        lastObject.properties.add(property);
                        property = "";
                        wasQuoted = false;
                    } else if (nextChar == '"') {
                        // Read up to the closing quote, a backslash escapes the next character
                        boolean foundEndQuote = false;
                        while (i < lineLength) {
                            char quotedChar = line.charAt(i);
                            i++;
                            if (quotedChar == '"') {
                                foundEndQuote = true;
                                break;
                            }
                            // A backslash adds the next character literally, so an escaped quote
                            // goes into the value without ending it. When the next character is
                            // the last one on the line, the backslash itself is kept: "a\" at line
                            // end gives the value a\.
                            if (quotedChar == '\\' && i < lineLength - 1) {
                                property += line.charAt(i);
                                i++;
                            } else {
                                property += quotedChar;
                            }
                        }
                        // A quote left open to the end of the line is an error, so quoted values
                        // cannot span lines.
                        if (!foundEndQuote) {
                            SysLog.writeD("parseFBXObjectProperties: Missing end quotes for line [" + lineIndex + "],[" + line + "]");
                            return STATE_FBX_ERROR;
                        }
                        // Quoted and unquoted text join into one value: ab"cd" reads as abcd.
                        wasQuoted = true;
                    } else {
                        property += nextChar;
                    }
                }

                // The last value is added unless it is empty and unquoted, so a trailing comma
                // adds nothing and the next line's leading comma continues the list.
                if (!property.contentEquals("") || wasQuoted)
                {
                    lastObject.properties.add(property);
                }
            }
        } else {
            // Not a continuation: a '{' opens the body of the top object, and any text after it is
            // parsed as an object start.
            if (line.startsWith("{"))
            {
                if (line.length() > 1) {
                    line = line.substring(1);
                    line = line.trim();
                    return parseFBXObjectToStack(line,
                            state,
                            objectStack,
                            FBXObjects,
                            lineIndex);
                } else {
                    return STATE_FBX_OBJECT_LIST;
                }
            } else {
                // Anything else ends the top object.
                return checkFBXObjectFinished(line,
                        state,
                        objectStack,
                        FBXObjects,
                        true,
                        lineIndex);
            }
        }
        // Also reached when ';' turns the rest of the line into a comment.
        return STATE_FBX_PROPERTIES;
    }

    /**
     * Walks the top-level Objects node, then Model children whose second property is "Mesh", with
     * names compared case-insensitively. Takes the Vertices, PolygonVertexIndex,
     * LayerElementNormal/Normals and LayerElementUV/UV of the first model that has all four.
     * Applies Lcl Scaling, Lcl Rotation and Lcl Translation in that order, then triangulates.
     * Returns null unless all four arrays are found.
     */
    private static Mesh.Data getDataFromFBXObjects(ArrayList<FBXObject> FBXObjects)
    {
        // These locals collect one model's data; they are cleared after each child of Objects that
        // leaves any of the four arrays missing.
        Mesh.Data meshData = null;
        float[] vertices = null;
        byte[] normals = null;
        float[] uvs = null;
        int[] polyVertexIndices = null;
        Vector3 scale = null;
        Vector3 rotation = null;
        Vector3 translation = null;

        SysLog.writeD("Construct mesh data from FBX");
        Iterator<FBXObject> objIter = FBXObjects.iterator();
        while (objIter.hasNext()) {
            FBXObject obj = objIter.next();
            if (obj != null) {
                SysLog.writeD("Checking object [" + obj.name + "]");
            }
            // Only top-level objects are searched, so an Objects node nested deeper is not
            // examined.
            if (obj != null && obj.name != null &&
                    obj.name.toLowerCase(Locale.ENGLISH).contentEquals("objects")) {
                SysLog.writeD("Found Objects, checking children");
                Iterator<FBXObject> childIter = obj.children.iterator();
                while (childIter.hasNext()) {
                    FBXObject child = childIter.next();
                    if (child != null) {
                        SysLog.writeD("Checking Objects model [" + child.name + "]");
                    }
                    if (child != null && child.name != null &&
                            child.name.toLowerCase(Locale.ENGLISH).contentEquals("model")) {
                        SysLog.writeD("Model has [" + child.properties.size() + "] properties");
                        // Example: "Model: "Model::Cube", "Mesh"" gives the values "Model::Cube"
                        // and "Mesh", so the second one matches.
                        if (child.properties.size() > 1) {
                            String secondProp = child.properties.get(1);
                            SysLog.writeD("Second property is [" + secondProp + "] (first is [" + child.properties.get(0) + "])");
                            if (secondProp != null &&
                                    secondProp.toLowerCase(Locale.ENGLISH).contentEquals("mesh")) {
                                SysLog.writeD("Found a mesh, checking children");

                                Iterator<FBXObject> meshIter = child.children.iterator();
                                while (meshIter.hasNext()) {
                                    FBXObject meshChild = meshIter.next();
                                    if (meshChild != null) {
                                        SysLog.writeD("Checking mesh property [" + meshChild.name + "]");
                                    }
                                    if (meshChild != null && meshChild.name != null) {
                                        // Read the local transform until all of its parts have been found
                                        if ((translation == null || rotation == null || scale == null) &&
                                                meshChild.name.toLowerCase(Locale.ENGLISH).startsWith("properties")) {
                                            SysLog.writeD("Checking [" + meshChild.name + "] children");
                                            Iterator<FBXObject> propIter = meshChild.children.iterator();
                                            while (propIter.hasNext()) {

                                                FBXObject prop = propIter.next();
                                                // A Property entry needs at least six values: the
                                                // name is value 0 and x, y, z are values 3 to 5.
                                                // Example: "Property: "Lcl Scaling", "Lcl Scaling",
                                                // "A+",2,2,2" yields a scale of (2, 2, 2).
                                                if (prop != null && prop.name != null &&
                                                        prop.name.toLowerCase(Locale.ENGLISH).contentEquals("property") &&
                                                        prop.properties.size() > 5) {
                                                    String propName = prop.properties.get(0);
                                                    SysLog.writeD("Checking property [" + propName + "]");
                                                    if (propName != null && propName.toLowerCase(Locale.ENGLISH).contentEquals("lcl translation")) {
                                                        try {
                                                            translation = new Vector3(Float.parseFloat(prop.properties.get(3)),
                                                                    Float.parseFloat(prop.properties.get(4)),
                                                                    Float.parseFloat(prop.properties.get(5)));
                                                            SysLog.writeD("Got translation " + translation.toString());
                                                        }
                                                        catch (Exception e) {
                                                            SysLog.writeD("Null translation [" +
                                                                    prop.properties.get(3) + ", " +
                                                                    prop.properties.get(4) + ", " +
                                                                    prop.properties.get(5) + "]");
                                                            translation = null;
                                                        }
                                                    } else if (propName != null && propName.toLowerCase(Locale.ENGLISH).contentEquals("lcl rotation")) {
                                                        try {
                                                            rotation = new Vector3(Float.parseFloat(prop.properties.get(3)),
                                                                    Float.parseFloat(prop.properties.get(4)),
                                                                    Float.parseFloat(prop.properties.get(5)));
                                                            SysLog.writeD("Got rotation " + rotation.toString());
                                                        }
                                                        catch (Exception e) {
                                                            SysLog.writeD("Null rotation [" +
                                                                    prop.properties.get(3) + ", " +
                                                                    prop.properties.get(4) + ", " +
                                                                    prop.properties.get(5) + "]");
                                                            rotation = null;
                                                        }
                                                    } else if (propName != null && propName.toLowerCase(Locale.ENGLISH).contentEquals("lcl scaling")) {
                                                        try {
                                                            scale = new Vector3(Float.parseFloat(prop.properties.get(3)),
                                                                    Float.parseFloat(prop.properties.get(4)),
                                                                    Float.parseFloat(prop.properties.get(5)));
                                                            SysLog.writeD("Got scale " + scale.toString());
                                                        }
                                                        catch (Exception e) {
                                                            SysLog.writeD("Null scale [" +
                                                                    prop.properties.get(3) + ", " +
                                                                    prop.properties.get(4) + ", " +
                                                                    prop.properties.get(5) + "]");
                                                            scale = null;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        else if (vertices == null && meshChild.name.toLowerCase(Locale.ENGLISH).contentEquals("vertices")) {
                                            SysLog.writeD("Entering [" + meshChild.properties.size() + "] vertices");
                                            vertices = new float[meshChild.properties.size()];
                                            for (int i = 0; i < meshChild.properties.size(); i++) {
                                                String vertexString = meshChild.properties.get(i);
                                                float vertexVal = 0.0f;
                                                try {
                                                    vertexVal = Float.parseFloat(vertexString);
                                                } catch (Exception e) {
                                                    vertexVal = 0.0f;
                                                }
                                                vertices[i] = vertexVal;
                                            }
                                        }
                                        else if (polyVertexIndices == null && meshChild.name.toLowerCase(Locale.ENGLISH).contentEquals("polygonvertexindex")) {
                                            SysLog.writeD("Entering [" + meshChild.properties.size() + "] indices");
                                            polyVertexIndices = new int[meshChild.properties.size()];
                                            for (int i = 0; i < meshChild.properties.size(); i++) {
                                                String vertexIndexString = meshChild.properties.get(i);
                                                int vertexIndex = 0;
                                                try {
                                                    vertexIndex = Integer.parseInt(vertexIndexString);
                                                } catch (Exception e) {
                                                    vertexIndex = 0;
                                                }
                                                polyVertexIndices[i] = vertexIndex;
                                            }
                                        }
                                        else if (normals == null && meshChild.name.toLowerCase(Locale.ENGLISH).contentEquals("layerelementnormal")) {
                                            SysLog.writeD("Checking normals children");
                                            Iterator<FBXObject> normalIter = meshChild.children.iterator();
                                            while (normalIter.hasNext()) {
                                                FBXObject normalChild = normalIter.next();
                                                if (normalChild != null) {
                                                    SysLog.writeD("Checking normals child [" + normalChild.name + "]");
                                                }
                                                if (normalChild != null && normalChild.name != null &&
                                                        normalChild.name.toLowerCase(Locale.ENGLISH).contentEquals("normals")) {
                                                    SysLog.writeD("Entering [" + normalChild.properties.size() + "] normals");
                                                    normals = new byte[normalChild.properties.size()];
                                                    for (int i = 0; i < normalChild.properties.size(); i++) {
                                                        String normalString = normalChild.properties.get(i);
                                                        byte normalVal;
                                                        try {
                                                            normalVal = (byte) (Float.parseFloat(normalString) * 127.0f);
                                                        } catch (Exception e) {
                                                            normalVal = 0;
                                                        }
                                                        normals[i] = normalVal;
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                        else if (uvs == null && meshChild.name.toLowerCase(Locale.ENGLISH).contentEquals("layerelementuv")) {
                                            SysLog.writeD("Checking UV children");
                                            Iterator<FBXObject> uvIter = meshChild.children.iterator();
                                            while (uvIter.hasNext()) {
                                                FBXObject uvChild = uvIter.next();
                                                if (uvChild != null) {
                                                    SysLog.writeD("Checking UV child [" + uvChild.name + "]");
                                                }
                                                if (uvChild != null && uvChild.name != null &&
                                                        uvs == null && uvChild.name.toLowerCase(Locale.ENGLISH).contentEquals("uv")) {
                                                    SysLog.writeD("Entering [" + uvChild.properties.size() + "] tex coords");
                                                    uvs = new float[uvChild.properties.size()];
                                                    for (int i = 0; i < uvChild.properties.size(); i++) {
                                                        String uvString = uvChild.properties.get(i);
                                                        float uvVal;
                                                        try {
                                                            uvVal = Float.parseFloat(uvString);
                                                        } catch (Exception e) {
                                                            uvVal = 0;
                                                        }
                                                        uvs[i] = uvVal;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // This runs after every child of Objects, models or not, so a set of arrays
                    // counts only when a single child supplied all four.
                    if (vertices != null && normals != null && uvs != null && polyVertexIndices != null)
                    {
                        break;
                    }
                    else
                    {
                        // An incomplete model is discarded so its data is not mixed with the next one.
                        vertices = null;
                        normals = null;
                        uvs = null;
                        polyVertexIndices = null;
                        scale = null;
                        rotation = null;
                        translation = null;
                    }
                }
            }
            // Stops at the first top-level object that gives a full set; later top-level objects
            // are not read.
            if (vertices != null && normals != null && uvs != null && polyVertexIndices != null)
            {
                break;
            }
        }

        if (vertices == null || normals == null || uvs == null || polyVertexIndices == null)
        {
            return meshData;
        }

        SysLog.writeD("Found all fields, creating new mesh data!");

        // Scale the vertices
        if (scale != null) {
            // Vertices are taken as x, y, z triples, and the guard skips a trailing partial
            // triple: with 7 floats only entries 0 to 5 change.
            for (int i = 0; i < vertices.length; i += 3) {
                if (i < vertices.length - 2) {
                    vertices[i] *= scale.x;
                    vertices[i + 1] *= scale.y;
                    vertices[i + 2] *= scale.z;
                }
            }
        }

        // Rotate the vertices and normals
        if (rotation != null) {
            // Each vertex is turned about X by rotation.x, then about Y, then about Z. The normal
            // at the same array index, when a full triple exists there, gets the same turns, so
            // normals are indexed like positions here.
            for (int i = 0; i < vertices.length; i += 3) {
                if (i < vertices.length - 2) {
                    Vector3 point = new Vector3(vertices[i],
                            vertices[i + 1],
                            vertices[i + 2]);
                    Vector3 normVector = null;
                    if (i < normals.length - 2) {
                        // Bytes go back to floats by dividing by 127, so 127 becomes 1.0.
                        normVector = new Vector3((float) normals[i] / 127.0f,
                                (float) normals[i + 1] / 127.0f,
                                (float) normals[i + 2] / 127.0f);
                    }

                    // Set up the rotation matrix for this vector
                    Matrix4 rotMatrix = new Matrix4();
                    for (int j = 0; j < 3; j++) {
                        rotMatrix.setIdentity();
                        if (j == 0)
                        {
                            rotMatrix.createRotation(rotation.x, 1.0f, 0.0f, 0.0f);
                        }
                        else if (j == 1)
                        {
                            rotMatrix.createRotation(rotation.y, 0.0f, 1.0f, 0.0f);
                        }
                        else {
                            rotMatrix.createRotation(rotation.z, 0.0f, 0.0f, 1.0f);
                        }
                        Matrix4.vectorMultiply(point, point, rotMatrix);
                        if (normVector != null)
                        {
                            Matrix4.vectorMultiply(normVector, normVector, rotMatrix);
                        }
                    }

                    vertices[i] = point.x;
                    vertices[i + 1] = point.y;
                    vertices[i + 2] = point.z;

                    // Normals
                    if (normVector != null)
                    {
                        // Stored back as bytes with the same scale of 127 and the fraction
                        // dropped.
                        normals[i] = (byte) (normVector.x * 127.0f);
                        normals[i + 1] = (byte) (normVector.y * 127.0f);
                        normals[i + 2] = (byte) (normVector.z * 127.0f);
                    }
                }
            }
        }

        // Translate the vertices
        if (translation != null) {
            // Translation comes after scale and rotation, so the offsets themselves are neither
            // scaled nor rotated.
            for (int i = 0; i < vertices.length; i += 3) {
                if (i < vertices.length - 2) {
                    vertices[i] += translation.x;
                    vertices[i + 1] += translation.y;
                    vertices[i + 2] += translation.z;
                }
            }
        }

        // Triangulate the polygons (only triangles and quads are supported)
        ArrayList<Float> finalVerts = new ArrayList<Float>();
        ArrayList<Integer> finalIndices = new ArrayList<Integer>();
        // curNumPoints first holds the entry where the current polygon starts, then briefly its
        // corner count, then the next start. Example: [0,1,-3,2,3,4,-6] gives a triangle at
        // entries 0 to 2 (count 2-0+1 = 3), then start 3 and a quad at entries 3 to 6 (count 6-3+1
        // = 4). Entries after the last negative value never reach a terminator and are not
        // emitted.
        int curNumPoints = 0;
        for (int i = 0; i < polyVertexIndices.length; i++) {
            // A negative entry marks the last corner of a polygon; it holds -(index + 1).
            if (polyVertexIndices[i] < 0) {
                // Found the last point in the poly
                curNumPoints = i - curNumPoints + 1;
                // Fewer than three corners makes the whole load return null.
                if (curNumPoints < 3) {
                    return null;
                } else if (curNumPoints == 3) {
                    // Add valid points
                    // Order is 0, 1, 2 (and each has x, y)
                    for (int tri = 0; tri < 1; tri++)
                    {
                        // v1 is the position of the polygon's first entry; UVs are read at twice
                        // that position, one pair per index-list entry, while the vertex index
                        // comes from cornerIndex. Example: [0,1,-3] emits indices 0, 1, 2 and the
                        // UV pairs at entries 0 to 2.
                        int v1 = i - curNumPoints + 1;
                        int v2 = v1 + 1;
                        int v3 = v2 + 1;

                        finalVerts.add(uvs[2 * v1]);
                        finalVerts.add(uvs[2 * v1 + 1]);

                        finalVerts.add(uvs[2 * v2]);
                        finalVerts.add(uvs[2 * v2 + 1]);

                        finalVerts.add(uvs[2 * v3]);
                        finalVerts.add(uvs[2 * v3 + 1]);

                        finalIndices.add(cornerIndex(polyVertexIndices[v1]));
                        finalIndices.add(cornerIndex(polyVertexIndices[v2]));
                        finalIndices.add(cornerIndex(polyVertexIndices[v3]));
                    }

                } else {
                    // A polygon with five or more corners makes the whole load return null.
                    if (curNumPoints != 4) {
                        SysLog.writeD("Found polygon with [" + curNumPoints + "]!");
                        return null; // Only triangles and quads are supported
                    }

                    // In the example above, entries 3 to 6 hold 2, 3, 4, -6, which gives the
                    // triangles (2, 3, 4) and (4, 5, 2).
                    for (int tri = 0; tri < 2; tri++) {
                        // Add valid points
                        // Order is 0, 1, 2, 2, 3, 0 (and each has x, y)
                        int v1 = i - curNumPoints + 1;
                        int v2 = v1 + 1;
                        int v3 = v2 + 1;
                        if (tri == 0) {
                            finalVerts.add(uvs[2 * v1]);
                            finalVerts.add(uvs[2 * v1 + 1]);

                            finalVerts.add(uvs[2 * v2]);
                            finalVerts.add(uvs[2 * v2 + 1]);

                            finalVerts.add(uvs[2 * v3]);
                            finalVerts.add(uvs[2 * v3 + 1]);

                            finalIndices.add(cornerIndex(polyVertexIndices[v1]));
                            finalIndices.add(cornerIndex(polyVertexIndices[v2]));
                            finalIndices.add(cornerIndex(polyVertexIndices[v3]));
                        } else {

                            finalVerts.add(uvs[2 * v3]);
                            finalVerts.add(uvs[2 * v3 + 1]);

                            finalVerts.add(uvs[2 * (v3 + 1)]);
                            finalVerts.add(uvs[2 * (v3 + 1) + 1]);

                            finalVerts.add(uvs[2 * v1]);
                            finalVerts.add(uvs[2 * v1 + 1]);

                            finalIndices.add(cornerIndex(polyVertexIndices[v3]));
                            finalIndices.add(cornerIndex(polyVertexIndices[v3 + 1]));
                            finalIndices.add(cornerIndex(polyVertexIndices[v1]));
                        }
                    }
                }
                // Set up for the next run
                curNumPoints = i + 1;
            }
        }

        // finalVerts holds two floats for each emitted index, so a loop over the index count
        // copies every pair. shortValue keeps the low 16 bits, so indices above 32767 come out
        // negative.
        float[] finalUVs = new float[finalVerts.size()];
        short[] finalIndicesArr = new short[finalIndices.size()];
        for (int i = 0; i < finalIndicesArr.length; i++) {
            finalUVs[2 * i] = finalVerts.get(2 * i);
            finalUVs[2 * i + 1] = finalVerts.get(2 * i + 1);
            finalIndicesArr[i] = (finalIndices.get(i).shortValue());
        }

        // Positions and normals stay in their original vertex order, while the UVs follow the
        // triangle index list, one pair per index.
        meshData = new Mesh.Data(vertices,
                normals,
                null, null, null,
                finalUVs,
                null,
                finalIndicesArr,
                1);

        return meshData;
    }

    /**
     * The top of the stack is the list's last element. Null on an empty stack tells
     * checkFBXObjectFinished and the end-of-input flush that there is no parent.
     */
    private static FBXObject getStackTop(ArrayList<FBXObject> stack)
    {
        if (stack.size() > 0)
        {
            return stack.get(stack.size() - 1);
        }
        return null;
    }

    /**
     * Pushing appends at the list end, which is the top.
     */
    private static void pushStack(ArrayList<FBXObject> stack, FBXObject thisObject)
    {
        stack.add(thisObject);
    }

    /**
     * Popping an empty stack does nothing.
     */
    private static void popStack(ArrayList<FBXObject> stack)
    {
        if (stack.size() > 0)
        {
            stack.remove(stack.size() - 1);
        }
    }

}
