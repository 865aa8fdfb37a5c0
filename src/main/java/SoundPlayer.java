/*
 * Wraps MMAPI players behind one global on/off switch. Every player that realizes is added to one
 * of two static lists, MIDI or other, so stopAll and restart can deallocate them as a group. A
 * looping sound restarts at once when played. A non-MIDI one-shot is only stored in current, which
 * the TextRenderer thread polls and restarts. Changing the switch always deallocates every
 * registered player first.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer{

	/**
	 * Checked by play on every call.
	 */
	private static boolean soundEnabled = true; //default value
	
	public static final boolean isSoundEnabled(){
	return soundEnabled;
	}
	
	public static final void setSoundEnabled(boolean b){
		// Deallocates every registered player before the new value takes effect.
		stopAll();
		soundEnabled = b;
	}
	
	public static final void toggleSound(){
		stopAll();
		soundEnabled = !soundEnabled;
	}

	private Player player = null;
	private boolean midi;
	private boolean looping;
	
	/**
	 * Pending one-shot set by play. The polling thread restarts it, and restart clears it, so each
	 * play leads to one start.
	 */
	public static SoundPlayer current = null;
	
	/**
	 * Players are added by the constructors after realize succeeds and are never removed.
	 */
	private static Vector otherPlayers = new Vector();
	private static Vector midiPlayers = new Vector();

	public SoundPlayer(){
	}

	/** Blank placeholder sound: a silent WAV, 8 samples of 8-bit mono at 8 kHz. */
	private static final byte[] SILENCE = {'R', 'I', 'F', 'F', 44, 0, 0, 0, 'W', 'A', 'V', 'E',
		'f', 'm', 't', ' ', 16, 0, 0, 0, 1, 0, 1, 0, 64, 31, 0, 0, 64, 31, 0, 0, 1, 0, 8, 0,
		'd', 'a', 't', 'a', 8, 0, 0, 0, -128, -128, -128, -128, -128, -128, -128, -128};

	/** Sounds of the 128x128 version (GameScreen), kept in memory. */
	public static byte[] coinData = SILENCE, clickAltData = SILENCE, gameOverData = SILENCE,
		clickData = SILENCE, hitData = SILENCE, musicData = SILENCE;

	/**
	 * A sound from WAV data in memory, as the 128x128 version (GameScreen) keeps its sounds.
	 */
	public SoundPlayer(byte[] data){
		try{
			// Failures are ignored; player then stays null and the instance is not registered, so
			// play returns early.
			player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
			player.realize();
			otherPlayers.addElement(this);
		} catch (Exception exc){
		}
	}

	/**
	 * 
	 * @param location Файл воспроизведения
	 * @param loop Если true - то зациклить, звук
	 */
	public SoundPlayer( String location, boolean loop  ){
		// A missing resource gives null here; createPlayer then throws, and the exception is
		// caught below.
		InputStream soundIS = getClass().getResourceAsStream(location);
		
		try{
			String type = "audio/midi";
			midi = true;
			// Only .amr and .mp3 count as non-MIDI; any other extension is opened as MIDI.
			if ( location.endsWith(".amr")){
				type = "audio/amr";
				midi = false;
			} 
			if ( location.endsWith(".mp3")){
				type = "audio/mp3";
				midi = false;
			}
			player = Manager.createPlayer(soundIS, type);
			player.realize();
			
			if( midi ){
			midiPlayers.addElement(this);
			} else {
			otherPlayers.addElement(this);
			}
			
		} catch ( Exception exc){ 
		}

		// Stored even when player creation failed.
		looping = loop;
	}
	
	public static final void stopAll(){
		current = null;
		deallocateAll(midiPlayers);
		deallocateAll(otherPlayers);
	}
	
	public final void play(){
		
		if (! soundEnabled ) return;// звуков нет
		
		if (player == null) return;
		
		if (looping) { // проверим тип воспроизведения
			restart();
			return;
		}
		
		// Non-looping MIDI sounds are never started by play.
		if (midi) return;
		
		current = this;
	}

	private final static void deallocateAll( Vector playersSet){
		for( int i = 0; i < playersSet.size(); i++){
			SoundPlayer p = (SoundPlayer ) playersSet.elementAt(i) ;
			
			try{
			// Errors are ignored per player, so one failing player does not stop the loop.
			p.player.deallocate();
			} catch( Exception exc){
			}
		}
	}
	
	/**
	 * Перезапускает воспроизведение
	 */
	public final void restart() {
		
		// Cleared first so the polling thread does not start this sound again.
		current = null; // Находящийся на проигрывании эффект сбрасывается
		
		//Освобождаем ресурсы плееров
		Vector startPlayersSet = midi ? midiPlayers : otherPlayers;
		Vector opponentPlayersSet = midi ? otherPlayers : midiPlayers;
		
		for( int i = 0; i < startPlayersSet.size(); i++){
			SoundPlayer p = (SoundPlayer ) startPlayersSet.elementAt(i) ;
			
			// Every other player in this sound's group is deallocated, but this one stays realized
			// so it can restart at once.
			if( p != this )
			try{
			p.player.deallocate();
			} catch( Exception exc){}
		}
		
		for( int i = 0; i < opponentPlayersSet.size(); i++){
			SoundPlayer p = (SoundPlayer ) opponentPlayersSet.elementAt(i) ;
			
			try{
			p.player.deallocate();
			} catch( Exception exc ){}
		}
		
		// Дадим возможность системе освободить ресурсы 
		try{
		Thread.yield();
		} catch (Exception exc){
		}
		
		//перезапускаем проигрывание
		try{
		// Rewinds to the start; a failed seek is ignored and start still runs.
		player.setMediaTime(0);
		} catch ( Exception exc ){
		}
			
		try{
        player.start();
		} catch(Exception exc){
		}
	}
	
}
