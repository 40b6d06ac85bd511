/*
 * Builds greeting strings numbered by a per-instance call counter.
 */
package com.zentafen.puzz;

public class ExampleLibrary 
{
	private int count = 0;

	public ExampleLibrary ()
	{
	}
	
	public String HelloWorld()
	{
		String message = "Helloworld: " + count;
		// Incremented after use, so the first call reports 0.
		count++;
		return message;
	}
}
