package com.tencent.base.debug;

import com.tencent.base.data.TwinBuffer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Buffered log file writer. Lines are collected in a TwinBuffer and written by one daemon thread
 * every TimeThreshold ms, or as soon as more than DataThreshold characters wait. Files are
 * root/yyyy-MM-dd/n.ext; a new n starts when the current block is full. After each roll, day
 * folders past the keep period go first, then the oldest blocks until the folder fits its size
 * budget. I/O errors are swallowed: logging never breaks the caller.
 */
public class FileTracer {

	private static final long ONE_DAY = 24L * 3600 * 1000;

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static final String LEVELS = "VDIWEA";

	private static final ThreadLocal<SimpleDateFormat> TIME_FORMAT = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
		}
	};

	private static final ThreadLocal<SimpleDateFormat> DAY_FORMAT = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		}
	};

	private final FileTracerConfig config;

	private final TwinBuffer<String> buffer = new TwinBuffer<String>();

	private final AtomicInteger bufferedChars = new AtomicInteger(0);

	private final Object signal = new Object();

	private final Object writeLock = new Object();

	private boolean signalled = false;

	private volatile boolean enabled = true;

	private volatile boolean quit = false;

	// the first write of a tracer cleans up like a roll does
	private boolean cleaned = false;

	public FileTracer(FileTracerConfig cfg) {
		this.config = cfg;
		Thread writer = new Thread(new Runnable() {
			@Override
			public void run() {
				writeLoop();
			}
		}, cfg.getName());
		writer.setDaemon(true);
		writer.start();
	}

	public static String formatTime(long time) {
		return TIME_FORMAT.get().format(time);
	}

	public static String getDayFolderName(long time) {
		return DAY_FORMAT.get().format(time);
	}

	public FileTracerConfig getConfig() {
		return config;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void trace(int level, Thread t, long time, String tag, String msg, Throwable tr) {
		if (!enabled) {
			return;
		}
		StringBuilder sb = new StringBuilder(64 + (msg == null ? 4 : msg.length()));
		sb.append(formatTime(time)).append(' ').append(levelChar(level)).append(" [")
				.append(t == null ? "" : t.getName()).append("] [").append(tag).append("] ").append(msg).append('\n');
		if (tr != null) {
			StringWriter sw = new StringWriter();
			tr.printStackTrace(new PrintWriter(sw));
			sb.append(sw);
		}
		String line = sb.toString();
		buffer.add(line);
		if (bufferedChars.addAndGet(line.length()) > config.getDataThreshold()) {
			wakeWriter();
		}
	}

	/**
	 * Writes everything buffered so far before it returns.
	 */
	public void flush() {
		synchronized (writeLock) {
			try {
				List<String> lines = buffer.exportAll();
				int chars = 0;
				for (String line : lines) {
					chars += line.length();
				}
				bufferedChars.addAndGet(-chars);
				if (!lines.isEmpty()) {
					write(lines);
				}
			} catch (Throwable e) {
				// logging must not fail the caller
			}
		}
	}

	/**
	 * Flushes, then ends the writer thread; later lines are written by flush, or by the tracing
	 * thread once more than DataThreshold characters wait.
	 */
	public void quit() {
		flush();
		quit = true;
		wakeWriter();
	}

	private static char levelChar(int level) {
		int i = 0;
		while (i < LEVELS.length() - 1 && (1 << i) < level) {
			i++;
		}
		return LEVELS.charAt(i);
	}

	private void wakeWriter() {
		if (quit) {
			// the writer has stopped (after a crash report): the caller writes
			flush();
		}
		synchronized (signal) {
			signalled = true;
			signal.notifyAll();
		}
	}

	private void writeLoop() {
		while (!quit) {
			synchronized (signal) {
				if (!signalled) {
					try {
						signal.wait(config.getTimeThreshold());
					} catch (InterruptedException e) {
						return;
					}
				}
				signalled = false;
			}
			if (!quit) {
				flush();
			}
		}
	}

	private void write(List<String> lines) throws Exception {
		File root = config.getRootFolder();
		if (root == null) {
			return;
		}
		File dayDir = new File(root, getDayFolderName(System.currentTimeMillis()));
		if (!dayDir.isDirectory() && !dayDir.mkdirs()) {
			return;
		}
		File[] blocks = listBlocks(dayDir);
		int index = blocks.length == 0 ? 1 : blockIndex(blocks[blocks.length - 1]);
		File file = new File(dayDir, index + config.getFileExt());
		boolean rolled = !cleaned;
		long size = file.length();
		OutputStream out = new BufferedOutputStream(new FileOutputStream(file, true));
		try {
			for (String line : lines) {
				byte[] data = line.getBytes(UTF8);
				if (size > 0 && size + data.length > config.getBlockSize()) {
					out.close();
					index++;
					file = new File(dayDir, index + config.getFileExt());
					out = new BufferedOutputStream(new FileOutputStream(file, true));
					size = file.length();
					rolled = true;
				}
				out.write(data);
				size += data.length;
			}
		} finally {
			out.close();
		}
		if (rolled) {
			cleaned = true;
			cleanup(root, file);
		}
	}

	/**
	 * Only this tracer's own blocks (its extension) are counted and deleted; the block being
	 * written is never deleted.
	 */
	private void cleanup(File root, File current) {
		File[] days = root.listFiles();
		if (days == null) {
			return;
		}
		Arrays.sort(days);
		long oldest = System.currentTimeMillis() - config.getKeepPeriod();
		List<File> kept = new ArrayList<File>();
		long total = 0;
		for (File day : days) {
			long dayStart = parseDay(day);
			if (dayStart < 0) {
				continue;
			}
			boolean expired = dayStart + ONE_DAY <= oldest;
			for (File f : listBlocks(day)) {
				if (expired && !f.equals(current)) {
					f.delete();
				} else {
					kept.add(f);
					total += f.length();
				}
			}
		}
		for (File f : kept) {
			if (total <= config.getMaxFolderSize()) {
				break;
			}
			if (!f.equals(current)) {
				total -= f.length();
				f.delete();
			}
		}
		for (File day : days) {
			String[] left = day.list();
			if (parseDay(day) >= 0 && left != null && left.length == 0) {
				day.delete();
			}
		}
	}

	private static long parseDay(File day) {
		if (!day.isDirectory()) {
			return -1;
		}
		try {
			return DAY_FORMAT.get().parse(day.getName()).getTime();
		} catch (ParseException e) {
			return -1;
		}
	}

	private int blockIndex(File f) {
		String name = f.getName();
		try {
			return Integer.parseInt(name.substring(0, name.length() - config.getFileExt().length()));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * The numbered blocks of one day folder, in block order.
	 */
	private File[] listBlocks(File dayDir) {
		File[] files = dayDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				return f.isFile() && f.getName().endsWith(config.getFileExt()) && blockIndex(f) > 0;
			}
		});
		if (files == null) {
			return new File[0];
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return blockIndex(a) - blockIndex(b);
			}
		});
		return files;
	}
}
