package com.altevel.vibratefeature;

public final class R
{
	private R ()
	{
	} 
}
