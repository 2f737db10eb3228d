package valrarix._engine30;

import android.text.TextUtils;

/*
 * This class represents some kind of "thing" in a 3-dimensional world.
 * It doesn't have any definitive size or shape, as it's sort of just an
 * abstract object. The general idea is to have a base class that other
 * classes can extend to make useful objects.
 *
 * To get something on the screen you'd give it a meshName and a shaderName.
 */
public class Thing {
    //These are usually null and unused, but if you want a thing to render
    //particle systems or other additional things, you can set these up.
    public ParticleSystem particleSystem;
    public Vector3 particleSystemOffset = null;

    public RenderAdditions renderAdditions = null;
    /**
     * This is a non-static inner class, so creating one needs an enclosing Thing instance.
     */
    public abstract class RenderAdditions {
        public abstract void renderAdditions(RenderManager rm, ShaderProgram sp);
    }

    //optional name of a target related to this thing
    public String targetName;

    public ThingManager owner;   //the owner of this thing. Usually a ThingManager.
    private boolean deleteMe = false;   //you should never update or render this thing if it gets marked for deletion
    protected boolean hidden = false; //hide this thing for a while.
    protected boolean vis_isVisible = true; //result after checking visibility
    //Width of the thing when creating its visibility box. Basically its width in
    // world units around its origin. A value of zero makes this object always visible.
    public float vis_width = 3;
    public boolean touch_isTouchable = false;       //check against touches?
    public Vector3 touch_touchOffset = null;        //optional offset for getting the touch center, relative to origin
    protected Vector4 touch_screenPos = null;       //position of the touch
    public float touch_radius = 0.1f;               //touch radius of the thing

    //used for checking visibility, among other things.
    private final Vector3 scratchVector3 = new Vector3();
    protected Vector4 _visScratch = new Vector4(); //for other expensive stuff
    private Matrix4 scratchMatrix4 = null;  //super scratch for matrices
    private Vector3 scratchForward = null;
    private Vector3 scratchNormal = null;   //scratch for orientation
    private Vector4 scratchVector4 = null;  //scratch for orientation

    //generic general purpose stuff
    public Vector3 origin = new Vector3(0,0,0);
    public Vector3 scale = new Vector3(1,1,1);
    /**
     * The angle is stored in a, in degrees, and the axis in x, y, z. An angle of 0 means no
     * rotation.
     */
    public Vector4 angles = new Vector4(0,0,1,0); //rotation for this object
    public Vector3 velocity = null;     //if null, then this object doesn't move.
    public float sTimeElapsed = 0; //elapsed time since existence
    /**
     * The thing is deleted once sTimeElapsed passes sLifetime.
     */
    public float sLifetime = 0;    //lifetime. 0 for infinite.

    public AnimPlayer anim = null;
    public String meshName = null;
    public String texName = null;
    public String shaderName = null;

    /*
        Prepares this object for deletion. By default, this just nulls the owner.
        Anything extra you want to do here will probably require a super.onDelete()
        call inside the method.
     */
    public void onDelete(){
        // This does not mark the thing as deleted. Only delete() sets that flag.
        owner = null;
    }

    //hidden manipulation methods to help with efficiency
    public void setHidden(boolean hide){
        hidden = hide;
    }
    //could be hidden, or not visible
    public boolean isCurrentlyVisible(){ return vis_isVisible && !hidden; }
    public void updateIfVisible(float t){
        // Hidden or culled things do not advance sTimeElapsed, so their lifetime pauses while they
        // are off-screen.
        if (vis_isVisible && !hidden){ update(t); }
    }
    //main update method. Adjusts this object in 3d space based on its velocity + elapsed time.
    public void update(float t){
        //update elapsed time
        sTimeElapsed += t;
        // Only flags the thing. The rest of this update still runs this step.
        if (sLifetime > 0 && sTimeElapsed > sLifetime){ delete(); }

        //apply velocity
        if (velocity != null){ origin.add(velocity.x * t, velocity.y * t, velocity.z * t); }

        //update things
        if (anim != null){ anim.update(t); }
        if (particleSystem != null){ particleSystem.update(t); }
    }

    /*
     * Call this method to delete the thing, and anything it contains.
     * It will not be rendered or updated anymore. What this actually does
     * is mark this thing for deletion and delete its particle system.
     */
    public void delete(){
        // The thing is not removed from any list here. renderIfVisible skips it from now on.
        deleteMe = true;
        if (particleSystem != null){ particleSystem.delete(); }
    }
    public boolean isDeleted(){
        return deleteMe;
    }

    //Used for efficiency if we have to check a group of things. :)
    protected void saveTouchPosition(RenderManager rm){
        // Allocated lazily. Until the first touchable render, checkTouch ignores this thing.
        if (touch_screenPos == null){ touch_screenPos = new Vector4(); }
        if (touch_touchOffset != null){
            // w is 1 so the offset is treated as a point, moved together with the origin.
            touch_screenPos.set(touch_touchOffset, 1.0f);
        }
        else{
            touch_screenPos.set(0,0,0,1);
        }

        rm.transformVec4(touch_screenPos, touch_screenPos);
        // A point with w at or below zero lies behind the camera, so it is parked at -999, far
        // outside the screen, and no touch can reach it.
        if (touch_screenPos.a > 0){ touch_screenPos.divide(touch_screenPos.a); }
        else{ touch_screenPos.set(-999,-999,-999,1); }
    }
    //checks a touch against the saved screen position, and calls onTouch() if engaged
    public boolean checkTouch(float touchX, float touchY, float aspectRatio, boolean doEngage, int ORIENTATION){
        boolean isIntersecting = false;
        if (touch_isTouchable && touch_screenPos != null){
            // A hidden thing never intersects, and onTouch is not called even when doEngage is
            // set.
            if (hidden){ return false; } //disregard hidden objs

            float xDiff = touchX - touch_screenPos.x;
            float yDiff = touchY - touch_screenPos.y;
            // Scales the difference along the longer screen axis so the touch radius is the same
            // in both directions. With aspect 2, a y difference of 0.1 counts as 0.05.
            if (aspectRatio > 1){ yDiff /= aspectRatio; }
            else{ xDiff *= aspectRatio; }
            float radToThis = Vector3.distanceBetween(0,0,0, xDiff, yDiff, 0);
            if (radToThis < touch_radius) isIntersecting = true;

            //do it
            if (isIntersecting && doEngage){
                // Strength is 1 at the center and falls to 0 at the radius. With radius 0.1 and
                // distance 0.025, strength is 0.75.
                float strength = 1 - (radToThis / touch_radius);
                // The offsets point from the touch to this thing's screen center.
                onTouch(touch_screenPos.x - touchX, touch_screenPos.y - touchY, strength, ORIENTATION);
            }
        }
        return isIntersecting;
    }
    protected void onTouch(float fromX, float fromY, float strength, int ORIENTATION){  }

    public void checkVisibility(Matrix4 viewProjMatrix){
        if (vis_width == 0){
            vis_isVisible = true;
            return;
        }

        //Account for all transforms placed onto this object and transform our origin.
        _visScratch.set(origin, 1.0f);
        Matrix4.vec4Multiply(_visScratch, _visScratch, viewProjMatrix);

        //Once it's fully transformed, the x and y will be within [-w, w] for the object to be on-screen.
        //Instead of multiplying by w, it's cheaper to multiply our inverse w by the other coords.
        float w = 1.0f / _visScratch.a;
        // After this, x and y are in normalized device coordinates, where the screen spans [-1,
        // 1].
        _visScratch.multiply(w);

        //Multiply vis_width by w for a visibility box of [-1 - something, 1 + something]
        float boxScale = vis_width * scale.largestAxisExtent() * w;
        float lowMax = -1 - boxScale;
        float hiMax = 1 + boxScale;

        // Only x and y are tested, so depth never culls a thing.
        if (_visScratch.x > lowMax && _visScratch.x < hiMax &&
            _visScratch.y > lowMax && _visScratch.y < hiMax){
            vis_isVisible = true;
        }
        else{ vis_isVisible = false; }
    }

    //Gets a transform matrix for a tag on a mesh based on the gl transformation matrices.
    //*WARNING* The resulting Matrix4 creates actual new objects. Use the ref methods if you don't like that.
    protected Matrix4 getTransformForTag(String tagName, Mesh mesh, AnimPlayer anim){
        // These overloads default alignWithDirection to true.
        return getTransformForTag(tagName, mesh, anim, true, null, null, null);
    }
    protected Matrix4 getTransformForTag(String tagName, Mesh mesh, AnimPlayer anim, boolean alignWithDirection){
        return getTransformForTag(tagName, mesh, anim, alignWithDirection, null, null, null);
    }
    protected Matrix4 getTransformForTag(String tagName, Mesh mesh, AnimPlayer anim, Vector3 tPos, Vector4 tRot, Vector3 tSca){
        return getTransformForTag(tagName, mesh, anim, true, tPos, tRot, tSca);
    }
    protected Matrix4 getTransformForTag(String tagName, Mesh mesh, AnimPlayer anim, boolean alignWithDirection, Vector3 tPos, Vector4 tRot, Vector3 tSca){
        //create the final version. If nulls are passed in, this just does the same thing as getting the tag directly from the mesh.
        Matrix4 finalMat = new Matrix4();
        getTransformForTag(finalMat, tagName, mesh, anim, alignWithDirection, tPos, tRot, tSca);
        return finalMat;
    }
    //This method is faster because it passes in a reference to build the matrix into.
    //You should use this method instead of the ones returning a new matrix if you actually want a matrix. :)
    protected void getTransformForTag(Matrix4 final_ref, String tagName, Mesh mesh, AnimPlayer anim){
        getTransformForTag(final_ref, tagName, mesh, anim, true, null, null, null);
    }
    protected void getTransformForTag(Matrix4 final_ref, String tagName, Mesh mesh, AnimPlayer anim, boolean alignWithDirection){
        getTransformForTag(final_ref, tagName, mesh, anim, alignWithDirection, null, null, null);
    }
    protected void getTransformForTag(Matrix4 final_ref, String tagName, Mesh mesh, AnimPlayer anim, Vector3 tPos, Vector4 tRot, Vector3 tSca){
        getTransformForTag(final_ref, tagName, mesh, anim, true, tPos, tRot, tSca);
    }
    protected void getTransformForTag(Matrix4 final_ref, String tagName, Mesh mesh, AnimPlayer anim, boolean alignWithDirection, Vector3 tPos, Vector4 tRot, Vector3 tSca){
        //make sure we have everything
        if (TextUtils.isEmpty(tagName) || mesh == null || final_ref == null) { return; }
        Mesh.Tag tag = mesh.getTag(tagName);

        //assure that scratches are good and exist
        if (scratchMatrix4 == null){ scratchMatrix4 = new Matrix4(); }
        if (scratchForward == null){ scratchForward = new Vector3(); }
        if (scratchNormal == null){ scratchNormal = new Vector3(); }
        if (scratchVector4 == null){ scratchVector4 = new Vector4(); } //make sure we have this, lazy style

        //Auto setup: setup sca/rot/pos methodology
        if (tPos != null || tRot != null || tSca != null) {
            //order of operations...rotate first, then scale, then move

            if (tRot != null && tRot.a != 0) {
                // A missing or zero-angle rotation starts from identity. Scale and translate are
                // then applied in the same order as setMatrices.
                final_ref.createRotation(tRot.a, tRot.x, tRot.y, tRot.z);
            } else final_ref.setIdentity();

            if (tSca != null){ final_ref.scale(tSca.x, tSca.y, tSca.z); }
            if (tPos != null){ final_ref.translate(tPos.x, tPos.y, tPos.z); }
        }
        else{
            final_ref.setIdentity(); //this will be our initial matrix
        }

        //apply the final transformations on top
        if (alignWithDirection){
            //get direction and orientation, and create a matrix to then get the forward vector
            if (anim != null){
                tag.getForward(scratchForward, anim.getCurrentFrame(), anim.getBlendFrame(), anim.getBlendFrameAmount());
                tag.getNormal(scratchNormal, anim.getCurrentFrame(), anim.getBlendFrame(), anim.getBlendFrameAmount());
            }
            else{
                tag.getForward(scratchForward, 0);
                tag.getNormal(scratchNormal, 0);
            }
            // The cross product gives the third axis that fromAxes needs along with forward and
            // normal.
            Vector3.crossProduct(scratchVector3, scratchForward, scratchNormal); //we would need this to make the full orientation matrix

            //create the matrix and get the axis out of it
            Quaternion.fromAxes(scratchVector4, scratchVector3, scratchForward, scratchNormal); //final rotation quaternion
            Quaternion.toAxisAngle(scratchVector4, scratchVector4); //final rot angle
            // toAxisAngle gives radians, and createRotation takes degrees.
            scratchVector4.a = (float)Math.toDegrees(scratchVector4.a); //gl uses degrees always
            if (scratchVector4.a != 0){ scratchMatrix4.createRotation(scratchVector4.a, scratchVector4.x, scratchVector4.y, scratchVector4.z); }
            else{ scratchMatrix4.setIdentity(); }
        }
        else{ scratchMatrix4.setIdentity(); }

        //construct the final matrix (scratch)
        //move to correct spot
        if (anim != null){ tag.getPosition(scratchForward, anim.getCurrentFrame(), anim.getBlendFrame(), anim.getBlendFrameAmount()); }
        else{ tag.getPosition(scratchForward, 0); }
        // scratchForward is reused here to hold the tag position, because its forward value has
        // already been used in the rotation.
        scratchMatrix4.translate(scratchForward.x, scratchForward.y, scratchForward.z);

        //apply the tag transform in-place
        Matrix4.matrixMultiply(final_ref, scratchMatrix4, final_ref);

        //remember we apply from the last to the first, so the origin/scale/angles should be following the angles/direction diff
        if (angles.a != 0){ scratchMatrix4.createRotation(angles.a, angles.x, angles.y, angles.z); }
        else{ scratchMatrix4.setIdentity(); } //make sure

        //apply scale and translate, premade values for globals
        scratchMatrix4.scale(scale.x, scale.y, scale.z);
        scratchMatrix4.translate(origin.x, origin.y, origin.z);

        //apply this object's own transform in-place
        Matrix4.matrixMultiply(final_ref, scratchMatrix4, final_ref);
    }

    public void renderIfVisible(RenderManager rm){
        if (!vis_isVisible) { return; }
        if (hidden) { return; }
        if (deleteMe) { return; }

        //ok now render
        render(rm);
    }

    /*
        Attempts to render a particle system on this object.
     */
    protected void renderParticles(RenderManager rm, ParticleSystem ps, Vector3 offset){
        renderParticles(rm, ps, offset, null);
    }
    protected void renderParticles(RenderManager rm, ParticleSystem ps, Vector3 offset, Vector3 velocity){
        if (ps == null){ return; }
        if (offset != null){
            ps.render(rm, origin.x + offset.x, origin.y + offset.y, origin.z + offset.z, velocity);
        }
        else{ ps.render(rm, origin, velocity); }
    }

    /*
        Renders a mesh with this object's properties. The app should be certain that everything
        given is set up properly.
     */
    protected void renderMesh(RenderManager rm, String texMesh, String texTex, String shaderName, AnimPlayer anim){
        //convenience auto set
        renderMesh(rm, texMesh, texTex, shaderName, anim, null, null);
    }
    protected void renderMesh(RenderManager rm, String texMesh, String texTex, String shaderName, AnimPlayer anim, Matrix4 finalMat4){
        renderMesh(rm, texMesh, texTex, shaderName, anim, finalMat4, null);
    }
    protected void renderMesh(RenderManager rm, String texMesh, String texTex, String shaderName, AnimPlayer anim, RenderAdditions rmAdditions){
        renderMesh(rm, texMesh, texTex, shaderName, anim, null, rmAdditions);
    }
    protected void renderMesh(RenderManager rm, String texMesh, String texTex, String shaderName, AnimPlayer anim, Matrix4 finalMat4, RenderAdditions rmAdditions){
        Mesh mesh = rm.meshManager.getMeshByName(texMesh);
        ShaderProgram shaderProgram = rm.shaderManager.getProgram(shaderName);

        //install the program
        rm.bind(shaderProgram);

        //set the texture stuff
        setMatrices(rm, finalMat4);
        // No texture is bound when texName is null. The shader then samples whatever is already
        // bound.
        if (texTex != null) {
            //Mesh textures are put into sampler 15
            shaderProgram.setSample(ShaderProgram.ARG_SAMPLE_DIFFUSE, 0);
            rm.texManager.bindTextureID(texTex);
        }

        //additional stuff for unique shader executions or other rendering things
        if (rmAdditions != null) rmAdditions.renderAdditions(rm, shaderProgram);

        //update the MVP and normal matrices for the vertex shader
        rm.bindTransforms();

        //if we have touch information, save it
        if (touch_isTouchable){ saveTouchPosition(rm); }

        //render
        if (anim != null){
            // Skinning is used when the animation has bones. Otherwise two frames are blended.
            if (anim.getBufferNumBones() > 0){ mesh.renderSkinned(shaderProgram, anim); }
            else{ mesh.renderFrameBlend(shaderProgram, anim.getCurrentFrame(), anim.getBlendFrame(), anim.getBlendFrameAmount()); }
        }
        else{ mesh.render(shaderProgram); }
    }

    //Override this with your own rendering tasks for this thing, to do it manually.
    public void render(RenderManager rm){
        // Particles render before the mesh, and they render even when there is no mesh or shader.
        if (particleSystem != null){ renderParticles(rm, particleSystem, particleSystemOffset); }

        //check if we should bother with this
        if (meshName != null && shaderName != null){
            // The mesh renders only when both meshName and shaderName are set. texName may be
            // null.
            renderMesh(rm, meshName, texName, shaderName, anim, renderAdditions);
        }
    }

    //Reload mesh, texture and particle data for this object
    public void reload(RenderManager rm){
        // Each resource is reloaded only if its name or system is set.
        if (meshName != null){ rm.meshManager.createMeshFromFile(meshName); }
        if (texName != null){ rm.texManager.loadTextureFromPath(texName); }
        if (particleSystem != null){ particleSystem.reload(rm); }
    }

    //apply things to the final model matrix
    protected void setMatrices(RenderManager rm){
        // A zero angle skips the rotation call and leaves the axis unused.
        if (angles.a != 0){
            rm.matModelCreateRotation(angles.a, angles.x, angles.y, angles.z);
        }
        else{ rm.matModelIdentity(); }
        // The order is rotate, then scale, then translate, which matches getTransformForTag.
        rm.matModelScale(scale.x, scale.y, scale.z);
        rm.matModelTranslate(origin.x, origin.y, origin.z);
    }
    protected void setMatrices(RenderManager rm, Matrix4 finalMat4){
        //Matrix override support: sets the final model matrix directly to this pre-made matrix.
        if (finalMat4 == null) { setMatrices(rm); }
        else{ rm.matModelSet(finalMat4); }
    }

    //sets orientation using the normal and forward direction vectors
    public void setOrientation(Vector3 forward, Vector3 normal){
        //setup the rotation matrix to get at this angle and axis
        Vector3.crossProduct(scratchVector3, forward, normal);
        // angles briefly holds a quaternion here and is overwritten with axis-angle in degrees by
        // the next call.
        Quaternion.fromAxes(angles, scratchVector3, forward, normal);
        setOrientation(angles);
    }
    public void setOrientation(Vector4 rotation_angleAxis){
        //actually set angle here...letting that matrix work for this object as well
        Quaternion.toAxisAngle(angles, rotation_angleAxis);
        angles.a = (float)Math.toDegrees(angles.a); //gl uses degrees for all angles
    }
}
