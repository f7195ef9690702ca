package com.calvetix;

public final class Manifest
{
	public static final class permission
	{
		/**
		 * Custom permission string, namespaced by the application id.
		 */
		public static final String C2D_MESSAGE = "com.callrecorder.procallrecorder.permission.C2D_MESSAGE";
	}
}
