package com.elrador.filesystem;

import com.elrador.file.RemoteFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Parsing Chunks related logic. Size must be fixed.
 */
class ChunkParser {

	// the file
	private RemoteFile file;

	// offset in virtual file
	private long virtualPosition;

	// number of bytes to read from position
	private long bytesToRead;
	
	// internal (non file system user) reads skip the size correction and
	// the chunk invalid check.
	private boolean internalOnly;

	// overlappedChunks
	List<Chunk> overlappedChunks;

	// remote chunks
	private List<RemoteDataChunk> remote;

	// local chunks
	private List<LocalDataChunk> local;
	
	// whether the requested range is fully available locally
	private boolean hasDataLocally;

	/**
	 * Constructor that creates a copy of a passed object.
	 */
	protected ChunkParser(ChunkParser cp) {
		// Only the request is copied. Parsed state starts empty, and the size is clamped again
		// against the file's latest size.
		this(cp.getRemoteFile(), cp.getPosition(),
			 cp.getBytesToRead(), cp.getInternalOnly());
	}

	protected ChunkParser(RemoteFile rf, long position, long size) {
		this(rf, position, size, false);
	}

	protected ChunkParser(RemoteFile rf, long position, long size,
			boolean iOnly) {

		this.file = rf;
		this.internalOnly = iOnly;
		this.virtualPosition = position;
		setBytesToRead(size);

		this.hasDataLocally = false;
		this.remote = null;
		this.local = null;
		this.overlappedChunks = null;
	}
	
	/**
	 * The file is reloaded, and the position set, before the size, because the clamp reads the
	 * latest size and virtualPosition.
	 */
	protected void setNewChunkParams(long newSize, long newOffset) {
		reloadRemoteFile();
		setPosition(newOffset);
		setBytesToRead(newSize);
	}

	/**
	 * The size to read is checked against the real size of the file - which is
	 * 0 most of the times - so we really need to treat the file as internal
	 * (non-user of file system, such as metadata parsing) to be able to do
	 * writes to chunks  
	 */
	private void setBytesToRead(long bytes) {
		// Internal reads keep the full size even past the end of the file, while user reads are
		// clamped. With a latest size of 100, position 90 and 20 requested gives 10; position 120
		// gives 0 rather than a negative length.
		if (internalOnly || (virtualPosition + bytes) <= file.getLatestSize()) {
			this.bytesToRead = bytes;
		}
		// clamp the read to the end of the file
		else {
			this.bytesToRead = Math.max(0, file.getLatestSize() - virtualPosition);
		}
	}

	public long getBytesToRead() {
		return bytesToRead;
	}

	private void setPosition(long offset) {
		this.virtualPosition = offset;
	}

	public long getPosition() {
		return virtualPosition;
	}

	public boolean getInternalOnly() {
		return internalOnly;
	}
	
	public List<Chunk> getOverlappedChunks() {
		return overlappedChunks;
	}

	/**
	 * The next parseChunks fetches the overlap list again; the parsed lists stay until then.
	 */
	public void invalidate() {
		overlappedChunks = null;
		hasDataLocally = false;
	}

	/**
	 * reload must update the whole file object so all changes are preserved
	 */
	public void reloadRemoteFile() {
		if (file != null) {
			// reload returns a new object, which replaces the field.
			file = file.reload();
		}
	}

	protected void setHasDataLocally(boolean hasData) {
		this.hasDataLocally = hasData;
	}

	protected void setRemoteChunks(List<RemoteDataChunk> remoteChunks) {
		this.remote = remoteChunks;
	}

	protected void setLocalChunks(List<LocalDataChunk> localChunks) {
		this.local = localChunks;
	}

	protected boolean hasDataLocally() {
		return hasDataLocally;
	}

	protected List<RemoteDataChunk> getRemoteChunks() {
		return getRemoteChunks(false);
	}

	protected List<RemoteDataChunk> getRemoteChunks(boolean forceUpdate) {
		
		// Dropping the cached overlap list makes parseChunks fetch it again.
		if (forceUpdate || remote == null) {
			overlappedChunks = null;
			this.parseChunks();
		}
		
		return remote;
	}

	protected List<LocalDataChunk> getLocalChunks() {
		return getLocalChunks(false);
	}

	protected List<LocalDataChunk> getLocalChunks(boolean forceUpdate) {
		
		if (forceUpdate || local == null) {
			overlappedChunks = null;
			this.parseChunks();
		}
		
		return local;
	}

	protected RemoteFile getRemoteFile() {
		return file;
	}

	/**
	 * Attn: when updating file/chunks, make sure to reload the file object
	 * to have up-to-date values to compare with the db versions. A failure to
	 * do so will result in racing conditions.
	 */
	protected void parseChunks() {

		// If the chunks are invalid, there is no usable local data
		boolean skipLookup = (!internalOnly 
				&& getRemoteFile().getIsChunkInvalid());

		// Internal readers never take this branch, so they always look up chunks.
		if (skipLookup) {

			overlappedChunks = null;
			this.hasDataLocally = false;
		}
		else {
			// Begin by trying to parse the chunks already loaded in memory
			// using the passed chunks (hope they are fresh).
			if (this.hasDataLocally && overlappedChunks != null) {
				parseChunksCore();
			}
			
			if (!this.hasDataLocally || overlappedChunks == null) {
				// If the chunks are currently not parseable, fetch the chunk
				// list and parse again.
				overlappedChunks = Chunk.getOverlappedChunks(
						getRemoteFile().getId(), bytesToRead, this.virtualPosition);
			}
		}

		// Parse the fresh chunk data
		if (!this.hasDataLocally) {
			parseChunksCore();
		}
	}

	/**
	 * The next call to getRemoteChunks or getLocalChunks parses again.
	 */
	protected void clearParsed() {
		this.remote = null;
		this.local = null;
		this.hasDataLocally = false;
	}

	/**
	 * Parse internal chunks into local/remoteChunks lists.
	 */
	private void parseChunksCore() {
		
		long bytesLeftToRead = this.bytesToRead;
		long currentPosition = this.virtualPosition;
		remote = Collections.synchronizedList(new ArrayList<RemoteDataChunk>());
		local = Collections.synchronizedList(new ArrayList<LocalDataChunk>());

		// With no overlapping chunk the whole request becomes one remote range, even for 0 bytes,
		// so hasDataLocally stays false.
		if (this.overlappedChunks == null || this.overlappedChunks.size() == 0) {

			// All data should come from remote
			remote.add(new RemoteDataChunk(currentPosition, bytesLeftToRead));
			this.hasDataLocally = false;
		}
		else {

			// The walk relies on the chunks being sorted by start offset.
			for (Chunk c : this.overlappedChunks) {

				// If there is a gap between the local file offset and the bytes
				// requested, we also need to get it remotely
				if (currentPosition < c.getPositionStart()) {

					// A gap before this chunk is read remotely. Reading from 0 with the chunk
					// starting at 4096 queues remote 0 to 4096 and continues at 4096.
					int remDiff = (int) (c.getPositionStart() - currentPosition);
					RemoteDataChunk rc = new RemoteDataChunk(currentPosition,
							remDiff);
					remote.add(rc);
					
					currentPosition += remDiff;
					bytesLeftToRead -= remDiff;
				}

				// A chunk ending at or before the current position adds nothing.
				long chunkReadSize = c.getPositionEnd() - currentPosition;
				if (chunkReadSize <= 0) {
					continue;
				}

				// Takes the smaller of what is left in the chunk and what is left to read.
				if (bytesLeftToRead > chunkReadSize) {

					// Not fully local
				}
				else {
					chunkReadSize = bytesLeftToRead;
				}

				// the real position
				long realPosition = c.getRealPosition() + currentPosition - c.getPositionStart();

				// adds chunk and continues
				LocalDataChunk lc = new LocalDataChunk(realPosition,
						currentPosition, chunkReadSize);
				local.add(lc);
				currentPosition += chunkReadSize;
				bytesLeftToRead -= chunkReadSize;

				if (bytesLeftToRead <= 0) {
					break;
				}
			}

			// if still we had difference, add to remote list - but only its
			// diff.
			if (bytesLeftToRead > 0) {

				RemoteDataChunk rc = new RemoteDataChunk(currentPosition,
						bytesLeftToRead);
				remote.add(rc);
			}

			// The range counts as local only when no remote range was queued.
			this.hasDataLocally = (remote == null || remote.size() == 0);
		}
	}

	@Override
	public String toString() {

		// The chunk getters parse the chunks here if they were not parsed yet.
		return "File: " + file.getName() + ", Virtual: " + this.getPosition()
				+ ", Remote: " + this.getRemoteChunks() + " Local: "
				+ this.getLocalChunks();
	}
}
