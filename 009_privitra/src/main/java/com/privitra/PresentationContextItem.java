package com.privitra;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps its own copy of the transfer list, so later changes to the caller's list do not reach it.
 */
public final class PresentationContextItem {

	final int index;

	final int transferCount;

	final SyntaxId abstractSyntax;

	final List<SyntaxId> transferSyntaxes = new ArrayList<SyntaxId>();

	public PresentationContextItem(int index, SyntaxId abstractSyntax, List<SyntaxId> transferSyntaxes) {
		this.index = index;
		// Taken from the list passed in; writeTo uses it as the count byte.
		transferCount = transferSyntaxes.size();
		this.abstractSyntax = abstractSyntax;
		this.transferSyntaxes.addAll(transferSyntaxes);
	}
}
