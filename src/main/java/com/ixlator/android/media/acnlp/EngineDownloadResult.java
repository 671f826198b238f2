/*
 * Holds the outcome of a resource download: the installed resource file names, plus flags telling
 * whether to restart the engine and whether to force a PAB update. The values are set only through
 * the constructor.
 */
package com.ixlator.android.media.acnlp;

public class EngineDownloadResult {
	private String installedResourcesFiles = null;
	private boolean shouldRestartEngine = false;
	private boolean shouldForcePABUpdate = false;
	
	public EngineDownloadResult(String installedResourcesFiles, boolean shouldRestart, boolean forcePABUpdate){
		this.installedResourcesFiles = installedResourcesFiles;
		this.shouldRestartEngine = shouldRestart;
		this.shouldForcePABUpdate = forcePABUpdate;
	}

	public String getInstalledResourcesFiles() {
		return installedResourcesFiles;
	}
	
	public boolean shouldRestartEngine() {
		return shouldRestartEngine;
	}

	public boolean shouldForcePABUpdate() {
		return shouldForcePABUpdate;
	}	
}
