package garmevik.coreutillib.logging;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the core library's log numbering: each call gives a new, increasing number.
 */
public final class Stlog {

	private static final AtomicLong LAST = new AtomicLong(System.currentTimeMillis() / 1000);

	private Stlog() {
	}

	public static Long getLogNumber() {
		return LAST.incrementAndGet();
	}
}
