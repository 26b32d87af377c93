/*
 * Fixes AsyncTask to Void types so subclasses only supply the background work.
 */
package de.calribex.waketube;

import android.os.AsyncTask;

public abstract class Task extends AsyncTask<Void, Void, Void> {
	
	@Override
	protected abstract Void doInBackground(Void... params);

}
