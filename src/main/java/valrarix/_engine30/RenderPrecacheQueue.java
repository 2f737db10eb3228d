package valrarix._engine30;

import java.util.LinkedList;

/**
 * Maintains an internal queue of requested assets and processes them one
 * at a time.
 * <p>
 * The {@link #process process} method processes the next request within the queue, and returns <code>true</code>
 * if more requests remain afterwards.
 * <p>
 * Requests currently supported:
 * <li>Textures</li>
 */
public class RenderPrecacheQueue
{
  
  private interface Request
  {
    void process(RenderManager rm);
  }
  
  /**
   * Requests run in FIFO order, one per process call, so loading is spread across calls.
   */
  private LinkedList<Request> queue = new LinkedList<Request>();
  
  /**
   * Processes the next request in the queue, if any.
   * 
   * @param rm The current RenderManager
   * 
   * @return <code>true</code> if requests remain in the queue, or <code>false</code> 
   * if it is empty.
   */
  public boolean process( RenderManager rm )
  {
    if ( ! queue.isEmpty() )
    {
      // The request is removed before it runs, so a request that throws is not retried.
      Request r = queue.remove();
      r.process( rm );
    }
    
    // Returns false on an empty queue and when the last request has just been handled.
    return !queue.isEmpty();
  }

  /**
   * Adds the supplied texture path value to the list of Assets to be loaded.
   * 
   * @param pathToLoad The path to load
   */
  public void requestTexture(String pathToLoad)
  {
    // By default mipmaps are enabled and wrapping is kept.
    requestTexture(pathToLoad, true, false);
  }
  
  /**
   * Adds the supplied texture path value to the list of Assets to be loaded.
   * 
   * @param pathToLoad The path to load
   * @param useMipMaps True if mipmap data is to be used.
   */
  public void requestTexture(String pathToLoad, boolean useMipMaps)
  {
    requestTexture(pathToLoad, useMipMaps, false);
  }
  
  /**
   * Adds the supplied texture path value to the list of Assets to be loaded.
   * 
   * @param pathToLoad The path to load
   * @param useMipMaps True if mipmap data is to be used.
   * @param disableWrapping True if texture coordinates are to be clamped.
   */
  public void requestTexture(String pathToLoad, boolean useMipMaps, boolean disableWrapping)
  {
    this.queue.add( new TextureRequest(pathToLoad, useMipMaps, disableWrapping) );
  }
  
  ///////////////////////// PRIVATE DEFINITIONS /////////////////////////////////
  
  private class TextureRequest implements Request
  {
    public String path;
    public boolean useMipMaps;
    public boolean useClamp;
    
    public TextureRequest(String pathToLoad, boolean mipmaps, boolean clamp)
    {
      this.path = pathToLoad;
      this.useMipMaps = mipmaps;
      this.useClamp = clamp;
    }
    
    @Override
    public void process(RenderManager rm)
    {
      // useClamp is passed as the third argument; true clamps texture coordinates.
      rm.texManager.loadTextureFromPath( path, useMipMaps, useClamp );
    }
  }
  
}
