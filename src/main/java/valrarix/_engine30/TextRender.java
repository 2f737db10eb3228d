/*
 * Draws a string as a row of textured quads, one per character, using a 16 by 16 glyph atlas and
 * per-character widths read from a raw resource. The constructor loads the width table. Then
 * setText, setScale, setSpacing and the two max-size setters each rerun calculateStringDimensions,
 * which may wrap or cut _textArray and refills _textLineWidths, _textWidth and _textHeight. render
 * reads that shared state to place each glyph and align each line. precache creates the mesh,
 * programs and texture that render later fetches by name, and subclasses hook in through
 * renderAdditionsGeneral and renderAdditionsCharacter.
 */
package valrarix._engine30;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

public class TextRender {
	//----------------------------------
	private static final int CHAR_SPACE = 32;
	private static final int CHAR_NEWLINE = 10;
	private static final int CHAR_CARRIAGERETURN = 13;
	private static final int CHAR_TAB = 9;
	//----------------------------------
	private static final float ONE_16TH = 1.0F/16.0F;
	private static final float ONE_32ND = 1.0F/32.0F;
	//----------------------------------
    //Config
	protected String shaderName = "type";
	/**
	 * Replaced by the font name in the constructor, so one name selects both the width resource
	 * and the atlas texture.
	 */
	protected String texName = "enginefont";
	protected String meshName = "mesh_character";
	protected Vector4 color;
	//----------------------------------
	private Vector3 scale;
	//----------------------------------
	//Animation Control
	private int _animCurrentFrame = 0;
	//----------------------------------
	//Text Storage
	private final float[] _charWidthList = new float[256];
	private String _text;
	/**
	 * The text that is actually drawn: after wrapping it can hold inserted newlines and lose
	 * characters cut by the height limit, so it may differ from _text.
	 */
	protected char[] _textArray;
	/**
	 * One entry per drawn line, each without the padding after its last glyph; render uses these
	 * to align lines.
	 */
	private ArrayList<Float> _textLineWidths;
	/**
	 * A value of 0 or less turns off wrapping by width; likewise for the height limit below.
	 */
	private float _maxTextWidth;
	private float _maxTextHeight;
	private float _textWidth;
	private float _textHeight;
	/**
	 * Gap added after every glyph, multiplied by scale.x.
	 */
	private float _textPadding;
	/**
	 * Fraction of scale.z added to each line's advance.
	 */
	private float _lineSpacing;
	//----------------------------------
	public TextRender(String initialText, String fontName, float scaleFactor, Context context){
		//Prepare Text
		_text = "Text goes here...";
		_textArray = _text.toCharArray();
		_textLineWidths = new ArrayList<Float>();
		_textPadding = 0;
		_lineSpacing = 0;

		//Color
		color = new Vector4(1, 1, 1, 1);
		scale = new Vector3(1, 1, 1);

		_maxTextWidth = 0;
		_maxTextHeight = 0;

		//Read Font Metric Data
		boolean result = readFontWidths(fontName, scaleFactor, context);
		// Any read failure gives every code the same fallback width, which also overwrites entries
		// parsed before the failure.
		if(!result){
			SysLog.writeD("ERROR: Failed to read font widths!");

			//Set some default values
			for(int ii = 0; ii < _charWidthList.length; ii++){
				_charWidthList[ii] = 16.0F/17.0F;
			}
		}

		// This runs while both limits are still 0, so the text is measured without wrapping.
		setText(initialText);
		texName = fontName;
	}
	//----------------------------------
	public TextRender(String initialText, String fontName, float scale, float maxTextWidth, float maxTextHeight, Context context){
		this(initialText, fontName, scale, context);

		// The chained constructor measured the text without limits, so setText is run again once
		// these are set, to apply wrapping and cutting.
		_maxTextWidth = maxTextWidth;
		_maxTextHeight = maxTextHeight;

		//Remake the text dimensions with the new limits
		setText(initialText);
	}
	//----------------------------------
	public void precache(RenderManager renderManager){
		// Creates both the "type" and "type_a" programs, so setShaderName can switch between them
		// without another precache.
		renderManager.meshManager.createMeshFromFile(meshName);
		renderManager.shaderManager.createProgram("type", "typewriter_vs", "typewriter_ps");
		renderManager.shaderManager.createProgram("type_a", "typewriter_vs", "typewriter_alpha_ps");
		renderManager.texManager.loadTextureFromPath(texName);
	}
	//----------------------------------
	public void setShaderName(String shaderName){
		this.shaderName = shaderName;
	}
	//----------------------------------
	public void setText(String s){
		_text = s;
		_textArray = _text.toCharArray();
		for(int ii = 0; ii < _textArray.length; ii++){
			// The width table and the atlas cover only codes 0 to 255; anything higher becomes a
			// space so the array lookups in measuring and rendering cannot go out of range.
			if(_textArray[ii] < 0 || _textArray[ii] > 255){
				_textArray[ii] = CHAR_SPACE;
			}
		}
		calculateStringDimensions();
	}
	//----------------------------------
	public String getText(){
		// Returns the text as given, not the wrapped _textArray.
		return new String(_text);
	}
	//----------------------------------
	public void setScale(float x, float y, float z){
		scale.set(x, y, z);
		calculateStringDimensions();
	}
	//----------------------------------
	public void setSpacing(float padding, float lineSpacing){
		_textPadding = padding;
		_lineSpacing = lineSpacing;
		calculateStringDimensions();
	}
	//----------------------------------
	public void setColor(float r, float g, float b, float a){
		color.set(r, g, b, a);
	}
	//----------------------------------
	public void setColor(Vector4 c){
		color.set(c);
	}
	//----------------------------------
	public void setMaxTextWidth(float maxWidth){
		_maxTextWidth = maxWidth;
		calculateStringDimensions();
	}
	//----------------------------------
	public void setMaxTextHeight(float maxHeight){
		_maxTextHeight = maxHeight;
		calculateStringDimensions();
	}
	//----------------------------------
	private boolean readFontWidths(String fontNameWithoutExtension, float scale, Context context){
		//Read the font's metrics/info file to get the character widths
		Resources appResources = context.getResources();
		String filename = fontNameWithoutExtension;
		// getIdentifier gives 0 when no raw resource has this name, which makes the method return
		// false.
		int res = appResources.getIdentifier(filename, "raw", context.getPackageName());
		if(res != 0){
			InputStream inputStream = null;
			try{
				String line;
				inputStream = appResources.openRawResource(res);
				byte[] tmpByte = Utility.readAll(inputStream);
				String fileContents = new String(tmpByte);
				String[] lines = fileContents.toLowerCase(Locale.ENGLISH).split("\n");
				String[] parts;

				for(int ii = 0; ii < lines.length; ii++){
					// trim also drops a trailing carriage return left by splitting on newline.
					line = lines[ii].trim();
					if(line.contains("=")){
						parts = line.split("=");
						String key = parts[0];
						// The key must be a decimal code from 0 to 255; anything else throws, and
						// the catch returns false.
						int ascii = Integer.parseInt(key);
						String value = parts[1];
						float width = Float.parseFloat(value) + 0.5f;
						// Example: "65=7.5" with scale 64 stores (7.5 + 0.5) / (64 / 16) = 8 / 4 =
						// 2.0.
						_charWidthList[ascii] = width / ( ONE_16TH*scale );
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				return false;
			}finally{
				if(inputStream != null){
					try{
						inputStream.close();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
			// Returns true even when no line contained "=", leaving the table at zeros.
			return true;
		}
		return false;
	}
	//----------------------------------
	public void render(RenderManager renderManager, Vector3 position, boolean centerText){
        render(renderManager, position.x, position.y, position.z, null, centerText, Paint.Align.LEFT);
	}
	//----------------------------------
	public void render(RenderManager renderManager, float x, float y, float z, boolean centerText){
        render(renderManager, x, y, z, null, centerText, Paint.Align.LEFT);
	}
	//----------------------------------
	public void render(RenderManager renderManager, float x, float y, float z, Vector4 rotation, boolean centerText){
        render(renderManager, x, y, z, rotation, centerText, Paint.Align.LEFT);
	}
	//----------------------------------
	public void render(RenderManager renderManager, Vector3 position, boolean centerText, Paint.Align textAlign){
        render(renderManager, position.x, position.y, position.z, null, centerText, textAlign);
	}
	//----------------------------------
	public void render(RenderManager renderManager, float x, float y, float z, boolean centerText, Paint.Align textAlign){
        render(renderManager, x, y, z, null, centerText, textAlign);
	}
	//----------------------------------
	public void render(RenderManager renderManager, float x, float y, float z, Vector4 rotation, boolean centerText, Paint.Align textAlign){
        
		Mesh mesh = renderManager.meshManager.getMeshByName(meshName);
		
		ShaderProgram shader = renderManager.shaderManager.getProgram(shaderName);
		renderManager.bind(shader);
		
		int sampler = 0;
		// Sampler unit 0 is set as the diffuse input before the font texture is bound.
		shader.setSample(ShaderProgram.ARG_SAMPLE_DIFFUSE, sampler);
		renderManager.texManager.bindTextureID(texName);
		
		//--------------------
		//Set Model Matrix
		if(null == rotation){
			// With no rotation the model matrix starts from identity; otherwise from a rotation
			// built from the vector's a, x, y and z, and the translation is applied after either.
			renderManager.matModelIdentity();
		}else{
			renderManager.matModelCreateRotation(rotation.a, rotation.x, rotation.y, rotation.z);
		}
		renderManager.matModelTranslate(x, y, z);
		//Load Projection Matrices
		renderManager.bindTransforms();
		
		//Set animated character for the first frame
        mesh.renderFrame_setup(shader, _animCurrentFrame, -1, 0.0f);
        
        //Subclass Special Rendering, if needed
		renderAdditionsGeneral(renderManager, shader);
		
		float charX = 0;
		float charY = 0;
		char currentChar;
		float renderCharWidth;
		
		float renderStartX = 0;
		
        if(centerText){
	        // Shifts the start left by half the block width so the block centers on x; width 10
	        // starts at -5.
	        renderStartX = stringWidth()*-0.5F;
        }
		
		charX = renderStartX;
		if(_textLineWidths.size() > 0){
			switch(textAlign){
			case RIGHT:
				charX += stringWidth() - _textLineWidths.get(0);
				break;
			case CENTER:
				charX += 0.5f * (stringWidth() - _textLineWidths.get(0));
				break;
			default:
				break;
			}
		}
		
		int currentLine = 0;
		
		// Example: scale.z 2 and lineSpacing 0.5 give a line advance of 3.
		final float heightAdvance = scale.z + (_lineSpacing*scale.z);
		final float paddingAdvance = _textPadding*scale.x;
		
		for(int index = 0; index < _textArray.length; index++){
			currentChar = _textArray[index];
			
			//Handle characters that terminate a line
			if(currentChar == CHAR_NEWLINE || currentChar == CHAR_CARRIAGERETURN){
				// Each newline or carriage return ends a line, so a CR LF pair moves two lines;
				// calculateStringDimensions also adds two width entries for it, which keeps
				// currentLine in step with _textLineWidths.
				charX = renderStartX;
				currentLine++;
				if(_textLineWidths.size() > currentLine){
					switch(textAlign){
					case RIGHT:
						charX += stringWidth() - _textLineWidths.get(currentLine);
						break;
					case CENTER:
						charX += 0.5f * (stringWidth() - _textLineWidths.get(currentLine));
						break;
					default:
						break;
					}
				}
				// Lines step toward negative values, and charY is sent as the third component of
				// the translation.
				charY -= heightAdvance;
				continue;
			}
			
			// The code is at most 255 because setText replaced higher ones.
			renderCharWidth = _charWidthList[currentChar];

	        //Apply object-space translation to the vertex buffer
			shader.setUniform(ShaderProgram.ARG_UNIFORM_VEC3_TRANSLATION, charX, 0, charY);
			
			//Tell shader the size of the character
			shader.setUniform(ShaderProgram.ARG_UNIFORM_VEC3_SCALE, renderCharWidth*scale.x , 0, scale.z);
			
			//Set Character Offset
			float texCharX = (currentChar % 16) * 0.0625f + 0.03125f;//0.0625 is 1/16th
			// Example: 'A' (65) gives column 1 and row 4, so x = 0.09375 and y = 0.28125, the
			// center of that atlas cell.
			float texCharY = (currentChar / 16) * 0.0625f + 0.03125f;
			// The third component carries the glyph's width to the shader.
			shader.setUniform(ShaderProgram.ARG_UNIFORM_VEC3_OFFSET, texCharX, texCharY, renderCharWidth );
			
			//Subclass per-character additions
			renderAdditionsCharacter(renderManager, shader, currentChar, index);
	        
			mesh.renderFrame_render();
			
	        // Same advance as the measuring pass (width times scale.x plus padding), so drawn
	        // lines match _textLineWidths.
	        charX += renderCharWidth*scale.x + paddingAdvance ;
		}
		
		// Called once after all glyphs are drawn, closing the renderFrame_setup made before the
		// loop.
		mesh.renderFrame_clear();
	}
	//----------------------------------
	protected void renderAdditionsGeneral(RenderManager renderManager, ShaderProgram program){
		// The color reaches the shader only here, so an override that skips this call drops it.
		program.setUniform(ShaderProgram.ARG_UNIFORM_COLOR0, color);
	}
	//----------------------------------
	protected void renderAdditionsCharacter(RenderManager renderManager, ShaderProgram program, int character, int index){
	}
	//----------------------------------
	private void calculateStringDimensions(){
        //Line widths exclude the padding that follows the last character of the line
		
		float completeWidth = 0;
		
		// Each glyph adds its scaled width plus this padding, and each stored line width subtracts
		// one padding to remove the trailing gap.
		final float paddingAdvance = _textPadding*scale.x;
		_textLineWidths.clear();
		
		if( (_maxTextWidth > 0) || (_maxTextHeight > 0) ){
			//Put all the characters into a list for easy manipulation
			ArrayList<Character> charList = new ArrayList<Character>();
			for(int ii = 0; ii < _textArray.length; ii++){
				charList.add(_textArray[ii]);
			}
			
			float lineWidth = 0;
			float newCharWidth = 0;

			completeWidth = 0;

			int lineCount = 1;
			
			//Reflow the list for the given width and height
			for(int index = 0; index < charList.size(); index++){
				char c = charList.get(index);
				
				//Intercept characters that terminate a line
				if(c == CHAR_NEWLINE || c == CHAR_CARRIAGERETURN){
					// Example: scale.z 1, lineSpacing 0.25 and max height 3 allow two lines, since
					// a third needs 3 * 1.25 = 3.75.
					if(_maxTextHeight > 0){
						//Check if another line would exceed the max allowed height
						if((lineCount+1) * scale.z + (lineCount+1) * (_lineSpacing*scale.z) > _maxTextHeight){
							// Removes the break and everything after it, so the text ends on the
							// last line that fits; the width of that line is stored after the
							// loop.
							while(charList.size() > index){
								charList.remove(index);
							}
							break;
						}
						_textLineWidths.add(lineWidth-paddingAdvance);
						lineCount++;
						lineWidth = 0;
						continue;
					}
					
					_textLineWidths.add(lineWidth-paddingAdvance);
					lineCount++;
					lineWidth = 0;
					continue;
				}
				
				// Codes here are 0 to 255 because setText mapped higher ones to a space.
				newCharWidth = _charWidthList[c]*scale.x;
				
				// Requiring lineWidth > 0 keeps at least one glyph per line, so a glyph wider than
				// the limit cannot trigger endless breaking.
				if( (_maxTextWidth > 0) && (lineWidth > 0) && (lineWidth+newCharWidth > _maxTextWidth) ){
					//Seek back to the last space or tab on this line to break there
					float seekLineWidth = lineWidth;
					// Walks back through the current line looking for a space or tab to break at,
					// subtracting each skipped glyph's advance so seekLineWidth ends as the width
					// before that space.
					int newCharPos = -1;
					for(int ii = index-1; ii >= 0; ii--){
						c = charList.get(ii);
						if(c == CHAR_SPACE || c == CHAR_TAB){
							newCharPos = ii;
							seekLineWidth -= (_charWidthList[c]*scale.x + paddingAdvance);
							break;
						}
						// Reaching an earlier line break means this line has no space; the break
						// then goes just before the current glyph.
						if(c == CHAR_NEWLINE || c == CHAR_CARRIAGERETURN){
							newCharPos = -1;
							break;
						}
						seekLineWidth -= (_charWidthList[c]*scale.x + paddingAdvance);
					}
					
					if(newCharPos > -1){
						// The space is removed and index points at its slot, so the newline
						// inserted below takes its place and the words after it are measured again
						// on the new line.
						charList.remove(newCharPos);
						lineWidth = seekLineWidth;
						index = newCharPos;
					}
					
					if(_maxTextHeight > 0){
						//Check if another line would exceed the max allowed height
						if((lineCount+1)*scale.z + (lineCount+1)*(_lineSpacing*scale.z) > _maxTextHeight){
							while(charList.size() > index){
								charList.remove(index);
							}
							break;
						}
					}
					// After this insert, the loop's index++ lands on the first glyph of the new
					// line, which is measured from lineWidth 0.
					charList.add(index, (char)CHAR_NEWLINE);
					_textLineWidths.add(lineWidth - paddingAdvance);
					lineCount++;
					lineWidth = 0;
				}else{
					lineWidth += newCharWidth + paddingAdvance;
				}
			}
			// The final line, which has no break after it, gets its entry here.
			_textLineWidths.add(lineWidth - paddingAdvance);
			for(float w : _textLineWidths){
				// Restores the trailing padding so the common subtraction below yields the widest
				// line exactly.
				if(w + paddingAdvance > completeWidth) completeWidth = w + paddingAdvance;
			}
			
			//Put the processed characters back into the array
			_textArray = new char[charList.size()];
			for(int ii = 0; ii < _textArray.length; ii++){
				_textArray[ii] = charList.get(ii);
			}
			//---------------
		}else{
			//Good to go as is.
			float lineWidth = 0f;
			float charWidth = 0f;
			completeWidth = 0;
			
			for(int ii = 0; ii < _textArray.length; ii++){
				char c = _textArray[ii];
				
				//Intercept characters that terminate a line
				if(c == CHAR_NEWLINE || c == CHAR_CARRIAGERETURN){
					_textLineWidths.add(lineWidth-paddingAdvance);
					lineWidth = 0;
					if(lineWidth > completeWidth) completeWidth = lineWidth;
					continue;
				}
				
				charWidth = _charWidthList[c]*scale.x;
				lineWidth += charWidth + paddingAdvance;
				// Tracks the widest line so far, still including one trailing padding that is
				// removed below.
				if(lineWidth > completeWidth) completeWidth = lineWidth;
			}
			_textLineWidths.add(lineWidth - paddingAdvance);
		}
		// Both branches leave one trailing padding in completeWidth, so this gives the width of
		// the widest line.
		_textWidth = (completeWidth - paddingAdvance);
        
		final int lineCount = _textLineWidths.size();
		// Spacing is counted for every line, the last included: three lines with scale.z 1 and
		// lineSpacing 0.25 give 3.75.
		_textHeight = (lineCount * scale.z + (lineCount * (_lineSpacing*scale.z)));
	}
	//----------------------------------
	public float stringWidth(){
		return _textWidth;
	}
	//----------------------------------
	public float stringHeight(){
		return _textHeight;
	}
	//----------------------------------
}
