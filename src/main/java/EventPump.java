import java.util.Vector;

public class EventPump extends Thread {
        static Vector pendingQueue;  // queue of sound entry ids
        static boolean running = false;
        static boolean cycleComplete = false;
        static int cycleCount = 0;
	public static void enqueue( int entryId ) { // enqueue the sound
		// Lazily created on the first enqueue; until then run() sees a null queue and processes
		// nothing.
		if (pendingQueue==null) pendingQueue = new Vector( 1, 1);
		if (cycleComplete) {
		}
		pendingQueue.addElement( new Integer( entryId));
	}
		
		
	public static void dispatch( int entryId) { // negative ids are ignored
		if (entryId>=0) GameMidlet.stopSound(entryId);
	}
		
		
        public void run() { // thread that runs in loop checking the pending sounds
                for (;;) {
                        try {
                                cycleCount++;
                                cycleComplete=false;
                                running=true;

                                // check for pending events
                                int n = 0;
                                // n is taken once per cycle, so codes enqueued while the loop runs
                                // wait for the next cycle, about 100 ms later.
                                if (pendingQueue !=null) n= pendingQueue.size();
                                // While GameMidlet.soundsPaused is set, codes stay queued and are neither
                                // processed nor dropped.
                                if (n>0 &&  !GameMidlet.soundsPaused) {  // play the queued sounds
                                        for (int i=0;i<n;i++) {
                                                // Always reads the head and removes it only after
                                                // both calls, so an exception from GameMidlet stops the loop
                                                // before removal, and that code is tried again next
                                                // cycle.
                                                int code = ((Integer) pendingQueue.elementAt(0)).intValue();
                                                GameMidlet.stopMatchingSounds( code);
                                                GameMidlet.playSound( code);
                                                pendingQueue.removeElementAt(0); 

                                        }
                                }

                                // if pause was called 
                                if (GameMidlet.soundsPaused) GameMidlet.pauseSounds();

                                // Any exception is swallowed, so the loop never ends; this flag is
                                // not set on that cycle.
                                cycleComplete=true;
                                // sleep until next cycle
                                Thread.sleep(100);
                        } catch (Exception ex) {}

		}
	}
}
