/*
 * Wraps one linked GL shader program and lets callers set its inputs through the integer ARG_
 * constants instead of variable names. The constructor links the two shader objects and then looks
 * up every known attribute, sampler and uniform name once, caching each location with its
 * component count in an array indexed by the constant. Every setter reads that cache first; a null
 * slot means the program has no such active variable, so the call does nothing. The cached
 * component count picks which glUniform or glVertexAttribPointer form is used, and typed setters
 * throw when it disagrees with the value passed. glUniform calls act on whichever program is
 * current, and this class never makes itself current.
 */
package valrarix._engine30;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class ShaderProgram
{
    /**
     * Indices 0 to 14 are vertex attributes, because createArgData looks up any index below
     * NUM_ATTRIBUTES with glGetAttribLocation. Passing -1 to any lookup method indexes the array
     * at -1 and throws ArrayIndexOutOfBoundsException.
     */
    public static final int ARG_ATTRIB_NONE = -1;
    public static final int ARG_ATTRIB_POSITION = 0;
    public static final int ARG_ATTRIB_NORMAL = 1;
    public static final int ARG_ATTRIB_COLOR0 = 2;
    public static final int ARG_ATTRIB_TANGENT = 3;
    public static final int ARG_ATTRIB_TEXCOORD0 = 4;
    public static final int ARG_ATTRIB_TEXCOORD1 = 5;
    public static final int ARG_ATTRIB_POSITION_BLEND = 6;
    public static final int ARG_ATTRIB_NORMAL_BLEND = 7;
    public static final int ARG_ATTRIB_TANGENT_BLEND = 8;
    public static final int ARG_ATTRIB_INSTANCE_INDEX = 9;
    public static final int ARG_ATTRIB_VEC2_POSITION = 10;
    public static final int ARG_ATTRIB_FLOAT_POSITION = 11;
    public static final int ARG_ATTRIB_FLOAT_SIZE = 12;
    public static final int ARG_ATTRIB_SKININDEX = 13;
    public static final int ARG_ATTRIB_SKINWEIGHT = 14;
    
    /**
     * Indices 15 to 54, samplers included, are looked up as uniforms, since GLSL samplers are
     * uniforms.
     */
    public static final int ARG_SAMPLE_DIFFUSE = 15;
    public static final int ARG_SAMPLE_NORMALS = 16;
    public static final int ARG_SAMPLE_FLUID = 17;
    public static final int ARG_SAMPLE_INTENSITY = 18;
    public static final int ARG_SAMPLE_REFLECT = 19;
    public static final int ARG_SAMPLE_DETAIL = 20;
    public static final int ARG_SAMPLE_EX1 = 21;
    public static final int ARG_SAMPLE_EX2 = 22;
    public static final int ARG_UNIFORM_MATRIX_MODEL = 23;
    public static final int ARG_UNIFORM_MATRIX_VIEW = 24;
    public static final int ARG_UNIFORM_MATRIX_MODELVIEW = 25;
    public static final int ARG_UNIFORM_MATRIX_PROJECTION = 26;
    public static final int ARG_UNIFORM_MATRIX_MODELVIEWPROJ = 27;
    public static final int ARG_UNIFORM_MATRIX_MODEL_INVERSE = 28;
    public static final int ARG_UNIFORM_MATRIX_MODELVIEW_INVERSE = 29;
    public static final int ARG_UNIFORM_MATRIX_MISC = 30;
    public static final int ARG_UNIFORM_FLOAT_BLENDAMOUNT = 31;
    public static final int ARG_UNIFORM_VEC3_TRANSLATION = 32;
    public static final int ARG_UNIFORM_VEC3_OFFSET = 33;
    public static final int ARG_UNIFORM_VEC3_SCALE = 34;
    public static final int ARG_UNIFORM_FLOAT_ANGLE = 35;
    public static final int ARG_UNIFORM_FLOAT_DECAY = 36;
    public static final int ARG_UNIFORM_FLOAT_SIZE = 37;
    public static final int ARG_UNIFORM_FLOAT_SPEED = 38;
    public static final int ARG_UNIFORM_FLOAT_TIMEOFFSET = 39;
    public static final int ARG_UNIFORM_FLOAT_GLOSS = 40;
    public static final int ARG_UNIFORM_GRAVITY = 41;
    public static final int ARG_UNIFORM_COLOR0 = 42;
    public static final int ARG_UNIFORM_COLOR1 = 43;
    public static final int ARG_UNIFORM_COLOR2 = 44;
    public static final int ARG_UNIFORM_COLOR3 = 45;
    public static final int ARG_UNIFORM_VEC3_TEXELSIZE = 46;
    public static final int ARG_UNIFORM_VEC3_WIND = 47;
    public static final int ARG_UNIFORM_VEC3_DIRECTION = 48;
    public static final int ARG_UNIFORM_VEC2_SIZE = 49;
    public static final int ARG_UNIFORM_VEC4ARRAY_BONEQUAT = 50;
    public static final int ARG_UNIFORM_VEC4ARRAY_BONEPOS = 51;
    public static final int ARG_UNIFORM_VEC4_LIGHTSOURCE = 52;
    public static final int ARG_UNIFORM_MATRIX_CAMERA_TEXTURE = 53;
    
    public static final int ARG_SAMPLE_CAMERA = 54;
    
    //Private members
    private static final int NUM_ATTRIBUTES = 15;
    /**
     * Must stay one more than the highest ARG_ constant, 54 for ARG_SAMPLE_CAMERA, or the last
     * slot cannot be stored.
     */
    private static final int _NUM_ARGUMENTS = 55;
    // GL_TEXTURE0 .. GL_TEXTURE9
    private static final int[] _textureUnits = new int[]
    { 33984, 33985, 33986, 33987, 33988, 33989, 33990,
            33991, 33992, 33993 };
    
    /**
     * Filled once during construction. A slot is null when the linked program reports location -1
     * for that name.
     */
    private final ArgumentData[] _argumentArray = new ArgumentData[_NUM_ARGUMENTS];
    /**
     * Holds the GL handle returned by linkProgram. unload sets it to -2 so an unloaded object can
     * be told apart from a live one.
     */
    private int _programID = -1;
    
    /**
     * Kept only so unload can detach the same shader objects that linkProgram attached.
     */
    private final int _vsID, _psID;
    
    /**
     * Linking has to come first, because fillArgumentArray queries locations from _programID. A
     * failed link throws, so no object exists with a half-filled cache.
     */
    public ShaderProgram(final int vertexShaderID, final int pixelShaderID)
    {
        _programID = linkProgram(vertexShaderID, pixelShaderID);
        _vsID = vertexShaderID;
        _psID = pixelShaderID;
        fillArgumentArray();
    }
    
    public static void ShaderLog(String aText)
    {
        SysLog.writeV(aText);
    }
    
    public int getID()
    {
        return _programID;
    }
    
    /**
     * True only if the name for this constant was found in the linked program. An index outside
     * 0..54 throws instead of returning false.
     */
    public boolean hasArgument(final int argument)
    {
        final ArgumentData argData = _argumentArray[argument];
        return null != argData;    // If it's null, then we haven't added it to the argument array during fillArgumentArray
                                   // (or we messed up in some way).
    }
    
    /**
     * Returns -1 for a missing variable, the same value GL itself uses for "not found".
     */
    public int getArgumentID(final int argument)
    {
        final ArgumentData argData = _argumentArray[argument];
        if (null == argData)
        {
            return -1;
        }
        return argData.ID;
    }
    
    /**
     * Uses a stride of 0, meaning tightly packed, with the cached component count. For example,
     * ARG_ATTRIB_TEXCOORD0 has size 2, so each vertex takes two consecutive floats from values.
     */
    public void setAttribute(final int argument, final FloatBuffer values)
    {
        final ArgumentData argData = _argumentArray[argument];
        if (null == argData)
        {
            return; // Argument isn't used by this program. Do nothing.
        }
        
        GL20.gl.glVertexAttribPointer(argData.ID, argData.size, GL20.GL_FLOAT, false, 0, values);
        GL20.gl.glEnableVertexAttribArray(argData.ID);
    }
    
    /**
     * Shorthand for tightly packed, non-normalized floats starting at byte 0 of bufferID.
     */
    public void setAttribute(final int argument, int bufferID)
    {
        setAttribute(argument, bufferID, GL20.GL_FLOAT, false, 0, 0);
    }
    
    public void setAttribute(final int argument, int bufferID, int type, boolean normalized)
    {
        setAttribute(argument, bufferID, type, normalized, 0, 0);
    }
    
    /**
     * The buffer must be bound before glVertexAttribPointer, because GL records the
     * GL_ARRAY_BUFFER binding at that moment. With a bound buffer, offset is a byte offset into
     * it. bufferID stays bound after return.
     */
    public void setAttribute(final int argument, int bufferID, int type, boolean normalized, int stride, int offset)
    {
        final ArgumentData argData = _argumentArray[argument];
        if (null == argData)
        {
            return; // Argument isn't used by this program. Do nothing.
        }
        
        GL20.gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, bufferID);
        {
            GL20.gl.glVertexAttribPointer(argData.ID, argData.size, type, normalized, stride, offset);
        }
        GL20.gl.glEnableVertexAttribArray(argData.ID);
    }
    
    /**
     * count is the number of elements, not floats. For ARG_UNIFORM_VEC4ARRAY_BONEQUAT (size 4) and
     * count 3, GL reads 12 floats. A cached size outside 1, 2, 3, 4 and 16 matches no case and
     * sends nothing; getAttributeSize only returns values from that set.
     */
    public void setUniformArray(final int argument, final FloatBuffer values, final int count)
    {
        final ArgumentData argData = _argumentArray[argument];
        if (null == argData)
        {
            return; // Argument isn't used by this program. Do nothing.
        }
        
        switch (argData.size)
        {
        case 1:
            GL20.gl.glUniform1fv(argData.ID, count, values);
            break;
        case 2:
            GL20.gl.glUniform2fv(argData.ID, count, values);
            break;
        case 3:
            GL20.gl.glUniform3fv(argData.ID, count, values);
            break;
        case 4:
            GL20.gl.glUniform4fv(argData.ID, count, values);
            break;
        case 16:
            GL20.gl.glUniformMatrix4fv(argData.ID, count, false, values);
            break;
        }
    }
    
    /**
     * Unlike the typed overloads, this one does not check the size. The cached size alone picks
     * the call, so the buffer must hold at least that many floats: 16 for a matrix argument.
     */
    public void setUniform(final int argument, final FloatBuffer values)
    {
        final ArgumentData argData = _argumentArray[argument];
        if (null == argData)
        {
            return; // Argument isn't used by this program. Do nothing.
        }
        
        switch (argData.size)
        {
        case 1:
            GL20.gl.glUniform1fv(argData.ID, 1, values);
            break;
        case 2:
            GL20.gl.glUniform2fv(argData.ID, 1, values);
            break;
        case 3:
            GL20.gl.glUniform3fv(argData.ID, 1, values);
            break;
        case 4:
            GL20.gl.glUniform4fv(argData.ID, 1, values);
            break;
        case 16:
            GL20.gl.glUniformMatrix4fv(argData.ID, 1, false, values);
            break;
        }
    }
    
    /**
     * No size check here: the buffer is always sent as one 4x4 matrix with transpose false, so
     * Matrix4 data must be laid out column-major.
     */
    public void setUniform(final int argument, final Matrix4 values)
    {
        final ArgumentData argData = _argumentArray[argument];
        if (null == argData)
        {
            return;
        }
        
        final FloatBuffer buf = values._mBuffer;
        ((Buffer) buf).position(0);
        GL20.gl.glUniformMatrix4fv(argData.ID, 1, false, buf);
    }
    
    /**
     * Throws when the variable does not have 3 components. For example, a Vector3 passed for
     * ARG_UNIFORM_COLOR0 (size 4) throws instead of uploading.
     */
    public void setUniform(final int argument, final Vector3 values)
    {
        final ArgumentData argData = _argumentArray[argument];
        if (null == argData)
        {
            return;
        }
        
        if (3 != argData.size)
        {
            throw new RuntimeException("ShaderProgram::setUniform size mismatch");
        }
        
        GL20.gl.glUniform3f(argData.ID, values.x, values.y, values.z);
    }
    
    /**
     * Matches only size-2 entries, such as ARG_UNIFORM_VEC2_SIZE.
     */
    public void setUniform(final int argument, final float x, final float y)
    {
        final ArgumentData argData = _argumentArray[argument];
        if (null == argData)
        {
            return;
        }
        
        if (2 != argData.size)
        {
            throw new RuntimeException("ShaderProgram::setUniform size mismatch");
        }
        
        GL20.gl.glUniform2f(argData.ID, x, y);
    }
    
    public void setUniform(final int argument, final float x, final float y, final float z)
    {
        final ArgumentData argData = _argumentArray[argument];
        if (null == argData)
        {
            return;
        }
        
        if (3 != argData.size)
        {
            throw new RuntimeException("ShaderProgram::setUniform size mismatch");
        }
        
        GL20.gl.glUniform3f(argData.ID, x, y, z);
    }
    
    /**
     * Matches size-4 entries, such as the color uniforms and ARG_UNIFORM_VEC4_LIGHTSOURCE.
     */
    public void setUniform(final int argument, final float x, final float y, final float z, final float w)
    {
        final ArgumentData argData = _argumentArray[argument];
        if (null == argData)
        {
            return;
        }
        
        if (4 != argData.size)
        {
            throw new RuntimeException("ShaderProgram::setUniform size mismatch");
        }
        
        GL20.gl.glUniform4f(argData.ID, x, y, z, w);
    }
    
    public void setUniform(final int argument, final Vector4 values)
    {
        final ArgumentData argData = _argumentArray[argument];
        if (null == argData)
        {
            return;
        }
        
        if (4 != argData.size)
        {
            throw new RuntimeException("ShaderProgram::setUniform size mismatch");
        }
        
        // The fourth component is taken from the a field.
        GL20.gl.glUniform4f(argData.ID, values.x, values.y, values.z, values.a);
    }
    
    /**
     * ARG_UNIFORM_GRAVITY falls to the default size of 3 in getAttributeSize, so passing it a
     * single float throws here.
     */
    public void setUniform(final int argument, final float value)
    {
        final ArgumentData argData = _argumentArray[argument];
        if (null == argData)
        {
            return;
        }
        
        if (1 != argData.size)
        {
            throw new RuntimeException("ShaderProgram::setUniform size mismatch");
        }
        
        GL20.gl.glUniform1f(argData.ID, value);
    }
    
    /**
     * Activates unit texUnit and points the sampler at it. With texUnit 2, GL_TEXTURE2 becomes
     * active and the sampler reads unit 2, so a texture bound right after this lands where the
     * shader samples. texUnit must be 0 to 9, or the _textureUnits lookup throws, even when the
     * sampler is missing.
     */
    public void setSample(final int argument, final int texUnit)
    {
        final ArgumentData argData = _argumentArray[argument];
        if (null == argData)
        {
            return;
        }
        
        GL20.gl.glActiveTexture(_textureUnits[texUnit]);
        GL20.gl.glUniform1i(argData.ID, texUnit);
    }
    
    /**
     * Only the attribute slots, indices 0 to 14, are walked, so uniform locations are never passed
     * to glDisableVertexAttribArray. The program and array buffer bindings are left as they are.
     */
    public void unbind()
    {
        // Disable any (active) vertex attributes.
        for (int i = 0; i < NUM_ATTRIBUTES; i++)
        {
            final ArgumentData argData = _argumentArray[i];
            if (null == argData)
            {
                continue;
            }
            GL20.gl.glDisableVertexAttribArray(argData.ID);
        }
        
        // Leaves unit 0 active so later texture binds do not land on the last unit a sampler used.
        GL20.gl.glActiveTexture(_textureUnits[0]);
    }
    
    /**
     * The shader objects are detached but not deleted here, so whoever created them still owns
     * them. The argument cache is not cleared, so hasArgument keeps reporting true after this.
     */
    public void unload()
    {
        GL20.gl.glDetachShader(_programID, _vsID);
        GL20.gl.glDetachShader(_programID, _psID);
        
        GL20.gl.glDeleteProgram(_programID);
        _programID = -2;
    }
    
    /**
     * Every index from 0 to 54 gets exactly one lookup here. Each string must match the shader's
     * variable name exactly, or the slot stays null. A new argument needs a constant, a larger
     * _NUM_ARGUMENTS, a line here and, unless it has 3 components, a case in getAttributeSize.
     */
    private void fillArgumentArray()
    {
        createArgData(ARG_ATTRIB_POSITION, "a_position");
        createArgData(ARG_ATTRIB_VEC2_POSITION, "a_vec2_position");
        createArgData(ARG_ATTRIB_FLOAT_POSITION, "a_float_position");
        createArgData(ARG_ATTRIB_TEXCOORD0, "a_texcoord_0");
        createArgData(ARG_ATTRIB_TEXCOORD1, "a_texcoord_1");
        createArgData(ARG_ATTRIB_NORMAL, "a_normal");
        createArgData(ARG_ATTRIB_COLOR0, "a_color_0");
        createArgData(ARG_ATTRIB_TANGENT, "a_tangent");
        createArgData(ARG_ATTRIB_FLOAT_SIZE, "a_float_size");
        createArgData(ARG_ATTRIB_SKININDEX, "a_skinindex");
        createArgData(ARG_ATTRIB_SKINWEIGHT, "a_skinweight");
        createArgData(ARG_ATTRIB_POSITION_BLEND, "a_position_blend");
        createArgData(ARG_ATTRIB_NORMAL_BLEND, "a_normal_blend");
        createArgData(ARG_ATTRIB_TANGENT_BLEND, "a_tangent_blend");
        createArgData(ARG_ATTRIB_INSTANCE_INDEX, "a_index");
        
        createArgData(ARG_SAMPLE_DIFFUSE, "s_diffuse");
        createArgData(ARG_SAMPLE_NORMALS, "s_normals");
        createArgData(ARG_SAMPLE_FLUID, "s_fluid");
        createArgData(ARG_SAMPLE_INTENSITY, "s_intensity");
        createArgData(ARG_SAMPLE_REFLECT, "s_reflect");
        createArgData(ARG_SAMPLE_DETAIL, "s_detail");
        createArgData(ARG_SAMPLE_EX1, "s_ex1");
        createArgData(ARG_SAMPLE_EX2, "s_ex2");
        
        createArgData(ARG_UNIFORM_MATRIX_MODEL, "u_mtx_model");
        createArgData(ARG_UNIFORM_MATRIX_VIEW, "u_mtx_view");
        createArgData(ARG_UNIFORM_MATRIX_MODELVIEW, "u_mtx_modelview");
        createArgData(ARG_UNIFORM_MATRIX_PROJECTION, "u_mtx_proj");
        createArgData(ARG_UNIFORM_MATRIX_MODELVIEWPROJ, "u_mtx_modelviewproj");
        createArgData(ARG_UNIFORM_MATRIX_MODEL_INVERSE, "u_mtx_model_inverse");
        createArgData(ARG_UNIFORM_MATRIX_MODELVIEW_INVERSE, "u_mtx_modelview_inverse");
        createArgData(ARG_UNIFORM_MATRIX_MISC, "u_mtx_misc");
        createArgData(ARG_UNIFORM_FLOAT_BLENDAMOUNT, "u_float_blendamount");
        createArgData(ARG_UNIFORM_VEC3_TRANSLATION, "u_vec3_translation");
        createArgData(ARG_UNIFORM_VEC3_OFFSET, "u_vec3_offset");
        createArgData(ARG_UNIFORM_VEC3_SCALE, "u_vec3_scale");
        createArgData(ARG_UNIFORM_FLOAT_ANGLE, "u_float_angle");
        createArgData(ARG_UNIFORM_FLOAT_SIZE, "u_float_size");
        createArgData(ARG_UNIFORM_FLOAT_SPEED, "u_float_speed");
        createArgData(ARG_UNIFORM_FLOAT_TIMEOFFSET, "u_float_timeoffset");
        createArgData(ARG_UNIFORM_FLOAT_GLOSS, "u_float_gloss");
        createArgData(ARG_UNIFORM_FLOAT_DECAY, "u_float_decay");
        createArgData(ARG_UNIFORM_GRAVITY, "u_gravity");
        createArgData(ARG_UNIFORM_COLOR0, "u_color_0");
        createArgData(ARG_UNIFORM_COLOR1, "u_color_1");
        createArgData(ARG_UNIFORM_COLOR2, "u_color_2");
        createArgData(ARG_UNIFORM_COLOR3, "u_color_3");
        createArgData(ARG_UNIFORM_VEC3_TEXELSIZE, "u_vec3_texelsize");
        createArgData(ARG_UNIFORM_VEC3_WIND, "u_vec3_wind");
        createArgData(ARG_UNIFORM_VEC3_DIRECTION, "u_vec3_direction");
        createArgData(ARG_UNIFORM_VEC2_SIZE, "u_vec2_size");
        createArgData(ARG_UNIFORM_VEC4ARRAY_BONEQUAT, "u_vec4a_bonequat");
        createArgData(ARG_UNIFORM_VEC4ARRAY_BONEPOS, "u_vec4a_bonepos");
        createArgData(ARG_UNIFORM_VEC4_LIGHTSOURCE, "u_vec4_lightsource");
        createArgData(ARG_UNIFORM_MATRIX_CAMERA_TEXTURE, "u_mtx_camera_texture");
        
        createArgData(ARG_SAMPLE_CAMERA, "s_camera");
    }
    
    /**
     * Which GL query is used is decided only by the numeric index, so a new attribute constant
     * must stay below NUM_ATTRIBUTES.
     */
    private void createArgData(int argument, final String name)
    {
        int id;
        if (argument < NUM_ATTRIBUTES)    // using less than 15 because 0-14 are attributes and 15-54 are uniforms.
        {
            // Attribute
            id = GL20.gl.glGetAttribLocation(_programID, name);
        }
        else
        {
            // Uniform
            id = GL20.gl.glGetUniformLocation(_programID, name);
        }
        // GL returns -1 both for names absent from the source and for variables the linker removed
        // as unused. Both cases leave the slot null, which turns later setters into no-ops.
        if (-1 == id)
        {
            _argumentArray[argument] = null;
        }
        else
        {
            int size = getAttributeSize(argument);
            _argumentArray[argument] = new ArgumentData(name, id, size);
        }
    }
    
    /**
     * Returns a linked program handle, or throws; a failed program is never returned.
     */
    private int linkProgram(final int vertexShaderID, final int pixelShaderID)
    {
        // Create the program object.
        int programHandle = GL20.gl.glCreateProgram();
        
        // glCreateProgram returns 0 on failure, never a usable handle.
        if (programHandle == 0)
        {
            throw new RuntimeException("Creating program didn't work");
        }
        
        // Bind the vertex shader to the program object.
        GL20.gl.glAttachShader(programHandle, vertexShaderID);
        
        // Bind the fragment shader to the program object.
        GL20.gl.glAttachShader(programHandle, pixelShaderID);
        
        // Link the two shaders together into a program.
        GL20.gl.glLinkProgram(programHandle);
        
        // Get the link status.
        final ByteBuffer statusBytes = ByteBuffer.allocateDirect(4);
        // GL writes the int in native byte order, so the view must use the same order or get(0)
        // would read swapped bytes.
        statusBytes.order(ByteOrder.nativeOrder());
        final IntBuffer status = statusBytes.asIntBuffer();
        GL20.gl.glGetProgramiv(programHandle, GL20.GL_LINK_STATUS, status);
        
        // If the link failed, log the info and bail out.
        if (status.get(0) == 0)
        {
            // The same 4-byte buffer is reused to read the log length.
            GL20.gl.glGetProgramiv(programHandle, GL20.GL_INFO_LOG_LENGTH, status);
            
            // The reported length counts the terminating null character, so a value of 1 means an
            // empty log.
            if (status.get(0) > 1)    // Only log when there is actual info text
            {
                SysLog.writeD("ERROR: Couldn't link program: " + GL20.gl.glGetProgramInfoLog(programHandle));
            }
            // The failed program is deleted before throwing so its handle is not leaked. The
            // shader objects are left for the caller.
            GL20.gl.glDeleteProgram(programHandle);
            throw new RuntimeException("Creating program didn't work");
        }
        return programHandle;
    }
    
    /**
     * Returns the number of float components per element, which the attribute pointer and uniform
     * setters use. All 4x4 matrices return 16.
     */
    private int getAttributeSize(int argument)
    {
        switch(argument)
        {
        case ARG_ATTRIB_VEC2_POSITION:
            return 2;
            
        case ARG_UNIFORM_MATRIX_CAMERA_TEXTURE:
        case ARG_UNIFORM_MATRIX_MISC:
        case ARG_UNIFORM_MATRIX_MODEL_INVERSE:
        case ARG_UNIFORM_MATRIX_MODELVIEW_INVERSE:
        case ARG_UNIFORM_MATRIX_MODEL:
        case ARG_UNIFORM_MATRIX_VIEW:
        case ARG_UNIFORM_MATRIX_MODELVIEW:
        case ARG_UNIFORM_MATRIX_PROJECTION:
        case ARG_UNIFORM_MATRIX_MODELVIEWPROJ:
            return 16;
            
        case ARG_ATTRIB_COLOR0:
        case ARG_ATTRIB_TANGENT:
        case ARG_UNIFORM_COLOR0:
        case ARG_UNIFORM_COLOR1:
        case ARG_UNIFORM_COLOR2:
        case ARG_UNIFORM_COLOR3:
        case ARG_UNIFORM_VEC4ARRAY_BONEQUAT:
        case ARG_UNIFORM_VEC4ARRAY_BONEPOS:
            return 4;
            
        case ARG_ATTRIB_FLOAT_POSITION:
        case ARG_ATTRIB_FLOAT_SIZE:
        case ARG_UNIFORM_FLOAT_BLENDAMOUNT:
        case ARG_UNIFORM_FLOAT_ANGLE:
        case ARG_UNIFORM_FLOAT_DECAY:
        case ARG_UNIFORM_FLOAT_SIZE:
        case ARG_UNIFORM_FLOAT_SPEED:
        case ARG_UNIFORM_FLOAT_TIMEOFFSET:
        case ARG_UNIFORM_FLOAT_GLOSS:
        case ARG_ATTRIB_INSTANCE_INDEX:
            return 1;
            
        case ARG_ATTRIB_SKININDEX:
        case ARG_ATTRIB_SKINWEIGHT:
        case ARG_UNIFORM_VEC4_LIGHTSOURCE:
            return 4;
            
        case ARG_ATTRIB_TANGENT_BLEND:
            return 4;
            
        case ARG_UNIFORM_VEC2_SIZE:
            return 2;
            
        case ARG_ATTRIB_TEXCOORD0:
        case ARG_ATTRIB_TEXCOORD1:
            return 2;
            
        // Covers everything not listed: position, normal, the position and normal blends, every
        // sampler, the VEC3 uniforms and gravity. So ARG_ATTRIB_POSITION reads 3 floats per
        // vertex. Samplers also get 3, but setSample ignores the size.
        default:
            return 3;
        }
    }
    
    /**
     * An immutable record of one variable's GL location and its component count; the name is
     * passed in but not kept.
     */
    private class ArgumentData
    {
        public final int ID;
        public final int size;
        
        public ArgumentData(final String name, final int id, final int size)
        {
            ID = id;
            this.size = size;
        }
    }
}
