package valrarix._engine30;

import android.opengl.GLES20;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.IntBuffer;
import java.util.HashMap;

public final class ShaderManager
{
	private HashMap<String, ShaderProgram> programList;
	// This is the string "name" of the last program fetched - compared by reference only
	private String lastName = null;
	// This is the last program fetched
	private ShaderProgram lastProgram = null;
	
	private HashMap<String, Integer> shaderIDs;
	
	// Has the default shader been created?
	private boolean defaultShaderCreated = false;
	
	private final static String DEFAULT_VS_NAME = "def_vs";
	private final static String DEFAULT_PS_NAME = "def_ps";
	private final static String DEFAULT_PROG_NAME = "def";
	
	
	// ===== PUBLIC INTERFACE =====
	public ShaderManager()
	{
		programList = new HashMap<String, ShaderProgram>();
		
		shaderIDs = new HashMap<String, Integer>();
	}
	
	/** When you create a new shader manager, be sure to create a shader program before trying to use
	 * it with gl.
	 */
	public ShaderProgram createProgram(String progName, String vertexShaderFileName, String pixelShaderFileName,
			String... defines)
	{
		// The first program made under a name is kept; file names and defines passed in later
		// calls are ignored.
		if(programList.containsKey(progName))
		{
			SysLog.writeV("ShaderManager: Already have a program with name: " + progName);
			return programList.get(progName);
		}
		
		// Create the default shader, if it doesn't exist
		if(!defaultShaderCreated)
			CreateDefaultShader();
		
		ShaderProgram newProg = null;
		try
		{
			SysLog.writeV("ShaderManager reading " + vertexShaderFileName + ", " + pixelShaderFileName);
			int vertShader = FindShader(GLES20.GL_VERTEX_SHADER, vertexShaderFileName, defines);
			int fragShader = FindShader(GLES20.GL_FRAGMENT_SHADER, pixelShaderFileName, defines);
			newProg = new ShaderProgram(vertShader, fragShader);
			
			programList.put(progName, newProg);
		}
		catch(Exception e)
		{
			SysLog.writeD("CreateProgram: Error creating new ShaderProgram " + progName + "!");
			e.printStackTrace();
			SysLog.writeV("CreateProgram: Creating from default!");
			
			// The default shaders are already cached under these tags, so this lookup never reads
			// a file.
			int vertShader = this.FindShader(GLES20.GL_VERTEX_SHADER, ShaderManager.DEFAULT_VS_NAME);
			int fragShader = this.FindShader(GLES20.GL_FRAGMENT_SHADER, ShaderManager.DEFAULT_PS_NAME);
			newProg = new ShaderProgram(vertShader, fragShader);
			programList.put(progName, newProg);
		}
		
		return newProg;
	}
	
	public boolean isProgram(String progName)
	{
		return programList.containsKey(progName);
	}
	
	public ShaderProgram getProgram(String progName)
	{
		// Fast path: only hits when the very same string instance is passed again;
		// an equal but different string falls through to the map lookup
		if(progName == lastName)
			return lastProgram;
			
		try
		{
			ShaderProgram prog = programList.get(progName);
			if(prog == null)
				throw new Exception();
			lastProgram = prog;
			lastName = progName;
			return prog;
		}
		catch(Exception e)
		{
			SysLog.writeD("ERROR: couldn't find ShaderProgram: " + progName);
			ShaderProgram prog = programList.get(ShaderManager.DEFAULT_PROG_NAME);
			// An unknown name is mapped to the default program, so later lookups hit the map
			// without logging again. A later createProgram with this name then returns the
			// default.
			programList.put(progName, prog);
			return prog;
		}
	}
	
	public void unload()
	{
		SysLog.writeV("ShaderManager unloading all shaders");
		
		for(ShaderProgram program : programList.values())
		{
			program.unload();
		}
		// The flag must be cleared first, because CreateDefaultShader returns at once while it is
		// set. The default program is rebuilt right away, so a GL context must be current here.
		defaultShaderCreated = false;
		programList.clear();
		lastName = null;
		lastProgram = null;
		
		for(int id : shaderIDs.values())
		{
			GL20.gl.glDeleteShader(id);
		}
		shaderIDs.clear();
		
		CreateDefaultShader();
	}
	
	// ===== INTERNAL FUNCTIONS =====
	/* This will cache shaders, so don't be afraid to load the same one twice.
	 * Shaders loaded with different #defines are cached under a tag that includes the defines.
	 */
	private int FindShader(int shaderType, String shaderFileName, String... defines)
		throws RuntimeException
	{
		String tag = shaderFileName;
		String defs = "";
		for(String define : defines)
		{
			// Example: "lit" with defines "A", "B" is cached as "lit;A;B", and its source starts
			// with "A\nB\n". Each define goes in as its own line ahead of the file text.
			tag += ";" + define;
			defs += define + "\n";
		}
		
		Integer id = shaderIDs.get(tag);
		if(id == null)
		{
			// Compile
			String text;
			try
			{
				String loaded = loadShader(shaderFileName);
				text = defs + loaded;
			}
			catch(Exception e)
			{
				// Load failures become a RuntimeException, which createProgram catches so it can
				// fall back to the default program.
				throw new RuntimeException("ShaderManager: error loading " + shaderFileName);
			}
			
			id = CompileShader(shaderType, text);
			
			shaderIDs.put(tag, id);
		}
		
		return id;
	}
	
	private void CreateDefaultShader()
	{
		if(defaultShaderCreated)
			return;
		
		String vsProgString =
			"attribute vec4 a_position;  \n" + 
			"attribute vec2 a_texcoord_0;  \n" + 
			"varying vec2 v_texcoord_0;  \n" + 
			"uniform mat4 u_mtx_modelviewproj;  \n" +
			"void main()  \n" + 
			"{  \n" + 
			"\tgl_Position = u_mtx_modelviewproj * a_position;  \n" + 
			"\tv_texcoord_0 = a_texcoord_0;  \n" + 
			"}  \n"; 
			
		String fsProgString =
			"precision mediump float;  \n" + 
			"varying vec2 v_texcoord_0;  \n" +
			"uniform sampler2D s_diffuse;  \n" + 
			"void main()  \n" + 
			"{  \n" + 
			"\tgl_FragColor = vec4( v_texcoord_0.x, 1.0, v_texcoord_0.y, 1.0 );  \n" +
			"}  \n";
		
		int vs = CompileShader(GLES20.GL_VERTEX_SHADER, vsProgString);
		int fs = CompileShader(GLES20.GL_FRAGMENT_SHADER, fsProgString);
		
		// Fixed tags let the fallback in createProgram and the delete loop in unload find the
		// default shaders.
		shaderIDs.put(ShaderManager.DEFAULT_VS_NAME, vs);
		shaderIDs.put(ShaderManager.DEFAULT_PS_NAME, fs);
		ShaderProgram prog = new ShaderProgram(vs, fs);
		programList.put(ShaderManager.DEFAULT_PROG_NAME, prog);
		
		defaultShaderCreated = true;
	}

	/** Compile the shader.
	 */
	private int CompileShader(int shaderType, String shaderString)
	{
		int iShader = GL20.gl.glCreateShader(shaderType);
		if(iShader == 0)
			throw new RuntimeException("ShaderManager: error creating the shader object.");

		// Put the shader source into memory
		GL20.gl.glShaderSource(iShader, shaderString);
		// Compile it
		GL20.gl.glCompileShader(iShader);
		// Check the compile status
		IntBuffer length = Utility.newIntBuffer(1);
		GL20.gl.glGetShaderiv(iShader, GLES20.GL_COMPILE_STATUS, length);
		// A status of 0 means compilation failed; the info log is written out before throwing.
		if(length.get(0) == 0)
		{
			// failed to compile
			String log = GL20.gl.glGetShaderInfoLog(iShader);
			SysLog.writeD("ShaderManager: compile error log:\n" + log);
			GL20.gl.glDeleteShader(iShader);
			
			throw new RuntimeException("ShaderManager: error compiling the shader.");
		}
		
		return iShader;
	}
	
	/** Returns the program text of the shader.
	 */
	private String loadShader(String shaderFileName)
		throws Exception
	{
		// Load up file into shaderString
		InputStream inputStream = AppContext.openResourceRaw(shaderFileName);
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream), 4096);
		String shaderString = "";
		String line;
		try
		{
		while((line = reader.readLine()) != null)
		{
			// Insert included files
			String[] words = line.split("\\s"); 
			if(words.length > 0 && words[0].contentEquals("#include"))
			{
				// The file name is the second whitespace-separated word, without its extension.
				// For example, "#include common.glsl" loads "common" and splices its whole text in
				// place of the directive line.
				String name = words[1];
				if(name.contains("."))
					name = name.split("\\.")[0]; // ignore file ending
				try
				{
					line = loadShader(name);
				}
				catch(Exception e)
				{
					SysLog.writeD("ShaderManager: error loading include file: " + name);
					throw e;
				}
			}
			
			shaderString += line + "\n";
		}
		}
		finally
		{
			reader.close();
		}
		
		return shaderString;
	}
}
