package drasalia.bin;

import java.io.IOException;
import java.util.TimerTask;

/**
 * This task sends a PONG to the server on the connection it was given.
 * 
 */
public final class PongTask extends TimerTask
{
	/**
	 * PING/PONG don't have to be followed by a user/nick, or even a message.
	 * They just have to be followed by ANY text.
	 */
	public String argument = "!"; //$NON-NLS-1$

	private IrcConnection connection;

	/**
	 * Creates a new PongTask, which needs a connection to send PONGs on.
	 * 
	 * @param _connection
	 *            the IRC connection that needs a PONG
	 */
	public PongTask(IrcConnection _connection)
	{
		// IrcClient makes a new task for each connect(), with the connection in use.
		this.connection = _connection;
	}

	/**
	 * The task to send a PONG to the server.
	 */
	public final void run()
	{
		// IOException is dropped so a failed send never leaves run(); an exception escaping a
		// TimerTask ends the Timer thread and every task on it.
		try
		{
			this.sendPong();
		}
		catch (IOException ioe)
		{
		}
	}

	
	/**
	 * Sends a PONG to the server on the connection.
	 * 
	 * @throws IOException
	 *             if a network exception occurs during sending.
	 */
	private void sendPong() throws IOException
	{
		// Sends "PONG !" unless argument is replaced before the task runs.
		this.connection.send("PONG " + this.argument); //$NON-NLS-1$
	}
}
