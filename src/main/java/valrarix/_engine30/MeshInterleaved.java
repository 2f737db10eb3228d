/*
 * Uploads a mesh's vertex attributes as one interleaved buffer, plus its 16-bit indices as a
 * second buffer, and binds them for drawing one frame. createFromData builds the layout and fills
 * both GPU buffers, and it must run before any render call. setVertexStride assigns each attribute
 * that is present a byte offset within a vertex; an attribute that is absent keeps -1.
 * renderFrame_setup later points every shader attribute at that offset inside the chosen frame's
 * block. All frames sit back to back in the one buffer, each numElements * vertexStride bytes
 * long.
 */
package valrarix._engine30;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

/**
* Contains an OpenGL mesh, with all vertex attributes interleaved in one VBO
* and the indices in a second VBO, both loaded into the VRAM.
*
* Vertex data for every frame is stored in the same VBO.
*/

public class MeshInterleaved extends Mesh {
  /**
   * GPU handle of the interleaved vertex buffer; each frame reads from it at a different byte
   * base.
   */
  private int bufInterleavedHandle;
  /**
   * Number of frames stored; renderFrame_setup treats frame numbers outside 0..frameCount-1 as
   * invalid.
   */
  private int frameCount;

  // in BYTES
  private int vertexStride, offsetPos, offsetNorm, offsetUV, offsetColor,
              offsetSkinWeight, offsetSkinIndex, offsetTan;

  public MeshInterleaved() {
    super();

    vertexStride = 0;
    // -1 marks an attribute as absent until setVertexStride finds it in the data.
    offsetPos = -1;
    offsetNorm = -1;
    offsetUV = -1;
    offsetColor = -1;
    offsetSkinWeight = -1;
    offsetSkinIndex = -1;
    offsetTan = -1;
  }

  @Override
  public synchronized void createFromData(Data dat, boolean createTangents) {
    meshName = (dat.name != null) ? dat.name : "CreatedFromData";
    tags = dat.tags;

    numElements = dat.getVertexCount();

    // Tangents are generated before setVertexStride runs, so it sees dat.tangents as non-null and
    // reserves room for them in the stride.
    if (createTangents && dat.tangents == null) {
      SysLog.writeV("  - No tangents in data, generating");
      dat.createTangents();
    }

    // Vertices and indexes are loaded into VBOs, loaded into the VRAM (faster)
    IntBuffer genHandles = Utility.newIntBuffer(2);
    GL20.gl.glGenBuffers(2, genHandles);
    bufIndexHandle = genHandles.get(0);
    bufInterleavedHandle = genHandles.get(1);

    boolean useHalf = GL20.gl.isOESHalfFloatSupported();
    // Half floats take 2 bytes per component and full floats take 4; the same choice sets the
    // stride and the buffer size below.
    floatType = (useHalf) ? GL20.GL_HALF_FLOAT_OES : GL20.GL_FLOAT;

    setVertexStride(dat, createTangents, useHalf);

    // Convert vertex buffers to data buffers
    Buffer dataBuf;
    float[] vertData = dat.getInterleavedVertices(true);
    // For example, 1200 values take 2400 bytes as half floats or 4800 as floats.
    int bufBytes = vertData.length * ((useHalf) ? 2 : 4);

    if (useHalf) {
      ShortBuffer shortBB = Utility.newShortBuffer(vertData.length);
      dataBuf = shortBB;

      for (float f : vertData)
        shortBB.put(Utility.convertFloat32toFloat16(f));
    } else {
      FloatBuffer floatBB = Utility.newFloatBuffer(vertData.length);
      dataBuf = floatBB;
      Utility.putArrayToBuffer(vertData, 0, floatBB, vertData.length);
    }

    // The puts above advance the position, so it is rewound; glBufferData then reads from the
    // first element.
    dataBuf.position(0);

    // Buffer the data into the GPU
    GL20.gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, bufInterleavedHandle);
    GL20.gl.glBufferData(GL20.GL_ARRAY_BUFFER, bufBytes, dataBuf, GL20.GL_STATIC_DRAW);
    GL20.gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, 0);

    // Buffer the indices
    ShortBuffer indexBB = Utility.newShortBuffer(dat.indices.length);
    indexBB.put(dat.indices);
    indexBB.position(0);
    GL20.gl.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, bufIndexHandle);
    // Indices are shorts, so the byte size is two per index.
    GL20.gl.glBufferData(GL20.GL_ELEMENT_ARRAY_BUFFER, dat.indices.length * 2,
                        indexBB, GL20.GL_STATIC_DRAW);
    GL20.gl.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, 0);

    frameCount = dat.framesCount;
    numIndices = indexBB.capacity();
  }

  @Override
  public void renderFrame_setup(ShaderProgram prog, int frame, int group, float scaleMod) {
    // A bad frame number is logged and replaced with 0; with frameCount 3, frame 5 draws frame 0.
    if (frame >= frameCount || frame < 0) {
      SysLog.writeD("ERROR: InterleavedMeshMesh.renderFrame (" + meshName +
                    ") given a frameNum outside of frames.length: " + frame);
      frame = 0;
    }

    // Each frame is a block of numElements vertices; with 100 vertices, a 32-byte stride and frame
    // 2, the block starts at byte 6400.
    int frameBase = frame * (numElements * vertexStride);

    prog.setAttribute(ShaderProgram.ARG_ATTRIB_POSITION, bufInterleavedHandle, floatType, false, vertexStride,
                      frameBase + offsetPos);
    prog.setAttribute(ShaderProgram.ARG_ATTRIB_NORMAL, bufInterleavedHandle, floatType, false, vertexStride,
                      frameBase + offsetNorm);
    prog.setAttribute(ShaderProgram.ARG_ATTRIB_TEXCOORD0, bufInterleavedHandle, floatType, false, vertexStride,
            frameBase + offsetUV);
    // Optional attributes are only set when present in the data
    if (offsetColor > 0)
      prog.setAttribute(ShaderProgram.ARG_ATTRIB_COLOR0, bufInterleavedHandle, floatType, false, vertexStride,
                        frameBase + offsetColor);

    if (offsetSkinIndex > 0)
      prog.setAttribute(ShaderProgram.ARG_ATTRIB_SKININDEX, bufInterleavedHandle, floatType, false, vertexStride,
              frameBase + offsetSkinIndex);
    if (offsetSkinWeight > 0)
      prog.setAttribute(ShaderProgram.ARG_ATTRIB_SKINWEIGHT, bufInterleavedHandle, floatType, false, vertexStride,
              frameBase + offsetSkinWeight);

    if (offsetTan > 0)
      prog.setAttribute(ShaderProgram.ARG_ATTRIB_TANGENT, bufInterleavedHandle, floatType, false, vertexStride,
                        frameBase + offsetTan);

    // Bind the index buffer, now ready for rendering geometry
    GL20.gl.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, bufIndexHandle);
  }

  @Override
  public void renderFrame_skinSetup(ShaderProgram prog, AnimPlayer ap) {
    int animBones = ap.getBufferNumBones();

    if (animBones > 0) {
      prog.setUniformArray(ShaderProgram.ARG_UNIFORM_VEC4ARRAY_BONEQUAT, ap.getCurrentQuatBuffer(), animBones);
      prog.setUniformArray(ShaderProgram.ARG_UNIFORM_VEC4ARRAY_BONEPOS, ap.getCurrentPosBuffer(), animBones);
    }
  }

  @Override
  public int getLastFrame() {
    return frameCount - 1;
  }


  private void setVertexStride(Data dat, boolean createTangents, boolean useHalf) {
      vertexStride = 0;
      // For example, half floats with positions, normals, UVs and colors give offsets 0, 6, 12 and
      // 16, and a stride of 24 bytes.
      int c = (useHalf) ? 2 : 4; // Components byte size

      if (dat.positions != null) {
        offsetPos = vertexStride;
        vertexStride += (c * 3);
      }

      if (dat.normals != null) {
        offsetNorm = vertexStride;
        vertexStride += (c * 3);
      }

      if (dat.texcoords != null) {
        offsetUV = vertexStride;
        vertexStride += (c * 2);
      }

      if (dat.colors != null) {
        offsetColor = vertexStride;
        vertexStride += (c * 4);
      }

      if (dat.skinIndexes != null) {
        offsetSkinIndex = vertexStride;
        vertexStride += (c * 4);
      }

      if (dat.skinWeights != null) {
        offsetSkinWeight = vertexStride;
        vertexStride += (c * 4);
      }

      if (dat.tangents != null) {
        offsetTan = vertexStride;
        vertexStride += (c * 4);
      }
  }

}
