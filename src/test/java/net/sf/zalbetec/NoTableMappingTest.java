/*
 * Checks how NoTableMapping maps a @NoTable bean's properties to columns under
 * NameGuesser.LOWER_CASE. Getter and setter names give the column names, and a @NoColumn property
 * has no column. A blank @Column name, or two properties naming the same column, make the
 * constructor throw PersistException.
 */
package net.sf.zalbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import net.sf.zalbetec.annotations.Column;
import net.sf.zalbetec.annotations.NoColumn;
import net.sf.zalbetec.annotations.NoTable;

import org.junit.Test;

public class NoTableMappingTest {

	/**
	 * The bodies do nothing. Only the method signatures and annotations matter to the mapping.
	 */
	@NoTable
	public static class Row {
		public long getCount() { return 0; }
		public void setCount(long count) { }
		public String getName() { return null; }
		public void setName(String name) { }
		@NoColumn
		public String getHidden() { return null; }
		public void setHidden(String hidden) { }
	}

	@NoTable
	public static class BlankColumn {
		/**
		 * A name of only a space counts as blank.
		 */
		@Column(name = " ")
		public long getCount() { return 0; }
		public void setCount(long count) { }
	}

	@NoTable
	public static class SameColumn {
		@Column(name = "total")
		public long getCount() { return 0; }
		public void setCount(long count) { }
		@Column(name = "total")
		public long getSum() { return 0; }
		public void setSum(long sum) { }
	}

	@Test
	public void mapsColumnsToSetters() throws Exception {
		NoTableMapping mapping = new NoTableMapping(Row.class, NameGuesser.LOWER_CASE);
		assertEquals(Row.class.getMethod("setCount", long.class), mapping.getSetterForColumn("count"));
		assertEquals(Row.class.getMethod("getName"), mapping.getGetterForColumn("name"));
		// Asking for a column that is not mapped throws PersistException rather than returning
		// null.
		try {
			mapping.getSetterForColumn("hidden");
			fail("a @NoColumn property has no column");
		} catch (PersistException expected) {
		}
	}

	@Test(expected = PersistException.class)
	public void refusesBlankColumnName() {
		new NoTableMapping(BlankColumn.class, NameGuesser.LOWER_CASE);
	}

	@Test(expected = PersistException.class)
	public void refusesTwoFieldsOnOneColumn() {
		new NoTableMapping(SameColumn.class, NameGuesser.LOWER_CASE);
	}
}
