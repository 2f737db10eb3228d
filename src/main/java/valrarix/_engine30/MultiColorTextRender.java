/*
 * Colors the letters of a TextRender one by one. When _colorList is null, renderAdditionsGeneral
 * sets a single color for the whole string, the base color times the tint. Otherwise
 * renderAdditionsCharacter sets each letter's color from the list times the tint, cycling through
 * the list or following a random order. The random order is rebuilt after the text or the layout
 * changes and after the list is set.
 */
package valrarix._engine30;

import android.content.Context;

/**
 * TextRender supports rendering a string with a color-per-letter
 * Note, if _colorList is null, then the tinted text color will be used
 */

public class MultiColorTextRender extends TextRender {
    protected Vector4[] _colorList = null;
    protected int[] _colorOrder = null;
    protected boolean _randomizeColors = false;
    protected Vector4 _tintColor = new Vector4(1f, 1f, 1f, 1f);

    public MultiColorTextRender(String str, String fontName, float glyphSize, float advToWidthScaler, float advToHeightScaler, Context c) {
        super(str, fontName, glyphSize, advToWidthScaler, advToHeightScaler, c);
    }

    public MultiColorTextRender(String str, String fontName, float scale, Context c) {
        super(str, fontName, scale, c);
    }

    /**
     * The order is rebuilt after the superclass has updated _textArray, so its length matches the
     * new text.
     */
    @Override
    public void setText(String s) {
        super.setText(s);
        updateColorOrder();
    }

    public void setColorList(Vector4[] colors, boolean randomized) {
        _colorList = colors;
        _randomizeColors = randomized;

        updateColorOrder();
    }

    public void setTintColor(Vector4 vec) {
        _tintColor.set(vec);
    }
    public void setTintColor(float x, float y, float z, float a) {
        _tintColor.set(x, y, z, a);
    }

    @Override
    public void setScale(float x, float y, float z) {
        super.setScale(x, y, z);
        updateColorOrder();
    }

    @Override
    public void setSpacing(float spaceRatioToWidth, float spaceRatioToHeight) {
        super.setSpacing(spaceRatioToWidth, spaceRatioToHeight);
        updateColorOrder();
    }

    @Override
    public void setMaxTextWidth(float width) {
        super.setMaxTextWidth(width);
        updateColorOrder();
    }

    @Override
    public void setMaxTextHeight(float height) {
        super.setMaxTextHeight(height);
        updateColorOrder();
    }

    @Override
    protected void renderAdditionsGeneral(RenderManager rm, ShaderProgram prog) {
        if (_colorList == null)
            prog.setUniform(ShaderProgram.ARG_UNIFORM_COLOR0, color.x * _tintColor.x, color.y * _tintColor.y,
                    color.z * _tintColor.z, color.a * _tintColor.a);
    }

    /**
     * Entry arrayIndex of _colorOrder picks the random color. Without randomizing, the list
     * cycles; with 3 colors, letter 4 gets color 1.
     */
    @Override
    protected void renderAdditionsCharacter(RenderManager rm, ShaderProgram prog, int textIndex, int arrayIndex) {
        if (_colorList == null)
            return;

        Vector4 colRef;
        if (_randomizeColors)
            colRef = _colorList[_colorOrder[arrayIndex]];
        else
            colRef = _colorList[arrayIndex % _colorList.length];

        prog.setUniform(ShaderProgram.ARG_UNIFORM_COLOR0, colRef.x * _tintColor.x, colRef.y * _tintColor.y,
                colRef.z * _tintColor.z, colRef.a * _tintColor.a);
    }

    /**
     * _colorOrder stays null unless randomizing is on and both the list and the text exist; when
     * it is built, each entry of _textArray gets one random color index.
     */
    protected void updateColorOrder() {
        if (!_randomizeColors || _colorList == null || _textArray == null) {
            _colorOrder = null;
            return;
        }

        int length = _textArray.length;
        int colorCount = _colorList.length;
        _colorOrder = new int[length];

        for (int a=0; a<length; a++)
            _colorOrder[a] = GlobalRand.intRange(0, colorCount);
    }
}
