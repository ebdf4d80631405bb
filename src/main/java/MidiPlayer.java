import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one MIDI player at a time and caches created players by name; a new request stops the
 * current one and waits for its event.
 */
public class MidiPlayer implements PlayerListener
{
	// Globals
	/* ------------------------------------------------------------------------------
		Class  | Var               | Description
		------------------------------------------------------------------------------
		Player | activePlayer      | The active MIDI player
		Object | pendingPlayer     | The pending MIDI player to be played
		boolean| enabled           | This is true if midi sounds are enabled/disabled
		Object | restartPlayer     | The MIDI Player to restart
	   ------------------------------------------------------------------------------ */
	private static Player activePlayer = null;
	/**
	 * Set when play is called while another player is active; playerUpdate starts it with one
	 * cycle once the active player reports STOPPED.
	 */
	private static Object pendingPlayer = null;
	/**
	 * Starts false, so nothing plays until setEnabled(true) is called.
	 */
	public static boolean enabled = false;
	/**
	 * Replayed on END_OF_MEDIA only while no pending player waits; stop() clears it so a stopped
	 * looping track is not restarted.
	 */
	public static Object restartPlayer = null;


	// Singleton instance
	private static MidiPlayer instance = null;

	// Store all the midi player in an array list
	private Object[] players;
	/**
	 * Parallel to players: the name at index i belongs to the player at index i.
	 */
	private String[] names;
	/**
	 * Matches the number of stored name and player pairs.
	 */
	public static int playerCount = 0;
	
	// Volume
	public int volume = 100;
	
	public boolean ready = true;

	public boolean running = true;

	/************************************************************************
	* <p><strong>MidiPlayer</strong>. - Constructor
	*/
	private MidiPlayer()
	{
		// Initialize arrays
		this.players = new Object[0];
		// Empty rather than null, so lookup and store need no null checks.
		this.names = new String[0];
	}

	/************************************************************************
	* <p><strong>getInstance()</strong> - Returns a singleton instance of the 
	* object
	*
	* @return 		An object of the type
	*				<strong>MidiPlayer</strong>
	*/
	public final static MidiPlayer getInstance()
	{
		// Lazy initialization
		if (instance == null) instance = new MidiPlayer();

		// Return an instance
		return instance;
	}

	/************************************************************************
	* <p><strong>vibrate(time)</strong>. - Vibrate mobile phone
	*
	* @param time 		<code>int</code> indicates the vibration time.
	* @param mode 		<code>int</code> unused parameter.
	*
	*/
	public final void vibrate(int time, int mode)
	{
		// Vibrate
		Display.getDisplay(AppMIDlet.instance).vibrate(time); 
	}

	/************************************************************************
	* <p><strong>setEnabled(status)</strong>. - Sets en/disable MIDI player
	*
	* @param status 	<code>boolean</code> the new MIDI enable status.
	*
	*/
	public final static void setEnabled(boolean status)
	{
		// Disabling does not stop a player that is already running.
		enabled = status;
	}

	/************************************************************************
	* <p><strong>findPlayer(<em>name</em>)</strong>. - Find a player object 
	* given the name of the player
	*
	* @param name		<code>String</code> with the player name.
	* @return 			An object with the player or null.
	*/
	private Object findPlayer(String name)
	{
		// Do a string comparison
		for (int i = 0; i < names.length; i++)
			if (name.compareTo(names[i]) == 0)
				return players[i];

		// Last ...
		return null;
	}

	/************************************************************************
	* <p><strong>storePlayer(<em>name</em>, <em>player</em>)</strong>. - 
	* Stores the new pair (name, player)
	*
	* @param name		<code>String</code> with the player name.
	* @param player		<code>Object</code> with the player object.
	*/
	private void storePlayer(String name, Object player)
	{
		// Get lengths
		int len = players.length;

		// Create new arrays
		Object[] newPlayers = new Object[len+1];
		// Arrays grow by one slot per new player, copying every existing entry.
		String[] newNames = new String[len+1];

		// Arraycopy
	    System.arraycopy(players, 0, newPlayers, 0, len);
	    System.arraycopy(names, 0, newNames, 0, len);

		// Replace the stored arrays
		players = newPlayers;
		names = newNames;

		// Assign the new pair to the last slot
		players[len] = player;
		names[len] = name;
	}
	
	/************************************************************************
	* <p><strong>getPlayer(name)</strong>. - Get a player with the specified 
	* name
	*
	* @param name 		<code>String</code> with the player name.
	* @return 			An object with the player or null
	*/
	public final Object getPlayer(String name)
	{
		// Any failure, including a missing resource, returns null and stores nothing; callers must
		// check for null.
		try
		{
			// Search the list of already loaded players
			Player player = (Player)findPlayer(name);
			if (player == null)
			{
				// Dynamically create the player
				player = Manager.createPlayer
				(
					getClass().getResourceAsStream
					(
						name + ".mid"
					),
   					"audio/midi"
				);

				try
				{
					// Prefetch the resource
					player.realize();
					// Realized and prefetched before being stored, so a player that fails to load is
					// never cached, but closed.
					player.prefetch();
				}
				catch (Exception e) { player.close(); throw e; }

				// Assign a listener
				player.addPlayerListener(this);

				// Store the player
				storePlayer(name, player);

				// Increase the player count
				playerCount++;
			}

			// Return it
			return player;
		}
		catch (Exception e) { return null; }
	}
	
	/************************************************************************
	* <p><strong>play(player, cycles)</strong> - Play a player
	*
	* @param player 	<code>Object</code> with the player object.
	* @param cycles 	<code>int</code> if zero or less, the player is
	*					restarted each time it reaches the end of media
	*/
	public final synchronized void play(Object player, int cycles)
	{
		// While disabled, nothing is played and no pending player is set.
		try
		{
			// Only when sounds are enabled
			if (enabled)
			{
				// If no active player
				if (activePlayer == null)
				{
					// Clear pending player
					pendingPlayer = null;

					// Play the file once
					((Player)player).setLoopCount(1);

					// A player without a VolumeControl makes this throw; it is ignored so playback
					// still starts.
					try
					{
						// Volume level between [ 0 ... 100 ]
						((VolumeControl)((Player)player).getControl
						(
							"VolumeControl")
						).setLevel
						(
							volume
						);
					}
					catch (Exception e) { }
					
					// Start the playback
	    			((Player)player).start();

					// Reset the restart player
					restartPlayer = null;
					// Looping is done by replaying from playerUpdate on end of media, because the
					// loop count is always set to 1; any positive cycles value plays only once.
					if (cycles <= 0) restartPlayer = player;

					// Set active player
					activePlayer = (Player)player;
				}

				// At least one player is active ??
				else
				{
					// Set pending player
					pendingPlayer = player;

					// Stop the active player
					stop();
				}
			}
		}
		catch (Exception e) { }
	}

	/************************************************************************
	* <p><strong>stop()</strong> - stop a player
	*/
	public final void stop()
	{
		// Only if a player is active
		if (activePlayer != null)
		{
			// Only stops playback; activePlayer is cleared later in playerUpdate when the STOPPED
			// event arrives.
			try
			{
				// Stop the active player
				activePlayer.stop();

				// Reset the restart player
				restartPlayer = null;
			}
			catch (Exception e)	{ }
		}
	}

	/************************************************************************
	* <p><strong>playerUpdate()</strong> - Player listener
	*/
	public final synchronized void playerUpdate(Player p, String event, Object data)
	{
		// Only for closed, end of media, stopped or error
		if (event == PlayerListener.CLOSED || event == PlayerListener.END_OF_MEDIA ||
			event == PlayerListener.STOPPED || event == PlayerListener.ERROR)
		{
			// Only if a player is active
			if (activePlayer != null)
			{
				// Release the active player if still started
				if (activePlayer.getState() == Player.STARTED)
				{
					try
					{
						// Deallocate
						activePlayer.deallocate();
					}
					catch (Exception e) { }
				}
			}

			// Clear the active player
			activePlayer = null;

			// End of media and restart player is valid
			if (restartPlayer != null && event == PlayerListener.END_OF_MEDIA && pendingPlayer == null)
			{
				// Replay the file
				play(restartPlayer, 0);
			}

			// Play a possible pending player
			else if (pendingPlayer != null)
			{
				// Play the pending player
				play(pendingPlayer, 1);
			}
		}
	}
}
