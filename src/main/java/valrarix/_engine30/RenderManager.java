package valrarix._engine30;

/**
 * Manages the meshes, textures and shaders used for rendering, together with
 * the current camera, shader program and model transformation.
 */
public final class RenderManager
{
  ///////////////////////// MAIN PUBLIC FACEXPOSED VARIABLES ////////////////////
  
  /**
   * This is the Mesh Manager responsible for handling alL the meshes
   * used in the game.
   */
  public final MeshManager meshManager = new MeshManager();
  
  /**
   * This is the Texture manager responsible for handling all the
   * textures used in the game.
   */
  public final TextureManager texManager = new TextureManager();
  
  /**
   * This is the Shader manager responsible for handling all the
   * shaders used in the game.
   */
  public final ShaderManager shaderManager = new ShaderManager();
  
  ///////////////////////// PRIVATE DEFINITIONS /////////////////////////////////
  
  private Camera camera = null;
  
  /**
   * Each derived matrix is cached with a dirty flag. Every model mutator must set all five flags.
   * Camera changes are signalled separately through camera.rmNeedsUpdate.
   */
  private final Matrix4 tMatModel = new Matrix4();
  private boolean tMatModelDirty = true;
  
  final Matrix4 tMatModelInverse = new Matrix4();
  private boolean tMatModelInverseDirty = true;
  
  final Matrix4 tMatModelView = new Matrix4();
  private boolean tMatModelViewDirty = true;
  
  final Matrix4 tMatModelViewInverse = new Matrix4();
  private boolean tMatModelViewInverseDirty = true;
  
  final Matrix4 tMatModelViewProj = new Matrix4();
  /**
   * This flag guards only the inverse. The model-view-projection product itself is refreshed from
   * tMatModelDirty and camera.rmNeedsUpdate.
   */
  private boolean tMatModelViewProjInverseDirty = true;
  
  final Matrix4 tMatModelViewProjInverse = new Matrix4();
  
  private ShaderProgram program = null;
  
  private final BaseRenderer owner;
  
  
  ///////////////////////// PUBLIC FACEHIDDEN FUNCTIONS /////////////////////////
  
  public RenderManager( BaseRenderer owner )
  {
    this.owner = owner;
  }
  
  /////////////////////////////////////////////////////////////////
  /////////////////////////////////////////////////////////////////
  //
  //                        Shaders
  //
  /////////////////////////////////////////////////////////////////
  /////////////////////////////////////////////////////////////////

  /**
   * Selects a particular shader program for all rendering operations until another
   * is choosen.
   * <p>
   * Note: This unbinds the previously used program.
   */
  public void bind(ShaderProgram p)
  {
    // Rebinding the current program is a no-op, which avoids a redundant glUseProgram. Passing
    // null unbinds the old program and binds program 0.
    if (p == this.program) return;
    
    if (null != this.program) this.program.unbind();
    this.program = p;
    GL20.gl.glUseProgram(null==this.program ? 0 : this.program.getID());
  }
  
  /**
   * Returns a reference to the current shader program set within
   * {@link #bind(ShaderProgram) bind}.
   * 
   * @return The curently bound program or <code>null</code> if none.
   */
  public ShaderProgram program()
  {
    return this.program;
  }
  
  /////////////////////////////////////////////////////////////////
  /////////////////////////////////////////////////////////////////
  //
  //                        Rendering
  //
  /////////////////////////////////////////////////////////////////
  /////////////////////////////////////////////////////////////////

  /**
   * Renders the supplied Mesh object to the current rendertarget.
   * 
   * @param mesh The Mesh object to render.
   */
  public void render(Mesh mesh)
  {
    // The model, camera and projection matrices are uploaded to the current program before every
    // draw.
    bindTransforms();
    mesh.render( program );
  }
  
  /**
   * Renders a Skinned Mesh object.
   * 
   * @param mesh The Mesh object to render.
   * @param player The Skeletal Animator currently animating the mesh.
   */
  public void renderSkinned(Mesh mesh, AnimPlayer player)
  {
    bindTransforms();
    mesh.renderSkinned( program, player );
  }
  
  /**
   * Renders the supplied Mesh frame to the current rendertarget.
   * 
   * @param mesh The Mesh object to render.
   * @param frameIndex The index of the frame to be rendered from
   * the supplied Mesh object.
   */
  public void renderFrame(Mesh mesh, int frameIndex)
  {
    bindTransforms();
    mesh.renderFrame( program, frameIndex );
  }
  
  /**
   * Renders a blend between two frames of the supplied Mesh to the
   * current rendertarget. The value of the blend parameter is used
   * for interpolation.
   * 
   * @param mesh The Mesh object to render.
   * @param frameIndex The index of the first frame.
   * @param nextFrameIndex The index of the second frame.
   * @param blend The interpolation factor between the two frames.
   */
  public void renderFrameBlend(Mesh mesh, int frameIndex, int nextFrameIndex, float blend)
  {
    bindTransforms();
    mesh.renderFrameBlend( program, frameIndex, nextFrameIndex, blend );
  }
  
  ///////////////////////// FRAMEBUFFERS ////////////////////////////////////////
  
  /**
   * Selects a particular FrameBuffer object as a render target for all
   * rendering operations until another is choosen. Passing <code>null</code>
   * selects the default framebuffer.
   * 
   * @param fb The FrameBuffer object to use as the target.
   * @param clearMask Bitwise combination of color, depth and stencil buffers to clear. Allowed values (GL_COLOR_BUFFER_BIT,GL_DEPTH_BUFFER_BIT,GL_STENCIL_BUFFER_BIT)
   * @param discard True if the previous contents of the buffer are not needed.
   */
  public void bindFrameBuffer( FrameBuffer fb, int clearMask, boolean discard )
  {
    if ( null == fb )
    {
      // The default framebuffer uses the owner's surface rectangle as its viewport. Without an
      // owner, the viewport is left as it was.
      GL20.gl.glBindFramebuffer( GL20.GL_FRAMEBUFFER, 0 );
      if (null != this.owner)
      {
        GL20.gl.glViewport( this.owner.surfaceOffsetX() , this.owner.surfaceOffsetY(), this.owner.surfaceWidth(), this.owner.surfaceHeight() );
      }
    }
    else
    {
      fb.bind();
      GL20.gl.glViewport( 0, 0, fb.getWidth(), fb.getHeight() );
    }
    
    // On Adreno renderers, a discarded buffer also gets its color cleared.
    if (null == deviceName)
    {
      // The renderer string is queried once, on the first framebuffer bind, and cached for the
      // life of this object.
      deviceName = GL20.gl.glGetString( GL20.GL_RENDERER );
      perfClearColorOnFBOBind = deviceName.contains("Adreno");
    }
    // On Adreno renderers, a discarded target has its color cleared even when the caller passed a
    // mask of 0.
    if (perfClearColorOnFBOBind && discard)
    {
      clearMask |= GL20.GL_COLOR_BUFFER_BIT;
    }

    // Clear the requested buffers; depth writes must be enabled to clear depth.
    if (clearMask != 0)
    {
      if ((clearMask & GL20.GL_DEPTH_BUFFER_BIT) != 0)
      {
        // glClear honours the depth write mask, so a masked depth buffer would not be cleared. The
        // mask is left enabled afterwards.
        GL20.gl.glDepthMask( true );
      }
      GL20.gl.glClear( clearMask );
    }
    
  }
  
  ///////////////////////// CONTEXT /////////////////////////////////////////////
  
  /**
   * Unloads all meshes, textures and shaders after the rendering context
   * has changed.
   */
  public void onContextChanged()
  {
    // After a context change the old GL object names are no longer valid, so every manager drops
    // its resources.
    meshManager.unload();
    texManager.unload();
    shaderManager.unload();
    GL20.gl.enumerate();
  }

  ///////////////////////// TRANSFORM ///////////////////////////////////////////

  /**
   * A helper function for multiply a world-space or view-space vector by the current 
   * projection to create the homogenous screen-space position.
   * 
   */
  public void transformVec4( Vector4 vec4In, Vector4 vec4Out )
  {
    this.getModelViewProj(); // Update as needed.
    this.tMatModelViewProj.vec4Multiply( vec4In, vec4Out );
  }
  
  /**
   * Returns the cached Model View Projection matrix product, recomputing it
   * when the camera or the model transformation has changed.
   *  
   * @return The Model View Projection matrix product. Do not modify this object.
   */
  public Matrix4 getModelViewProj()
  {
    // A camera must be set before this is called. The camera's update flag is consumed here, so
    // the other camera-dependent caches are flagged here as well.
    if ( camera.rmNeedsUpdate || tMatModelDirty)
    {
      if ( camera.rmNeedsUpdate )
      {
        tMatModelViewDirty = true;
        tMatModelViewInverseDirty = true;
      }
      tMatModelViewProjInverseDirty = true;
      Matrix4 matCamera = camera.getMatProjCamera();
      Matrix4.matrixMultiply( tMatModelViewProj, matCamera, tMatModel );
      camera.rmNeedsUpdate = false;
      tMatModelDirty = false;
    }
    return this.tMatModelViewProj;
  }
  
  /**
   * Returns the inverse of the Model View Projection matrix product.
   * <p>
   * Note: This object should *NOT* be modified. It is a cached value.
   *  
   * @return The inverse Model View Projection matrix.
   */
  public Matrix4 getModelViewProjInverse()
  {
    getModelViewProj(); // Update as needed.
    if ( tMatModelViewProjInverseDirty )
    {
      // getModelViewProj is called first so that the inverse is taken of an up-to-date product.
      Matrix4.invert( tMatModelViewProjInverse, getModelViewProj() );
      tMatModelViewProjInverseDirty = false;
    }
    return this.tMatModelViewProjInverse;
  }
  
  /**
   * Helper to get the cached current Camera Model View
   */
  public Matrix4 getModelView()
  {
    getModelViewProj(); // Update as needed.
    if ( tMatModelViewDirty )
    {
      Matrix4.matrixMultiply( tMatModelView, camera.getMatCamera(), tMatModel );
      tMatModelViewDirty = false;
    }
    return tMatModelView;
  }
  
  /**
   * Helper to get the cached current Camera ModelView Inverse
   */
  public Matrix4 getModelViewInverse()
  {
    getModelViewProj(); // Update as needed.
    if ( tMatModelViewInverseDirty )
    {
      Matrix4.invert( tMatModelViewInverse, getModelView() );
      tMatModelViewInverseDirty = false;
    }
    return tMatModelViewInverse;
  }
  
  /**
   * Helper to get the cached current Model Inverse
   */
  public Matrix4 getModelInverse()
  {
    if ( tMatModelInverseDirty )
    {
      Matrix4.invert( tMatModelInverse, tMatModel );
      tMatModelInverseDirty = false;
    }
    return tMatModelInverse;
  }
  
  ///////////////////////// MODEL TRANSFORMS ////////////////////////////////////
  
  /**
   * Returns the active model transformation matrix.
   * 
   * @param out The Matrix4 object where the resulting matrix is stored.
   */
  public void matModelGet(Matrix4 out)
  {
    out.set( tMatModel );
  }
  
  /**
   * Copies the supplied matrix to the active model transformation
   * matrix.
   * 
   * @param inM The active model transformation matrix.
   */
  public void matModelSet(Matrix4 inM)
  {
    // Every mutator sets all five dirty flags. A new mutator must do the same, or stale cached
    // products will be returned.
    tMatModel.set( inM );
    tMatModelDirty = true;
    tMatModelInverseDirty = true;
    tMatModelViewDirty = true;
    tMatModelViewInverseDirty = true;
    tMatModelViewProjInverseDirty = true;
  }
  
  
  /**
   * Translates the current active model tranform matrix.
   * 
   * @param x A float containing the X axis translation.
   * @param y A float containing the Y axis translation.
   * @param z A float containing the Z axis translation.
   */
  public void matModelTranslate(float x, float y, float z)
  {
    tMatModel.translate( x,y,z );
    tMatModelDirty = true;
    tMatModelInverseDirty = true;
    tMatModelViewDirty = true;
    tMatModelViewInverseDirty = true;
    tMatModelViewProjInverseDirty = true;
  }
  
  /**
   * Scales the current active model transformation matrix.
   * 
   * @param x A float containing the X axis scalar.
   * @param y A float containing the Y axis scalar.
   * @param z A float containing the Z axis scalar.
   */
  public void matModelScale(float x, float y, float z)
  {
    tMatModel.scale(x,y,z);
    tMatModelDirty = true;
    tMatModelInverseDirty = true;
    tMatModelViewDirty = true;
    tMatModelViewInverseDirty = true;
    tMatModelViewProjInverseDirty = true;
  }
  
  /**
   * Rotates the current active model transformation matrix.
   * 
   * @param angle A float containing the angle of rotation.
   * @param x A float containing the X axis component of the rotation axis.
   * @param y A float containing the Y axis component of the rotation axis.
   * @param z A float containing the Z axis component of the rotation axis.
   */
  public void matModelRotate(float angle, float x, float y, float z)
  {
    tMatModel.rotate(angle,x,y,z);
    tMatModelDirty = true;
    tMatModelInverseDirty = true;
    tMatModelViewDirty = true;
    tMatModelViewInverseDirty = true;
    tMatModelViewProjInverseDirty = true;
  }
  
  /**
   * Creates a rotation in the active model transformation matrix.
   * 
   * @param angle A float containing the angle of rotation.
   * @param x A float containing the X axis component of the rotation axis.
   * @param y A float containing the Y axis component of the rotation axis.
   * @param z A float containing the Z axis component of the rotation axis.
   */
  public void matModelCreateRotation(float angle, float x, float y, float z)
  {
    tMatModel.createRotation(angle,x,y,z);
    tMatModelDirty = true;
    tMatModelInverseDirty = true;
    tMatModelViewDirty = true;
    tMatModelViewInverseDirty = true;
    tMatModelViewProjInverseDirty = true;
  }
  
  /**
   * Resets the current active model transformation matrix.
   */
  public void matModelIdentity()
  {
    // Nothing to invalidate when the matrix already is the identity.
    if (tMatModel.isIdentity()) return;
    
    tMatModel.setIdentity();
    tMatModelDirty = true;
    tMatModelInverseDirty = true;
    tMatModelViewDirty = true;
    tMatModelViewInverseDirty = true;
    tMatModelViewProjInverseDirty = true;
  }

  ///////////////////////// MATRIX MANAGEMENT ///////////////////////////////////

  /**
   * Sets the current Camera.
   * 
   * @param camera The Camera object to be applied.
   */
  public void setCamera( Camera camera )
  {
    this.camera = camera;
    // Flags the model-view-projection product for recomputation. A null camera fails here.
    this.camera.rmNeedsUpdate = true;
  }
  
  /**
   * Returns a reference to the current Camera.
   * 
   * @return A reference to the current Camera.
   */
  public Camera getCamera()
  {
    return this.camera;
  }
  
  ///////////////////////// PRIVATE FUNCTIONS ///////////////////////////////////
  
  public void bindTransforms()
  {
    // Without a camera nothing is uploaded, and the mesh is still drawn with whatever uniforms the
    // program already holds.
    if ( null == camera )
    {
      SysLog.writeD( "ERROR: No Camera defined!" );
      return;
    }
    
    // model-view matrix
    if ( program.hasArgument( ShaderProgram.ARG_UNIFORM_MATRIX_MODELVIEW ) )
    {
      program.setUniform( ShaderProgram.ARG_UNIFORM_MATRIX_MODELVIEW, getModelView() );
    }
    
    // model inverse matrix
    if ( program.hasArgument( ShaderProgram.ARG_UNIFORM_MATRIX_MODEL_INVERSE ) )
    {
      program.setUniform( ShaderProgram.ARG_UNIFORM_MATRIX_MODEL_INVERSE, getModelInverse() );
    }
    
    // model-view inverse matrix
    if ( program.hasArgument( ShaderProgram.ARG_UNIFORM_MATRIX_MODELVIEW_INVERSE ) )
    {
      program.setUniform( ShaderProgram.ARG_UNIFORM_MATRIX_MODELVIEW_INVERSE, getModelViewInverse() );
    }
    
    // model, view, projection and model-view-projection matrices
    program.setUniform( ShaderProgram.ARG_UNIFORM_MATRIX_MODEL, tMatModel );
    program.setUniform( ShaderProgram.ARG_UNIFORM_MATRIX_VIEW, camera.getMatCamera() );
    program.setUniform( ShaderProgram.ARG_UNIFORM_MATRIX_PROJECTION, camera.getMatProjection() );
    program.setUniform( ShaderProgram.ARG_UNIFORM_MATRIX_MODELVIEWPROJ, getModelViewProj() );
  }
  
  /**
   * This stays null until the first bindFrameBuffer call.
   */
  String deviceName;
  private boolean perfClearColorOnFBOBind;
}
