package com.mellabex.library.antique;

/**
 * ActionForTransaction
 * Enum to specify what type of transaction <br>
 * is to be made: a quote, a booking or a cancellation.
 */
enum ActionForTransaction
{
	/** Action is fetching a quote */
	QUOTE,
	/** Action is making booking */
	BOOKING,
	/** Action is cancellation of booking */
	CANCELLATION
}
