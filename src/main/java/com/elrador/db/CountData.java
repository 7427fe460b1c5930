package com.elrador.db;

import net.sf.zalbetec.annotations.NoTable;

/**
 * The single "COUNT" column of an aggregate query. A NULL sum leaves the count at 0.
 */
@NoTable
public class CountData {
	private long count;

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}
}
