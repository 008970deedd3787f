/*
 * A main-thread tick that reschedules itself: each run queues a peer check on the background
 * executor, then posts itself again after a delay taken from the previous check's peer count.
 */
package app.p2p.scheduler;

import com.orhanobut.logger.Logger;

class CheckDelayTask implements Runnable {

    final PeerScheduler scheduler;

    CheckDelayTask(PeerScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        long delay = scheduler.getCheckDelay();
        Logger.i("loaded peers " + scheduler.loadedPeerCount + " next checkDelay is " + delay);
        PeerScheduler.executor.execute(new CheckPeersTask(this));
        PeerScheduler.mainHandler.postDelayed(this, delay);
    }

}
