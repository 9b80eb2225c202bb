package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's player, which hosts the plug-in in a game: UnitySendMessage
 * prints each message as one line and keeps it, in order, in messages.
 */
public class UnityPlayer
{
	public static final List<String> messages = new ArrayList<String>();

	public static void UnitySendMessage(String gameObject, String methodName, String argument)
	{
		String message = gameObject + "." + methodName + "(" + argument + ")";
		System.out.println(message);
		messages.add(message);
	}
}
