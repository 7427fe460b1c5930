package com.elrador.swt;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * A titled section box: a Group that takes the layout, font, colors and title text it is given.
 */
public class GroupComposite extends Group {

	public GroupComposite(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * SWT refuses subclasses of its widgets unless this check is overridden.
	 */
	@Override
	protected void checkSubclass() {
	}
}
