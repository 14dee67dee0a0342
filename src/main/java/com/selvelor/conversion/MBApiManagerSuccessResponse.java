package com.selvelor.conversion;

/**
 * A "data" answer of the conversion API: whether the conversion was recorded.
 */
public class MBApiManagerSuccessResponse
{

	private Boolean success;

	public MBApiManagerSuccessResponse(Boolean _success)
	{
		this.success = _success;
	}

	public Boolean getSuccess()
	{
		return success;
	}

}
