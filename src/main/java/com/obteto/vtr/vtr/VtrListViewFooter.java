/*
 * Adds nothing to ListViewFooter; it only passes the context to its constructor.
 */
package com.obteto.vtr.vtr;

import android.content.Context;

import com.obteto.vtr.ListViewFooter;

/**
 * The VTR list's footer.
 */
public class VtrListViewFooter extends ListViewFooter {

	public VtrListViewFooter(Context context) {
		super(context);
	}
}
