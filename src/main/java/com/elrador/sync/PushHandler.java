package com.elrador.sync;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.elrador.app.component.ShutdownComponent;
import com.elrador.app.component.StartupComponent;
import com.elrador.configuration.ServerSettings;
import com.elrador.configuration.UserSettings;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.remote.Authentication;
import com.elrador.util.APIHelper;
import com.elrador.util.JSONWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Singleton background client. It keeps one non-blocking connection to the push server, subscribes
 * with the auth token, and forces a sync when the server sends pull.
 */
public class PushHandler implements StartupComponent, ShutdownComponent, Runnable
{
	private static PushHandler handler;
	private static Log log = LogFactory.getLog(PushHandler.class);

	/* Minimum reconnection interval */
	private static long MIN_TIME_TO_SLEEP = 2000;

	/* Timeout before giving up on connection attempt to push server */
	private static int CONNECT_TIMEOUT = 5000;
	/* Interval at which heartbeat message is sent to push server */
	private static int HEARTBEAT_FREQUENCY = 60 * 1000;
	/* Control factors for backoff of reconnection attempts */
	private static long MIN_BACKOFF = 5000;
	private static long MAX_BACKOFF = 5 * 60 * 1000;

	/* Line terminator defined in push server protocol */
	private static char CR = (char) 0x0000;

	private Thread pushThread;
	private boolean isRunning = false;

	private String host;
	private int port;
	private String secretKey;

	private SocketChannel socketChannel = null;
	private Selector selector;

	/* Output data write messages wrapped in ByteBuffer objects for channel write */
	private Queue<ByteBuffer> writeQueue;
	/* Input data is stored in a thread-confined ByteArrayStream until CR is reached */
	private ByteArrayOutputStream readBuffer;

	private long lastHeartBeat;
	private boolean connected;

	/* Valid commands from client */
	private enum ClientCommands
	{
		SUBSCRIBE, HEARTBEAT;

		public String getName()
		{
			return name().toLowerCase(Locale.ENGLISH);
		}
	}

	/* Valid commands from server */
	private enum ServerCommands
	{
		PULL;

		public String getName()
		{
			return name().toLowerCase(Locale.ENGLISH);
		}
	}

	/* Valid keys used in client, server commands/communication */
	private enum Keys
	{
		COMMAND, CLIENT_ID, BODY, SECRET_KEY;

		public String getName()
		{
			return name().toLowerCase(Locale.ENGLISH);
		}
	}

	private PushHandler()
	{
		secretKey = "";
		host = "";
		port = 0;
		connected = false;

		writeQueue = new LinkedList<ByteBuffer>();
		readBuffer = new ByteArrayOutputStream();
	}

	/**
	 * Created lazily on the first call.
	 */
	public static PushHandler getHandler()
	{
		if(handler == null)
		{
			handler = new PushHandler();
		}
		return handler;
	}

	@Override
	public void shutdown()
	{
		try
		{
			isRunning = false;
			closeSocket();

			// Waits at most 1 ms and does not interrupt. The daemon thread finishes by itself once
			// it sees isRunning is false.
			if(pushThread != null)
				pushThread.join(1);
			pushThread = null;
		}
		catch(Exception e)
		{
			log.error("Cannot join push thread", e);
		}
	}

	@Override
	public void startup()
	{
		// A second startup while already running does nothing.
		if(isRunning)
			return;

		isRunning = true;
		pushThread = new Thread(this, "PushHandler");
		pushThread.setDaemon(true);
		pushThread.start();
	}

	@Override
	public void run()
	{
		long backoff = PushHandler.MIN_TIME_TO_SLEEP;
		int numberOfDisconnects = 0;

		/* Keep reconnecting until shutdown() clears isRunning */
		while(isRunning)
		{
			try
			{
				connected = false;
				connectToPushSocket();
				performHandShake();

				/* Reset number Of Disconnects on successful connection */
				numberOfDisconnects = 0;

				while(isRunning)
				{
					SelectionKey key = socketChannel.keyFor(selector);
					// Interest is either write or read, never both. While anything is queued, the
					// channel is watched only for writability, so reads wait until the queue
					// drains.
					if(writeQueue.size() > 0)
					{
						if(key.interestOps() != SelectionKey.OP_WRITE)
						{
							key.interestOps(SelectionKey.OP_WRITE);
						}
					}
					else if(key.interestOps() != SelectionKey.OP_READ)
					{
						key.interestOps(SelectionKey.OP_READ);
					}

					// The bounded wait means heartbeats and isRunning are checked at least every 5
					// s, even without traffic.
					selector.select(5000);

					for(SelectionKey selectionKey : selector.selectedKeys())
					{
						if(!selectionKey.isValid())
						{
							log.error("invalid selector key");
							break;
						}

						if(selectionKey.isReadable())
						{
							readFromSocketChannel();
						}
						if(selectionKey.isWritable())
						{
							writeToSocketChannel();
						}
					}
					connected = socketChannel.isConnected();
					if(!connected || !selector.isOpen())
						break;
					// Checked once per pass. With up to 5 s in select plus the 200 ms sleep, a due
					// heartbeat goes out within about 5.2 s.
					sendHeartBeat();
					Thread.sleep(200);
				}
			}
			catch(Exception e)
			{
				// Any failure counts as a disconnect: connect, handshake, the server closing the
				// stream, or an unparseable command.
				log.error("Push Handler exception " + e);

				numberOfDisconnects++;
			}

			if(connected)
				log.info("Disconnected from push server");

			closeSocket();
			connected = false;

			/*
				Backoff grows with the square of consecutive disconnects
				MIN, MAX values bound the delay between reconnects
			*/
			backoff = numberOfDisconnects * numberOfDisconnects
			        * (long) ((Math.random() * PushHandler.MIN_BACKOFF) + PushHandler.MIN_TIME_TO_SLEEP);

			if(backoff > PushHandler.MAX_BACKOFF)
			{
				backoff = PushHandler.MAX_BACKOFF;
			}
			else if(backoff < PushHandler.MIN_TIME_TO_SLEEP)
			{
				backoff = PushHandler.MIN_TIME_TO_SLEEP;
			}

			try
			{
				Thread.sleep(backoff);
			}
			catch(InterruptedException e)
			{
				log.error("Sleeping thread was interrupted", e);
			}
		}
	}

	public boolean isConnected()
	{
		return connected;
	}

	private void connectToPushSocket() throws RemoteServerException, IOException
	{
		// Settings are refreshed from the server only for a verified user; otherwise the stored
		// values are used.
		if(UserSettings.isVerified())
		{
			ServerSettings.syncFromServer();
		}

		this.host = ServerSettings.getPushServerHost();
		this.port = ServerSettings.getPushServerPort();
		this.secretKey = ServerSettings.getPushServerSecretKey();

		if(host == null || host.length() == 0)
		{
			throw new RemoteServerException("Improper host information");
		}

		if(port < 0)
		{
			throw new RemoteServerException("Improper port information");
		}

		InetSocketAddress isa = new InetSocketAddress(host, port);
		socketChannel = SocketChannel.open();
		// The timed connect needs blocking mode (a non-blocking channel's socket throws
		// IllegalBlockingModeException), so blocking is switched off only afterwards.
		socketChannel.socket().connect(isa, PushHandler.CONNECT_TIMEOUT);
		socketChannel.configureBlocking(false);

		selector = SelectorProvider.provider().openSelector();
		socketChannel.register(selector, SelectionKey.OP_READ);

		log.info("Connected to push server: " + host);

		/* On new connect, clearing buffers if previously had connection */
		readBuffer.reset();
		// Cleared after connecting and before the handshake is queued. The subscribe message is
		// then the first one sent, and no leftover bytes from the previous connection are parsed.
		writeQueue.clear();

		// The heartbeat timer starts at connect, so the first heartbeat is due 60 s later.
		lastHeartBeat = System.currentTimeMillis();
	}

	private void performHandShake()
	{
		/* SUBSCRIBE to push */
		Map<String, Object> data = new HashMap<String, Object>();
		data.put(Keys.COMMAND.getName(), ClientCommands.SUBSCRIBE.getName());
		data.put(Keys.CLIENT_ID.getName(), Authentication.getInstance().getAuthToken());
		data.put(Keys.SECRET_KEY.getName(), secretKey);
		// This only queues the message; it is sent when the loop next sees the channel writable.
		this.writeData(data);
	}

	private void sendHeartBeat()
	{
		if(System.currentTimeMillis() - lastHeartBeat < HEARTBEAT_FREQUENCY)
			return;

		/* Send HEARTBEAT periodically to keep socket on server open */
		Map<String, Object> data = new HashMap<String, Object>();
		data.put(Keys.COMMAND.getName(), ClientCommands.HEARTBEAT.getName());
		this.writeData(data);
		lastHeartBeat = System.currentTimeMillis();
	}

	/* Queue data from object for writing to socket */
	public void writeData(Map<String, Object> data)
	{
		// Each message is JSON followed by the terminator char. It is encoded with the platform
		// default charset, which readFromSocketChannel also uses to decode.
		String jsonData = new JSONWriter().write(data);
		ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
		OutputStreamWriter writer = new OutputStreamWriter(outBuffer);

		try
		{
			writer.write(jsonData);
			writer.write(CR);
			writer.flush();
		}
		catch(IOException e)
		{
			/* Ignored */
		}

		// writeData is public, so other threads may queue messages. writeToSocketChannel takes the
		// same lock.
		synchronized(writeQueue)
		{
			writeQueue.add(ByteBuffer.wrap(outBuffer.toByteArray()));
		}
	}

	/*
	 	Write Queued data of bytes to socket
		Each message is wrapped in ByteBuffer container object 
	*/
	private void writeToSocketChannel() throws IOException
	{
		long written = 0;
		synchronized(writeQueue)
		{
			while(!writeQueue.isEmpty())
			{
				ByteBuffer byteBuffer = writeQueue.peek();
				long intendedByteCount = written + byteBuffer.remaining();
				// A non-blocking write may send only part of the buffer. The message then stays at
				// the head, and its position marks where the next writable event resumes.
				socketChannel.write(byteBuffer);
				written = intendedByteCount - byteBuffer.remaining();

				/* 
					If the write blocked, we will need to do again, otherwise 
					we can go back to polling for reading 
				*/
				if(byteBuffer.remaining() > 0)
				{
					/* Position of byteBuffer will have reflected non-blocking write amount */
					break;
				}

				/* Removing message once fully transmitted and moving next, if any */
				writeQueue.poll();
			}
		}
	}

	/*
	 	Read bytes from socket into buffer
	 	Each message should follow protocol where termination is CR char
	*/
	private void readFromSocketChannel() throws IOException
	{
		ByteBuffer byteBufferRead = ByteBuffer.allocate(4096);

		int bytesRead;

		/* Get read length from channel */
		while((bytesRead = socketChannel.read(byteBufferRead)) > 0)
		{
			// rewind sets the position to 0 but leaves the limit at capacity. Only the first
			// bytesRead bytes are consumed below.
			byteBufferRead.rewind();

			/* Read until the CR terminator is encountered, making each message separate */
			for(int cursor = 0; cursor < bytesRead; cursor++)
			{

				byte chunkByte = byteBufferRead.get();

				/* The CR char itself is not appended */
				if(chunkByte == CR)
				{
					readBuffer.flush();

					/* Decode JSON message in processMessage */
					Reader reader = new InputStreamReader(new ByteArrayInputStream(readBuffer.toByteArray()));
					StringBuffer pushMessage = new StringBuffer();
					char[] pushMessageBuffer = new char[1024];

					int readAmt;

					while((readAmt = reader.read(pushMessageBuffer)) > 0)
					{
						pushMessage.append(pushMessageBuffer, 0, readAmt);
					}

					processMessage(pushMessage.toString());

					readBuffer.reset();
				}
				else
				{
					/* Appending each byte to readBuffer until the terminator arrives */
					readBuffer.write(chunkByte);
				}

			}

			/* Reuse the buffer from the start for the next read */
			byteBufferRead.clear();
		}

		/* Server closed the stream; let run() reconnect */
		if(bytesRead < 0)
			throw new IOException("Push server closed the connection");

	}

	/* Close Socket and streams when shutting down or on fatal errors */
	private void closeSocket()
	{
		try
		{
			if(selector != null && selector.isOpen())
			{
				try
				{
					selector.close();
				}
				catch(IOException e)
				{
					/* Ignored */
				}
			}

			if(socketChannel != null)
			{
				try
				{
					if(socketChannel.isConnectionPending())
					{
						socketChannel.finishConnect();
					}
				}
				catch(IOException e)
				{
					/* Ignored */
				}

				log.debug("Closing push server connection");

				if(socketChannel.socket() != null)
					socketChannel.socket().close();
				socketChannel.close();
			}
		}
		catch(IOException e)
		{
			log.error("Error closing socket", e);
		}
	}

	/* Create appropriate data objects from message */
	private void processMessage(String pushMessage)
	{
		Gson collectionGson = new Gson();
		Type gsonType = new TypeToken<Map<String, String>>()
		{
		}.getType();

		Map<String, String> data = null;

		try
		{
			data = collectionGson.fromJson(pushMessage, gsonType);
		}
		catch(JsonParseException e)
		{
			log.error("Cannot parse JSON message: " + pushMessage, e);
		}

		if(data == null)
		{
			return;
		}

		if(data.containsKey(Keys.BODY.getName()))
		{
			// The body is a JSON object encoded as a string inside the outer message, so it is
			// parsed a second time.
			Map<String, String> body = collectionGson.fromJson(APIHelper.getValue(data, Keys.BODY.getName(), ""), gsonType);

			if(body.containsKey(Keys.COMMAND.getName()))
			{
				String command = APIHelper.getValue(body, Keys.COMMAND.getName(), "");
				log.info("Processing push command: " + command);
				// valueOf throws IllegalArgumentException for any command not in ServerCommands.
				// It propagates out of readFromSocketChannel, and run() treats it as a disconnect.
				switch(ServerCommands.valueOf(command.toUpperCase(Locale.ENGLISH)))
				{
					case PULL:
						SyncManager.getInstance().forceSync();
						break;
				}
			}
		}
	}
}
