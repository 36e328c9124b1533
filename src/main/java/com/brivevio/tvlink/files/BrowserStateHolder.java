package com.brivevio.tvlink.files;

/**
 * Keeps a file browser's device array and path history while its activity is recreated, since
 * only primitives travel in the bundle. The state is handed back once.
 */
final class BrowserStateHolder
{
	private static BaseFileBrowser.SavedState saved;
	
	static void store(BaseFileBrowser.SavedState state)
	{
		saved = state;
	}
	
	static BaseFileBrowser.SavedState takeSaved()
	{
		final BaseFileBrowser.SavedState state = saved;
		saved = null;
		return state;
	}
}
