/*
 * A Composite whose constructor accepts only an OrderedContainer parent and which holds one
 * arbitrary object, returned exactly as setSortData stored it.
 */
package com.elrador.swt;

import org.eclipse.swt.widgets.Composite;

public class OrderedComposite extends Composite {
	protected Object sortData;

	public OrderedComposite(OrderedContainer parent, int style) {
		super(parent, style);
	}
	
	public Object getSortData() {
		return sortData;
	}
	
	public void setSortData(Object s) {
		sortData = s;
	}
}
