/*
 * Loads a mesh from a tagged binary stream or a line-based text stream into Data, a set of flat
 * attribute arrays plus named Tag attachment points, then uploads those arrays into OpenGL buffer
 * objects and draws them. load reads the first four bytes to choose the parser and returns a Data,
 * or null on any failure; createFromData then builds one vertex, normal and optional tangent
 * buffer per frame, plus shared index, texcoord, color and skin buffers, and stores their handles
 * in fields. The render methods bind those handles and unload deletes them. Positions and normals
 * are stored frame after frame, while texcoords, colors, skin data and triangle indices are shared
 * by all frames. A draw runs setup, optional skin setup, render and clear in that order, and the
 * renderFrame variants wrap that sequence.
 */
package valrarix._engine30;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

/**
 * Holds the GL buffer handles, tags and counts of one uploaded mesh; the render methods index
 * frames and use the handles, so createFromData must have run with a non-empty Data before any of
 * them is called.
 */
public class Mesh
{
	/**
	 * CPU-side mesh arrays as produced by the loaders; the constructor stores the given array
	 * references as they are, so edits made here, for example by swapVertexIndices, change the
	 * caller's arrays.
	 */
	public static class Data
	{
		// Main vertex attributes
		public final float[]  positions; // [cntFrames][cntVerts][3]
		/**
		 * Signed bytes holding unit vectors scaled by 127, as loadText writes them; interleave
		 * normalizes them back to floats.
		 */
		public final byte[]   normals;   // [cntFrames][cntVerts][3]
		/**
		 * Signed bytes scaled by 127; createTangents replaces this array and puts the handedness,
		 * -127 or 127, into the fourth byte of each vertex.
		 */
		public       byte[]   tangents;  // [cntFrames][cntVerts][4] (or null)

		// Optional vertex attributes
		public byte[] skinIndexes;       // [cntVerts][4] (or null)
		/**
		 * Read as unsigned 0..255 and divided by 255 in interleave; the shader binding in
		 * renderFrame_skinSetup also marks them as normalized unsigned bytes.
		 */
		public byte[] skinWeights;       // [cntVerts][4] (or null)
		/**
		 * Unsigned RGBA bytes; interleave masks each one with 0xFF and divides by 255, so byte -1
		 * becomes 1.0.
		 */
		public final byte[] colors;      // [cntVerts][4] (or null)
		/**
		 * Shared by all frames: interleave picks the entry with the frame-independent vertex
		 * index.
		 */
		public final float[] texcoords;  // [cntVerts][2] (shared among frames)

		// Triangle connectivity info
		public final short[]  indices;   // [cntTris*3] triangle vertex indices, shared among frames

		// The frame and tag data
		public final int framesCount;    // Frames in vertex buf
		/**
		 * Keys are lowercase names; the loaders leave this null when the file holds no tags.
		 */
		public LinkedHashMap<String, Tag> tags;

		/**
		 * Set by load from the name it was given; createFromData uses it as the mesh name.
		 */
		public String name;

		/**
		 * Cache built by interleave and returned by getInterleavedVertices; it stays null until
		 * one of them runs.
		 */
		private float[] interleavedVertices;  // [cntFrames][cntVerts][attributes]
		/**
		 * Records which layout is cached, so getInterleavedVertices rebuilds when a caller asks
		 * for the other one.
		 */
		private boolean interleavedNormals;   // If set, normals were inserted into interleavedVertices array

		// Reusable vectors for tangent generation
		static final private Vector3 ntl_N = new Vector3();
		/**
		 * Static, so every Data instance and every call of normalizeTangentsList writes to the
		 * same two vectors.
		 */
		static final private Vector3 ntl_T = new Vector3();

		/**
		 * framesCount must be at least 1, since getVertexCount divides by it and every per-frame
		 * offset is a multiple of the vertex count.
		 */
		public Data(  final float[] positions,
		              final byte[]  normals,
		              final byte[]  tangents,
		              final byte[]  skinIndexes,
		              final byte[]  skinWeights,
		              final float[] texcoords,
		              final byte[]  colors,
		              final short[] indices,
		              final int     framesCount )
		{
			this.positions   = positions;
			this.normals     = normals;
			this.tangents    = tangents;
			this.skinIndexes = skinIndexes;
			this.skinWeights = skinWeights;
			this.texcoords   = texcoords;
			this.colors      = colors;
			this.indices     = indices;
			this.framesCount = framesCount;
		}


		// Interleaves this model's vertex and normal info.  Normalizes normals vectors.
		public void interleave( boolean insertNormals )
		{
			// Each vertex of each frame gets one record, and every attribute adds its width to the
			// total. For example, 2 frames of 10 vertices with normals and texcoords only gives 60
			// positions, 40 texcoord floats and 60 normals: 160 floats, which is 20 records of 8.
			int size = positions.length + texcoords.length * framesCount;
			if( insertNormals )
				size += normals.length; // length == positions.length

			// Shared attributes are written once per vertex of every frame
			if( colors != null )
				size += colors.length * framesCount;

			if( skinIndexes != null )
				size += skinIndexes.length * framesCount;

			if( skinWeights != null )
				size += skinWeights.length * framesCount;

			// Tangents are already stored per frame, so their length needs no multiplying by
			// framesCount.
			if( tangents != null )
				size += tangents.length;

			// Each loop step below writes the attributes in the same order as the size terms
			// above, so the layout is position, normal, texcoord, color, skin index, skin weight,
			// tangent, each part present only if counted.
			interleavedVertices  = new float[ size ];
			Vector3    n         = new Vector3(); // For normals math
			final int  cntVerts  = getVertexCount();
			// a runs over every vertex of every frame, so it indexes the per-frame arrays
			// directly.
			final int  cntVertsAllFrames = getVertexCount() * framesCount;
			// Offset keeps our position in the newly interleaved array
			for( int a = 0, d = 0 ; a < cntVertsAllFrames ; a++ )
			{
				interleavedVertices[ d++ ] = positions[ a*3+0 ];
				interleavedVertices[ d++ ] = positions[ a*3+1 ];
				interleavedVertices[ d++ ] = positions[ a*3+2 ];
				if( insertNormals )
				{
					// The stored bytes range from -128 to 127; normalizing removes the 127 scale,
					// so (127,0,0) becomes (1,0,0).
					n.set( normals[ a*3+0 ], normals[ a*3+1 ], normals[ a*3+2 ] );
					n.normalize();
					interleavedVertices[ d++ ] = n.x;
					interleavedVertices[ d++ ] = n.y;
					interleavedVertices[ d++ ] = n.z;
				}

				// texcoords are shared among frames
				final int a0 = a % cntVerts;
				interleavedVertices[ d++ ] = texcoords[ a0*2+0 ];
				interleavedVertices[ d++ ] = texcoords[ a0*2+1 ];

				if( colors != null )
				{
					interleavedVertices[ d++ ] = ((int)colors[ a0*4+0 ]&0xFF)/255f;
					interleavedVertices[ d++ ] = ((int)colors[ a0*4+1 ]&0xFF)/255f;
					interleavedVertices[ d++ ] = ((int)colors[ a0*4+2 ]&0xFF)/255f;
					interleavedVertices[ d++ ] = ((int)colors[ a0*4+3 ]&0xFF)/255f;
				}

				if( skinIndexes != null )
				{
					// Copied as signed byte values without the 0xFF mask that colors and weights
					// use.
					interleavedVertices[ d++ ] = skinIndexes[ a0*4+0 ];
					interleavedVertices[ d++ ] = skinIndexes[ a0*4+1 ];
					interleavedVertices[ d++ ] = skinIndexes[ a0*4+2 ];
					interleavedVertices[ d++ ] = skinIndexes[ a0*4+3 ];
				}

				if( skinWeights != null )
				{
					interleavedVertices[ d++ ] = ((int)skinWeights[ a0*4+0 ]&0xFF)/255f;
					interleavedVertices[ d++ ] = ((int)skinWeights[ a0*4+1 ]&0xFF)/255f;
					interleavedVertices[ d++ ] = ((int)skinWeights[ a0*4+2 ]&0xFF)/255f;
					interleavedVertices[ d++ ] = ((int)skinWeights[ a0*4+3 ]&0xFF)/255f;
				}

				if( tangents != null )
				{
					// Per-frame like positions, so indexed with a, and divided by 127 to undo the
					// byte scale.
					interleavedVertices[ d++ ] = tangents[ a*4+0 ] / 127f;
					interleavedVertices[ d++ ] = tangents[ a*4+1 ] / 127f;
					interleavedVertices[ d++ ] = tangents[ a*4+2 ] / 127f;
					interleavedVertices[ d++ ] = tangents[ a*4+3 ] / 127f;
				}
			}

			// Stored last, so the cache and the flag describe the same build.
			interleavedNormals = insertNormals;
		}


		// The number of tangents is the same as the number of verts
		public void createTangents()
		{
			// For each frame, the accumulators are cleared, each triangle adds its tangent and
			// bitangent to its three vertices using that frame's positions, and each vertex is
			// then orthogonalized against its normal and packed into four bytes at the frame's
			// offset.
			final int cntElements  = getVertexCount();  // Vert count is the same for each frame
			final int cntTriangles = this.indices.length / 3;  // Same for each frame
			final int suma = cntElements*3;
			// Sized for one frame only and reused by every frame, which is why both are cleared at
			// the start of each frame.
			final float[] sumTangent   = new float[ suma ]; // Accumulates vectors for averaging
			final float[] sumBitangent = new float[ suma ]; // Used for the handedness in the 4th value
			// Four bytes per vertex per frame: 10 vertices and 2 frames give 80 bytes. Any
			// tangents already present are replaced.
			tangents = new byte[ cntElements * 4 * framesCount ];
			// ([3]float) -> ([4]byte)

			for( int f = 0 ; f < framesCount ; f++ )
			{
				Arrays.fill( sumTangent, 0f );
				Arrays.fill( sumBitangent, 0f );
				for( int t = 0; t < cntTriangles; t++ )
				{
					// destOffset is 0 because the accumulators hold a single frame; posOffset
					// selects the frame's positions, so frame 2 of a 10-vertex mesh starts at
					// float 60.
					tangentsForTriangleList(
						sumTangent, sumBitangent, positions, texcoords, 0, f*3*cntElements,
						indices[ t*3+0 ], indices[ t*3+1 ], indices[ t*3+2 ] );
				}

				// Normalize and output
				for( int i = 0 ; i < cntElements ; i++ )
					normalizeTangentsList( tangents, sumTangent, sumBitangent, normals, f*cntElements + i, i );
			}
		}


		// Counts the triangles in this model
		public int getTriangleCount()
		{
			// Indices hold three entries per triangle, so 30 indices give 10 triangles.
			return( indices.length / 3 );
		}


		// Returns the number of vertices in one frame of the model
		public int getVertexCount()
		{
			// Per frame: 60 position floats over 2 frames give 60 / 3 / 2 = 10. With framesCount
			// 0, the integer division throws ArithmeticException.
			return( positions.length / 3 / framesCount );
		}


		public int getTagFramesCount()
		{
			// Requires tags to be set and to hold the centroid tag; otherwise the lookup or the
			// field access throws NullPointerException.
			return( tags.get(TAG_CENTROID).numFrames );
		}


		// Interleaves normals at user's request
		public float[] getInterleavedVertices( final boolean interleaveNormals )
		{
			// A rebuild runs only when nothing is cached or the cached layout has the other normal
			// setting; otherwise the same array is returned.
			if( interleavedVertices == null  ||  interleaveNormals != interleavedNormals )
			{
				// Only rebuilt when missing or the normal inclusion doesn't match
				interleave( interleaveNormals );
			}

			return( interleavedVertices );
		}


		// Sorts the model's triangles along the given axis.
		// The reverse flag selects the sorting direction.
		public void sortTriangles( final int axis, final boolean reverse )
		{
			// Simple O(tris ^ 2) exchange sort
			for( int i1 = 0 ; i1 < getTriangleCount() ; i1++ )
			{
				// Every pair with i2 below i1 is compared and possibly swapped, so 100 triangles
				// take 4950 comparisons. Swaps move whole triangles within indices, and vertex
				// data is left in place.
				for( int i2 = 0 ; i2 < i1 ; i2++ )
				{
					// The comparison runs on the triangles currently at those slots, so earlier
					// swaps in this pass affect later comparisons. A true result swaps only when
					// reverse is set, and a false result swaps only when it is not.
					boolean shouldReverse = Utility.compareTriangleOnAxis(this, axis, i2, i1);
					if( reverse )
					{
						if( shouldReverse )
							swapTriangleIndices( i2, i1 );
					}
					else
					{
						if( !shouldReverse )
							swapTriangleIndices( i2, i1 );
					}
				}
			}
		}


		// Exchanges the vertex order of one triangle (3 indices) in the model with another
		public void swapTriangleIndices( final int frontTriIndex, final int backTriIndex )
		{
			// Triangle n starts at index 3n, so triangle 4 occupies indices 12 to 14; each
			// triangle keeps the order of its three indices.
			final int i  = frontTriIndex * 3;  // Offset
			final int i2 = backTriIndex  * 3;

			{
				final short v1 = indices[ i + 0 ]; // Cache
				final short v2 = indices[ i + 1 ];
				final short v3 = indices[ i + 2 ];
				indices[ i + 0 ] = indices[ i2 + 0 ];
				indices[ i + 1 ] = indices[ i2 + 1 ];
				indices[ i + 2 ] = indices[ i2 + 2 ];
				indices[ i2 + 0 ] = v1;
				indices[ i2 + 1 ] = v2;
				indices[ i2 + 2 ] = v3;
			}
		}


		// Swaps two vertices and the indexes referencing them.
		// ALL FRAMES are affected
		public void swapVertexIndices( final int vi1, final int vi2 )
		{
			// Swap referencing indices, in order to preserve geometry
			for( int i = 0 ;  i < indices.length ;  i++ )
			{
				// One pass rewrites each match to the other vertex. The else prevents a value just
				// changed from vi1 to vi2 from being changed back; if vi1 equals vi2, nothing
				// changes.
				if( indices[ i ] == vi1 )
					indices[ i ] = (short)vi2;

				else if( indices[ i ] == vi2 )
					indices[ i ] = (short)vi1;
			}

			// Swap vertex attributes ...

			// colors ([4]bytes)
			if( colors != null )
			{
				// Colors hold four bytes per vertex and are shared, so they are swapped once.
				int vi1_ = vi1 * 4;
				int vi2_ = vi2 * 4;
				byte r = colors[ vi1_+0 ];
				byte g = colors[ vi1_+1 ];
				byte b = colors[ vi1_+2 ];
				byte a = colors[ vi1_+3 ];

				colors[ vi1_+0 ] = colors[ vi2_+0 ];
				colors[ vi1_+1 ] = colors[ vi2_+1 ];
				colors[ vi1_+2 ] = colors[ vi2_+2 ];
				colors[ vi1_+3 ] = colors[ vi2_+3 ];

				colors[ vi2_+0 ] = r;
				colors[ vi2_+1 ] = g;
				colors[ vi2_+2 ] = b;
				colors[ vi2_+3 ] = a;
			}

			// texcoords -> ([2]float)
			if( texcoords != null )
			{
				int vi1_ = vi1 * 2;
				int vi2_ = vi2 * 2;
				float s = texcoords[ vi1_+0 ];
				float t = texcoords[ vi1_+1 ];

				texcoords[ vi1_+0 ] = texcoords[ vi2_+0 ];
				texcoords[ vi1_+1 ] = texcoords[ vi2_+1 ];

				texcoords[ vi2_+0 ] = s;
				texcoords[ vi2_+1 ] = t;
			}

			// positions -> ([3]float)
			if( positions != null )
			{
				// Positions are per frame, so the same two vertices are swapped in every frame.
				final int cntFrames = framesCount;
				final int cntVerts  = getVertexCount();

				for( int f = 0 ; f < cntFrames ; f++ )
				{
					// Frame offset plus vertex offset: frame 1 of a 10-vertex mesh and vertex 3
					// give 30 + 9 = 39.
					final int off = f * cntVerts*3;
					int vi1_ = off + vi1 * 3;
					int vi2_ = off + vi2 * 3;
					float x = positions[ vi1_+0 ];
					float y = positions[ vi1_+1 ];
					float z = positions[ vi1_+2 ];

					positions[ vi1_+0 ] = positions[ vi2_+0 ];
					positions[ vi1_+1 ] = positions[ vi2_+1 ];
					positions[ vi1_+2 ] = positions[ vi2_+2 ];

					positions[ vi2_+0 ] = x;
					positions[ vi2_+1 ] = y;
					positions[ vi2_+2 ] = z;
				}
			}

			// normals -> ([3]bytes)
			if( normals != null )
			{
				// Normals use the same per-frame, three-per-vertex layout as positions.
				final int cntFrames = framesCount;
				final int cntVerts  = getVertexCount();

				for( int f = 0 ; f < cntFrames ; f++ )
				{
					final int off = f * cntVerts*3;
					int vi1_ = off + vi1 * 3;
					int vi2_ = off + vi2 * 3;
					byte x = normals[ vi1_+0 ];
					byte y = normals[ vi1_+1 ];
					byte z = normals[ vi1_+2 ];

					normals[ vi1_+0 ] = normals[ vi2_+0 ];
					normals[ vi1_+1 ] = normals[ vi2_+1 ];
					normals[ vi1_+2 ] = normals[ vi2_+2 ];

					normals[ vi2_+0 ] = x;
					normals[ vi2_+1 ] = y;
					normals[ vi2_+2 ] = z;
				}
			}
		}


		// Accumulates the tangent and bitangent of one triangle onto its three vertices
		static private void tangentsForTriangleList(
			final float[] dest_sumTangent, final float dest_sumBitangent[],
			final float positions[], final float texcoords[], final int destOffset, final int posOffset,
			final int i1, final int i2, final int i3 )
		{
			// Uses the two edges from vertex 1 and their texcoord deltas to find the directions in
			// which s and t grow across the triangle. For example, edges (1,0,0) and (0,1,0) with
			// deltas (1,0) and (0,1) give r = 1, tangent (1,0,0) and bitangent (0,1,0).
			final int i1_3  = i1 * 3;   // Precalc
			final int i2_3  = i2 * 3;
			final int i3_3  = i3 * 3;
			final int t1_1  = i1 * 2 + 0;
			final int t2_1  = i2 * 2 + 0;
			final int t3_1  = i3 * 2 + 0;

			float x1  = positions[ posOffset + i2_3  + 0 ] - positions[ posOffset + i1_3  + 0 ];
			float x2  = positions[ posOffset + i3_3  + 0 ] - positions[ posOffset + i1_3  + 0 ];
			float y1  = positions[ posOffset + i2_3  + 1 ] - positions[ posOffset + i1_3  + 1 ];
			float y2  = positions[ posOffset + i3_3  + 1 ] - positions[ posOffset + i1_3  + 1 ];
			float z1  = positions[ posOffset + i2_3  + 2 ] - positions[ posOffset + i1_3  + 2 ];
			float z2  = positions[ posOffset + i3_3  + 2 ] - positions[ posOffset + i1_3  + 2 ];
			float s1  = texcoords[ t2_1 ] - texcoords[ t1_1 ];
			float s2  = texcoords[ t3_1 ] - texcoords[ t1_1 ];
			float t1  = texcoords[ t2_1+1 ] - texcoords[ t1_1+1 ];
			float t2  = texcoords[ t3_1+1 ] - texcoords[ t1_1+1 ];

			// Degenerate texture mapping contributes nothing
			float r   = s1 * t2 - s2 * t1;
			float sx, sy, sz, tx, ty, tz;
			// r is zero when the texcoord deltas are parallel, for example when all three vertices
			// share one texcoord; that triangle then adds zero.
			if( r != 0 )
			{
				float oor = 1 / r;
				sx = (t2 * x1 - t1 * x2) * oor;
				sy = (t2 * y1 - t1 * y2) * oor;
				sz = (t2 * z1 - t1 * z2) * oor;
				tx = (x2 * s1 - x1 * s2) * oor;
				ty = (y2 * s1 - y1 * s2) * oor;
				tz = oor * (s1 * z2 - s2 * z1);
			}
			else
			{
				sx = 0;
				sy = 0;
				sz = 0;
				tx = 0;
				ty = 0;
				tz = 0;
			}

			// The sums are left unnormalized, so each vertex ends up with the total from all
			// triangles that use it.
			final int d1 = destOffset + i1_3;
			final int d2 = destOffset + i2_3;
			final int d3 = destOffset + i3_3;

			dest_sumTangent[ d1+0 ] += sx;
			dest_sumTangent[ d1+1 ] += sy;
			dest_sumTangent[ d1+2 ] += sz;
			dest_sumTangent[ d2+0 ] += sx;
			dest_sumTangent[ d2+1 ] += sy;
			dest_sumTangent[ d2+2 ] += sz;
			dest_sumTangent[ d3+0 ] += sx;
			dest_sumTangent[ d3+1 ] += sy;
			dest_sumTangent[ d3+2 ] += sz;

			dest_sumBitangent[ d1+0 ] += tx;
			dest_sumBitangent[ d1+1 ] += ty;
			dest_sumBitangent[ d1+2 ] += tz;
			dest_sumBitangent[ d2+0 ] += tx;
			dest_sumBitangent[ d2+1 ] += ty;
			dest_sumBitangent[ d2+2 ] += tz;
			dest_sumBitangent[ d3+0 ] += tx;
			dest_sumBitangent[ d3+1 ] += ty;
			dest_sumBitangent[ d3+2 ] += tz;
		}

		// Orthogonalizes the summed tangent against the normal, computes its handedness
		// and packs it into 4 signed bytes
		static private void normalizeTangentsList(
			final byte dest_outTangent[], final float sumTangent[], final float sumBitangent[],
			final byte normal[], final int i, final int i1 )
		{
			// i addresses the frame-wide normal and output arrays, and i1 addresses the one-frame
			// accumulators.
			final int i1_3 = i1 * 3;
			final int i_4  = i * 4;
			final int i_3  = i * 3;

			// Gram-Schmidt orthogonalize: T = normalize( T - N * dot( N, T ) )
			ntl_N.set( normal[ i_3+0 ], normal[ i_3+1 ], normal[ i_3+2 ] );
			// The normal bytes are normalized first, so the 127 scale does not enter the
			// projection.
			ntl_N.normalize();
			ntl_T.set( sumTangent[ i1_3+0 ], sumTangent[ i1_3+1 ], sumTangent[ i1_3+2 ] );
			// Removes the part of the summed tangent along the normal, so the tangent ends up
			// perpendicular to it before normalizing.
			float d = ntl_N.dotProduct( ntl_T );
			ntl_N.multiply( d );
			ntl_T.subtract( ntl_N );
			ntl_T.normalize();

			// Handedness from cross( N, T ) against the summed bitangent
			ntl_N.set( normal[ i_3+0 ], normal[ i_3+1 ], normal[ i_3+2 ] );
			ntl_N.normalize();
			Vector3.crossProduct( ntl_N, ntl_N, ntl_T );
			// A negative dot product with the summed bitangent gives -1, so the fourth byte
			// becomes -127; otherwise it becomes 127.
			float handedness = ntl_N.dotProduct( sumBitangent[ i1_3+0 ], sumBitangent[ i1_3+1 ], sumBitangent[ i1_3+2 ] ) < 0 ? -1.0f : 1.0f;

			// Put it in the output format
			dest_outTangent[ i_4+0 ] = (byte)(ntl_T.x * 127);
			dest_outTangent[ i_4+1 ] = (byte)(ntl_T.y * 127);
			dest_outTangent[ i_4+2 ] = (byte)(ntl_T.z * 127);
			dest_outTangent[ i_4+3 ] = (byte)(handedness * 127);
		}
	}  // Data class


	// Tags are named points plus up and forward vectors, stored per frame.
	static public class Tag
	{
		/**
		 * One triple per frame for each array, zero-filled until the add methods fill them.
		 */
		public Tag( final int numFrames )
		{
			this.numFrames = numFrames;
			position   = new float[ numFrames * 3 ];
			normUp     = new float[ numFrames * 3 ];
			normForward = new float[ numFrames * 3 ];
		}


		@Override
		public String toString()
		{
			return( toString( 0 ) );
		}

		public String toString( final int f )
		{
			// f must be a valid frame, or the array access throws.
			return(
				"Tag " +
				"Pos " + position[ f*3 + 0 ] + " " + position[ f*3 + 1 ] + " " + position[ f*3 + 2 ] +
				"   " +
				"Up: " + normUp[ f*3 + 0 ] + " " + normUp[ f*3 + 1 ] + " " + normUp[ f*3 + 2 ] +
				"   " +
				"Fw: " + normForward[ f*3 + 0 ] + " " + normForward[ f*3 + 1 ] + " " + normForward[ f*3 + 2 ] );
		}


		public Vector3 getPosition() { return( getPosition( 0 ) );}
		public Vector3 getPosition( final int f )
		{
			Vector3 p = new Vector3();
			getPosition( p, f );
			return( p );
		}
		/**
		 * A blend frame of -1 turns blending off in getValueForFrame.
		 */
		public void getPosition( Vector3 out, final int f )
		{
			getValueForFrame( out, f, -1, 0, position );
		}
		/**
		 * Created on first use and reused by this tag, so repeated Vector4 calls do not allocate.
		 */
		private Vector3 getPosScratch;
		public void getPosition( Vector4 out, final int f )
		{
			if( getPosScratch == null )
				getPosScratch = new Vector3();
			getValueForFrame( getPosScratch, f, -1, 0, position );
			// w is 1 so the result acts as a point.
			out.set( getPosScratch.x, getPosScratch.y, getPosScratch.z, 1f );
		}
		public void getPosition( Vector3 out, final int f, final int fBlend, final float blend )
		{
			getValueForFrame( out, f, fBlend, blend, position );
		}

		public Vector3 getNormal() { return( getNormal( 0 ) ); }
		public Vector3 getForward() { return( getForward( 0 ) ); }
		public Vector3 getNormal( final int f )
		{
			Vector3 n = new Vector3();
			getNormal( n, f );
			return( n );
		}
		public Vector3 getForward( final int f )
		{
			Vector3 fwd = new Vector3();
			getForward( fwd, f );
			return( fwd );
		}
		public void getNormal( Vector3 out, final int f )
		{
			getValueForFrame( out, f, -1, 0, normUp );
		}
		public void getNormal( Vector3 out, final int f, final int fBlend, final float blend )
		{
			getValueForFrame( out, f, fBlend, blend, normUp );
		}
		public void getForward( Vector3 out, final int f )
		{
			getValueForFrame( out, f, -1, 0, normForward );
		}
		public void getForward( Vector3 out, final int f, final int fBlend, final float blend )
		{
			getValueForFrame( out, f, fBlend, blend, normForward );
		}


		/**
		 * Shared by the position, up and forward getters: it checks the frame, returns it directly
		 * when there is nothing to blend, and otherwise checks the blend frame and amount before
		 * interpolating.
		 */
		private void getValueForFrame( Vector3 out, int f, int fBlend, float blend, final float table[] )
		{
			// Sets out to the value at frame f, interpolated towards frame fBlend
			// if blend is set and fBlend is valid.  Invalid input yields (0,0,1).

			if( f*3 >= table.length  ||  f < 0  )
			{
				// An out-of-range frame is logged and yields (0,0,1) instead of throwing.
				SysLog.writeD( "ERROR: Tried to get tag value on invalid frame " + f );
				out.y = 0;
				out.x = 0;
				out.z = 1;
				return;
			}

			final int f3 = f * 3;  // Some precalced values
			// Checked before the blend range, so blend below 0.001 or fBlend -1 returns frame f as
			// it is, even if fBlend is out of range.
			if( blend < 0.001  ||  fBlend == -1 )
			{
				out.x = table[ f3 + 0 ];
				out.y = table[ f3 + 1 ];
				out.z = table[ f3 + 2 ];
				return;
			}

			// A blend above 1, a negative blend, or a blend frame outside the table also yields
			// (0,0,1).
			if( fBlend * 3 >= table.length  ||  fBlend < 0  ||  blend > 1 || blend < 0 )
			{
				SysLog.writeD( "ERROR: Tried to get tag value with invalid blend info!  blendNum=" + fBlend + " blendAmount=" + blend );
				out.y = 0;
				out.x = 0;
				out.z = 1;
				return;
			}

			final float x1 = table[ f3    ];
			final float y1 = table[ f3  + 1 ];
			final float z1 = table[ f3  + 2 ];

			final int fBlend3 = fBlend*3;
			final float x2 = table[ fBlend3    ];
			final float y2 = table[ fBlend3 + 1];
			final float z2 = table[ fBlend3 + 2 ];

			// Plain linear interpolation with no renormalizing: blend 0.25 from x = 0 to x = 8
			// gives 2, and halfway between (1,0,0) and (0,1,0) gives (0.5,0.5,0).
			final float f1 = 1 - blend;
			out.x = x1 * f1 + x2 * blend;
			out.y = y1 * f1 + y2 * blend;
			out.z = z1 * f1 + z2 * blend;
		}


		// Name of the tag
		public String getName()
		{
			return( tagName );
		}

		// Number of frames the tag describes
		final public int numFrames;


		// Per-frame data
		final private float[] position;    // Each array [frame][value]
		final private float[] normUp;
		final private float[] normForward;


		protected void addPosition( final float x, final float y, final float z, final int f )
		{
			position[ f*3+0 ] = x;
			position[ f*3+1 ] = y;
			position[ f*3+2 ] = z;
		}
		protected void addNormUp( final float x, final float y, final float z, final int f )
		{
			normUp[ f*3+0 ] = x;
			normUp[ f*3+1 ] = y;
			normUp[ f*3+2 ] = z;
		}
		protected void addNormForward( final float x, final float y, final float z, final int f )
		{
			normForward[ f*3+0 ] = x;
			normForward[ f*3+1 ] = y;
			normForward[ f*3+2 ] = z;
		}
		protected void setName( final String tagName )
		{
			this.tagName = tagName;
		}


		// Quaternion and translation animation data, built on first use
		private Vector4[] animQuat;  // Each array [frame]
		private Vector4[] animPos;


		/**
		 * The quaternion and position arrays are built together, so whichever getter is called
		 * first builds both.
		 */
		public Vector4 getAnimQuat( final int f )
		{
			if( animQuat == null )
				createAnimData();
			if( f < 0  ||  f >= animQuat.length )
			{
				SysLog.writeD( "ERROR: animQuat for invalid frame: " + f + ", " + tagName );
				// An out-of-range frame is logged and falls back to frame 0.
				return( animQuat[ 0 ] );
			}
			return( animQuat[ f ] );
		}


		public void calcAnimQuat( Vector4 out, final int f1, final int f2, final float fr )
		{
			// Both frames go through getAnimQuat, so this may build the animation data on first
			// call, and out-of-range frames fall back to frame 0.
			Quaternion.slerp( out, getAnimQuat( f1 ), getAnimQuat( f2 ), fr );
		}


		public Vector4 getAnimPos( final int f )
		{
			if( animPos == null )
				createAnimData();
			if( f < 0  ||  f >= animPos.length )
			{
				SysLog.writeD( "ERROR: animPos for invalid frame: " + f + ", " + tagName );
				return( animPos[ 0 ] );
			}
			return( animPos[ f ] );
		}


		private void createAnimData()
		{
			// One quaternion and one position per tag frame, built from the stored vectors as they
			// are read at this time.
			animQuat = new Vector4[ numFrames ];
			animPos  = new Vector4[ numFrames ];

			// Create all quaternions and positions
			Vector3 n1 = new Vector3();
			Vector3 f1 = new Vector3();
			Vector3 v1 = new Vector3();
			for( int i = 0 ; i < numFrames ; i++ )
			{
				getForward( f1, i );
				getNormal( v1, i );
				// The first axis comes from the cross product of forward and up; the three axes
				// are turned into a rotation and normalized.
				Vector3.crossProduct( n1, f1, v1 );
				animQuat[ i ] = new Vector4();
				Quaternion.fromAxes( animQuat[ i ], n1, f1, v1 );
				Quaternion.normalize( animQuat[ i ] );

				animPos[ i ] = new Vector4();
				// Uses the Vector4 overload, so each stored position has w = 1.
				getPosition( animPos[ i ], i );
			}
		}


		private String tagName;
	}


	// Renderable, frame-specific vertex buffers
	protected class Frame
	{
		/**
		 * 0 means no buffer was generated; renderFrame_setup binds the tangent only when its
		 * handle is above 0.
		 */
		public int bufVertexHandle = 0;
		public int bufNormalHandle = 0;
		public int bufTangentHandle = 0;
	}


	// Interface
	public Mesh()
	{
		// The origin tag is static, so the first Mesh constructed creates it and every later mesh
		// shares it: one frame at (0,0,0) with up +Z and forward +X, returned by getTag when a
		// lookup fails.
		if( tagOrigin == null )
		{
			tagOrigin = new Tag( 1 );
			tagOrigin.addPosition( 0, 0, 0, 0 );
			tagOrigin.addNormUp( 0,0,1, 0 );
			tagOrigin.addNormForward( 1,0,0, 0 );
		}
	}


	// Returns the index of the last frame of this model
	public int getLastFrame() { return( frames.length - 1 ); }


	/**
	 * Tag names are stored lowercase, so these constants are lowercase to match map keys directly.
	 */
	public static final String TAG_CENTROID = "tag_centroid";
	public static final String TAG_XYZ_MIN  = "tag_xyz_min";
	public static final String TAG_XYZ_MAX  = "tag_xyz_max";


	// Returns all tag names in the map, or null if there are none
	public static String[] getTagNames( final AbstractMap<String,Tag> tags )
	{
		// Returns null, not an empty array, for a null or empty map, so callers must check;
		// getTagList does.
		if( tags == null  ||  tags.size() == 0 )
			return( null );

		Set<String> names = tags.keySet();
		return( names.toArray(new String[names.size()]) );
	}


	// Returns a list of all tags in the given map whose names contain the filter, optionally sorted by name
	public static Tag[] getTagList( final AbstractMap<String,Tag> tags, final String filter, final boolean sorted )
	{
		// Stored names are lowercase, so the filter is lowercased to match. An empty filter
		// matches every name, since contains("") is true, and a null filter throws
		// NullPointerException.
		String filter_ = filter.toLowerCase( Locale.ENGLISH );
		String nameList[] = getTagNames( tags );
		if( nameList == null )
			return( new Tag[ 0 ] );
		if( sorted )
			Arrays.sort( nameList );

		// Count the matching names
		int cntMatching = 0;
		// Two passes, one counting and one filling, size the result exactly: names tag_a, tag_b
		// and head with filter "tag" give 2 entries, sorted first if asked.
		for( String t : nameList )
			if( t.contains( filter_ ) )
				cntMatching++;

		// Load up return value
		Tag[] list = new Tag[ cntMatching ];
		for( int i = 0, i2 = 0 ;  i < nameList.length ;  i++ )
			if( nameList[ i ].contains( filter_ ) )
				list[ i2++ ] = tags.get( nameList[ i ] );

		return( list );
	}


	/**
	 * The no-argument list uses an empty filter and no sorting, so it returns every tag in map
	 * insertion order.
	 */
	public String[] getTagNames() { return( getTagNames( tags ) ); }
	public Tag[] getTagList() { return( getTagList( tags, "", false ) ); }
	public Tag[] getTagList( final String filter, final boolean sorted ) { return( getTagList( tags, filter, sorted ) ); }
	public Tag[] getTagList( final String filter ) { return( getTagList( tags, filter, true ) ); }

	/**
	 * The name is lowercased to match stored keys; a null name throws NullPointerException.
	 */
	public boolean hasTag( final String name )
		{ return( tags != null  &&  tags.containsKey( name.toLowerCase( Locale.ENGLISH ) ) ); }


	// Gets the "tagName" tag in this model, or (0,0,0) tagOrigin tag if none
	public Tag getTag( final String tagName )
	{
		// A mesh without tags logs and returns the shared origin tag, so callers get a usable tag
		// instead of null.
		if( tags == null )
		{
			SysLog.writeD( "ERROR: Attempted to acquire tag, but model " + this.meshName + " has no tags: " + tagName );
			return( tagOrigin );
		}

		try
		{
			// Any exception here, such as a null tagName, is caught, so the method ends in the
			// origin-tag fallback.
			Tag t = tags.get( tagName.toLowerCase( Locale.ENGLISH ) );
			if( t != null )
				return( t );
		}
		catch( Exception e ) {}

		// By default, return the origin tag
		SysLog.writeD( "Couldn't find tag in model " + meshName + ": " + tagName );
		return( tagOrigin );
	}


	// Deletes the gl buffers of this mesh
	public synchronized void unload()
	{
		// A direct buffer of two native-order ints passes the names to GL. Names still 0 are sent
		// as well, and OpenGL's glDeleteBuffers ignores 0 and names with no buffer.
		ByteBuffer bb = ByteBuffer.allocateDirect( 4*2 );
		bb.order( ByteOrder.nativeOrder() );
		IntBuffer buf = bb.asIntBuffer();

		// Free framed buffers
		if( frames != null )
			for( int f = 0 ; f < frames.length ; f++ )
			{
				// The per-frame vertex and normal names are deleted in one call, and the tangent
				// name in a second call.
				buf.put( 0, frames[ f ].bufNormalHandle );
				buf.put( 1, frames[ f ].bufVertexHandle );
				buf.position( 0 );
				GL20.gl.glDeleteBuffers( 2, buf );
				buf.put( 0, frames[ f ].bufTangentHandle );
				buf.position( 0 );
				GL20.gl.glDeleteBuffers( 1, buf );
			}

		// Free main buffers
		buf.put( 0, bufIndexHandle );
		buf.put( 1, bufTCHandle );
		buf.position( 0 );
		GL20.gl.glDeleteBuffers( 2, buf );

		buf.put( 0, bufColorHandle );
		buf.put( 1, bufSkinIndexHandle );
		buf.position( 0 );
		GL20.gl.glDeleteBuffers( 2, buf );
		buf.put( 0, bufSkinWeightHandle );
		buf.position( 0 );
		GL20.gl.glDeleteBuffers( 1, buf );
	}


	// Loads mesh data from a text ("TMDL") or binary ("BMDL") stream
	static public Data load( final String name, final InputStream in )
	{
		Data data;
		try
		{
			// Reads a 4-byte magic to pick the parser, then calls reset so the chosen loader sees
			// the stream from the start; the caller must have marked the stream, or reset throws
			// and load returns null.
			boolean binary = false;
			{
				// Determine text or binary
				byte b[] = new byte[ 4 ];
				in.read( b, 0, b.length );
				if( b[ 0 ] == 'T' && b[ 1 ] == 'M' && b[ 2 ] == 'D' && b[ 3 ] == 'L' )
					binary = false;
				else if( b[ 0 ] == 'B' && b[ 1 ] == 'M' && b[ 2 ] == 'D' && b[ 3 ] == 'L' )
					binary = true;
				else
				{
					// Any other magic is logged and returns null without reading further.
					SysLog.writeD( "MeshManager: ERROR, encoding tag is neither binary nor text: " + name );
					return( null );
				}

				// Rewind, let actual data loader read the file
				in.reset();
			}

			// Both loaders return null on failure, so the name is set only on a successful load.
			if( binary )
				data = loadBinary( in );
			else
				data = loadText( in );

			if( data != null )
				data.name = name;
		}
		catch( Exception e )
		{
			// Couldn't load the mesh
			SysLog.writeD( "MeshManager: ERROR reading " + name );
			data = null;
		}

		return( data );
	}


	/**
	 * Reads a fixed header, then chunks in fixed order: WIND, TEXT, optional COLR, optional SKIN,
	 * VERT and NORM, then, from version 5 on, an optional TANG (version 10 and up) and a required
	 * TAGS. Each chunk is a 4-byte prefix that is skipped, a 4-byte id and a count. Any mismatch
	 * throws and returns null.
	 */
	private static Data loadBinary( final InputStream input )
	{
		Data data;

		// Tag info
		final LinkedHashMap<String, Tag> tags = new LinkedHashMap<String, Tag>();

		// Loading code
		try
		{
			// DataInputStream reads big-endian, which matches the byte assembly used for indices,
			// texcoords and positions below.
			final DataInputStream in = new DataInputStream( input );

			byte[] b = new byte[ 4 ];

			// Skip the encoding tag
			in.skip( 4 );

			// Basic info, shared for tags and frame data
			int version           = in.readInt();
			in.readInt();  // unused
			int numFrames         = in.readInt();
			int numTagFrames;

			// From version 11 the header holds a separate tag frame count and 8 more bytes; older
			// headers skip 12 bytes and use the mesh frame count for tags.
			if( version >= 11 )
			{
				numTagFrames = in.readInt();
				in.skip( 8 );
			}
			else
			{
				in.skip( 12 );
				numTagFrames = numFrames;
			}

			short indicies[];

			// Read indicies
			in.skip( 4 );
			in.read( b, 0, 4 );
			// Most chunks skip 8 bytes after their count before the payload; VERT instead reads a
			// scale there.
			if( b[ 0 ] == 'W' && b[ 1 ] == 'I' && b[ 2 ] == 'N' && b[ 3 ] == 'D' )
			{
				// Get triangle count
				int numTris = in.readInt();

				// Big-endian shorts, shared by all frames
				indicies = new short[ numTris * 3 ];

				in.skip( 8 );
				byte[] buf = new byte[ indicies.length * 2 ];
				in.readFully( buf );
				int i2 = 0;
				for( int i = 0 ; i < indicies.length ; i++ )
				{
					// Big-endian shorts: the high byte keeps its sign and the low byte is masked,
					// so bytes 0x01,0x02 give 258.
					indicies[ i ] = (short)( (buf[i2] << 8) + (0x00FF & (int)buf[i2+1])  );
					i2+=2;
				}
			}
			else
			{
				SysLog.writeD( " - invalid chunk tag: " + b + ", expected WIND" );
				throw new Exception();
			}

			// Read texcoords
			float[] texcoords;
			in.skip( 4 );
			in.read( b, 0, 4 );
			// Texcoords are count*2 big-endian IEEE floats, rebuilt from raw bits.
			if( b[ 0 ] == 'T' && b[ 1 ] == 'E' && b[ 2 ] == 'X' && b[ 3 ] == 'T' )
			{
				texcoords = new float[ in.readInt() * 2 ];  // [vert*2]
				in.skip( 8 );
				byte[] buf = new byte[ texcoords.length * 4 ];
				in.readFully( buf );
				// The first byte is shifted without masking, because its sign bits are pushed out
				// of the 32-bit value by the shift.
				for( int i = 0, d = 0 ; i < texcoords.length ; i++, d+=4 )
					texcoords[ i ] = Float.intBitsToFloat(
						(buf[d]<<24) | ((0x00FF & (int)buf[d+1]) << 16) | ((0x00FF & (int)buf[d+2]) << 8) | ((0x00FF & (int)buf[d+3])) );
			}
			else
			{
				SysLog.writeD( " - invalid chunk tag: " + b + ", expected TEXT" );
				throw new Exception();
			}

			// Read colors, if any
			byte colors[] = null;
			in.skip( 4 );
			in.read( b, 0, 4 );
			// The optional chunks read the next chunk id into b, so the checks that follow see the
			// next chunk whether or not this one was present.
			if( b[ 0 ] == 'C' && b[ 1 ] == 'O' && b[ 2 ] == 'L' && b[ 3 ] == 'R' )
			{
				colors = new byte[ in.readInt() * 4 ];
				in.skip( 8 );
				in.readFully( colors );

				in.skip( 4 );
				in.read( b, 0, 4 );
			}

			// Read skin data, if any
			byte skins[] = null, weights[] = null;
			// Each vertex stores 8 bytes, four bone indices then four weights, which this chunk
			// splits into two arrays.
			if( b[ 0 ] == 'S' && b[ 1 ] == 'K' && b[ 2 ] == 'I' && b[ 3 ] == 'N' )
			{
				final int cnt = in.readInt();
				byte[] buf = new byte[ cnt*2*4 ];
				SysLog.writeV( "  - contains skin data" );
				in.skip( 8 );
				in.readFully( buf );
				skins   = new byte[ cnt * 4 ];
				weights = new byte[ cnt * 4 ];
				for( int i = 0, d = 0 ; i < buf.length ; i+=8, d+=4 )
				{
					skins[d+0]   = buf[ i+0 ];
					skins[d+1]   = buf[ i+1 ];
					skins[d+2]   = buf[ i+2 ];
					skins[d+3]   = buf[ i+3 ];
					weights[d+0] = buf[ i+4 ];
					weights[d+1] = buf[ i+5 ];
					weights[d+2] = buf[ i+6 ];
					weights[d+3] = buf[ i+7 ];
				}

				in.skip( 4 );
				in.read( b, 0, 4 );
			}

			// Read vertices
			float positions[];
			if( b[ 0 ] == 'V' && b[ 1 ] == 'E' && b[ 2 ] == 'R' && b[ 3 ] == 'T' )
			{
				// The count is per frame, so all frames' positions are read as one block.
				positions = new float[ in.readInt() * 3 * numFrames ];

				// Read vertex scale
				float scale;
				// Before version 9 the scale is an int followed by 4 skipped bytes; from version 9
				// it is a single float.
				if( version < 9 )
				{
					// Integer scale, 0 means 128
					int intScale = in.readInt();
					scale = ( intScale == 0 ) ? 128 : intScale;
					in.skip( 4 );
				}
				else
				{
					// Scale always a float
					scale = in.readFloat();
				}

				// Read fixed-point vertex values
				byte[] buf = new byte[ positions.length * 2 ];
				in.readFully( buf, 0, buf.length );

				// Signed 16-bit fixed point divided by scale: with scale 128, bytes 0x01,0x00 give
				// 256/128 = 2.0, and 0xFF,0x80 give -128/128 = -1.0.
				for( int a = 0, d = 0 ; a < positions.length ; a++, d+=2 )
					positions[ a ] = ( (buf[ d ] << 8) + ((int)buf[d+1]&0xFF) ) / scale;
			}
			else
			{
				SysLog.writeD( " - invalid chunk tag: " + b + ", expected VERT" );
				throw new Exception();
			}

			// Read normals data
			in.skip( 4 );
			in.read( b, 0, 4 );
			// Normals are read as raw signed bytes, count*3 per frame, in the same layout as
			// positions.
			if( b[ 0 ] == 'N' && b[ 1 ] == 'O' && b[ 2 ] == 'R' && b[ 3 ] == 'M' )
			{
				final byte normals[] = new byte[ in.readInt() * 3 * numFrames ];
				in.skip( 8 );
				in.read( normals );

				// Read tangent and tag data (if present)
				byte tangents[] = null;
				// Files below version 5 end after the normals and get no tags or tangents.
				if( version >= 5 )
				{
					in.skip( 4 );
					in.read( b, 0, 4 );
					// A TANG id is honored only from version 10; otherwise the id read here must
					// be TAGS.
					if( version >= 10  &&  b[ 0 ] == 'T' && b[ 1 ] == 'A' && b[ 2 ] == 'N' && b[ 3 ] == 'G' )
					{
						// Model has tangent data!
						SysLog.writeV( "  - contains tangents" );
						tangents = new byte[ in.readInt() * 4 * numFrames ];
						in.skip( 8 );
						in.read( tangents, 0, tangents.length );
						in.skip( 4 );
						in.read( b, 0, 4 );
					}

					// Handle tag data
					if( b[ 0 ] == 'T' && b[ 1 ] == 'A' && b[ 2 ] == 'G' && b[ 3 ] == 'S' )
					{
						// Claim tag info
						final int numTags = in.readInt();
						in.skip( 8 );

						// Floats per tag frame
						final int tagEntryValues;
						// Floats per tag frame: 9 with a forward vector (version 8 and up), else
						// 6.
						if( version >= 8 )
							tagEntryValues = 3 + 3 + 3;  // position, up, forward
						else
							tagEntryValues = 3 + 3;      // position, up

						// Bytes for one tag's frames, reused for every tag: 9 floats, 4 bytes
						// each, over 2 frames give 72. ByteBuffer.wrap defaults to big-endian,
						// which matches the file.
						byte[] buf = new byte[ tagEntryValues * 4 * numTagFrames ];
						ByteBuffer bb = ByteBuffer.wrap( buf );
						// Each tag name is a fixed 16-byte field, trimmed after reading.
						byte tagName[] = new byte[ 8*2 ];
						for( int n = 0 ; n < numTags ; n++ )
						{
							Tag tag = new Tag( numTagFrames );

							in.read( tagName, 0, tagName.length );
							in.read( buf, 0, buf.length );
							// Rewinds the reused buffer so each tag decodes from its first byte.
							bb.position( 0 );
							for( int f = 0 ; f < numTagFrames ; f++ )
							{
								tag.addPosition( bb.getFloat(), bb.getFloat(), bb.getFloat(), f );
								float x = bb.getFloat();
								float y = bb.getFloat();
								float z = bb.getFloat();
								tag.addNormUp( x, y, z, f );

								// Older versions use the up vector as forward
								if( version >= 8 )
								{
									x = bb.getFloat();
									y = bb.getFloat();
									z = bb.getFloat();
								}
								tag.addNormForward( x, y, z, f );
							}

							String tName = new String( tagName ).trim();
							tag.setName( tName.toLowerCase( Locale.ENGLISH ) );
							// Name and key are lowercased so getTag and hasTag, which lowercase
							// their input, find them.
							tags.put( tName.toLowerCase( Locale.ENGLISH ), tag );
						}
					}
					else
					{
						SysLog.writeD( " - invalid chunk tag: " + new String(b) + ", expected TAGS" );
						throw new Exception();
					}
				}

				data = new Data( positions, normals, tangents, skins, weights, texcoords, colors, indicies, numFrames );
				// The map is stored only when it has tags, so getTag on a tagless model reports
				// that it has no tags.
				if( tags.size() > 0 )
					data.tags = tags;
			}
			else
			{
				SysLog.writeD( " - invalid chunk tag: " + b + ", expected NORM" );
				throw new Exception();
			}
		}
		catch( Exception e )
		{
			SysLog.writeD( " - ERROR reading model!" );
			data = null;
		}

		return( data );
	}


	/**
	 * Parses a line-based text model. Header lines select a section and size its array, and later
	 * lines with at least three tokens fill that section in order. Any parse or index error
	 * returns null.
	 */
	private static Data loadText( final InputStream in )
	{
		// Tag info
		final LinkedHashMap<String, Tag> tags = new LinkedHashMap<String, Tag>();

		// Loading work variables
		int lineNumber = 0;
		String line = "";

		try
		{
			// The whole stream is read at once, decoded as ASCII, lowercased and split on line
			// feeds.
			byte[] tmp = Utility.readAll( in );
			// The whole text is read at once and lowercased. Keywords therefore match in any case,
			// and tag names are stored in lowercase.
			String lines[] = new String( tmp, "ascii" ).toLowerCase( Locale.ENGLISH ).split( "\n" );

			// Header info
			int version      = 0;
			// These default to 1 and must appear before the vertex, normal, tangent and tag lines,
			// because those arrays are sized from them when allocated.
			int numFrames    = 1;
			int numTagFrames = 1;

			float      positions[]   = null;    // [cntFrames][cntVertices][3]
			byte       normals[]     = null;    // [cntFrames][cntVertices][3]
			byte       tangents[]    = null;    // [cntFrames][cntVertices][4]
			byte       skinIds[]     = null;    // [cntVertices][4]
			byte       skinWeights[] = null;    // [cntVertices][4]
			float      texcoords[]   = null;    // [cntVertices][2] // shared
			byte       colors[]      = null;    // [cntVertices][4] // shared
			short      indicies[]    = null;    // [numTriangles*3]

			// Write positions in each array
			int vIndex    = 0;
			int tcIndex   = 0;
			int cIndex    = 0;
			int nIndex    = 0;
			int iIndex    = 0;
			int tanIndex  = 0;
			int skinIndex = 0;

			// Section the following data lines belong to:
			// 1 vertex, 2 tc, 3 color, 4 normal, 5 winding, 6 tag, 7 tangent, 8 skindata
			int type = 0;

			// Tag parsing work variables
			Tag lastTag = null;
			int tagIndex = 0;

			// A data line before any section header has type 0 and is ignored.
			for( int l = 0 ; l < lines.length ; l++ )
			{
				// Get tokens
				lineNumber++;
				// Headers match by substring in this fixed order, and the first match wins, so any
				// line containing one of these words anywhere, a tag line included, is taken as
				// that header.
				line = lines[ l ].trim();
				// Splits on single whitespace characters, so runs of spaces produce empty tokens
				// and shift the token positions the cases below use.
				String tokens[] = line.split( "\\s" );

				// Section headers
				if( line.contains( "vertex" ) ) { if(positions == null) positions = new float[ Integer.parseInt( tokens[1] ) * 3 * numFrames ]; type = 1; continue; }
				// Positions, normals and tangents are allocated only at their first header, and
				// their write indices are never reset, so repeated per-frame sections continue
				// filling the same array frame after frame.
				if( line.contains( "normal" ) ) { if(normals == null)   normals = new byte[ Integer.parseInt( tokens[1] ) * 3 * numFrames ]; type = 4; continue; }
				if( line.contains( "tangent" ) ){ if(tangents == null)  tangents = new byte[ Integer.parseInt( tokens[1] ) * 4 * numFrames ]; type = 7; continue; }
				// Only the first skindata header sizes the two skin arrays.
				if( line.contains( "skindata" ) )
				{
					final int cnt = Integer.parseInt( tokens[1] );
					if( skinWeights == null )
						skinWeights = new byte[ cnt * 4 ];
					if( skinIds == null )
						skinIds     = new byte[ cnt * 4 ];
					type = 8;
					continue;
				}
				// These three arrays are allocated again each time their header appears, while
				// their write indices keep counting.
				if( line.contains( "tc" ) )     { texcoords = new float[ Integer.parseInt( tokens[1] ) * 2 ]; type = 2; continue; }
				if( line.contains( "color" ) )  { colors    = new byte[ Integer.parseInt( tokens[1] ) * 4 ]; type = 3; continue; }
				if( line.contains( "winding" ) ){ indicies  = new short[ Integer.parseInt( tokens[1] ) * 3 ]; type = 5; continue; }
				// Only this version number is used: tag lines check it for version 8 to decide
				// whether a forward vector is present.
				if( line.contains( "tmdl" ) ) { version = Integer.parseInt( tokens[1] ); continue; }
				if( line.contains( "numframes" ) ) { numFrames = Integer.parseInt( tokens[1] ); continue; }
				if( line.contains( "numtagframes" ) ) { numTagFrames = Integer.parseInt( tokens[1] ); continue; }

				// Tags
				if( line.contains( "tag" ) )
				{
					// Joins tokens 1 onward with single spaces, so a name may contain spaces but
					// not repeated ones.
					String nextTagName = "";  // Tag names can have spaces
					for( int x = 1 ; x < tokens.length ; x++ )
					{
						if(!nextTagName.contentEquals( "" ))
							nextTagName += " ";
						nextTagName += tokens[ x ];
					}

					// A new tag starts filling at frame 0; later tag data lines go to this tag
					// until another tag line appears.
					lastTag = new Tag( numTagFrames );
					lastTag.setName( nextTagName );
					tags.put( nextTagName, lastTag );
					type = 6;
					tagIndex = 0;
					continue;
				}

				// Skip frame markers and lines without data
				if( line.contains( "frame" )  ||  tokens.length <= 2 )
					continue;

				// Read data lines
				switch( type )
				{
				case 1:
					positions[ vIndex   ] = Float.parseFloat( tokens[ 1 ] );
					positions[ vIndex+1 ] = Float.parseFloat( tokens[ 2 ] );
					positions[ vIndex+2 ] = Float.parseFloat( tokens[ 3 ] );
					vIndex += 3;
					break;

				case 2:
					texcoords[ tcIndex   ] = Float.parseFloat( tokens[ 1 ] );
					texcoords[ tcIndex+1 ] = Float.parseFloat( tokens[ 2 ] );
					tcIndex += 2;
					break;

				case 3:
					// Parsed as short, then cast, so values 0..255 fit in a byte: 200 is stored as
					// -56 and read back as 200 by masking with 0xFF.
					colors[ cIndex   ] = (byte)Short.parseShort( tokens[ 1 ] );
					colors[ cIndex+1 ] = (byte)Short.parseShort( tokens[ 2 ] );
					colors[ cIndex+2 ] = (byte)Short.parseShort( tokens[ 3 ] );
					colors[ cIndex+3 ] = (byte)Short.parseShort( tokens[ 4 ] );
					cIndex += 4;
					break;

				case 4:
					// Unit floats become signed bytes: 0.5 times 127 truncates to 63.
					normals[ nIndex   ] = (byte)( Float.parseFloat( tokens[ 1 ] ) * 127 );
					normals[ nIndex+1 ] = (byte)( Float.parseFloat( tokens[ 2 ] ) * 127 );
					normals[ nIndex+2 ] = (byte)( Float.parseFloat( tokens[ 3 ] ) * 127 );
					nIndex += 3;
					break;

				case 5:
					// Indices must fit in a signed short, or parseShort throws and the load fails.
					indicies[ iIndex   ] = Short.parseShort( tokens[ 1 ] );
					indicies[ iIndex+1 ] = Short.parseShort( tokens[ 2 ] );
					indicies[ iIndex+2 ] = Short.parseShort( tokens[ 3 ] );
					iIndex += 3;
					break;

				case 6:
				{
					// Up is read first so it can also serve as forward for files below version 8.
					final float upX = Float.parseFloat( tokens[4] );
					final float upY = Float.parseFloat( tokens[5] );
					final float upZ = Float.parseFloat( tokens[6] );
					lastTag.addPosition( Float.parseFloat( tokens[1] ), Float.parseFloat( tokens[2] ), Float.parseFloat( tokens[3] ), tagIndex );
					lastTag.addNormUp( upX, upY, upZ, tagIndex );
					// Older versions use the up vector as forward
					if( version >= 8 )
						lastTag.addNormForward( Float.parseFloat( tokens[7] ), Float.parseFloat( tokens[8] ), Float.parseFloat( tokens[9] ), tagIndex );
					else
						lastTag.addNormForward( upX, upY, upZ, tagIndex );
					tagIndex++;
					break;
				}

				case 7:
					tangents[ tanIndex   ] = (byte)( Float.parseFloat( tokens[ 1 ] ) * 127 );
					tangents[ tanIndex+1 ] = (byte)( Float.parseFloat( tokens[ 2 ] ) * 127 );
					tangents[ tanIndex+2 ] = (byte)( Float.parseFloat( tokens[ 3 ] ) * 127 );
					tangents[ tanIndex+3 ] = (byte)( Float.parseFloat( tokens[ 4 ] ) * 127 );
					tanIndex += 4;
					break;

				case 8:
					// parseByte limits bone indices to -128..127; weights go through a short like
					// colors.
					skinIds[ skinIndex   ] = Byte.parseByte( tokens[ 1 ] );
					skinIds[ skinIndex+1 ] = Byte.parseByte( tokens[ 2 ] );
					skinIds[ skinIndex+2 ] = Byte.parseByte( tokens[ 3 ] );
					skinIds[ skinIndex+3 ] = Byte.parseByte( tokens[ 4 ] );
					skinWeights[ skinIndex   ] = (byte)Short.parseShort( tokens[ 5 ] );
					skinWeights[ skinIndex+1 ] = (byte)Short.parseShort( tokens[ 6 ] );
					skinWeights[ skinIndex+2 ] = (byte)Short.parseShort( tokens[ 7 ] );
					skinWeights[ skinIndex+3 ] = (byte)Short.parseShort( tokens[ 8 ] );
					skinIndex += 4;
					break;

				default:
					break;
				}
			}

			// Sections missing from the file stay null in the Data.
			Data data = new Data( positions, normals, tangents, skinIds, skinWeights, texcoords, colors, indicies, numFrames );
			if( tags.size() > 0 )
				data.tags = tags;
			return( data );
		}
		catch( Exception e )
		{
			// Reports the last line reached, counted from 1, to help find the failing input.
			SysLog.writeD( "ERROR reading model, line " + lineNumber + ", " + line );
			return( null );
		}
	}


	// Generates the OpenGL buffers from Java arrays
	synchronized public void createFromData( Data data, boolean forceTangents )
	{
		// Fields describing the mesh are set before the empty check, so a mesh with no vertices
		// keeps its tags and name but gets no frames or buffers.
		tags = data.tags;
		numTriangles = data.indices.length / 3;
		numElements = data.getVertexCount();
		meshName = ( data.name != null ) ? data.name : "CreatedFromData";
		if( numElements == 0 )
			return;

		// One Frame per animation frame, each holding its own position, normal and tangent
		// buffers.
		frames = new Frame[ data.framesCount ];

		// Store positions and texcoords as half-floats if supported and allowed
		boolean scaleElements = GL20.gl.isOESHalfFloatSupported() && isHalfFloatAllowed();
		// Half floats halve the position and texcoord buffers; floatType tells the shader bindings
		// which type to use.
		floatType = scaleElements ? 36193 : 5126;  // GL_HALF_FLOAT_OES : GL_FLOAT
		final int floatSize = scaleElements ? 2 : 4;

		// Figure buffer sizes
		final int cntPositions = numElements * 3;  // Per frame, also the normal byte count
		// Byte sizes for a 10-vertex mesh: texcoords 40 (half) or 80 (float), positions 60 or 120,
		// and 40 for each four-byte attribute (tangents, colors, skin data).
		int buf_texcoords = numElements * 2 * floatSize;
		int buf_elements  = cntPositions * floatSize;
		int buf_normals   = numElements * 4;
		int buf_indices   = data.indices.length * 2;

		// Reused for texcoords later; they take numElements*2 shorts, which fits in the
		// numElements*3 allocated.
		short[] scaled = null;
		if( scaleElements )
			scaled = new short[ cntPositions ];

		// Auto-generate unspecified tangents
		if( forceTangents )
		{
			// Tangents are generated only when forced and missing; without forceTangents no
			// tangent buffers are made, even if the data has tangents.
			if( data.tangents == null )
			{
				SysLog.writeV( "  - No tangents in data, generating" );
				data.createTangents();
			}
		}

		ByteBuffer scratch  = ByteBuffer.allocateDirect( 4*2 ); // Used for gl operations
		scratch.order( ByteOrder.nativeOrder() );

		// One staging buffer per attribute, reused across frames; the typed views write from index
		// 0 each time.
		ByteBuffer bbVert = ByteBuffer.allocateDirect( buf_elements );  // Per-frame vert data
		bbVert.order( ByteOrder.nativeOrder() );

		// One byte per normal component, so cntPositions bytes cover a frame.
		ByteBuffer bbNormal = ByteBuffer.allocateDirect( cntPositions );
		bbNormal.order( ByteOrder.nativeOrder() );

		IntBuffer ib = scratch.asIntBuffer();  // Used for gl operations

		for( int i = 0 ; i < data.framesCount ; i++ )
		{
			frames[ i ] = new Frame();
			Frame f = frames[ i ];

			// positions
			if( scaleElements )
			{
				// i2 starts at the frame's first position float, so only that frame is converted.
				for( int j = 0, i2 = i*cntPositions ; j < cntPositions ; i2++, j++ )
					scaled[ j ] = Utility.convertFloat32toFloat16( data.positions[ i2 ] );
				bbVert.asShortBuffer().put( scaled, 0, cntPositions );
			}
			else
			{
				bbVert.asFloatBuffer().put( data.positions, i*cntPositions, cntPositions );
			}

			// normals
			bbNormal.put( data.normals, i*cntPositions, cntPositions );

			// bbNormal.put is relative and moves the position, so both buffers are rewound before
			// upload and before the next frame's put.
			bbVert.position( 0 );
			bbNormal.position( 0 );

			// Load to VBO immediately
			GL20.gl.glGenBuffers( 2, ib );
			// Two names were generated at once: the first for positions, the second for normals.
			f.bufVertexHandle = ib.get( 0 );
			GL20.gl.glBindBuffer( GL20.GL_ARRAY_BUFFER, f.bufVertexHandle );
			GL20.gl.glBufferData( GL20.GL_ARRAY_BUFFER, buf_elements, bbVert, GL20.GL_STATIC_DRAW );

			f.bufNormalHandle = ib.get( 1 );
			GL20.gl.glBindBuffer( GL20.GL_ARRAY_BUFFER, f.bufNormalHandle );
			GL20.gl.glBufferData( GL20.GL_ARRAY_BUFFER, cntPositions, bbNormal, GL20.GL_STATIC_DRAW );

			if( forceTangents )
			{
				// Allocate space and copy tangent array to buffer
				ByteBuffer bbTan = ByteBuffer.allocateDirect( buf_normals );
				bbTan.order( ByteOrder.nativeOrder() );
				// Tangents of frame i start at i times 4 bytes per vertex times the vertex count.
				bbTan.put( data.tangents, i*buf_normals, buf_normals );
				bbTan.position( 0 );

				GL20.gl.glGenBuffers( 1, ib );
				f.bufTangentHandle = ib.get( 0 );
				GL20.gl.glBindBuffer( GL20.GL_ARRAY_BUFFER, f.bufTangentHandle );
				GL20.gl.glBufferData( GL20.GL_ARRAY_BUFFER, buf_normals, bbTan, GL20.GL_STATIC_DRAW );
			}
		}

		// Shared by all frames, so built once after the frame loop.
		ByteBuffer bbTC  = Utility.newByteBuffer( buf_texcoords );

		// texcoords
		if( scaleElements )
		{
			for( int j = 0 ; j < data.texcoords.length ; j++ )
				scaled[ j ] = Utility.convertFloat32toFloat16( data.texcoords[ j ] );
			bbTC.asShortBuffer().put( scaled, 0, data.texcoords.length );
		}
		else
		{
			bbTC.asFloatBuffer().put( data.texcoords );
		}
		bbTC.position( 0 );

		// Create indexing buffer for triangles
		ByteBuffer bbInd = ByteBuffer.allocateDirect( buf_indices );
		bbInd.order( ByteOrder.nativeOrder() );
		ShortBuffer bInd = bbInd.asShortBuffer();
		bInd.clear();
		bInd.put( data.indices );
		bInd.position(0);
		// Equals indices.length and gives the element count for glDrawElements.
		numIndices = bInd.capacity();

		// Load to VBO immediately
		GL20.gl.glGenBuffers( 2, ib );
		// Index and texcoord buffers share one glGenBuffers call.
		bufIndexHandle = ib.get( 0 );
		GL20.gl.glBindBuffer( GL20.GL_ELEMENT_ARRAY_BUFFER, bufIndexHandle );
		GL20.gl.glBufferData( GL20.GL_ELEMENT_ARRAY_BUFFER, buf_indices, bInd, GL20.GL_STATIC_DRAW );

		bufTCHandle = ib.get( 1 );
		GL20.gl.glBindBuffer( GL20.GL_ARRAY_BUFFER, bufTCHandle );
		GL20.gl.glBufferData( GL20.GL_ARRAY_BUFFER, buf_texcoords, bbTC, GL20.GL_STATIC_DRAW );

		// Colors and skin buffers are made only when the data holds them, so their handles stay 0
		// otherwise, which the render methods test.
		if( data.colors != null )
		{
			// Generate color buffer
			ByteBuffer bbColor = ByteBuffer.allocateDirect( buf_normals );
			bbColor.order( ByteOrder.nativeOrder() );
			bbColor.clear();
			bbColor.put( data.colors );
			bbColor.position( 0 );

			GL20.gl.glGenBuffers( 1, ib );
			bufColorHandle = ib.get( 0 );
			GL20.gl.glBindBuffer( GL20.GL_ELEMENT_ARRAY_BUFFER, bufColorHandle );
			GL20.gl.glBufferData( GL20.GL_ELEMENT_ARRAY_BUFFER, buf_normals, bbColor, GL20.GL_STATIC_DRAW );
		}

		// Load skin data onto buffers
		if( data.skinIndexes != null )
		{
			ByteBuffer bb = ByteBuffer.allocateDirect( buf_normals );
			bb.order( ByteOrder.nativeOrder() );
			bb.clear();
			bb.put( data.skinIndexes );
			bb.position( 0 );

			GL20.gl.glGenBuffers( 1, ib );
			bufSkinIndexHandle = ib.get( 0 );
			GL20.gl.glBindBuffer( GL20.GL_ELEMENT_ARRAY_BUFFER, bufSkinIndexHandle );
			GL20.gl.glBufferData( GL20.GL_ELEMENT_ARRAY_BUFFER, buf_normals, bb, GL20.GL_STATIC_DRAW );
		}

		if( data.skinWeights != null )
		{
			ByteBuffer bb = ByteBuffer.allocateDirect( buf_normals );
			bb.order( ByteOrder.nativeOrder() );
			bb.clear();
			bb.put( data.skinWeights );
			bb.position( 0 );

			GL20.gl.glGenBuffers( 1, ib );
			bufSkinWeightHandle = ib.get( 0 );
			GL20.gl.glBindBuffer( GL20.GL_ELEMENT_ARRAY_BUFFER, bufSkinWeightHandle );
			GL20.gl.glBufferData( GL20.GL_ELEMENT_ARRAY_BUFFER, buf_normals, bb, GL20.GL_STATIC_DRAW );
		}

		// Unbinds both targets so later GL calls do not write into these buffers.
		GL20.gl.glBindBuffer( GL20.GL_ARRAY_BUFFER, 0 );
		GL20.gl.glBindBuffer( GL20.GL_ELEMENT_ARRAY_BUFFER, 0 );
	}


	// Renders as points instead of a solid mesh
	public void renderPoints( ShaderProgram shader, final int f )
	{
		// Draws numElements unindexed points from frame f; f is not range-checked here, and no
		// texcoords are bound.
		Frame fr = frames[ f ];
		shader.setAttribute( ShaderProgram.ARG_ATTRIB_POSITION, fr.bufVertexHandle, floatType, false );  // position
		shader.setAttribute( ShaderProgram.ARG_ATTRIB_NORMAL, fr.bufNormalHandle, GL20.GL_BYTE, true );        // normal
		if( bufColorHandle > 0 )
			shader.setAttribute( ShaderProgram.ARG_ATTRIB_COLOR0, bufColorHandle, GL20.GL_UNSIGNED_BYTE, true );        // color
		GL20.gl.glDrawArrays( GL20.GL_POINTS,  0 , numElements );
		GL20.gl.glBindBuffer( GL20.GL_ARRAY_BUFFER, 0 ); // reset
	}


	public void render( ShaderProgram shader )
	{
		// Frame 0 without blending.
		renderFrame( shader, 0 );
	}


	// Renders the first frame with the skinned animation data of the player
	public void renderSkinned( ShaderProgram shader, AnimPlayer player )
	{
		// Frame 0 with no blend frame; the skin attributes and uniforms are bound between setup
		// and draw.
		renderFrame_setup( shader, 0, -1, 0f );
		renderFrame_skinSetup( shader, player );
		renderFrame_render();
		renderFrame_clear();
	}


	// Renders the given frame without blending
	synchronized public void renderFrame( ShaderProgram shader, final int frameNum )
	{
		renderFrame_setup( shader, frameNum, -1, 0f );
		renderFrame_render();
		renderFrame_clear();
	}


	// Renders with the current frame, blend frame and blend amount of the player
	synchronized public void renderFrameBlend( ShaderProgram shader, AnimPlayer player )
	{
		// Reads the frame, blend frame and blend amount from the player and passes them to the
		// overload below.
		renderFrameBlend( shader, player.getCurrentFrame(), player.getBlendFrame(), player.getBlendFrameAmount() );
	}


	// Renders with the blend weight and blend frame as supplied
	synchronized public void renderFrameBlend( ShaderProgram shader, final int frameNum, final int blendFrame, final float blendAmount )
	{
		renderFrame_setup( shader, frameNum, blendFrame, blendAmount );
		renderFrame_render();
		renderFrame_clear();
	}


	// Passes skinned animation data to the shader
	public void renderFrame_skinSetup( ShaderProgram shader, AnimPlayer player )
	{
		// With no bones, all skin binding is skipped and the shader keeps its previous skin state.
		final int numSkinned = player.getBufferNumBones();
		if( numSkinned > 0 )
		{
			shader.setUniformArray( ShaderProgram.ARG_UNIFORM_VEC4ARRAY_BONEQUAT, player.getCurrentQuatBuffer(), numSkinned );  // bone rotations
			shader.setUniformArray( ShaderProgram.ARG_UNIFORM_VEC4ARRAY_BONEPOS, player.getCurrentPosBuffer(), numSkinned );   // bone positions

			shader.setAttribute( ShaderProgram.ARG_ATTRIB_SKININDEX, bufSkinIndexHandle, GL20.GL_UNSIGNED_BYTE, false );  // bone indexes
			shader.setAttribute( ShaderProgram.ARG_ATTRIB_SKINWEIGHT, bufSkinWeightHandle, GL20.GL_UNSIGNED_BYTE, true );  // bone weights
		}
	}


	// Binds the vertex attributes and index buffer for the given frame,
	// plus the blend frame if given and supported by the shader
	public void renderFrame_setup( ShaderProgram shader, int frameNum, int blendFrame, final float blendAmount )
	{
		// An out-of-range frame is logged and replaced by frame 0.
		if( frameNum >= frames.length  ||  frameNum < 0 )
		{
			SysLog.writeD( "ERROR: Mesh.renderFrame (" + meshName + ") given a frameNum outside of frames.length: " + frameNum );
			frameNum = 0;
		}
		// Only the upper bound is checked here; -1 means no blend frame.
		if( blendFrame >= frames.length )
		{
			SysLog.writeD( "ERROR: Mesh.renderFrame (" + meshName + ") given a blendFrame outside of frames.length: " + blendFrame );
			blendFrame = 0;
		}

		// Load shader information
		Frame af = frames[ frameNum ];
		shader.setAttribute( ShaderProgram.ARG_ATTRIB_POSITION, af.bufVertexHandle, floatType, false );  // position
		shader.setAttribute( ShaderProgram.ARG_ATTRIB_NORMAL, af.bufNormalHandle, GL20.GL_BYTE, true );        // normal
		shader.setAttribute( ShaderProgram.ARG_ATTRIB_TEXCOORD0, bufTCHandle, floatType, false );         // texcoord

		if( bufColorHandle > 0 )
			shader.setAttribute( ShaderProgram.ARG_ATTRIB_COLOR0, bufColorHandle, GL20.GL_UNSIGNED_BYTE, true );        // color
		if( af.bufTangentHandle > 0 )
			shader.setAttribute( ShaderProgram.ARG_ATTRIB_TANGENT, af.bufTangentHandle, GL20.GL_BYTE, true );   // tangent

		// Blend frame attributes
		if( blendFrame != -1  &&  shader.hasArgument( ShaderProgram.ARG_ATTRIB_POSITION_BLEND ) )
		{
			// Reached only when the shader declares a blend position attribute, so shaders without
			// one draw the base frame without blending.
			Frame mf1 = frames[ blendFrame ];
			shader.setAttribute( ShaderProgram.ARG_ATTRIB_POSITION_BLEND, mf1.bufVertexHandle, floatType, false );
			shader.setAttribute( ShaderProgram.ARG_ATTRIB_NORMAL_BLEND, mf1.bufNormalHandle, GL20.GL_BYTE, true );
			if( mf1.bufTangentHandle > 0 )
				shader.setAttribute( ShaderProgram.ARG_ATTRIB_TANGENT_BLEND, mf1.bufTangentHandle, GL20.GL_BYTE, true );

			// Blend amount
			shader.setUniform( ShaderProgram.ARG_UNIFORM_FLOAT_BLENDAMOUNT, blendAmount );
		}

		// Set index buffer
		GL20.gl.glBindBuffer( GL20.GL_ELEMENT_ARRAY_BUFFER, bufIndexHandle );
	}


	// Draws the state that was set with renderFrame_setup()
	public void renderFrame_render()
	{
		// Draws every index as unsigned shorts from the start of the bound index buffer, so
		// renderFrame_setup must run first to bind it.
		GL20.gl.glDrawElements( GL20.GL_TRIANGLES, numIndices, GL20.GL_UNSIGNED_SHORT, 0 );
	}


	// Resets the state of the bound glBuffers
	public void renderFrame_clear()
	{
		// Unbinds both buffer targets so later GL calls start from no bound buffer.
		GL20.gl.glBindBuffer( GL20.GL_ARRAY_BUFFER, 0 ); // reset
		GL20.gl.glBindBuffer( GL20.GL_ELEMENT_ARRAY_BUFFER, 0 ); // reset
	}


	// Whether this model may be stored as half-floats
	protected boolean isHalfFloatAllowed()
		{ return( true ); }


	// Tag Info
	static private Tag tagOrigin;

	// Frame Vertex Info
	protected Frame frames[]; // [numFrames]

	/**
	 * Set by createFromData from the Data's vertex count; renderPoints draws this many points.
	 */
	protected int numElements;  // Vertices per frame
	protected int numTriangles;
	/**
	 * Shared texcoord buffer, bound by renderFrame_setup for every frame.
	 */
	private int bufTCHandle = 0;
	private int bufColorHandle = 0;

	/**
	 * Bound by renderFrame_setup before each indexed draw.
	 */
	protected int bufIndexHandle = 0;

	// Other metadata
	public String meshName;
	protected LinkedHashMap<String, Tag> tags = null;

	/**
	 * Matches createFromData's choice when half floats are not used, and is overwritten there.
	 */
	protected int floatType = 5126;    // GL_FLOAT; data type of the position and texcoord buffers
	/**
	 * Index count from createFromData, passed to glDrawElements.
	 */
	protected int numIndices;

	/**
	 * Stay 0 unless the data held skin arrays; renderFrame_skinSetup binds them only when the
	 * player reports bones.
	 */
	protected int bufSkinIndexHandle = 0;
	protected int bufSkinWeightHandle = 0;

}
