/*
 * Builds a radial light-ray image from an input texture and blends it over the current target.
 * process renders a radial pass into sourceFBBlurred and then one from that into resultFB, each
 * followed by an additive repeat with a changed uniform component; composite then draws resultFB
 * with an optional tint. A dirty flag, set by size changes, setDirty or destroyRenderTargets,
 * makes the next process recreate both targets and reload the plane and programs, so a positive
 * size must be set first.
 */
package valrarix._engine30;

public class RenderPostRays
{
  private int fbWidth = 0;
  private int fbHeight = 0;
  private FrameBuffer resultFB;
  private FrameBuffer sourceFBBlurred;
  
  private Mesh plane;
  
  private ShaderProgram raysProg;
  private ShaderProgram compProgSimple;
  private ShaderProgram compProgTint;
  private float raysOriginU = 0.5f;
  private float raysOriginV = 0.5f;
  
  private boolean dirty = true;
  private final Vector4 scratchVector4 = new Vector4();
  
  public RenderPostRays( int width, int height )
  {
    setSize( width, height );
  }

  public RenderPostRays()
  {
    this( 0, 0 );
  }

  public void loadAssets( RenderManager rm ) 
  {
    plane = rm.meshManager.getMeshByName( "plane_rendertarget" );
    raysProg = rm.shaderManager.createProgram( "post_rays_radial_rgba", "post_rays_radial_vs", "post_rays_rgba_ps" );
    compProgSimple = rm.shaderManager.createProgram( "post_pass", "post_pass_vs", "simple_ps" );
    compProgTint = rm.shaderManager.createProgram( "post_tint", "post_pass_vs", "tint_ps" );
  }

  public void setSize( int width, int height )
  {
    if ((width == this.fbWidth) && (height == this.fbHeight)) return;
    
    this.fbWidth = width;
    this.fbHeight = height;
    dirty = true;
  }

  /**
   * The world point is projected with the camera's projection-view matrix, divided by w, and
   * mapped from the -1..1 range to 0..1, e.g. an x of 0.2 after division becomes 0.6 and the
   * screen centre stays 0.5.
   */
  public void setRayOrigin( Camera c, Vector3 worldPos )
  {
    scratchVector4.set( worldPos, 1 );
    c.getMatProjCamera().vec4Multiply( scratchVector4, scratchVector4 );
    scratchVector4.divide( scratchVector4.a );
    
    // map normalized device coordinates to texture coordinates
    float x = 0.5f + (scratchVector4.x * 0.5f);
    float y = 0.5f + (scratchVector4.y * 0.5f);
    
    setRayOrigin(x, y);
  }
  
  public void setRayOrigin( float x, float y )
  {
    this.raysOriginU = x;
    this.raysOriginV = y;
  }

  /**
   * Marks render targets and assets to be recreated on the next process call.
   */
  public void setDirty()
  {
    this.dirty = true;
  }
  
  public void process( RenderManager rm, TextureManager.TextureInfo texInfo )
  {
    if (dirty)
    {
      createRenderTargets();
      // The plane and programs are fetched again on every rebuild, so setDirty also refreshes
      // them.
      this.loadAssets(rm);
      dirty = false;
    }

    rm.bind( this.raysProg );
    rm.bindFrameBuffer( this.sourceFBBlurred, 0x4000, true );
    GL20.gl.glDisable( GL20.GL_BLEND );

    /*
     * Radial rgba pass
     */
    this.raysProg.setUniform( ShaderProgram.ARG_UNIFORM_COLOR0, this.raysOriginU, this.raysOriginV, 0, 32 );
    GL20.gl.glBindTexture(texInfo.glType, texInfo.glID);
    this.plane.render( rm.program() );

    /*
     * Add rays to itself
     */
    GL20.gl.glEnable( GL20.GL_BLEND );
    // Additive blending adds the second radial pass onto the first; the two passes differ only in
    // the third uniform component, 0 then 8.
    GL20.gl.glBlendFunc( GL20.GL_ONE, GL20.GL_ONE );
    this.raysProg.setUniform( ShaderProgram.ARG_UNIFORM_COLOR0, this.raysOriginU, this.raysOriginV, 8, 32 );
    this.plane.render( rm.program() );

    /*
     * Radial pass from the first result into the result target
     */
    rm.bindFrameBuffer( this.resultFB, 0x4000, true );
    GL20.gl.glDisable( GL20.GL_BLEND );
    this.raysProg.setUniform( ShaderProgram.ARG_UNIFORM_COLOR0, this.raysOriginU, this.raysOriginV, 0, 16 );
    // The first stage's output becomes the input of the second, whose passes use 16 instead of 32
    // as the last uniform component.
    this.sourceFBBlurred.bindColorTexture();
    this.plane.render( rm.program() );

    /*
     * Add a further offset pass
     */
    GL20.gl.glEnable( GL20.GL_BLEND );
    this.raysProg.setUniform( ShaderProgram.ARG_UNIFORM_COLOR0, this.raysOriginU, this.raysOriginV, 8, 16 );
    this.plane.render( rm.program() );
  }

  public void composite( RenderManager rm, float tint )
  {
    // A negative tint skips drawing; exactly 1 uses the untinted program, and any other value is
    // copied to all four channels, e.g. 0.5 becomes (0.5, 0.5, 0.5, 0.5).
    if (tint < 0) return;
    
    if (1 == tint)
    {
      composite( rm, null, GL20.GL_ONE, GL20.GL_ONE );
    }
    else
    {
      scratchVector4.set( tint, tint, tint, tint );
      composite( rm, scratchVector4, GL20.GL_ONE, GL20.GL_ONE );
    }
  }
  
  public void composite( RenderManager rm, Vector4 tint, int blendSrcFactor, int blendDstFactor )
  {
    if (null != tint)
    {
      rm.bind( this.compProgTint );
      this.compProgTint.setUniform( ShaderProgram.ARG_UNIFORM_COLOR0, tint );
    }
    else
    {
      rm.bind( this.compProgSimple );
    }
    this.resultFB.bindColorTexture();
    // Depth testing is left off and blending left on with the given factors after this returns.
    GL20.gl.glDisable( GL20.GL_DEPTH_TEST );
    GL20.gl.glEnable( GL20.GL_BLEND );
    GL20.gl.glBlendFunc( blendSrcFactor, blendDstFactor );
    // Drawing through rm.render uploads the transform uniforms first, unlike the direct
    // plane.render calls in process.
    rm.render( this.plane );
  }
  
  public void destroyRenderTargets()
  {
    if (null != this.sourceFBBlurred)
    {
      this.sourceFBBlurred.destroy();
      this.sourceFBBlurred = null;
    }
    if (null != this.resultFB)
    {
      this.resultFB.destroy();
      this.resultFB = null;
    }
    this.dirty = true;
  }
  
  ///////////////////////// PRIVATE FUNCTIONS ///////////////////////////////////
  
  private void createRenderTargets()
  {
    // Existing targets are freed before the size check, so an invalid size leaves none allocated.
    destroyRenderTargets();
    
    if ((fbWidth <= 0) || (fbHeight <= 0))
    {
      throw new RuntimeException( String.format("RenderPostRays: Invalid size (%d x %d)", this.fbWidth, this.fbHeight ) );
    }
    
    this.sourceFBBlurred = new FrameBuffer( this.fbWidth, this.fbHeight, GL20.GL_TEXTURE_2D, GL20.GL_RGBA );
    this.resultFB = new FrameBuffer( this.fbWidth, this.fbHeight, GL20.GL_TEXTURE_2D, GL20.GL_RGBA );
  }

}
