/*
 * Checked exception type that adds no fields or message of its own.
 */
package com.lanrelin.sdklib.file;

public class NoExtensionFoundException extends Exception
{
	private static final long serialVersionUID = 1L;
}
