/*
 * Plays sounds with a fixed array of 20 MediaPlayer objects. Music in slot 0 is prepared on a
 * worker thread, and a static preparing flag lets only one preparation be in flight at a time. The
 * flag is set by play and cleared when preparation ends or fails, or by stopMusic. Effects are
 * prepared synchronously on the caller's thread. pause and resume set a paused gate that both play
 * paths check, and init must run first because it stores the Context and the enabled sound table.
 */
package app.draw;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.dalrevan.SiyuWar_Lite.R;

/**
 * Slot 0 holds the one background track driven by play() and stopMusic(). Slots 1 to 19 are reused
 * in turn by playEffect() for one-shot sounds.
 */
public class SoundPlayer
{
    Context context;
	private MediaPlayer[] players;
    private byte[] playerStates;
    /**
     * Per-index enable table: only the sign of each entry is checked, while the resource opened is
     * R.raw.snd00 plus the index.
     */
    private int[] soundIds;
	/**
	 * Index of the last requested music, -1 after init; resume replays it.
	 */
	private int currentSound;
	private boolean looping, enabled, paused;
	/**
	 * Next effect slot, cycling over 1 to 19 so slot 0 is never used for effects.
	 */
	private int nextPlayer;
    /**
     * Static, so the gate is shared by all instances, not only this one.
     */
    static int preparing;
    
    public SoundPlayer() {
        paused = false;
        this.players = new MediaPlayer[20];
        this.playerStates = new byte[20];
        this.soundIds = new int[100];
        this.enabled = true;
        this.nextPlayer = 1;
    }
    
    /**
     * Entries past the end of array stay -1, which disables those indexes; any exception ends
     * setup early.
     */
    public void init(Context context, final int[] array) {
        this.paused = false;
        this.context = context;
        this.currentSound = -1;
        this.looping = false;
        this.nextPlayer = 1;
        try {
            for (int i = 0; i < this.players.length; ++i) {
                if (this.players[i] != null) {
                    // A player still preparing or in error throws here; it is released all the same.
                    try { this.players[i].stop(); } catch (Exception ex) {}
                    this.players[i].release();
                    this.players[i] = null;
                    this.playerStates[i] = 0;
                }
            }
            for (int j = 0; j < this.soundIds.length; ++j) {
                this.soundIds[j] = -1;
                if (j < array.length) {
                    this.soundIds[j] = array[j];
                }
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Also blocks new play and playEffect calls until resume.
     */
    public void pause() {
        if (!this.enabled) {
            return;
        }
        this.paused = true;
        this.stopMusic();
    }
    
    /**
     * With restart false, a request for the music already playing is ignored; with restart true it
     * is reloaded.
     */
    public void play(final int sound, final boolean loop, final boolean restart) {
        if (this.paused) {
            return;
        }
        if (!this.enabled || sound < 0 || sound >= this.soundIds.length || this.soundIds[sound] < 0) {
            return;
        }
        this.looping = loop;
        try {
            if (!restart && this.currentSound == sound && this.players[0] != null && this.players[0].isPlaying()) {
                return;
            }
        }
        catch (Exception ex) {
            SoundPlayer.preparing = 0;
            this.players[0] = null;
        }
        // While another preparation is in flight the request is dropped, not queued.
        if (SoundPlayer.preparing > 0) {
            return;
        }
        // Set before the thread starts so a second call made right away is gated out.
        SoundPlayer.preparing = 1;
        this.currentSound = sound;
        new Thread() {
            @Override
            public void run() {
                // Workers and stopMusic threads take slot 0 one at a time.
                synchronized (SoundPlayer.this) {
                    try {
                        if (players[0] != null) {
                            players[0].stop();
                            // Short pause between stop and release of the old player before a new
                            // one takes the slot.
                            Thread.sleep(50);
                            players[0].release();
                            players[0] = null;
                        }
                        players[0] = new MediaPlayer();
                        if (players[0] == null) {
                            preparing = 0;
                            return;
                        }
                        // raw sound resources are numbered consecutively from this id
                        final AssetFileDescriptor openRawResourceFd = context.getResources().openRawResourceFd(R.raw.snd00 + currentSound);
                        if (openRawResourceFd == null) {
                            preparing = 0;
                            return;
                        }
                        players[0].reset();
                        players[0].setDataSource(openRawResourceFd.getFileDescriptor(), openRawResourceFd.getStartOffset(), openRawResourceFd.getLength());
                        openRawResourceFd.close();
                        if (looping) {
                            players[0].setLooping(true);
                        }
                        // Playback starts only after asynchronous preparation finishes; the gate
                        // opens there, even if start fails.
                        players[0].setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(final MediaPlayer mediaPlayer) {
                                try {
                                    if (players[0] != null) {
                                        players[0].start();
                                    }
                                    preparing = 0;
                                }
                                catch (Exception ex) {
                                    preparing = 0;
                                }
                            }
                        });
                        players[0].prepareAsync();
                    }
                    catch (Exception ex) {
                        preparing = 0;
                        if (players[0] != null) {
                            players[0].release();
                        }
                        players[0] = null;
                    }
                }
            }
        }.start();
    }
    
    /**
     * Returns the slot used, or -1 when blocked or on any failure, in which case nextPlayer does
     * not advance.
     */
    public int playEffect(final int sound) {
        if (this.paused || !this.enabled || sound < 0 || sound >= this.soundIds.length || this.soundIds[sound] < 0) {
            return -1;
        }
        int slot = -1;
        try {
            // Reusing a slot frees its previous player, cutting off an effect that is still
            // sounding there.
            if (this.players[this.nextPlayer] != null) {
                this.players[this.nextPlayer].release();
                this.players[this.nextPlayer] = null;
            }
            this.players[this.nextPlayer] = new MediaPlayer();
            final AssetFileDescriptor descriptor = this.context.getResources().openRawResourceFd(sound + R.raw.snd00);
            this.players[this.nextPlayer].setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
            // Synchronous prepare, so the calling thread waits until the sound is ready.
            this.players[this.nextPlayer].prepare();
            this.players[this.nextPlayer].start();
            // Example: slot 19 is returned and nextPlayer wraps from 20 back to 1.
            slot = this.nextPlayer++;
            if (this.nextPlayer >= this.players.length) {
                this.nextPlayer = 1;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return slot;
    }
    
    /**
     * After init, with no music yet requested, currentSound is -1 and play returns at once.
     */
    public void resume() {
        if (!this.enabled) {
            return;
        }
        this.paused = false;
        try {
            this.play(this.currentSound, this.looping, true);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Disabling only blocks later calls; sound already playing keeps going.
     */
    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }
    
    /**
     * Only slot 0 is stopped, so effects keep playing. The stop runs on its own thread, so the 50
     * ms sleep never blocks the caller. It stops the player slot 0 holds at the call: one that a
     * later play() has put there, and that play's gate, are left alone.
     */
    public void stopMusic() {
        if (!this.enabled) {
            return;
        }
        final MediaPlayer player = this.players[0];
        new Thread() {
            @Override
            public void run() {
                synchronized (SoundPlayer.this) {
                    try {
                        if (player != null) {
                            player.stop();
                            Thread.sleep(50L);
                            player.release();
                        }
                        if (SoundPlayer.this.players[0] == player) {
                            SoundPlayer.this.players[0] = null;
                            SoundPlayer.preparing = 0;
                        }
                    }
                    catch (Exception ex) {}
                }
            }
        }.start();
    }

    /**
     * Stops and frees every player, music and effects; called when the activity is destroyed.
     */
    public void release() {
        // Calls release without stop on each player and leaves the preparing gate as it is.
        for (int i = 0; i < this.players.length; ++i) {
            try {
                if (this.players[i] != null) {
                    this.players[i].release();
                    this.players[i] = null;
                }
            }
            catch (Exception ex) {}
        }
    }
}
