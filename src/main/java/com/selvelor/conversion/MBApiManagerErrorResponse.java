package com.selvelor.conversion;

/**
 * An "error" answer of the conversion API, with the type and message that the server gave.
 */
public class MBApiManagerErrorResponse
{

	private String type;
	private String message;

	public MBApiManagerErrorResponse(String _type, String _message)
	{
		this.type = _type;
		this.message = _message;
	}

	public String getType()
	{
		return type;
	}

	public String getMessage()
	{
		return message;
	}

}
