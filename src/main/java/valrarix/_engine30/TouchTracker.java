package valrarix._engine30;

import android.view.MotionEvent;

/** class to track position of touches for gesture handling */
public class TouchTracker {
	public final List points; /* master list of tracked points */
	public final Tracker[] trackers;
	public static final int touchCountMax = 10; /* number of allowed touch points */

	private float threshold;

	public TouchTracker(float stepDistance) {
		points = new List();

		/* max of 10 touches; if more fingers than you have fingers, you're doing it horribly wrong */
		trackers = new Tracker[touchCountMax];
		for (int i = 0; i < trackers.length; i++) {
			trackers[i] = new Tracker();
		}
	
		setThreshold(stepDistance);
	}

	public void put(int target, int action, float x, float y) {
		/* if to bad tracker don't crash */
		if (target >= touchCountMax) return;

		trackers[target].put(action, x, y);
	}

	public void setThreshold(float threshold) {
		this.threshold = threshold;
	}

	public class Tracker {
		/* current position of touch event */
		private final Vector3 position;

		/* whether this tracker is really being used; set on finger down, alters behavior on series of moves */
		private boolean active;

		{
			active = false;
			position = new Vector3();
		}

		public boolean isActive() {
			return active;
		}

		public void getPosition(Vector3 into) {
			into.set(position);
		}

		public void put(int action, float x, float y) {
			switch(action) {
				// Lifting a finger records no point; only down and move events are queued.
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					active = false;
					break;
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
				case MotionEvent.ACTION_MOVE:
					/* if last position was valid and threshold is not 0, divide up motion and fill in missing points based on threshold */
					if (active && threshold > 0) {
						float dist = Vector3.magnitude(x - position.x, y - position.y, 0.0f);

						if (dist > threshold) {
							// Rounds to the nearest count of intermediate points. Example:
							// threshold 10 and a 35-unit move gives j = 4 and a step of 35/5 = 7.
							// The points land at 7, 14, 21, 28, then the final 35.
							int j = (int)((dist / threshold) + 0.5f);
							float a = position.x;
							float b = position.y;

							/* set to move over delta */
							position.set(x - position.x, y - position.y, 0.0f);
							position.normalize();
							position.multiply(dist / (j+1));

							for (int i = 0; i < j; i++) {
								a += position.x;
								b += position.y;
								points.put(a, b, 0.0f);
							}
						}
					}

					/* put final value */
					position.set(x,y,0.0f);
					points.put(x,y,0.0f);
					active = true;
					break;
				default:
					break;
			}
		} /* put */
	} /* Tracker */

    /* fixed-capacity ring buffer of tracked points */
	public static class List {
        private static final int capacity = 60;
		private final Vector3[] elements;
		private int head, tail;

		{
			elements = new Vector3[capacity];
			for(int i = 0; i < capacity; i++) {
				elements[i] = new Vector3();
			}
			head = 0;
			tail = 0;
		}

        /** return current point and increment index */
        public synchronized Vector3 get() {
            if (isEmpty()) return null;

            // Returns a copy of the stored Vector3, so a later put into this slot does not change it.
            Vector3 d = new Vector3();
            d.set(elements[tail]);
            tail = next(tail);
            return d;
        }

        /** return current point without incrementing index */
        public synchronized Vector3 peek() {
            if (isEmpty()) return null;
            Vector3 d = new Vector3();
            d.set(elements[tail]);
            return d;
        }

        public boolean isFull() {
            // One slot always stays empty so full and empty can be told apart. The buffer holds at
            // most 59 points.
            return ((head + 1) % capacity) == tail;
        }

        public boolean isEmpty() {
            return tail == head;
        }

        private synchronized void put(float x, float y, float z) {
            // When full, new points are dropped and older unread ones are kept.
            if (isFull()) return;
            elements[head].set(x,y,z);
            head = next(head);
        }

		private int next(int index) {
			return ((index + 1) >= capacity) ? 0 : index + 1;
		}

	} /* class List */
}
