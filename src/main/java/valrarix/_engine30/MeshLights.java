/*
 * Draws colored lights as GL points, grouped into named buckets, and plays timed sequences over
 * those buckets. addBucket records a target RGB for each name. createFromData then finds the
 * vertices whose color is close to each target and uploads their positions to one vertex buffer
 * per bucket. renderPoints draws the points of one bucket. LightController owns a list of
 * Sequences. Its update advances each sequence's current step by elapsed time, and its render
 * binds the "lights" shader and lets each sequence draw its bucket or buckets in a color of its
 * own.
 */
package valrarix._engine30;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Mesh for point drawing but not much else...
 */

public class MeshLights extends Mesh {

    private HashMap<String, PointData> pointMap = new HashMap<>();
    private HashMap<String, short[]> bucketMap = new HashMap<>();

    private class PointData {
        int handle;
        int numPoints;
    }

    /**
     * A name that is already present is ignored, so the first color given for it is kept; the
     * values are meant to be 0-255 to match unsigned vertex color bytes.
     */
    public void addBucket(String bucketName, int r, int g, int b) {
        if (bucketMap.containsKey(bucketName))
            return;

        short[] rgb = new short[3];
        rgb[0] = (short) r;
        rgb[1] = (short) g;
        rgb[2] = (short) b;
        bucketMap.put(bucketName, rgb);
    }

    @Override
    public synchronized void createFromData(Data dat, boolean takeTangents) {
        // Generate a bucket for each named color
        for (String bucketName : bucketMap.keySet()) {
            short[] rgb = bucketMap.get(bucketName);
            int matches = gatherMatches(null, dat.positions, dat.colors, dat.getVertexCount(), rgb);

            // Check if any matches were found -- don't add if none
            if (matches > 0) {
                float[] matchPoints = new float[matches * 3];

                // Now gather the positions and place in the buffer from the last function
                gatherMatches(matchPoints, dat.positions, dat.colors, dat.getVertexCount(), rgb);

                // Done checking positions and colors, place onto the GPU in a VBO
                ByteBuffer posBB = ByteBuffer.allocateDirect(matchPoints.length * 4);
                // Native byte order lets GL read the floats correctly from the direct buffer.
                posBB.order(ByteOrder.nativeOrder());
                FloatBuffer posFB = posBB.asFloatBuffer();
                ((Buffer) posFB).position(0);
                posFB.put(matchPoints);
                ((Buffer) posFB).position(0);

                // Holds the single buffer handle that glGenBuffers writes.
                ByteBuffer intTmp = ByteBuffer.allocateDirect(4);
                intTmp.order(ByteOrder.nativeOrder());
                IntBuffer outBB = intTmp.asIntBuffer();

                // Get one buffer handle from the GPU for the point positions
                GL20.gl.glGenBuffers(1, outBB);
                int getBufHandle = outBB.get(0);

                GL20.gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, getBufHandle);
                GL20.gl.glBufferData(GL20.GL_ARRAY_BUFFER, matchPoints.length * 4, posFB, GL20.GL_STATIC_DRAW);

                // Now unbind the VBO buffers
                GL20.gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, 0);

                // Point data is now on the GPU
                PointData pd = new PointData();
                pd.handle = getBufHandle;
                pd.numPoints = matchPoints.length / 3;

                pointMap.put(bucketName, pd);
            }

            SysLog.writeV("MeshLights bucket " + bucketName + " found " + matches + " matches");
        }
    }

    /**
     * Positions are read as three floats per vertex and colors as four bytes per vertex (RGBA).
     * Alpha is ignored. With buf null the method only counts matches; otherwise it writes them
     * packed in order.
     */
    private int gatherMatches(float[] buf, float[] pos, byte[] col, int verts, short[] rgb) {
        short[] pix = new short[3];
        int found = 0;

        // Go through the positions and colors, grab the ones that are the right color...
        for (int a=0; a<verts; a++) {
            int posN = a * 3; // 3 positons
            int colN = a * 4; // 4 colors (RGBA)

            // Masking turns the signed byte into 0-255; the byte -1, for example, becomes 255.
            pix[0] = (short) (col[colN + 0] & 0xFF);
            pix[1] = (short) (col[colN + 1] & 0xFF);
            pix[2] = (short) (col[colN + 2] & 0xFF);

            // This color happen to be the one we want?
            if (colorMatch(rgb, pix)) {
                if (buf != null) {
                    int found3 = found * 3;
                    buf[found3 + 0] = pos[posN + 0];
                    buf[found3 + 1] = pos[posN + 1];
                    buf[found3 + 2] = pos[posN + 2];
                }
                found++;
            }
        }

        return found;
    }

    /**
     * A channel matches only when it lies strictly within 16 of the target. With a target of 200,
     * the value 215 matches but 216 does not, since 216 >= 200 + 16.
     */
    private boolean colorMatch(short[] searchRGB, short[] pix) {
        boolean matches = true;

        // Fuzzy match
        for (int a=0; a<3; a++) {
            if (searchRGB[a] + 16 <= pix[a] || searchRGB[a] - 16 >= pix[a])
                matches = false;
        }

        return matches;
    }




    /**
     * An unknown bucket, or one that was never filled, returns without drawing.
     */
    public void renderPoints(String bucketName, ShaderProgram prog) {
        PointData pd = pointMap.get(bucketName);
        if (pd == null) {
            return;
        }

        prog.setAttribute(ShaderProgram.ARG_ATTRIB_POSITION, pd.handle);

        GL20.gl.glDrawArrays(GL20.GL_POINTS, 0, pd.numPoints);

        // Leaves no array buffer bound after the draw.
        GL20.gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, 0);
    }




    /**
     * update is called with the elapsed time, and render draws each sequence in the order it was
     * added.
     */
    public static class LightController {
        private ArrayList<Sequence> _sequences = new ArrayList<>();

        public void addSequence(float[] delays, Vector4[] colors, String[] names) {
            addSequence(new Sequence(delays, colors, names));
        }

        public void addSequenceInverse(float[] delays, Vector4[] colors, String[] names) {
            addSequence(new SequenceInverse(delays, colors, names));
        }

        public void addSequence(Sequence seq) {
            _sequences.add(seq);
        }

        public void update(float elapsed) {
            for (Sequence s : _sequences)
                s.update(elapsed);
        }

        public void render(RenderManager rm, MeshLights ml, String tex, float multColor, float brightScale) {
            render(rm, ml, tex, multColor, brightScale, null);
        }

        /**
         * The diffuse sampler reads texture unit 0 from the bound texture. The camera position
         * goes to the offset uniform, and fogColor is sent only when it is non-null.
         */
        public void render(RenderManager rm, MeshLights ml, String tex, float multColor, float brightScale, Vector3 fogColor) {
            ShaderProgram prog = rm.shaderManager.getProgram("lights");
            rm.bind(prog);
            prog.setSample(ShaderProgram.ARG_SAMPLE_DIFFUSE, 0);

            rm.texManager.bindTextureID(tex);

            rm.bindTransforms(); // Transforms needed for camera dir
            prog.setUniform(ShaderProgram.ARG_UNIFORM_VEC3_OFFSET, rm.getCamera().getPosition());

            // Send the fog information to the shader (if needed)
            if (fogColor != null)
                prog.setUniform(ShaderProgram.ARG_UNIFORM_VEC3_TRANSLATION, fogColor);

            for (Sequence s : _sequences)
                s.render(prog, ml, multColor, brightScale);
        }


        /**
         * _delays, _colors and _names are indexed together by _curIndex; the index wraps at
         * _delays.length, so the other two arrays need at least that many entries.
         */
        public class Sequence {
            private int _curIndex = 0;
            private float _curIndexTime = 0f;
            private float[] _delays;
            private Vector4[] _colors;
            private String[] _names;

            public Sequence(float[] delays, Vector4[] colors, String[] names) {
                _delays = delays;
                _colors = colors;
                _names = names;
            }

            public void render(ShaderProgram prog, MeshLights ml, float multColor, float brightScale) {
                prog.setUniform(ShaderProgram.ARG_UNIFORM_FLOAT_SIZE, brightScale); // Overall brightness scaler

                Vector4 c = _colors[_curIndex];
                // Only RGB is scaled by multColor; alpha passes through unchanged.
                prog.setUniform(ShaderProgram.ARG_UNIFORM_COLOR0, c.x * multColor, c.y * multColor, c.z * multColor, c.a);

                ml.renderPoints(_names[_curIndex], prog);
            }

            /**
             * Advances at most one step per call and carries the leftover time forward. With
             * delays {0.5, 1.0}, a time of 0.4 and an elapsed time of 0.3, the total reaches 0.7,
             * so the index moves to 1 and 0.2 carries over.
             */
            public void update(float elapsed) {
                _curIndexTime += elapsed;

                if (_curIndexTime > _delays[_curIndex]) {
                    _curIndexTime -= _delays[_curIndex]; // Keep extra time into the next index

                    if (++_curIndex >= _delays.length)
                        _curIndex = 0;
                }
            }

            public String getCurrentName() {
                return _names[_curIndex];
            }

            public Vector4 getCurrentColor() {
                return _colors[_curIndex];
            }
        }

        /**
         * Keeps its own index, timer and arrays, and every overridden method reads these rather
         * than the superclass state.
         */
        public class SequenceInverse extends Sequence {
            private int _curIndex = 0;
            private float _curIndexTime = 0f;
            private float[] _delays;
            private Vector4[] _colors;
            private String[] _names;

            public SequenceInverse(float[] delays, Vector4[] colors, String[] names) {
                super(delays, colors, names);

                _delays = delays;
                _colors = colors;
                _names = names;
            }

            // Renders every bucket except the current one
            @Override
            public void render(ShaderProgram prog, MeshLights ml, float multColor, float brightScale) {
                prog.setUniform(ShaderProgram.ARG_UNIFORM_FLOAT_SIZE, brightScale); // Overall brightness scaler

                Vector4 c = _colors[_curIndex];
                prog.setUniform(ShaderProgram.ARG_UNIFORM_COLOR0, c.x * multColor, c.y * multColor, c.z * multColor, c.a);

                // With names {A, B, C} and index 1, buckets A and C are drawn in color 1.
                for (int a=0; a<_names.length; a++) {
                    if (a != _curIndex)
                        ml.renderPoints(_names[a], prog);
                }
            }

            @Override
            public void update(float elapsed) {
                _curIndexTime += elapsed;

                if (_curIndexTime > _delays[_curIndex]) {
                    _curIndexTime -= _delays[_curIndex]; // Keep extra time into the next index

                    if (++_curIndex >= _delays.length)
                        _curIndex = 0;
                }
            }


            @Override
            public String getCurrentName() {
                return _names[_curIndex];
            }

            @Override
            public Vector4 getCurrentColor() {
                return _colors[_curIndex];
            }
        }



    }

}
