/*
 * Renders a scene into a reduced-size framebuffer, blurs it through RenderPostBlur, then draws the
 * blurred result on a render-target plane with a given opacity. Each frame follows a fixed order:
 * start binds the offscreen buffer, the caller draws, finish computes the blur size, runs the blur
 * and binds the target buffer, and renderToScreen composites the result. The constructor creates
 * postBlur before setSampleCounts and resizeBuffers, which both call into it, then precache
 * prepares the program that renderToScreen looks up by name.
 */
package valrarix._engine30;

import android.opengl.GLES20;
import android.opengl.GLES30;

@Deprecated
public class BlurPass {

	FrameBuffer _fbScene;
    
	private final RenderPostBlur postBlur;
    private int samplesCount;
    private float xSampleSpacing = 1.0f;
    private float ySampleSpacing = 1.0f;
    private int divisorBase = 1;
    private int divisorY = 1;
    
    public BlurPass(RenderManager renderManager, int renderWidth, int renderHeight, int divisor, int samplesCountBase, int samplesCountY)
    {
        // Both divisors take the same value. Integer division truncates, so a height of 1080 with
        // divisor 4 gives 270, and a divisor of 0 throws ArithmeticException in
        // createFrameBuffers.
        divisorBase = divisor;
        divisorY = divisor;

        postBlur = new RenderPostBlur(renderWidth, renderHeight);
        setSampleCounts(samplesCountBase, samplesCountY);
        resizeBuffers(renderWidth,renderHeight);
        precache(renderManager);
    }

    public void resizeBuffers(int renderWidth, int renderHeight)
    {
        // The old framebuffer is released with destroy before a replacement is created at the new
        // size.
        if( _fbScene != null )
        {
            _fbScene.destroy();
        }
        createFrameBuffers(renderWidth, renderHeight);
    }

    private void createFrameBuffers(int renderWidth, int renderHeight)
    {
        _fbScene = new FrameBuffer(renderWidth / divisorBase, renderHeight / divisorBase, GLES20.GL_TEXTURE_2D, GLES20.GL_RGBA, GLES20.GL_RENDERBUFFER, GLES30.GL_DEPTH_COMPONENT16, 0);
        postBlur.setResultSize(renderWidth / divisorY, renderHeight / divisorY );
    }

    public void setSampleCounts(int xSampleCount, int ySampleCount)
    {
        // Counts other than 3 or 5 are logged and ignored, which keeps the previous sample count.
        // When accepted, the larger of the two counts is used for both axes.
        if(!(xSampleCount == 3 || xSampleCount == 5) || !(ySampleCount == 3 || ySampleCount == 5))
        {
            SysLog.writeD("ERROR: BlurPass only supports sample values of 3 or 5!");
            return;
        }
        samplesCount = Math.max(xSampleCount, ySampleCount);
        postBlur.setSampleCount(samplesCount);
    }

    public void setSampleSpacing( float xSampleSpacing, float ySampleSpacing )
    {
        this.xSampleSpacing = xSampleSpacing;
        this.ySampleSpacing = ySampleSpacing;
    }

    private void precache(RenderManager renderManager)
    {
        postBlur.reload(renderManager);
        renderManager.shaderManager.createProgram("blur_comp","post_blurpass_vs","simple_ps");
    }

    public void start(RenderManager renderManager, int bufferFlags, boolean autoClear)
    {
        GL20.gl.glClearColor(0,0,0,1);
        renderManager.bindFrameBuffer(_fbScene, bufferFlags, autoClear);
    }

    public void finish( RenderManager renderManager, float viewNonStandardScalingFactor, FrameBuffer renderToFrameBuffer, int bufferFlags, boolean autoClear)
    {
        float standardTextureQuality = 100f;
        float xAxisQualityRatio;
        float yAxisQualityRatio;

        // The axis stretched by the scaling factor gets proportionally lower quality: a factor of
        // 2 gives x 100 and y 50, while 0.5 gives x 50 and y 100.
        if(viewNonStandardScalingFactor>1f)
        {
            xAxisQualityRatio = standardTextureQuality;
            yAxisQualityRatio = (1f/viewNonStandardScalingFactor)*standardTextureQuality;
        }
        else
        {
            xAxisQualityRatio = viewNonStandardScalingFactor*standardTextureQuality;
            yAxisQualityRatio = standardTextureQuality;
        }

        int halfSamples = samplesCount / 2;

        float texelXStep = 1f/postBlur.getResultWidth();
        float texelYStep = 1f/postBlur.getResultHeight();

        // Dividing by the texel step multiplies by the result size. Spacing 1, quality 100, 5
        // samples (half 2) and width 480 give 1/100*2*480 = 9.6.
        float xAxisBlurSize = (xSampleSpacing/xAxisQualityRatio * halfSamples)/texelXStep;
        float yAxisBlurSize = (ySampleSpacing/yAxisQualityRatio * halfSamples)/texelYStep;
        postBlur.setBlurSize(xAxisBlurSize, yAxisBlurSize);

        postBlur.process(renderManager, _fbScene.getColorTextureData());

        // Binding the target here means anything drawn after finish, including renderToScreen,
        // goes to renderToFrameBuffer instead of the scene buffer.
        renderManager.bindFrameBuffer(renderToFrameBuffer, bufferFlags, autoClear);
    }

    public void renderToScreen(RenderManager renderManager, float opacity)
    {
        ShaderProgram blurCompProgram = renderManager.shaderManager.getProgram("blur_comp");
        Mesh mesh = renderManager.meshManager.getMeshByName("plane_rendertarget");

        renderManager.bind(blurCompProgram);

        blurCompProgram.setSample( ShaderProgram.ARG_SAMPLE_DIFFUSE, 0 );

        postBlur.bindResult();

        // Opacity is passed as the third component of the blur_comp program's translation uniform.
        blurCompProgram.setUniform( ShaderProgram.ARG_UNIFORM_VEC3_TRANSLATION, 0, 0, opacity );
        mesh.render( blurCompProgram );
    }
}
