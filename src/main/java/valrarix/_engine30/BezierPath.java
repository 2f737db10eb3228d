/*
 * Represents a curve that runs from a start point through any number of control points to an end
 * point, and evaluates either exactly or through a cached chain of simpler curves. Every setter
 * marks the inherited dirty flag. In fast mode each evaluation calls update(), which rebuilds the
 * chain through setSplits when dirty, then maps t by accumulated split length onto one CurvedPath.
 * Slow mode runs curveBezier instead, a recursive interpolation over start, controls and end that
 * allocates new vectors at every level.
 */
package valrarix._engine30;

public class BezierPath extends Spline {

    private final Vector3 start = new Vector3(0, 0, 0);
    private final Vector3 end = new Vector3(0, 0, 0);
    /**
     * Control points between start and end. The array length is fixed for the object's lifetime,
     * so setControl and getControl indexes must stay below getControlCount().
     */
    private final Vector3[] beziers;
    /**
     * Fast-mode chain with one CurvedPath per control point, built lazily by setSplits and
     * reallocated only when its length no longer matches beziers.
     */
    private CurvedPath[] splitCurvedPaths = null;
    /**
     * With two or more controls, splitLengths[i] holds the accumulated length of all splits before
     * split i, so entry 0 is 0.
     */
    private float [] splitLengths = null;
    /**
     * Total length of the chain; it is not updated for a single control point, and in that case
     * curveBezierFast never reads it.
     */
    private float splitLength = 0;
    private boolean fast = false;
    /**
     * Scratch vectors reused by setSplits so that rebuilding the chain doesn't allocate per split.
     */
    private final Vector3 vecScratch = new Vector3();
    private final Vector3 vecSplitEndScratch = new Vector3();

    public BezierPath( float startX, float startY, float startZ, float endX, float endY, float endZ, float[] bezierPoints, boolean fast )
    {
        // At least one full x,y,z triple is needed. Only whole triples become control points, so 7
        // floats give 2 points and the 7th value is ignored.
        if(bezierPoints == null || bezierPoints.length < 3)
        {
            throw new RuntimeException("Tried to create a BezierPath with no control points.");
        }

        setStart( startX, startY, startZ );
        setEnd( endX, endY, endZ );
        beziers = new Vector3[bezierPoints.length / 3];

        int bezierIndex = 0;
        for( int index = 0; index < bezierPoints.length; index += 3 )
        {
            if( index % 3 != 0 || index + 3 <= bezierPoints.length )
            {
                beziers[bezierIndex] = new Vector3( bezierPoints[index], bezierPoints[index + 1], bezierPoints[index + 2] );
                bezierIndex += 1;
            }
            else
            {
                break;
            }
        }

        this.fast = fast;
    }

    /**
     * Creates controlPointCount fresh control points to be placed with setControl; start and end
     * keep their initial zero coordinates until setStart and setEnd are called.
     */
    public BezierPath(int controlPointCount, boolean fast)
    {
        beziers = new Vector3[controlPointCount];
        for(int index = 0; index < controlPointCount; index++)
        {
            beziers[index] = new Vector3();
        }
        this.fast = fast;
    }

    public BezierPath( Vector3 start, Vector3 end, Vector3[] controlPoints, boolean fast )
    {
        if( controlPoints == null || controlPoints.length < 1 )
        {
            throw new RuntimeException("Tried to create a BezierPath with no control points.");
        }

        setStart( start.x, start.y, start.z );
        setEnd( end.x, end.y, end.z );

        beziers = new Vector3[controlPoints.length];
        for( int cpIndex = 0; cpIndex < controlPoints.length; cpIndex++ )
        {
            beziers[cpIndex] = new Vector3(controlPoints[cpIndex]);
        }

        this.fast = fast;
    }

    public void setStart( float x, float y, float z )
    {
        start.set( x, y, z );
        dirty = true;
    }

    @Override
    public void getStart( Vector3 startOut )
    {
        startOut.set( start );
    }

    /** Use getStart(Vector3) instead, writing into a caller-owned Vector3. */
    @Deprecated
    public Vector3 getStart()
    {
        // Returns the field itself, so changing it directly does not set dirty and a fast path
        // keeps its old splits.
        return start;
    }

    public void setEnd(float x, float y, float z)
    {
        end.set( x, y, z );
        dirty = true;
    }

    @Deprecated
    public Vector3 getEnd()
    {
        return end;
    }

    @Override
    public void getEnd(Vector3 endOut)
    {
        endOut.set( end );
    }

    public void setControl( int index, float x, float y, float z )
    {
        // index is not range-checked; anything outside 0..getControlCount()-1 throws
        // ArrayIndexOutOfBoundsException.
        beziers[index].set( x, y, z );
        dirty = true;
    }

    @Override
    public void getControl(int index, Vector3 controlOut)
    {
        controlOut.set( beziers[index] );
    }

    @Override
    public int getControlCount()
    {
        return beziers.length;
    }

    public Vector3 solveForOffset( float t )
    {
        // Allocates a new result vector on every call; the two-argument overload avoids this in
        // loops.
        Vector3 vecResult = new Vector3();
        solveForOffset( t, vecResult );
        return vecResult;
    }

    @Override
    public void solveForOffset(float t, Vector3 offsetOut)
    {
        // Passing null for the tangent makes both evaluators skip writing it, though the slow one
        // still builds a throwaway tangent internally.
        if(fast)
        {
            curveBezierFast(offsetOut, null, t);
        }
        else
        {
            curveBezier(offsetOut, null, t, start, beziers, end);
        }
    }

    public Vector3 tangentAtOffset( float t )
    {
        Vector3 vecTangent = new Vector3();
        tangentAtOffset( t, vecTangent );
        return vecTangent;
    }

    @Override
    public void tangentAtOffset(float t, Vector3 tangentOut)
    {
        if(fast)
        {
            curveBezierFast(null, tangentOut, t);
        }
        else
        {
            curveBezier(null, tangentOut, t, start, beziers, end);
        }
    }

    /**
     * Computes both results in one pass, which in slow mode avoids running the recursion twice.
     */
    public void solveForOffsetAndTangent(float t, Vector3 offsetOut, Vector3 tangentOut)
    {
        if( fast )
        {
            curveBezierFast( offsetOut, tangentOut, t );
        }
        else
        {
            curveBezier( offsetOut, tangentOut, t, start, beziers, end );
        }
    }

    @Override
    protected void update()
    {
        // Splits are rebuilt before super.update() so the chain reflects the latest start, end and
        // control points; slow mode never uses them.
        if(fast && dirty)
        {
            setSplits();
        }
        super.update();
    }

    // Recursive de Casteljau evaluation: each level reduces the control point count by one.
    private void curveBezier( Vector3 offsetOut, Vector3 tangentOut, float t, Vector3 start, Vector3[] controlPoints, Vector3 end )
    {
        // Returns without writing when there is nothing to fill or an input is missing. An empty
        // control array also falls through both branches below and leaves the outputs unchanged.
        if((offsetOut==null && tangentOut==null) || start==null || controlPoints==null || end==null)
        {
            return;
        }

        // t is clamped to 0..1 at every recursion level, but only the first clamp can change it.
        if( t < 0 )
        {
            t = 0;
        }

        if( t > 1 )
        {
            t = 1;
        }

        // Base case with three points A=start, C=control, B=end: offset becomes lerp(A,C,t),
        // tangent becomes lerp(C,B,t), and the point is interpolated between them. Example:
        // A=(0,0,0), C=(2,2,0), B=(4,0,0) and t=0.5 give (1,1,0) and (3,1,0), so the point is
        // (2,1,0) and the tangent direction is (1,0,0).
        if( controlPoints.length == 1 )
        {
            // Missing outputs get temporaries because the base case needs both vectors to compute
            // the point.
            if(offsetOut==null){offsetOut = new Vector3();}
            if(tangentOut==null){tangentOut = new Vector3();}

            offsetOut.set(controlPoints[0]);
            tangentOut.set(controlPoints[0]);

            offsetOut.subtract(start);
            tangentOut.subtract(end);

            offsetOut.multiply(t);
            tangentOut.multiply(1-t);

            offsetOut.add(start);
            tangentOut.add(end);

            // tangentOut now holds the difference between the two interpolated points. It is
            // scaled by t onto offsetOut before being normalized, so normalize must come last.
            tangentOut.subtract(offsetOut);
            Vector3 vecStep = new Vector3(tangentOut);
            vecStep.multiply(t);
            offsetOut.add(vecStep);
            tangentOut.normalize();

        }
        else if( controlPoints.length > 1 )
        {
            // Each level interpolates every neighbouring pair of the start, controls, end sequence
            // at t. n controls become n-1 controls plus a new start and end, so the recursion
            // reaches one control after n-1 levels.
            Vector3[] controlPointsD = new Vector3[controlPoints.length - 1];
            Vector3 vecStartD = new Vector3( controlPoints[0] );
            Vector3 vecEndD = new Vector3( end );

            vecStartD.subtract( start );
            vecEndD.subtract( controlPoints[controlPoints.length - 1] );

            vecStartD.multiply( t );
            vecEndD.multiply( t );

            vecStartD.add( start );
            vecEndD.add( controlPoints[controlPoints.length - 1] );

            for( int index = 0; index < controlPointsD.length; index++ )
            {
                controlPointsD[index] = new Vector3( controlPoints[index + 1] );
                controlPointsD[index].subtract( controlPoints[index] );
                controlPointsD[index].multiply( t );
                controlPointsD[index].add( controlPoints[index] );
            }

            curveBezier(offsetOut, tangentOut, t, vecStartD, controlPointsD, vecEndD);
        }
    }

    private void curveBezierFast( Vector3 offsetOut, Vector3 tangentOut, float t )
    {
        if( offsetOut==null && tangentOut==null )
        {
            return;
        }

        // Calling update() here keeps the chain current after any setter; without it
        // splitCurvedPaths could be stale or still null.
        update();

        t = Utility.clamp( t, 0f, 1f );

        if( beziers.length == 1 )
        {
            if(offsetOut!=null)
            {
                splitCurvedPaths[0].solveForOffset( t, offsetOut );
            }
            if(tangentOut!=null)
            {
                splitCurvedPaths[0].tangentAtOffset( t, tangentOut );
            }
            return;
        }

        // t becomes a distance along the whole chain. For example, split lengths 2, 3 and 5 give
        // splitLengths {0, 2, 5} and a total of 10, so t=0.6 becomes 6.
        t = t * splitLength;

        for( int splitIndex = 0; splitIndex < splitLengths.length; splitIndex++ )
        {
            float nextSplitLength = splitLength;
            if( splitIndex < (splitLengths.length - 1) )
            {
                nextSplitLength = splitLengths[splitIndex + 1];
            }

            // Neighbouring ranges share endpoints, so a distance exactly on a boundary goes to the
            // earlier split with local offset 1.
            if( t >= splitLengths[splitIndex] && t <= nextSplitLength )
            {
                // Convert the distance along the whole path into an offset within this split.
                if(splitIndex==0)
                {
                    // Split 0 starts at distance 0, so only the division by its end is needed.
                    t = t / (splitLengths.length==splitIndex+1 ? splitLength : splitLengths[splitIndex+1]);
                }
                else
                {
                    // Continuing the example, 6 lies in split 2, which covers 5..10, so its local
                    // offset is (6-5)/5 = 0.2; within a split the mapping is linear.
                    t = (t - splitLengths[splitIndex]) / ((splitLengths.length==splitIndex+1 ? splitLength : splitLengths[splitIndex+1]) - splitLengths[splitIndex]);
                }

                if(offsetOut!=null){splitCurvedPaths[splitIndex].solveForOffset( t, offsetOut );}
                if(tangentOut!=null){splitCurvedPaths[splitIndex].tangentAtOffset( t, tangentOut );}
                return;
            }
        }
    }

    // Splits the path into quadratic curves joined at the midpoints between neighbouring control points.
    private void setSplits()
    {
        // Arrays are reallocated only when the control count changes; otherwise the existing
        // CurvedPath objects are updated in place.
        if(splitCurvedPaths==null || splitCurvedPaths.length!=beziers.length)
        {
            splitCurvedPaths = new CurvedPath[beziers.length];
            splitLengths = new float[beziers.length];
        }

        // With one control the chain is a single curve from start to end. splitLength and
        // splitLengths are left alone because curveBezierFast uses this split directly.
        if(beziers.length == 1)
        {
            setSplitCurvedPathsForIndex( 0, start, end, beziers[0] );
            splitCurvedPaths[0] = new CurvedPath( start, end, beziers[0] );
            return;
        }

        splitLength = 0;

        for(int index=0; index < splitCurvedPaths.length-1; index++)
        {
            // Each split ends at the midpoint between its control and the next one. Example:
            // controls (0,0,0), (2,0,0) and (2,2,0) give splits start→(1,0,0), (1,0,0)→(2,1,0) and
            // (2,1,0)→end, each bent by its own control.
            vecSplitEndScratch.set(beziers[index+1]);
            vecSplitEndScratch.subtract(beziers[index]);
            vecSplitEndScratch.multiply(0.5f);
            vecSplitEndScratch.add(beziers[index]);

            if( index == 0 )
            {
                splitLengths[index] = 0;
                setSplitCurvedPathsForIndex( index, start, vecSplitEndScratch, beziers[index] );
            }
            else
            {
                // This entry is recorded before the split's own length is added, so it is the
                // distance at which the split starts. The split begins where the previous one
                // ended, which keeps the chain continuous.
                splitLengths[index] = splitLength;
                splitCurvedPaths[index-1].getEnd(vecScratch);
                setSplitCurvedPathsForIndex( index, vecScratch, vecSplitEndScratch, beziers[index] );
            }

            splitLength += splitCurvedPaths[index].getLength();
        }

        // The last entry is set before the final split's length is added, so it is the last
        // split's starting distance.
        splitLengths[splitLengths.length-1] = splitLength;

        // The final split runs from the previous split's end, the midpoint of the last two
        // controls, to the path end.
        splitCurvedPaths[splitCurvedPaths.length-2].getEnd(vecScratch);
        int lastSplitIndex = splitCurvedPaths.length - 1;
        setSplitCurvedPathsForIndex( lastSplitIndex, vecScratch, end, beziers[beziers.length-1] );
        splitLength += splitCurvedPaths[splitCurvedPaths.length-1].getLength();
    }

    private void setSplitCurvedPathsForIndex(int splitIndex, Vector3 start, Vector3 end, Vector3 bezier)
    {
        // Reusing existing CurvedPath objects avoids allocation on each rebuild; a new one is
        // created only for an empty slot after the arrays are allocated.
        if( splitCurvedPaths[splitIndex] == null )
        {
            splitCurvedPaths[splitIndex] = new CurvedPath( start, end, bezier );
        }
        else
        {
            CurvedPath splitCurvedPath = splitCurvedPaths[splitIndex];
            splitCurvedPath.setStart( start.x, start.y, start.z );
            splitCurvedPath.setEnd( end.x, end.y, end.z );
            splitCurvedPath.setBezier( bezier.x, bezier.y, bezier.z );
        }
    }

}
