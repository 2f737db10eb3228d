/*
 * Plays a range of frames over a fixed duration, turning elapsed seconds into a current frame, a
 * neighbouring blend frame and a blend amount, in either direction, looping or once. The caller
 * drives it by calling update with a time step. setBones may be called first to pair base-mesh
 * bones with animated bones by name; after that, each update slerps and mixes the bone data into
 * two float arrays exposed as FloatBuffers. Callbacks registered per frame number fire from update
 * when the current frame changes to that number. setPercentageComplete and randomizeCurrentFrame
 * reposition playback by setting the elapsed time and re-running update.
 */
package valrarix._engine30;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.LinkedList;

/////////////////////////////////////////////////////////////////////////////////////////////////

public class AnimPlayer
{
   /**
    * Receives the frame just reached, the elapsed seconds and elapsed time divided by duration.
    * That fraction can dip below 0 just after a loop wraps and exceeds 1 once a one-shot animation
    * has ended.
    */
   public interface Callback {
      void onAnimProgress(int frame, float sTimeElapsed, float fraction);
   }

   private int frameFirst = 0;
   private int frameCurrent = 0;
   private int frameBlend = 0;
   private int frameLast = 19;
   private float frameBlendAmount = 0.0f;
   /**
    * Count of intervals between frameFirst and frameLast (their difference), set by the
    * constructor; update uses it to scale the fraction of duration elapsed into a frame offset.
    */
   private int numFrames = 20;

   private float sTimeElapsed = 0.0f; // seconds since the animation started
   private float sDuration = 1.0f;  // seconds for complete animation
   private boolean isLooping = true;
   private int timesCompleted = 0;
   private boolean playReversed = false;
   private boolean isPaused = false;

   /**
    * Bones of the base mesh, in the order the output arrays use; after setBones, animBones is
    * index-aligned with this array.
    */
   private Mesh.Tag[] animBaseBones = null;
   private Mesh.Tag[] animBones = null;
   /**
    * Four floats per bone, rewritten by updateBones; they stay all zero until an update runs after
    * setBones.
    */
   private float[] animCurrentQuat = null;
   private float[] animCurrentPos = null;

   /**
    * These wrap the two arrays above, so readers of the buffers see each update without any
    * copying.
    */
   private FloatBuffer animCurrentQuatBuffer = null;
   private FloatBuffer animCurrentPosBuffer = null;

   /**
    * Maps a frame number to the callbacks for that frame; a list is created on the first add and
    * stays in the map even when emptied.
    */
   private HashMap<Integer, LinkedList<Callback>> listeners = new HashMap<>();

   public AnimPlayer( int frameFirst, int frameLast, float duration, boolean isLooping ) {
      this( frameFirst, frameLast, duration, isLooping, false );
   }

   public AnimPlayer( int frameFirst, int frameLast, float duration, boolean isLooping, boolean playReversed ) {
      this.frameFirst = frameFirst;
      this.frameLast = frameLast;
      sDuration = duration;
      this.isLooping = isLooping;
      this.playReversed = playReversed;

      // For example, frames 10..30 give 20 intervals; a single-frame range gives 0, which is
      // raised to 1 so half_frame_time below stays finite.
      numFrames = this.frameLast - this.frameFirst;
      if( numFrames == 0 ) numFrames = 1;  // just hold first frame

      // Non-positive durations are raised to 0.01 s, since update and getPercentageComplete divide
      // by sDuration.
      if( sDuration <= 0.0f ) {
         SysLog.writeV("AnimPlayer WARNING: Duration shouldn't be zero, setting to 0.01f");
         sDuration = 0.01f;
      }

      // This is half the time spent on one frame. For example, a duration of 1 s over 20 intervals
      // gives 0.025 s. It is computed after the duration clamp above.
      half_frame_time = (sDuration/numFrames)*.5f;

      reset();
   }

   public void setBones(final Mesh baseMesh, final Mesh animMesh) {
      setBones(baseMesh.getTagList("bn_", false), animMesh.getTagList("bn_", false));
   }

   public void setBones(final Mesh.Data baseModel, final Mesh.Data animModel) {
      setBones(Mesh.getTagList(baseModel.tags, "bn_", false), Mesh.getTagList(animModel.tags, "bn_", false));
   }

   /**
    * Builds animBones index-aligned with baseBones by exact name match; animated bones with no
    * base counterpart are ignored. A base bone with no match gets a dummy that repeats its bind
    * position and orientation for every frame, so the output keeps one slot per base bone. When a
    * dummy is needed, animBones must be non-empty, because its frame count comes from the first
    * element.
    */
   public void setBones(final Mesh.Tag[] baseBones, final Mesh.Tag[] animBones) {
      this.animBaseBones = baseBones;
      this.animBones = new Mesh.Tag[ this.animBaseBones.length ];
      for( int a = 0; a < this.animBaseBones.length; a++ ) {
         this.animBones[ a ] = null;
         String name = this.animBaseBones[a].getName();
         for( int b = 0; b < animBones.length; b++ ) {
            // Stops at the first match, so when names are duplicated only the earliest animated
            // bone is used.
            if( animBones[ b ].getName().contentEquals( name ) ) {
               this.animBones[a] = animBones[b];
               break;
            }
         }

         if( this.animBones[a] == null ) {
            // add a dummy bone matching the bind pose
            SysLog.writeV("AnimPlayer creating missing bone " + name);
            final Mesh.Tag bone = this.animBaseBones[a];
            final Vector3 pos = bone.getPosition();
            final Vector3 norm_fwd = bone.getForward();
            final Vector3 norm_up = bone.getNormal();
            final int numFrames = animBones[0].numFrames;
            Mesh.Tag dummyBone = new Mesh.Tag(numFrames);
            dummyBone.setName(bone.getName());
            for( int i=0; i<numFrames; i++ ) {
               dummyBone.addPosition( pos.x, pos.y, pos.z, i );
               dummyBone.addNormForward( norm_fwd.x, norm_fwd.y, norm_fwd.z, i );
               dummyBone.addNormUp( norm_up.x, norm_up.y, norm_up.z, i );
            }
            this.animBones[a] = dummyBone;
         }
      }

      // The output arrays and buffers are reallocated on every call, so callers holding buffers
      // from an earlier call must fetch them again.
      animCurrentQuat = new float[ this.animBones.length * 4 ]; // 4 floats per bone
      animCurrentPos = new float[ this.animBones.length * 4 ];

      animCurrentQuatBuffer = FloatBuffer.wrap( animCurrentQuat );
      animCurrentPosBuffer = FloatBuffer.wrap( animCurrentPos );
   }

   /**
    * Set only in the constructor from the clamped duration; update uses it to let the last frame
    * finish its half-frame window before wrapping.
    */
   private float half_frame_time;
   /**
    * Rewinds to time zero with no blend and clears the completion count. The frame fields are set
    * directly rather than through update, so the bone buffers are not refreshed until the next
    * update. Because the time is zero again, that update fires the start frame's callbacks.
    */
   public void reset() {
      sTimeElapsed = 0.0f;
      timesCompleted = 0;
      frameBlendAmount = 0.0f;
      if( playReversed ) {
         frameCurrent = frameLast;
         frameBlend = frameLast;
      }
      else {
         frameCurrent = frameFirst;
         frameBlend = frameFirst;
      }
   }

   /**
    * Jumps to a random time within one duration and recomputes the frame through update(0). While
    * paused, update returns at once, so only the time changes; the frame fields catch up on the
    * first update after resume.
    */
   public void randomizeCurrentFrame() {
      sTimeElapsed = GlobalRand.floatRange( 0.0f, sDuration );
      update( 0.0f );
   }

   public void pause() {
      isPaused = true;
   }

   public void resume() {
      isPaused = false;
   }

   public boolean getPaused() {
      return isPaused;
   }

   public float getDuration() {
      return sDuration;
   }

   /**
    * Number of loops finished so far; a one-shot animation sets it to 1 when it ends.
    */
   public int getCount() {
      return timesCompleted;
   }

   public void resetCount() {
      timesCompleted = 0;
   }

   public int getCurrentFrame() {
      return frameCurrent;
   }

   public int getFirstFrame() {
      return frameFirst;
   }

   public int getLastFrame() {
      return frameLast;
   }

   public int getBlendFrame() {
      return frameBlend;
   }

   public float getBlendFrameAmount() {
      return frameBlendAmount;
   }

   // cosine-eased blend amount
   public float getBlendFrameAmountSmoothed() {
      // Maps 0 to 0, 0.5 to 0.5 and 1 to 1 with zero slope at both ends; for example, 0.25 becomes
      // about 0.146.
      return 0.5f - (float)Math.cos(frameBlendAmount*3.1415927f)*0.5f;
   }

   /**
    * Changing direction restarts playback from the new start frame and clears the completion
    * count; passing the current direction again does nothing.
    */
   public void setPlayReversed( boolean playReversed ) {
      if( this.playReversed == playReversed ) return;
      this.playReversed = playReversed;
      reset();
   }

   /**
    * percent is a fraction of the duration, so 0.5 means halfway. As with randomizeCurrentFrame,
    * the frame fields are not refreshed while paused.
    */
   public void setPercentageComplete( float percent ) {
      sTimeElapsed = percent * sDuration;
      update(0.0f);
   }

   /**
    * Can be negative for a moment after a loop wraps. It keeps growing past 1 after a one-shot
    * animation ends, because the elapsed time is not clamped there.
    */
   public float getPercentageComplete() {
      return sTimeElapsed / sDuration;
   }

   /**
    * Advances time by dt seconds, then recomputes the current frame, blend frame and blend amount.
    * It then fills the bone buffers if setBones has run and fires callbacks for a newly entered
    * frame. Only the frame landed on gets callbacks, so a dt that skips frames fires nothing for
    * the skipped ones.
    */
   public void update(float dt) {
      if(isPaused) return;

      // At exactly time zero, the previous frame is taken as frameFirst-1, which no in-range frame
      // equals. This makes the starting frame's callbacks fire on the first update after
      // construction or reset.
      final int currentFrame = (0.0f == sTimeElapsed) ? (frameFirst-1) : frameCurrent;

      sTimeElapsed += dt;
      // The end is placed at duration plus half a frame, so the last frame gets the same
      // half-frame window after its exact time that every other frame gets.
      if ( sTimeElapsed >= sDuration + half_frame_time ) {
         if (isLooping) {
            // One loop spans the duration plus one full frame time. With 1 s over 20 intervals, a
            // time of 1.03 becomes 1.03 - 1.05 = -0.02, which lies inside frameFirst's half-frame
            // window before zero.
            sTimeElapsed = sTimeElapsed - (sDuration + half_frame_time*2.0f); // set to time after 0.0f
            ++timesCompleted;
         } else {
            // only run the animation once
            if (playReversed) {
               frameCurrent = frameFirst;
            } else {
               frameCurrent = frameLast;
            }
            // A one-shot animation holds its end frame and returns early. The bones are set
            // to the end frame pose on this path.
            timesCompleted = 1;
            frameBlend = 0;
            frameBlendAmount = 0.0f;

            if( animBones != null && animBaseBones != null ) {
               updateBones();
            }

            if( currentFrame != frameCurrent && listeners.containsKey(frameCurrent) ) {
               for( Callback listener : listeners.get(frameCurrent) ) {
                  listener.onAnimProgress( frameCurrent, sTimeElapsed, getPercentageComplete() );
               }
            }

            return;
         }
      }

      // Fractional frame offset from the start; for example, 0.43 s of a 1 s, 20-interval
      // animation gives 8.6.
      float frame = (sTimeElapsed / sDuration) * numFrames;

      // The integer offset is counted up from frameFirst, or down from frameLast when reversed.
      // The clamp keeps the result in range when the time lies just outside 0..duration.
      int frameToSet = Utility.quickRound( frame );
      if( playReversed ) {
         frameCurrent = frameLast - frameToSet;
      } else {
         frameCurrent = frameFirst + frameToSet;
      }
      if( frameCurrent > frameLast ) {
         frameCurrent = frameLast;
      }
      else if( frameCurrent < frameFirst ) {
         frameCurrent = frameFirst;
      }

      // The true position lies past frameToSet in play order, so the blend partner is the next
      // frame in the play direction, which for reversed play is the lower frame number.
      if( frame > (float)frameToSet ) { // frame position was rounded down
         frameBlendAmount = frame - (float)frameToSet;

         if( playReversed ) {
            frameBlend = frameCurrent - 1; // blend from the earlier frame number
            if( frameBlend < frameFirst ) {
               if( isLooping ) {
                  frameBlend = frameLast;  // wrap around to the last frame
               } else {
                  frameBlend = frameFirst;  // there is no frame before the first frame
               }
            }
         } else {
            frameBlend = frameCurrent + 1; // blend to the later frame number
            if( frameBlend > frameLast ) {
               if( isLooping ) {
                  frameBlend = frameFirst;  // wrap around to the first frame
               } else {
                  frameBlend = frameLast;  // there is no frame after the last frame
               }
            }
         }
      } else {
         // Here the position is at or before frameToSet, so the blend goes toward the previous
         // frame in play order. For example, playing forward with frame 8.6 and frameToSet 9, the
         // current frame is frameFirst+9 and the blend frame is frameFirst+8 at amount 0.4. An
         // exact whole frame gives amount 0.
         frameBlendAmount = (float)frameToSet - frame;
         if( playReversed ) {
            frameBlend = frameCurrent + 1; // blend to the later frame number
            if( frameBlend > frameLast ) {
               if( isLooping ) {
                  frameBlend = frameFirst;  // wrap around to the first frame
               } else {
                  frameBlend = frameLast;  // there is no frame after the last frame
               }
            }
         } else {
            frameBlend = frameCurrent - 1; // blend from the earlier frame number
            if( frameBlend < frameFirst ) {
               if( isLooping ) {
                  frameBlend = frameLast;  // wrap around to the last frame
               } else {
                  frameBlend = frameFirst;  // there is no frame before the first frame
               }
            }
         }
      }

      if( frameBlend > frameLast ) {
         frameBlend = frameLast;
      }
      else if( frameBlend < frameFirst ) {
         frameBlend = frameFirst;
      }

      // The bone buffers are written only once setBones has run; before that, update only tracks
      // frames.
      if( animBones != null && animBaseBones != null ) {
         updateBones();
      }

      if( currentFrame != frameCurrent && listeners.containsKey(frameCurrent)) {
         for( Callback listener : listeners.get(frameCurrent) ) {
            listener.onAnimProgress( frameCurrent, sTimeElapsed, getPercentageComplete() );
         }
      }
   }

   /**
    * Scratch values shared by every bone and every call, so updateBones must not run on two
    * threads at once.
    */
   private final Vector4 boneTransformed = new Vector4();
   private final Vector4 boneBind = new Vector4();

   // fills the bone buffers with the interpolated orientations and positions
   private void updateBones() {
      // Each output rotation is the interpolated animated rotation combined with the inverse of
      // the base bone's frame-0 rotation. Each output position is the interpolated position minus
      // the bind position carried through that rotation. A bone sitting in its bind pose therefore
      // yields an identity rotation and a zero offset.
      for( int i = 0; i < animBones.length; ++i ) {
         Vector4 a = animBones[i].getAnimQuat( frameCurrent );
         Vector4 b = animBones[i].getAnimQuat( frameBlend );
         Quaternion.slerp(boneTransformed, a, b, frameBlendAmount);

         // multiply this rotation by inverse of bind pose quaternion
         Quaternion.inverse(boneBind, animBaseBones[i].getAnimQuat( 0 ) );
         Quaternion.multiply(boneTransformed, boneTransformed, boneBind );

         // Slot i of each output array belongs to bone i, in base-bone order.
         final int offset = i * 4;

         // The rotation is copied out here because boneTransformed is reused for the position mix
         // below.
         animCurrentQuat[ offset + 0 ] = boneTransformed.x;
         animCurrentQuat[ offset + 1 ] = boneTransformed.y;
         animCurrentQuat[ offset + 2 ] = boneTransformed.z;
         animCurrentQuat[ offset + 3 ] = boneTransformed.a;

         // offset the bone pos by the bind pose quaternion, and write that instead
         Vector4 inputBonePos = animBaseBones[i].getAnimPos( 0 );
         // After this call, boneBind holds the transformed bind position used in the subtraction
         // below, replacing the inverse quaternion it held before.
         Quaternion.transformVector(boneBind, boneTransformed, inputBonePos);

         a = animBones[i].getAnimPos( frameCurrent );
         b = animBones[i].getAnimPos( frameBlend );
         Vector4.mix( boneTransformed, a, b, frameBlendAmount );

         // subtract the transformed bind position from the interpolated position, store result in animCurrentPos
         animCurrentPos[ offset + 0 ] = boneTransformed.x - boneBind.x;
         animCurrentPos[ offset + 1 ] = boneTransformed.y - boneBind.y;
         animCurrentPos[ offset + 2 ] = boneTransformed.z - boneBind.z;
         animCurrentPos[ offset + 3 ] = boneTransformed.a - boneBind.a;
      }
   }

   /**
    * Both buffers wrap the arrays made by the last setBones call and are null before the first
    * one.
    */
   public FloatBuffer getCurrentQuatBuffer() { return animCurrentQuatBuffer; }
   public FloatBuffer getCurrentPosBuffer() { return animCurrentPosBuffer; }

   public int getBufferNumBones() { return animBones != null ? animBones.length : 0; }

   /**
    * The same listener may be added twice for a frame, and it is then called twice.
    */
   public void addCallback( int frame, Callback listener ) {
      if( !listeners.containsKey(frame) ) {
         listeners.put( frame, new LinkedList<Callback>() );
      }
      listeners.get(frame).add(listener);
   }

   /**
    * Removes one occurrence from that frame's list; unknown frames and listeners are ignored.
    */
   public void removeCallback( int frame, Callback listener ) {
      if( !listeners.containsKey(frame) ) {
         return;
      }
      listeners.get(frame).remove(listener);
   }

   /**
    * Removes one occurrence from every frame's list, leaving the emptied lists in the map.
    */
   public void removeCallback( Callback listener ) {
      for( LinkedList<Callback> listenerList : listeners.values() ) {
         listenerList.remove(listener);
      }
   }
}

/////////////////////////////////////////////////////////////////////////////////////////////////
