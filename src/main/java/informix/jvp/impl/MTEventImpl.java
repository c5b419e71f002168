package informix.jvp.impl;

import informix.jvp.JVP;

// Description:
// This class implements the internals of an MT Event. This requires
// getting an MT control block, issuing the proper native calls to
// wait on the MT Event, and being able to send the signal.

public class MTEventImpl
{
	public long	mtcb;		// MT Control Block
	public long	thr_bind_vp;	// bind vp for GT Thread, used to signal

	public MTEventImpl(long mtcb)	// constructor for the MT Event
	{
		this.mtcb = mtcb;		// the pseudo-event object
		// The bind vp is looked up once here, and every later sendSignal reuses it.
		this.thr_bind_vp = get_thr_bind_vp(mtcb);
		JVP.traceable.tracePrint("MT.Event", 5, "MT " + this.toString());
	}

	public synchronized native boolean sendSignal0(long mtcb, long thr_bind_vp);

	public native void lockMtcb(long mtcb);

	private native long get_thr_bind_vp(long mtcb);	// get the vp to signal to

	public synchronized void sendSignal()
	{
		sendSignal0(mtcb, thr_bind_vp);
		JVP.traceable.tracePrint("MT.Event", 5, "sendSignal " + this.toString());
	}
	
	 /**
	  * A zero mtcb means there is no control block, so the native lock call is skipped.
	  */
	 public void lockTcb() {
                if (mtcb != 0)
                        lockMtcb(mtcb);
        }

}
