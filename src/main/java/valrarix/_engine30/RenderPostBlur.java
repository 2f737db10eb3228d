/*
 * Blurs a texture in two Gaussian passes through the shared render-target plane mesh: process
 * draws the input horizontally into a work framebuffer, then draws that vertically into a result
 * framebuffer whose color texture bindResult binds. Both targets are created lazily in process
 * whenever the size has changed or release has run. reload must have created the post_blur
 * programs before process looks one up by the name setSampleCount builds.
 */
package valrarix._engine30;

public class RenderPostBlur
{
  private String shaderName;
  /**
   * Only ever 3, 5 or 7; matches the shader name suffix and how many entries of weights are
   * nonzero.
   */
  private int taps;
  private final Vector4 weights = new Vector4();

  private int fbWidth = 0;
  private int fbHeight = 0;
  private boolean fbDirty = true;
  private FrameBuffer fbResult;
  private FrameBuffer fbWork;

  private float filterExtentH;
  private float filterExtentV;

  public RenderPostBlur( int resultWidth, int resultHeight )
  {
    setResultSize( resultWidth, resultHeight );
    setBlurSize( 2f );
    setSampleCount( 5 );
  }

  public void setBlurSize( float size )
  {
    setBlurSize( size, size );
  }

  public void setBlurSize( float h, float v )
  {
    this.filterExtentH = h;
    this.filterExtentV = v;
  }

  public void setSampleCount( int sampleCount )
  {
    // Counts are clamped to the three shader variants, e.g. 0 gives 3 taps, 4 gives 5 and 100
    // gives 7.
    if (sampleCount <= 3)
    {
      this.taps = 3;
      gaussianWeights( weights, taps, 1.34 );
    }
    else if (sampleCount >= 7)
    {
      this.taps = 7;
      gaussianWeights( weights, taps, 1.78 );
    }
    else
    {
      this.taps = 5;
      gaussianWeights( weights, taps, 1.54 );
    }
    shaderName = String.format( "post_blur_%d", this.taps );
  }

  public void setResultSize( int rtWidth, int rtHeight )
  {
    // An unchanged size keeps the existing targets instead of reallocating them.
    if ((fbWidth == rtWidth) && (fbHeight == rtHeight)) return;

    this.fbWidth = rtWidth;
    this.fbHeight = rtHeight;
    fbDirty = true;
  }

  public int getResultWidth()
  {
    return this.fbWidth;
  }

  public int getResultHeight()
  {
    return this.fbHeight;
  }

  /**
   * Binds the color texture of the blurred result.
   */
  public void bindResult()
  {
    this.fbResult.bindColorTexture();
  }

  public void process( RenderManager rm, TextureManager.TextureInfo inputTextureInfo )
  {
    if (fbDirty)
    {
      fbWork = replaceRenderTarget( fbWork, fbWidth, fbHeight );
      fbResult = replaceRenderTarget( fbResult, fbWidth, fbHeight );
      fbDirty = false;
    }

    ShaderProgram prog = rm.shaderManager.getProgram( shaderName );
    rm.bind( prog );
    
    GL20.gl.glDisable( GL20.GL_BLEND );

    // horizontal pass into the work target
    rm.bindFrameBuffer( fbWork, 0, true );
    // The weights and sampler set here stay in effect for the vertical pass, since the same
    // program remains bound.
    prog.setUniform( ShaderProgram.ARG_UNIFORM_COLOR0, weights );
    // The step is the extent in texels of the result width, e.g. width 256 and extent 2 give
    // 0.0078125 horizontally and zero vertically.
    prog.setUniform( ShaderProgram.ARG_UNIFORM_VEC2_SIZE, (1f/fbWidth) * this.filterExtentH, 0f );
    prog.setSample( ShaderProgram.ARG_SAMPLE_DIFFUSE, 0 );
    GL20.gl.glBindTexture( inputTextureInfo.glType, inputTextureInfo.glID );
    
    Mesh mesh = rm.meshManager.getMeshByName( "plane_rendertarget" );
    mesh.render( prog );

    // vertical pass into the result target
    rm.bindFrameBuffer( fbResult, 0, true );
    prog.setUniform( ShaderProgram.ARG_UNIFORM_VEC2_SIZE, 0f, (1f/fbHeight) * this.filterExtentV );
    fbWork.bindColorTexture();
    mesh.render( prog );
  }

  public void reload( RenderManager rm )
  {
    rm.shaderManager.createProgram( "post_blur_3", "post_blur_3_vs", "post_blur_3_ps" );
    rm.shaderManager.createProgram( "post_blur_5", "post_blur_5_vs", "post_blur_5_ps" );
    rm.shaderManager.createProgram( "post_blur_7", "post_blur_7_vs", "post_blur_7_ps" );
    // Targets are destroyed and flagged so the next process rebuilds them.
    release();
  }

  public void release()
  {
    fbWork = replaceRenderTarget( fbWork, 0, 0 );
    fbResult = replaceRenderTarget( fbResult, 0, 0 );
    fbDirty = true;
  }

  ///////////////////////// PRIVATE FUNCTIONS ///////////////////////////////////

  private static void gaussianWeights( Vector4 out, int taps, double standardDeviation )
  {
    double sd = standardDeviation;

    double c0 = gaussianWeight( 0, sd );
    double w1 = gaussianWeight( 1, sd );
    double w2 = (taps > 3) ? gaussianWeight( 2, sd ) : 0;
    double w3 = (taps > 5) ? gaussianWeight( 3, sd ) : 0;

    // Side weights count twice because each offset is sampled on both sides, so the normalized
    // weights sum to one; for 3 taps and deviation 1.34 they come to about 0.398 at the centre and
    // 0.301 per side, with z and a left at zero.
    double total = c0 + (w1 * 2) + (w2 * 2) + (w3 * 2);

    c0 /= total;
    w1 /= total;
    w2 /= total;
    w3 /= total;

    out.x = (float) c0;
    out.y = (float) w1;
    out.z = (float) w2;
    out.a = (float) w3;
  }

  /**
   * Calculates gaussian weight for a sample based on the sample offset
   * and a standard deviation.
   * <p>
   * Returns the computed weight.
   */
  private static double gaussianWeight( double position, double standardDeviation )
  {
    double sd = standardDeviation;
    double x = position;
    double f1 = 1.0 / Math.sqrt( 6.283185307179586 * sd * sd );
    double f2 = Math.pow( 2.718281828459045, -(x * x) / (2.0 * sd * sd) );
    return f1 * f2;
  }

  private static FrameBuffer replaceRenderTarget( FrameBuffer rt, int width, int height )
  {
    if (null != rt)
    {
      rt.destroy();
    }
    // A non-positive size yields no target, which release uses to free the old one without making
    // another.
    return (width <= 0) || (height <= 0) ? null : new FrameBuffer( width, height, GL20.GL_TEXTURE_2D, GL20.GL_RGBA );
  }
}
