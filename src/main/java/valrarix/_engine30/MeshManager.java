package valrarix._engine30;

import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class MeshManager {
  public static final String MODEL_EXTENSION = ".model";

  private HashMap<String, Mesh> meshList;
  /**
   * Cache of the last lookup. getMeshByName compares names by reference, so only the same String
   * instance hits it.
   */
  private String lastName;
  private Mesh lastMesh;

  public MeshManager() {
    meshList = new HashMap<String, Mesh>();
    lastName = null;
    lastMesh = null;
  }

  public synchronized boolean isLoaded(String fileName) {
    return meshList.containsKey(fileName);
  }

  public boolean fileExistsOrIsLoaded(String fileName) {
    // First check if it is in Raw resources (R.raw)
    if (AppContext.getResourceID(fileName, "raw") != 0)
      return true; // Yep it really exists
    else // not in the Raw resources (compiled into the .apk)
      return isLoaded(fileName);
  }

  public synchronized void unload() {
    SysLog.writeV("MeshManager unloading all meshes");
    // Keys are copied first because unload(String) removes entries from the map while the loop
    // runs.
    Object[] keys = meshList.keySet().toArray();

    for (int a=0; a<keys.length; a++)
      unload( (String) keys[a] );
  }

  public synchronized void unload(String meshName) {
    Mesh m = meshList.get(meshName);
    if (m == null)
      return;

    SysLog.writeV("MeshManager unloading " + meshName);

    m.unload();
    meshList.remove(meshName);

    // Clears the lookup cache so a later getMeshByName cannot return the unloaded mesh.
    if (lastName == meshName || (lastName != null && lastName.equals(meshName))) {
      lastName = null;
      lastMesh = null;
    }
  }

  public synchronized Mesh createMeshFromFile(String from) {
    return createMeshFromFile(from, false, null);
  }

  public synchronized Mesh createMeshFromFile(String from, boolean tangents) {
    return createMeshFromFile(from, tangents, null);
  }

  /**
   * Loads a mesh from a file
   * @param from filename stored in raw or in assets/
   * @param tangents set to generate tangents (costly calculation during load)
   * @param reuseMesh optionally reuse a mesh rather than creating another one
   * @return new mesh
   */
  public synchronized Mesh createMeshFromFile(String from, boolean tangents, Mesh reuseMesh) {
    // Before loading the file, first check if already loaded!
    if (isLoaded(from)) {
      SysLog.writeV("MeshManager: Already loaded " + from);
      return getMeshByName(from);
    }

    // Not loaded, try to load from the file...
    Mesh.Data meshData;

    // Any read failure substitutes a placeholder mesh, so the caller still gets something
    // drawable.
    try {
      meshData = readMeshData(from);
    } catch (Exception e) {
      SysLog.writeD("MeshManager: ERROR opening " + from);
      meshData = createFakeMesh(from);
    }

    return createMeshFromData(meshData, tangents, reuseMesh);
  }

  public synchronized Mesh createMeshFromData(Mesh.Data meshData, boolean tangents, Mesh reuseMesh) {
    // First check if this mesh has already been loaded...
    if (isLoaded(meshData.name))
      return getMeshByName(meshData.name);

    if (reuseMesh == null) {
      // Single-frame data goes into an interleaved mesh and multi-frame data into the base Mesh. A
      // supplied reuseMesh is used whatever the frame count.
      if (meshData.framesCount == 1)
        reuseMesh = new MeshInterleaved();
      else
        reuseMesh = new Mesh();
    }

    // Store this data to the GPU...
    reuseMesh.createFromData(meshData, tangents);
    meshList.put(meshData.name, reuseMesh);
    return reuseMesh;
  }

  private synchronized Mesh.Data createFakeMesh(String name) {
    float[] pos = {-1, 0, -1,   0, 0, 1,  1, 0, -1};
    byte[] colors = {127, 0, 0,   127, 0, 0,   127, 0, 0};
    float[] uv = {-1, -1,   0, 1,   1, -1};
    // The same triangle twice with opposite winding, so it shows from either side.
    short[] idx = {0, 1, 2, 1, 0, 2};

    Mesh.Data data = new Mesh.Data(pos, colors, null, null, null, uv, null, idx, 1);
    data.name = name;
    return data;
  }

  public synchronized Mesh getMeshByName(String meshName) {
    // See if last object queried was this object, shortcut!
    if (meshName == lastName)
      return lastMesh;

    Mesh get = meshList.get(meshName);

    // A miss triggers a load, and the result is cached afterwards even when it is null.
    if (get == null) {
      SysLog.writeV("MeshManager: Couldn't find " + meshName + ", attempting to load...");
      // Not found, try to load mesh!
      createMeshFromFile(meshName);
      get = meshList.get(meshName);
    }

    lastName = meshName;
    lastMesh = get;

    return get;
  }

  public static Mesh.Data readMeshData(String filename) throws IOException {
    InputStream fin;

    // The raw resources are tried first under the bare name, then the assets with the .model
    // extension.
    try {
      fin = AppContext.openResourceRaw(filename);
    } catch (Resources.NotFoundException e) {
      fin = AppContext.openAsset(filename + MODEL_EXTENSION);
    }

    SysLog.writeV("MeshManager reading " + filename);
    Mesh.Data data;
    try {
      data = Mesh.load(filename, fin);
    } finally {
      // A failure on close is ignored.
      try {
        fin.close();
      } catch (IOException e) {
        // Don't care about errors at this point...
      }
    }

    return data;
	}

}
