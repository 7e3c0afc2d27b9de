/*
 * add() clips the new blocks to the range and joins a preceding extent that reaches the new start.
 * It then swallows every following extent that starts at or before the new end. As a result, no
 * two extents ever touch or overlap, and contains() needs only the floor entry.
 */
package com.dalralin.util;

import java.util.Map;
import java.util.TreeMap;

/**
 * A set of block numbers within [start, end), kept as sorted runs (extents) of neighbouring
 * blocks, so that a device's allocated blocks take one entry per run rather than one per block.
 */
public class ExtentTree {
	private final long start;

	private final long end;

	/** First block of each extent to the block after its last one. */
	private final TreeMap<Long, Long> extents = new TreeMap<Long, Long>();

	public ExtentTree(long start, long end) {
		this.start = start;
		this.end = end;
	}

	/**
	 * Adds the blocks [first, first + count), clipped to the tree's range; extents that touch or
	 * overlap are joined.
	 */
	public void add(long first, long count) {
		long from = Math.max(first, start);
		long to = Math.min(first + count, end);
		if (from >= to) {
			return;
		}
		Map.Entry<Long, Long> before = extents.floorEntry(from);
		if (before != null && before.getValue() >= from) {
			from = before.getKey();
			to = Math.max(to, before.getValue());
		}
		Map.Entry<Long, Long> next = extents.ceilingEntry(from);
		// For example, with extents 0→5 and 10→12, add(5, 5) first gives from 0 and to 10. The
		// loop then removes 0→5, then removes 10→12 because 10 ≤ 10, and finally puts 0→12.
		while (next != null && next.getKey() <= to) {
			to = Math.max(to, next.getValue());
			extents.remove(next.getKey());
			next = extents.ceilingEntry(from);
		}
		extents.put(from, to);
	}

	public boolean contains(long block) {
		Map.Entry<Long, Long> extent = extents.floorEntry(block);
		return extent != null && block < extent.getValue();
	}
}
