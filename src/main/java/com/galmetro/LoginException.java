/*
 * A checked exception that carries a login failure message.
 */
package com.galmetro;

public class LoginException extends Exception
{
	private static final long serialVersionUID = 1L;

	public LoginException(String message)
	{
		super(message);
	}
}
