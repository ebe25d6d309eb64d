package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Holds up to 20 player slots, each with its own volume control and priority, and tracks one
 * current sound at a time.
 */
public final class SoundManager {
	public boolean soundEnabled;
	public int volume;
	public int currentSound;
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

	public final void setVolume(final int index, final int n) {
		if (this.soundEnabled && this.volumeControls[index] != null) {
			this.volumeControls[index].setLevel(n);
		}
	}

	public final void loadSound(final int n, final String s, final int n2) {
		if (this.players[n] != null) {
			this.release(n);
		}
		String s2 = "audio/midi";
		final int[] array = new int[6];
		try {
			InputStream stream = this.getClass().getResourceAsStream(s.toLowerCase());
			for (int i = 0; i < 6; ++i) {
				array[i] = stream.read();
			}
			stream.close();
			// detect the content type from the header: "RIFF" is wav, "#!AMR" is amr
			if (array[0] == 82) {
				if (array[1] == 73 && array[2] == 70 && array[3] == 70) {
					s2 = "audio/x-wav";
				}
			}
			else if (array[2] == 65 && array[3] == 77 && array[4] == 82) {
				s2 = "audio/amr";
			}

			// The header read consumed and closed the first stream, so the player needs a fresh
			// one from the start.
			stream = this.getClass().getResourceAsStream(s.toLowerCase());

            this.players[n] = Manager.createPlayer(stream, s2);
			this.players[n].realize();

			try {
				this.volumeControls[n] = (VolumeControl)this.players[n].getControl("VolumeControl");
			}
			catch (Exception ex2) {
				this.volumeControls[n] = null;
			}

			// A single slot without a volume control clears soundEnabled, which stops setVolume
			// from changing level on every slot.
			if (this.volumeControls[n] == null) {
				this.soundEnabled = false;
			}
			
			this.players[n].prefetch();
			
			System.out.println("Load Sound Successful - " + n);
		}
		catch (Exception ex3) {
			System.out.println("NoSound " + s + " " + ex3.toString() + " >> " + this.players[n] );
			return;
		}
		// The priority is stored only after a successful load; on failure the slot keeps its old
		// priority.
		this.priorities[n] = (byte)n2;
	}

	public final boolean isSoundPlaying(final int n) {
		// 400 is Player.STARTED
		return this.players[n] != null && n == this.currentSound && this.players[n].getState() == 400;
	}

	public final boolean isPlaying() {
		// currentSound 0 means nothing is playing, so a sound in slot 0 is never reported as
		// current.
		return this.currentSound != 0 && this.isSoundPlaying(this.currentSound);
	}

	public final void release(final int n) {
		final Player player;
		if ((player = this.players[n]) != null) {
			this.stop(n);
			player.deallocate();
			player.close();
			this.players[n] = null;
		}
	}

	public final void stop(final int n) {
		final Player player;
		if ((player = this.players[n]) != null) {
			if (this.currentSound == n) {
				this.currentSound = 0;
			}
			try {
				player.stop();
			}
			catch (MediaException ex) {}
		}
	}

	public final boolean play(final int n, final int level, final int loopCount) {
		final Player player;
		if ((player = this.players[n]) == null) {
			return false;
		}
		// A volume of 0 acts as mute: it stops the current sound and plays nothing.
		if (this.volume == 0) {
			if (this.isPlaying()) {
				this.stop(this.currentSound);
			}
			this.currentSound = 0;
			
			return false;
		}
		// Another sound that is still playing blocks this one only if its priority is strictly
		// higher; an equal priority takes over.
		if (this.currentSound > 0 && this.currentSound != n && this.isSoundPlaying(this.currentSound)) {
			if (this.priorities[this.currentSound] > this.priorities[n]) {
				return false;
			}
			this.stop(this.currentSound);
			this.currentSound = 0;
		}
		// Replaying the current sound stops it first so it restarts rather than continuing.
		if (n == this.currentSound) {
			this.stop(n);
		}
		try {
			this.setVolume(n, level);
			
			try {
				player.setMediaTime(0L);
			}
			catch (Exception ex) {}
			
			player.setLoopCount(loopCount);
			player.start();
			
			this.currentSound = n;
		}
		catch (Exception ex2) {
			this.currentSound = 0;
			return false;
		}

		return true;
	}
}
