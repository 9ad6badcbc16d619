/*
 * Declares a small YouTube player contract: a player loads videos by id and reports fullscreen
 * changes to a listener, and OnInitializedListener receives either a ready player or a failure
 * result.
 */
package com.google.android.youtube.player;

public abstract interface YouTubePlayer {
	public abstract void loadVideo(String videoId);

	public abstract void setOnFullscreenListener(
			OnFullscreenListener listener);

	public abstract void addFullscreenControlFlag(int controlFlag);

	public static abstract interface Provider {
	}

	public static abstract interface OnInitializedListener {
		public abstract void onInitializationSuccess(
				Provider provider, YouTubePlayer player,
				boolean restored);

		public abstract void onInitializationFailure(
				Provider provider,
				YouTubeInitializationResult result);
	}

	public static abstract interface OnFullscreenListener {
		public abstract void onFullscreen(boolean fullscreen);
	}
}
