/*
 * Plays raw audio handed in from other threads through a streaming AudioTrack set up for 8000 Hz
 * mono 16-bit PCM. Callers queue byte chunks with putData and start the thread; run drains the
 * queue, pausing 10 ms per pass, writes each chunk to the track and starts playback once enough
 * has been written. stopThread ends the loop, after which run flushes, stops and releases the
 * track, so the object cannot play again.
 */
package com.garlerel.homeye;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AudioThread extends Thread {
	private volatile boolean m_bRunning = true;
	/**
	 * putData and clearData run on other threads than run(), so the queue is a concurrent one.
	 */
	Queue<byte[]>audioQ = new ConcurrentLinkedQueue<byte[]>();
	
	AudioTrack player = null;
	int minBufferSize = 1280;
	
	public AudioThread() {
		Log.d("NVRViewer", "AudioThread start.... ");
		// The track buffer is minBufferSize*4 = 5120 bytes, about 320 ms at 16000 bytes per
		// second.
		player= new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize*4, AudioTrack.MODE_STREAM);
	}

	public void stopThread() {
		Log.d("NVRViewer", "AudioThread stopThread.... ");
		m_bRunning = false;
	}

	/**
	 * Each muted side gets the track's minimum volume and each unmuted side the maximum.
	 */
	public void setMute(boolean leftMute, boolean rightMute) {
		if (leftMute==false && rightMute==false)
			player.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
		else if (leftMute==true && rightMute==false)
			player.setStereoVolume(AudioTrack.getMinVolume(), AudioTrack.getMaxVolume());
		else if (leftMute==false && rightMute==true)
			player.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMinVolume());
		else
			player.setStereoVolume(AudioTrack.getMinVolume(), AudioTrack.getMinVolume());
	}

	public void putData(byte[] data) {
		audioQ.offer(data);
	}
	public void clearData() {
		audioQ.clear();
	}
	
	@Override
	public void run() {
		Log.d("NVRViewer", "AudioThread run.... ");
		super.run();
		
		int overallBytes=0;
		boolean bStart = false;
		while (m_bRunning && !Thread.interrupted()) {
			if (audioQ.peek() != null) {
				byte[] data = audioQ.poll();
				if (data != null) {
					overallBytes += player.write(data, 0, data.length);
					// start playback once enough data has been buffered
					if (bStart==false && overallBytes > minBufferSize) {
						// More than 1280 bytes must be written first, about 80 ms of this format.
						player.play();
						bStart = true;
					}
				}
			}
			
			try {
				// An interrupt arriving during this sleep is caught and its flag cleared, so it
				// does not end the loop; stopThread does.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		player.flush();
		player.stop();
		player.release();
		Log.d("NVRViewer", "AudioThread end.......... ");
	}

}
