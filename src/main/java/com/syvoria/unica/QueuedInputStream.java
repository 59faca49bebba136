/*
 * Makes reads from a source stream non-blocking: a background thread copies the source byte by
 * byte into a bounded queue, and read and available only consume what is already queued. read
 * returns -1 whenever the queue is empty at that moment, even though the source may still deliver
 * more. End of stream or a read error sets failed, and once the queue has drained every read or
 * available throws IOException. The closed and failed flags are shared between the reader thread
 * and the caller.
 */
package com.syvoria.unica;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ArrayBlockingQueue;

class QueuedInputStream extends InputStream {


	ArrayBlockingQueue <Byte> buffer;
	boolean closed;
	Thread reader;
	InputStream source;
	volatile boolean failed;

	public QueuedInputStream(InputStream source) {

		// Capacity 20000 bytes; add throws IllegalStateException on a full queue, which the reader
		// treats as a failure and stops.
		this.buffer = new ArrayBlockingQueue<Byte>(20000);
		this.source = source;

		// Background thread copies the source stream into the queue until end of stream or error
		reader = new Thread() {
		public void run(){
			while (!closed){
				try {
					int next = QueuedInputStream.this.source.read();
					if (next==-1){
						// End of stream also sets failed, so once the bytes still queued are read,
						// read and available throw IOException.
						closed = true;
						failed = true;
						continue;
					}
					QueuedInputStream.this.buffer.add((byte) next);
				}
				catch (IOException e){
					closed = true;
					failed = true;
				}
				catch (IllegalStateException e){
					closed = true;
					failed = true;
				}
			}
		}
	};

	reader.start();
	}
	
	@Override
	public int available() throws IOException {
		if (failed && buffer.isEmpty()){ throw new IOException(); }
		return buffer.size();
	}
	
	/**
	 * Setting closed ends the reader loop after its current read returns; closing the source can
	 * also end a blocked read with an IOException.
	 */
	public void close() throws IOException {
		closed = true;
		source.close();
	}

	@Override
	public int read() throws IOException {
		if (failed && buffer.isEmpty()){ throw new IOException(); }
		// Masking with 0xFF brings the signed byte back to 0..255, e.g. (byte) 0xF0 is -16 and
		// becomes 240.
		return (buffer.size() > 0)?(buffer.poll() & 0xFF):-1;
	}
	
	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		if (failed && this.buffer.isEmpty()){ throw new IOException(); }
		if (this.buffer.size() > 0){
			// The request is clamped to what is queued, e.g. asking for 100 bytes with 30 queued
			// copies and returns 30.
			length = Math.min(length, this.buffer.size());
			for (int i=0; i < length; i++){
				buffer[offset+i] = this.buffer.poll().byteValue();
			}
			return length;
		}
		else{
			return -1;
		}
	}
}
