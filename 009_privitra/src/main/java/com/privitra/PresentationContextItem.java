package com.privitra;

import com.privitra.dcerpc.commons.SyntaxID;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps its own copy of the transfer list, so later changes to the caller's list do not reach it.
 */
public final class PresentationContextItem {

	final int index;

	final int transferCount;

	final SyntaxID abstractSyntax;

	final List<SyntaxID> transferSyntaxes = new ArrayList<SyntaxID>();

	public PresentationContextItem(int index, SyntaxID abstractSyntax, List<SyntaxID> transferSyntaxes) {
		this.index = index;
		// Taken from the list passed in; writeTo uses it as the count byte.
		transferCount = transferSyntaxes.size();
		this.abstractSyntax = abstractSyntax;
		this.transferSyntaxes.addAll(transferSyntaxes);
	}
}
