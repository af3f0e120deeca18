/*
 * Ids start at 1000 and rise by one per call, and the atomic counter keeps concurrent callers from
 * getting the same id.
 */
package com.garlabex.alrimapourmonex;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out ids that are unique within the process, for notifications and PendingIntents. */
public final class NotificationIds {

	private static final AtomicInteger NEXT = new AtomicInteger(1000);

	private NotificationIds() {
	}

	public static int nextId() {
		return NEXT.getAndIncrement();
	}
}
