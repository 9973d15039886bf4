// Stand-in for the event-bus library class that the application keeps a reference to: its default instance.
package com.squareup.a;

public class a
{
	public static final a a = new a();
}
