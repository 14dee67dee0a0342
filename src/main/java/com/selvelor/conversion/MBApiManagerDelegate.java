/*
 * Callback contract for one conversion request: a parsed success, an API error, or a failure.
 */
package com.selvelor.conversion;

public interface MBApiManagerDelegate
{
	abstract void onSuccess(final MBApiManagerSuccessResponse response);
	abstract void onError(final MBApiManagerErrorResponse error);
	abstract void onFailure(final Throwable error);

}
