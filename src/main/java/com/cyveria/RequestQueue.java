/*
 * Process-wide ordered list of requests waiting to be sent, shared by every caller of getInstance.
 * Single add, remove and size calls lock on the list itself; steps that read then act on it take
 * the same lock so no other thread changes it between them.
 */
package com.cyveria;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The requests waiting to be sent, in order; the head is sent next.
 */
final class RequestQueue {
	private static RequestQueue instance;
	/**
	 * Iterating a synchronized list needs an explicit lock on it, as contains and moveToFront
	 * take.
	 */
	final List<ApiRequest> requests = Collections.synchronizedList(new ArrayList<ApiRequest>());

	private RequestQueue() {
	}

	static synchronized RequestQueue getInstance(Context context) {
		if (instance == null) instance = new RequestQueue();
		return instance;
	}

	void add(ApiRequest r) {
		requests.add(r);
	}

	int size() {
		return requests.size();
	}

	ApiRequest peek() {
		synchronized (requests) {
			// The empty check and the read share one lock, so another thread cannot empty the list
			// between them.
			return requests.isEmpty() ? null : requests.get(0);
		}
	}

	ApiRequest get(int i) {
		return requests.get(i);
	}

	boolean contains(Class<?> type) {
		synchronized (requests) {
			for (ApiRequest r : requests)
				if (type.isInstance(r)) return true;
		}
		return false;
	}

	/** Moves the first request of this type to the head. */
	void moveToFront(Class<?> type) {
		synchronized (requests) {
			for (int i = 0; i < requests.size(); i++)
				if (type.isInstance(requests.get(i))) {
					// Removing then inserting at 0 keeps the other requests in their order.
					requests.add(0, requests.remove(i));
					return;
				}
		}
	}

	void clear() {
		requests.clear();
	}
}
