/*
 * Ramps the music stream volume back to a value saved under originalVolume, one step every 300 ms.
 * It uses a CountDownTimer whose onFinish sets the exact saved value and drops the timer. A
 * missing value reads as -1 and means there is nothing to restore.
 */
package com.elmelix.silentlauncher.tasks;

import android.content.Context;
import android.media.AudioManager;
import android.os.CountDownTimer;

import com.elmelix.silentlauncher.launch.LaunchIconUtils;
import com.elmelix.silentlauncher.launch.PrefsHelper;
import com.elmelix.silentlauncher.launch.log.Logger;

public class VolumeResetTask implements Runnable {

	private Context context;
	private int currentVolume = 0;
	private int originalVolume = 0;
	/**
	 * Non-null while a ramp runs, so calling run again during a ramp starts no second timer.
	 */
	private CountDownTimer timer;
	AudioManager audioManager;
	
	public VolumeResetTask(Context context) {
		this.context = context;
		this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	public void run() {
		if (null == this.context) {
			Logger.error(LaunchIconUtils.LOG_TAG, "null == context ResetTimeRunnable ?");
			return;
		}
		if (null == this.audioManager) {
			return;
		}
		this.originalVolume = PrefsHelper.getInt(this.context, "originalVolume", -1);
		if (-1 == this.originalVolume) {
			return;
		} else {
			this.currentVolume = this.audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			int delta = 300;
			// The duration gives one 300 ms tick per volume step. For example, going from 6 back
			// to 10 gives 1200 ms: ticks raise the volume towards 10, and onFinish sets 10
			// exactly.
			int timeCount = (Math.abs(this.originalVolume - this.currentVolume))*delta;
			if (null == this.timer) {
				this.timer = new CountDownTimer(timeCount, delta) {
					@Override
					public void onTick(long millisUntilFinished) {
						if (VolumeResetTask.this.currentVolume != VolumeResetTask.this.originalVolume) {
							int step = VolumeResetTask.this.originalVolume - VolumeResetTask.this.currentVolume;
				            // Dividing by the absolute value turns the gap into +1 or -1, so each
				            // tick moves one step. Flags 0 shows no volume UI.
				            step = step / Math.abs(step);
							VolumeResetTask.this.currentVolume = VolumeResetTask.this.currentVolume + step;
							VolumeResetTask.this.audioManager
									.setStreamVolume(AudioManager.STREAM_MUSIC,
											VolumeResetTask.this.currentVolume, 0);
						}
					}

					@Override
					public void onFinish() {
						VolumeResetTask.this.audioManager
								.setStreamVolume(AudioManager.STREAM_MUSIC,
										VolumeResetTask.this.originalVolume, 0);
						VolumeResetTask.this.timer.cancel();
						VolumeResetTask.this.timer = null;
					}

				};
				this.timer.start();
			}
		}
	}
}
