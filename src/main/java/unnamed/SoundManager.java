/*
 * Keeps up to 20 audio players in numbered slots and lets one "current" sound play at a time,
 * chosen by per-slot priority. loadSound sniffs the resource header to pick a content type, then
 * realizes and prefetches a player and records its volume control and priority. play may refuse,
 * preempt or restart the current sound before rewinding and starting the requested one, and stop
 * and release clear currentSound when they touch that slot. A currentSound of 0 means no sound for
 * isPlaying and for the preemption check in play.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager {
	/**
	 * Cleared by loadSound when any player offers no VolumeControl, and nothing here sets it back;
	 * once false, setVolume does nothing.
	 */
	public boolean soundEnabled;
	public int volume;
	public int currentSound;
	/**
	 * Written only on a successful load; play compares these to decide whether a new sound may
	 * interrupt the playing one.
	 */
	private byte[] priorities;
	private VolumeControl[] volumeControls;
	public Player[] players;

	public SoundManager(final GraphicsHelper graphicsHelper) {
		this.soundEnabled  = true;
		this.volume        = 50;
		this.currentSound  = 0;
		this.priorities    = new byte[20];
		this.volumeControls  = new VolumeControl[20];
		this.players    = new Player[20];
	}

	public final void setVolume(final int index, final int level) {
		if (this.soundEnabled && this.volumeControls[index] != null) {
			this.volumeControls[index].setLevel(level);
		}
	}

	public final void loadSound(final int slot, final String path, final int priority) {
		// Loading into an occupied slot stops and frees the old player first.
		if (this.players[slot] != null) {
			this.release(slot);
		}
		String contentType = "audio/midi";
		final int[] header = new int[6];
		try {
			InputStream stream = this.getClass().getResourceAsStream(path.toLowerCase());
			// read returns -1 past the end, so a file shorter than six bytes fails every check and
			// stays MIDI.
			for (int i = 0; i < 6; ++i) {
				header[i] = stream.read();
			}
			stream.close();
			// detect the content type from the header: "RIFF" is wav, "#!AMR" is amr
			if (header[0] == 82) {
				if (header[1] == 73 && header[2] == 70 && header[3] == 70) {
					contentType = "audio/x-wav";
				}
			}
			else if (header[2] == 65 && header[3] == 77 && header[4] == 82) {
				contentType = "audio/amr";
			}

			// The first stream was read and closed for sniffing, so a fresh one is opened for the
			// player.
			stream = this.getClass().getResourceAsStream(path.toLowerCase());

            this.players[slot] = Manager.createPlayer(stream, contentType);
			this.players[slot].realize();

			try {
				this.volumeControls[slot] = (VolumeControl)this.players[slot].getControl("VolumeControl");
			}
			catch (Exception ex2) {
				this.volumeControls[slot] = null;
			}

			if (this.volumeControls[slot] == null) {
				this.soundEnabled = false;
			}
			
			// Prefetching acquires resources now so a later start has less delay.
			this.players[slot].prefetch();
			
			System.out.println("Load Sound Successful - " + slot);
		}
		catch (Exception ex3) {
			System.out.println("NoSound " + path + " " + ex3.toString() + " >> " + this.players[slot] );
			// A failed load returns before recording the priority.
			return;
		}
		this.priorities[slot] = (byte)priority;
	}

	public final boolean isSoundPlaying(final int slot) {
		// True only for the slot recorded as current, so a sound that was preempted reads as not
		// playing.
		return this.players[slot] != null && slot == this.currentSound && this.players[slot].getState() == Player.STARTED;
	}

	public final boolean isPlaying() {
		return this.currentSound != 0 && this.isSoundPlaying(this.currentSound);
	}

	public final void release(final int slot) {
		final Player player = this.players[slot];
		if (player != null) {
			this.stop(slot);
			player.deallocate();
			player.close();
			this.players[slot] = null;
		}
	}

	public final void stop(final int slot) {
		final Player player = this.players[slot];
		if (player != null) {
			if (this.currentSound == slot) {
				this.currentSound = 0;
			}
			try {
				player.stop();
			}
			catch (MediaException ex) {}
		}
	}

	/**
	 * Returns whether playback started. Example: slot 3 at priority 5 is playing and slot 4 at
	 * priority 2 is requested, so it returns false; at priority 5 or higher, slot 3 is stopped and
	 * slot 4 starts, since ties go to the new sound.
	 */
	public final boolean play(final int slot, final int level, final int loopCount) {
		final Player player = this.players[slot];
		if (player == null) {
			return false;
		}
		// A volume of 0 silences the current sound and refuses every request.
		if (this.volume == 0) {
			if (this.isPlaying()) {
				this.stop(this.currentSound);
			}
			this.currentSound = 0;
			
			return false;
		}
		if (this.currentSound > 0 && this.currentSound != slot && this.isSoundPlaying(this.currentSound)) {
			if (this.priorities[this.currentSound] > this.priorities[slot]) {
				return false;
			}
			this.stop(this.currentSound);
			this.currentSound = 0;
		}
		// Replaying the current slot stops it first so it restarts from the beginning.
		if (slot == this.currentSound) {
			this.stop(slot);
		}
		try {
			this.setVolume(slot, level);
			
			try {
				// Seek failures are ignored so a player that cannot rewind still starts.
				player.setMediaTime(0L);
			}
			catch (Exception ex) {}
			
			player.setLoopCount(loopCount);
			player.start();
			
			this.currentSound = slot;
		}
		catch (Exception ex2) {
			this.currentSound = 0;
			return false;
		}

		return true;
	}
}
