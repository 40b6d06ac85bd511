/*
 * Checks that HelloWorld counts its own calls, starting at 0, and that a fresh instance starts
 * again from 0.
 */
package com.zentafen.puzz;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExampleLibraryTest
{
    @Test
    public void helloWorldCountsItsCallsPerInstance()
    {
        ExampleLibrary library = new ExampleLibrary();
        assertEquals("Helloworld: 0", library.HelloWorld());
        assertEquals("Helloworld: 1", library.HelloWorld());
        assertEquals("Helloworld: 0", new ExampleLibrary().HelloWorld());
    }
}
