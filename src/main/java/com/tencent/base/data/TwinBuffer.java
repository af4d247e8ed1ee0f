package com.tencent.base.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Double buffer: producers append to writeBuffer while a consumer drains readBuffer; swapBuffers
 * exchanges the two roles.
 */
public class TwinBuffer<T>
		implements Iterable<T> {
	private volatile Object bufferSwapLock = new Object();

	private volatile OnlyBuffer<T> bufferA = new OnlyBuffer<T>();
	private volatile OnlyBuffer<T> bufferB = new OnlyBuffer<T>();

	private volatile OnlyBuffer<T> writeBuffer = this.bufferA;
	private volatile OnlyBuffer<T> readBuffer = this.bufferB;

	public int add(T adding) {
		// The size read after add may already include other threads' adds or reflect a swap in
		// between.
		this.writeBuffer.add(adding);
		return this.writeBuffer.getBufferSize();
	}

	public static class OnlyBuffer<T>
			implements Iterable<T> {
		private volatile ConcurrentLinkedQueue<T> buffer = new ConcurrentLinkedQueue<T>();
		private volatile AtomicInteger bufferSize = new AtomicInteger(0);

		public Iterator<T> iterator() {
			return this.buffer.iterator();
		}

		public int getBufferSize() {
			return this.bufferSize.get();
		}

		public boolean add(T adding) {
			// The count rises before the element is queued, so getBufferSize can briefly exceed
			// what iteration sees.
			this.bufferSize.addAndGet(1);
			return this.buffer.add(adding);
		}

		public void clear() {
			synchronized (this) {
				this.bufferSize.set(0);
				this.buffer.clear();
			}
		}

		public ArrayList<T> exportAll() {
			synchronized (this) {
				this.bufferSize.set(0);

				// The count is zeroed before copying. Each element leaves the queue as it is copied,
				// so an add racing this block is exported now or stays queued for the next export.
				ArrayList<T> result = new ArrayList<T>(this.buffer.size());
				T c;
				while ((c = this.buffer.poll()) != null) {
					result.add(c);
				}

				return result;
			}
		}
	}

	public int getBufferSize() {
		return this.writeBuffer.getBufferSize();
	}

	public synchronized ArrayList<T> exportAll() {
		// After the swap, new adds go to the other buffer, so the export only drains what was
		// written before.
		swapBuffers();
		return this.readBuffer.exportAll();
	}

	public void clear() {
		swapBuffers();
		this.readBuffer.clear();
	}

	// Exchanges the roles of the two buffers: writes go to one while the other is read.
	protected void swapBuffers() {
		synchronized (this.bufferSwapLock) {
			if (this.writeBuffer == this.bufferA) {
				this.writeBuffer = this.bufferB;
				this.readBuffer = this.bufferA;
			} else {
				this.writeBuffer = this.bufferA;
				this.readBuffer = this.bufferB;
			}
		}
	}

	public Iterator<T> iterator() {
		// Iterates the buffer last swapped out, not the one currently receiving adds.
		return this.readBuffer.iterator();
	}
}
