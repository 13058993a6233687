/*
 * Callbacks through which a sync run reports progress, completion and cancellation.
 */
package com.galmetro;

public interface Synchronizable
{
	void setMaxProgress(int max);
	void onProgress(int progress);
	void syncDone(SiteSynchronizer.SyncStatus status);
	boolean isCancelled();
}
