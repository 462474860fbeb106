package com.jalnotor.tta.admin.common.actions;

public class ValidateAttributesCommand
	extends
		ValidateCommand {

	public void execute () throws ValidationFailedException {

		// open a context.
		setContext ( );
		// make the attributes
		makeAttributes ( );
		// validate the attributes
		checkAttributes ( );
		// Errors are gathered across all attributes and thrown together in one exception.
		if (getErrors ( ).size ( ) != 0)
			throw new ValidationFailedException (
					"Validation Failed for some attributes.",
					getErrors ( ));
	}

}
