/*
 * Runs a directory search below dn with the filter and the inherited scope, count and time limits,
 * attribute list, return-object and dereference settings, and stores the resulting enumeration as
 * the command result.
 */
package com.jalnotor.tta.admin.common.actions;

import javax.naming.directory.SearchControls;

public class SearchCommand extends BaseCommand {

	public void execute() throws Exception {
		SearchControls cons = new SearchControls(scope, countlim, timelim,
												attrs, retobj, deref);
		setResult(ctx.search(dn.toString(), filter, cons));
	}
}
