/*
 * Marker interface with no members; PeerScheduler implements it.
 */
package app.p2p.scheduler;

public interface Scheduler {
}
