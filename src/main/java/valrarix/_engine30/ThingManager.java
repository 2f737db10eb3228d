/*
 * Keeps Things in a fixed-size slot array and runs queries, updates, touch handling, visibility
 * checks, rendering and sorting over them. add puts a Thing into the first empty slot and sets its
 * owner, and currentHighestThing marks how far scans go. Most lookups skip empty slots and Things
 * marked deleted. Deleted Things stay in their slots until update calls onDelete on them and
 * empties the slot, while clear, clearByTargetname and clearByType empty slots at once and
 * recompute the bound. Most methods synchronize on the manager, but nearest, checkTouch, reload
 * and sort do not.
 */
package valrarix._engine30;

import java.lang.reflect.Array;

/** manager to maintain a List of Things which can be updated, rendered, etc. */
public class ThingManager {
    /**
     * Capacity used by the no-argument constructor; the array is never resized, so add fails once
     * every slot is filled.
     */
    private static final int DEFAULT_MAX_THINGS = 64;
    /**
     * update lowers this bound by only one step when the last slot is freed, so it can sit above
     * the true last occupied slot; this is harmless because every scan skips null slots.
     */
    private int currentHighestThing = 0; // one past the highest occupied slot in thingList
    protected BaseRenderer renderer = null;
    /**
     * Reused by every updateVisibility call so no matrix is allocated per frame; sharing it is one
     * reason that method is synchronized.
     */
    private final Matrix4 _visScratch = new Matrix4();
    
    /**
     * A null entry marks a free slot that add can reuse.
     */
    protected volatile Thing[] thingList;

    public ThingManager() {
        thingList = new Thing[DEFAULT_MAX_THINGS];
    } // constructor()

    public ThingManager(int thingCount) {
        thingList = new Thing[thingCount];
    }

    /**
     * Returning true means a should be placed before b; sort swaps a later Thing forward exactly
     * when this is true.
     */
    public interface CustomSort {
        boolean compare(Thing a, Thing b);
    }
    
    /**
     * Returning true stops the performOperation loop that is calling it, so later Things are not
     * visited.
     */
    public interface CustomOperation<T extends Thing> {
        boolean operate(T input);
    }
    
    public Thing nearest(float x, float y, float z, float distance) {
        return nearest(x, y, z, distance, null);
    }
    
    /**
     * distance is an exclusive search radius that shrinks to each closer match, so the result is
     * the closest one. With radius 10 and matches at distances 8 and then 5, the radius becomes 8,
     * then 5, and the Thing at 5 is returned. A null targetName matches every live Thing, named or
     * not.
     */
    public Thing nearest(float x, float y, float z, float distance, String targetName) {
        Thing nearest = null;

        for (int i = 0; i < currentHighestThing; i++) {
            if (thingList[i] == null || thingList[i].isDeleted()) continue;

            if (targetName == null || ((thingList[i].targetName != null) && (thingList[i].targetName.contentEquals(targetName)))) {
                float dist = thingList[i].origin.distanceTo(x,y,z);
                if (dist < distance) {
                    nearest = thingList[i];
                    distance = dist;
                }
            }
        }

        return nearest;
    }

    /**
     * Walks the whole array rather than stopping at the bound, so every stored Thing gets
     * onDelete, deleted ones included. The result is always false.
     */
    public synchronized boolean clear() {
        for (int i = 0; i < thingList.length; i++) {
            if (thingList[i] != null) {
                thingList[i].onDelete();
            }
            thingList[i] = null;
        }
        currentHighestThing = 0;

        return false;
    }

    /**
     * Starting at -1 makes an empty array give 0 after the increment; if only slots 0 and 3 are
     * occupied, the loop ends at 3 and the bound becomes 4.
     */
    private synchronized void resetCurrentHighestThing() {
        currentHighestThing = -1;
        for (int i = 0; i < thingList.length; i++) {
            if (thingList[i] != null) {
                currentHighestThing = i;
            }
        }
        currentHighestThing++;
    }

    /**
     * Deleted Things that match are removed here too, and unnamed Things are never removed. The
     * result is always false.
     */
    public synchronized boolean clearByTargetname(String targetName) {
        for (int i = 0; i < thingList.length; i++) {
            Thing current = thingList[i];

            if (current == null) continue;
            if (current.targetName == null) continue;

            // The identity test lets a match succeed before contentEquals runs.
            if (current.targetName == targetName || current.targetName.contentEquals(targetName)) {
                current.onDelete();
                thingList[i] = null;
            }
        }

        resetCurrentHighestThing();

        return false;
    } // clearByTargetname(String targetname)

    /**
     * isInstance also matches subclasses, so clearing a base type removes all derived Things as
     * well.
     */
    public synchronized <T extends Thing> boolean clearByType(Class<T> type) {
        for (int i = 0; i < thingList.length; i++) {
            Thing current = thingList[i];

            if (current == null) continue;
            
            if (type.isInstance(current)) {
                current.onDelete();
                thingList[i] = null;
            } 
        }                
        
        resetCurrentHighestThing();

        return false;
    } // clearByType()   
    
    /**
     * Things flagged deleted but not yet removed by update are left out of the count.
     */
    public synchronized int count() {
        int count = 0;

        for (int i = 0; i < currentHighestThing; i++) {
            if (thingList[i] != null && !thingList[i].isDeleted()) {
                count++;
            }
        }

        return count;
    } // count()

    /**
     * Equals the slot capacity, not the number of live Things.
     */
    public synchronized int max() {
        return thingList.length; // should never really change after it's constructed
    }

    public synchronized int countByTargetname(String targetName) {
        int count = 0;

        for (int i = 0; i < currentHighestThing; i++) {
            Thing current = thingList[i];

            if (current == null) continue;
            if (current.targetName == null) continue;
            if(current.isDeleted()) continue;

            if (current.targetName.contentEquals(targetName)) {
                count += 1;
            }
        }

        return count;
    } // countByTargetname()    
    
    public synchronized <T extends Thing> int countByType(Class<T> type) {
        int count = 0;

        for (int i = 0; i < currentHighestThing; i++) {
            Thing current = thingList[i];

            if (current == null) continue;
            if (current.isDeleted()) continue;
            
            if (type.isInstance(current)) {
                count++;
            }
        }

        return count;
    } // countByType()

    /**
     * The array is sized by countByType and then filled. Both calls lock the same manager, so the
     * count and the fill see the same contents. Array.newInstance gives the array the real runtime
     * type T[].
     */
    public synchronized <T extends Thing> T[] getByType(Class<T> type) {
        @SuppressWarnings("unchecked")
        T[] output = (T[])Array.newInstance(type, countByType(type));
        getByType(output, type);
        return output;
    } // getByType()

    /** provide a preinitialized Thing array to avoid unnecessary allocation */
    public synchronized <T extends Thing> void getByType(T[] output, Class<T> type) {
        // If output is too short, filling stops with a warning and the remaining matches are
        // dropped. Slots left over are set to null, so a reused array keeps no stale Things.
        int i = 0;
        int out = 0;

        for (i = 0; i < currentHighestThing; i++) {
            Thing current = thingList[i];

            if (current == null) continue;
            if (current.isDeleted()) continue;
            
            if (type.isInstance(current)) {
                if (out == output.length) {
                    SysLog.writeV("WARNING: too many Things found for the provided list!");
                    break;
                } else {
                    output[out] = type.cast(current);
                    out += 1;
                }
            }
        }

        // Initialize any leftover entries
        for (i = out; i < output.length; i++) {
            output[i] = null;
        }
    } // getByType()

    /** fills the provided array with Things with targetName as passed in */
    public synchronized void getByTargetname(Thing[] output, String targetName) {
        // Same fill rules as getByType. Deleted and unnamed Things are skipped.
        int i = 0;
        int out = 0;

        for(i = 0; i < currentHighestThing; i++) {
            Thing current = thingList[i];

            if (current == null) continue;
            if (current.targetName == null) continue;
            if (current.isDeleted()) continue;

            if (current.targetName == targetName || (current.targetName.contentEquals(targetName))) {
                if (out == output.length) {
                    SysLog.writeV("WARNING: too many Things found for the provided list!");
                    break;
                } else {
                    output[out] = current;
                    out += 1;
                }
            }
        }

        // Initialize any leftover entries
        for (i = out; i < output.length; i++) {
            output[i] = null;
        }
    } // getByTargetname(output, targetName)

    /** returns an array of Things with targetName as passed in */
    public synchronized Thing[] getByTargetname(String targetName) {
        // Sized by countByTargetname, so the fill normally uses every entry.
        Thing[] output = new Thing[countByTargetname(targetName)];
        getByTargetname(output, targetName);
        return output;
    } // getByTargetname(targetName)

    /**
     * index is a raw slot number. The result can be null for an empty slot, or a Thing that is
     * flagged deleted but not yet removed.
     */
    public synchronized Thing getByIndex(int index) {
        if (index < 0 || index >= currentHighestThing) {
            return null;
        }
        
        return thingList[index];
    }            
    
    /** returns the first instance of a Thing with the appropriate targetname that isn't deleted
     *  TODO - this function will suffer terribly if many items aren't named
     *  TODO - consider sorting items by targetname after add() 
     * make this cheaper by removing reliance on currentHighestThing - when making it cheaper consider making an identical 
     * function for finding by index instead of by name*/
    public synchronized Thing getFirstByTargetname(String targetName) {
        // Returns the match in the lowest slot, which depends on insertion and sort order rather
        // than on any name ordering.
        for (int i = 0; i < currentHighestThing; i++) {
            Thing current = thingList[i];

            if (current == null) continue;
            if (current.targetName == null) continue;
            if (current.isDeleted()) continue;

            if (current.targetName == targetName || (current.targetName.contentEquals(targetName))) {
                return current;
            }
        }

        return null;
    } // getFirstByTargetname(targetName)

    /** returns the first instance of a Thing that is an instance of the passed class
     *  TODO - need to update this to be cheaper */
    public synchronized <T extends Thing> T getFirstByType(Class<T> type) {
        // Returns the lowest-slot live Thing that is an instance of type or one of its subclasses.
        for (int i = 0; i < currentHighestThing; i++) {
            Thing current = thingList[i];

            if (current == null) continue;
            if (current.isDeleted()) continue;
            
            if (type.isInstance(current)) {
                return type.cast(current);
            }
        }

        return null;        
    } // getFirstByType()

    /** returns the first instance of a Thing with the appropriate targetname and distance that isn't deleted
     *  TODO - need to update this to be cheaper */
    public synchronized Thing getFirstByPosition(float x, float y, float z, float distance, String targetName, Thing excludeThing) {
        // Returns the first match in slot order within the radius, not the nearest one. Things
        // without a targetName pass the name filter whatever name is asked for, and the radius
        // test is strict.
        for (int i = 0; i < currentHighestThing; i++) {
            Thing current = thingList[i];

            if (current == null) continue;
            if (current.isDeleted()) continue;
            if (targetName != null && current.targetName != null && !current.targetName.contentEquals(targetName)) continue;
            if (excludeThing != null && excludeThing == current) continue;
            
            if (current.origin.distanceTo(x,y,z) < distance) {
                return current;
            }
        }

        return null;
    } // getFirstByPosition()
    
    /**
     * A null type accepts every live Thing. The result is typed as Thing, so callers must cast it
     * themselves.
     */
    public synchronized <T extends Thing> Thing getFirstByPosition(float x, float y, float z, float distance, Class<T> type, Thing excludeThing) {
        for (int i = 0; i < currentHighestThing; i++) {
            Thing current = thingList[i];

            if (current == null) continue;
            if (current.isDeleted()) continue;
            if (type != null && !type.isInstance(current)) continue;
            if (excludeThing != null && excludeThing == current) continue;
            
            if (current.origin.distanceTo(x,y,z) < distance) {
                return current;
            }
        }

        return null;
    } // getFirstByPosition()       
    
    /**
     * Visits live Things in slot order and stops at the first one for which operate returns true.
     */
    public synchronized void performOperation(CustomOperation <Thing> operation) {
        if (operation == null) return;
        
        for (int i = 0; i < currentHighestThing; i++) {
            Thing current = thingList[i];

            if (current == null) continue;
            if (current.isDeleted()) continue;

            if (operation.operate(current)) break;
        }
    }    

    public synchronized void performOperationByTargetname(String targetName, CustomOperation <Thing> operation) {
        if (operation == null) return;
        
        for (int i = 0; i < currentHighestThing; i++) {
            Thing current = thingList[i];

            if (current == null) continue;
            if (current.targetName == null) continue;
            if (current.isDeleted()) continue;

            // Unnamed and deleted Things are never passed to operation; the loop stops as soon as
            // operate returns true.
            if (current.targetName == targetName || (current.targetName.contentEquals(targetName))) {
                if (operation.operate(current)) break;
            }
        }
    }    
    
    public synchronized <T extends Thing> void performOperationByType(Class<T> type, CustomOperation <T> operation) {
        if (operation == null) return;
        
        for (int i = 0; i < currentHighestThing; i++) {
            Thing current = thingList[i];

            if (current == null) continue;
            if (current.isDeleted()) continue;

            if (type.isInstance(current)) {
                // Each match is cast to T before the call, so operation receives the typed Thing.
                if(operation.operate(type.cast(current))) break;
            }
        }
    }    
    
    /**
     * There is no check for an item that is already present, so adding the same Thing twice fills
     * two slots. Gaps left by removed Things are filled before the bound grows.
     */
    public synchronized boolean add(Thing item) {
        for (int i = 0; i < thingList.length; i++) {
            if (thingList[i] == null) {
                thingList[i] = item;
                item.owner = this;
                if (i >= currentHighestThing) {
                    currentHighestThing = i+1;
                    if (currentHighestThing > thingList.length) currentHighestThing = thingList.length;
                }
                return true;
            }
        }
        SysLog.writeD("ERROR: thingManager out of space!");
        return false;
    } // add(Thing)

    /**
     * Puts higher y first, because a goes before b when its y is larger.
     */
    public static class CustomSortByY implements CustomSort {
        @Override
        public boolean compare(Thing a, Thing b) {
            return (a.origin.y > b.origin.y);
        }
    }

    /**
     * Puts lower y first.
     */
    public static class CustomReverseSortByY implements CustomSort {
        @Override
        public boolean compare(Thing a, Thing b) {
            return (a.origin.y < b.origin.y);
        }
    }
    
    /**
     * Puts Things farther from the camera first. With no camera set, compare is always false, so
     * sort leaves the order unchanged.
     */
    public static class CustomSortByCamera implements CustomSort {
        private Camera sortCam;
        
        public void setCamera(Camera cam) {
            sortCam = cam;
        }
        
        @Override
        public boolean compare(Thing a, Thing b) {
            if (sortCam == null) return false;
            Vector3 pos = sortCam.getPosition();
            return (Vector3.distanceBetween(a.origin, pos) > Vector3.distanceBetween(b.origin, pos)); 
        }
    }
    
    public void setRenderer(BaseRenderer renderer) {
        this.renderer = renderer;
    }

    public BaseRenderer getRenderer() {
        return this.renderer;
    }

    public boolean checkTouch(float x, float y, int width, int height, int pointerId) {
        return checkTouch(x,y,width,height,pointerId,true);
    }

    /**
     * Touch coordinates are normalized once and passed to every Thing along with the width/height
     * aspect ratio. Results are ORed together, so one Thing handling the touch does not keep the
     * others from seeing it; eat is only passed on. Because the ratio uses float division, a
     * height of 0 gives Infinity or NaN rather than an exception.
     */
    public boolean checkTouch(float x, float y, int width, int height, int pointerId, boolean eat) {
        int i;
        float xn = Utility.normalizeTouchX(x, (float)width);
        float yn = Utility.normalizeTouchY(y, (float)height);
        boolean handled = false;


        for (i = 0; i < currentHighestThing; i++) {
            if (thingList[i] == null) continue;
           handled |= thingList[i].checkTouch(xn, yn, (float) width / (float) height, eat, pointerId);
        }

        return handled;
    } // checkTouch()
    
    
    public synchronized void updateVisibility(Matrix4 local, Matrix4 parent) {       
        int i;
        
        // Combines parent and local into the scratch matrix, and every Thing is then checked
        // against that same matrix.
        Matrix4.matrixMultiply(_visScratch, parent, local);
        for (i = 0; i < currentHighestThing; i++) {
            if (thingList[i] == null) continue;
            thingList[i].checkVisibility(_visScratch);
        }

    } // updateVisibility()
    

    public synchronized void update(float d) {       
        // Updates every live Thing, whether or not it is visible.
        update(d,false);
    }


    /* update */
    public synchronized void update(float d, boolean onlyVisible) {
        int i;

        for (i = 0; i < currentHighestThing; i++) {
            if (thingList[i] == null)
                continue;
            // This is where deleted Things are finally removed: onDelete runs once and the slot is
            // emptied. With a bound of 5, removing slot 4 lowers it to 4 even when slot 3 is
            // already empty.
            if (thingList[i].isDeleted()) {
                thingList[i].onDelete();
                thingList[i] = null;
                if (currentHighestThing == i+1) currentHighestThing--;
            } else {
                if (onlyVisible) {
                   // Whether the Thing actually updates is left to the Thing's own visibility
                   // state.
                   thingList[i].updateIfVisible(d);
                } else {
                   thingList[i].update(d);
                }
            }
        }
    } // update()

    public synchronized void render(RenderManager renderer) {
        int i;

        for (i = 0; i < currentHighestThing; i++) {
            if (thingList[i] == null) continue;
            // Deleted Things that update has not yet removed still reach renderIfVisible.
            thingList[i].renderIfVisible(renderer);
        }
    } // render()

    /** called to trigger reload() function for all items being managed - requires valid renderer
     * be aware - if anything needs a renderer to reload, this list should only include things on the 
     * same layer as that renderer, or weird stuff might happen */
    public void reload(RenderManager renderer) {
        int i;
        
        // Not synchronized, unlike render, so adding or removing Things during a reload is not
        // guarded here.
        for (i = 0; i < currentHighestThing; i++) {
            if (thingList[i] == null) continue;
            thingList[i].reload(renderer);
        }
    }
    
    /* this isn't threadsafe; only do this on things with short lifecycles or under relatively
     * controlled circumstances (e.g. on levelloads) */
    public void sort(CustomSort compare) {
        // For each slot, the loop looks for the first later Thing that compare places before the
        // key. It swaps the two and then restarts from slot 0, repeating until no later Thing
        // belongs before an earlier one. Empty slots never move. With CustomSortByY and y values
        // 1, 3, 2, the order goes to 3, 1, 2 and then to 3, 2, 1. compare must return false for
        // equal Things, or two equal Things would swap back and forth forever.
        int i,j;

        for (i = 0; i < currentHighestThing; i++) {
            if (thingList[i] == null) continue;

            Thing key = thingList[i];
            for (j = i+1; j < currentHighestThing; j++) {
                if (thingList[j] == null) continue;
                if (compare.compare(thingList[j], key)) break;
            }

            // nothing later belongs before key
            if (j >= currentHighestThing) j = i;

            if (j != i) {
                thingList[i] = thingList[j];
                thingList[j] = key;
                // restart the scan from the first slot
                i = -1;
            }
        }
    } // sort(CustomSort compare)
}
