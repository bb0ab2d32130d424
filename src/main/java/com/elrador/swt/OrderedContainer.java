/*
 * Reorders this composite's children so that OrderedComposite children carrying sort data come
 * first, sorted by the container's comparator applied to their sort data objects, followed by all
 * other children in the order SWT reports them. The comparator is only consulted when at least two
 * children have sort data.
 */
package com.elrador.swt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class OrderedContainer extends Composite
{
	 Comparator<Object> comparator;

	public OrderedContainer(Composite parent, int style)
	{
		super(parent, style);
	}

	public Comparator<Object> getComparator()
	{
		return comparator;
	}

	public void setComparator(Comparator<Object> comparator)
	{
		this.comparator = comparator;
	}

	@Override
	public Control[] getChildren()
	{
		Control[] children = super.getChildren();
		ArrayList<Control> unsorted = new ArrayList<Control>();
		ArrayList<OrderedComposite> sorted = new ArrayList<OrderedComposite>();
		
		for(Control child: children)
		{
			if(child instanceof OrderedComposite)
			{
				OrderedComposite ordered = (OrderedComposite) child;
				if(ordered.getSortData() != null)
				{
					sorted.add(ordered);
					continue;
				}
			}

			unsorted.add(child);
		}
		
		// Collections.sort is stable, so children whose sort data compare equal keep their
		// original relative order.
		Collections.sort(sorted, new Comparator<OrderedComposite>(){
			@Override
			public int compare(OrderedComposite o1, OrderedComposite o2)
			{
				return comparator.compare(o1.getSortData(), o2.getSortData());
			}});
		
		// For example, children [A without data, B with data 2, C with data 1] and a natural-order
		// comparator yield [C, B, A].
		ArrayList<Control> result = new ArrayList<Control>();
		result.addAll(sorted);
		result.addAll(unsorted);
		Control[] ordered = result.toArray(new Control[result.size()]);
		return ordered;
	}
}
