/*
 * Singleton that keeps one CrossPromotionData in memory and serializes it with Java object streams
 * to the app-private file cpdata. File access uses whatever context the last getInstance(Context)
 * call stored on the shared instance.
 */
package com.melberen.helpout.jewels.resources;

import android.content.Context;

import com.melberen.helpout.jewels.utility.CrossPromotionData;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

public class CrossPromotionDataManager {
	private Context context;
	private CrossPromotionData crossPromotionData;

	private CrossPromotionDataManager() {
	}

	public static CrossPromotionDataManager getInstance(Context context) {
		CrossPromotionDataManager cpdm = CrossPromotionDataManagerHolder.INSTANCE;
		cpdm.context = context;
		return cpdm;
	}

	/**
	 * Returns the same instance without setting a context, so loadFromStorage and saveToStorage
	 * need an earlier getInstance(Context) call.
	 */
	public static CrossPromotionDataManager getInstance() {
		return CrossPromotionDataManagerHolder.INSTANCE;
	}

	private static class CrossPromotionDataManagerHolder {
		private final static CrossPromotionDataManager INSTANCE = new CrossPromotionDataManager();
	}

	public void loadFromStorage() throws IOException, ClassNotFoundException {

		// Throws FileNotFoundException, an IOException, if cpdata has not been written yet.
		FileInputStream fos = context.openFileInput("cpdata");
		Object object;
		try {
			ObjectInputStream in = new ObjectInputStream(fos);

			object = in.readObject();

			in.close();
		} finally {
			fos.close();
		}

		// The field changes only after a full read and a successful cast; a failed read or cast
		// leaves the previous data in place.
		crossPromotionData = (CrossPromotionData) object;
	}

	public synchronized void saveToStorage() throws IOException {

		// MODE_PRIVATE replaces any existing cpdata file with the newly written object.
		FileOutputStream fos = context.openFileOutput("cpdata", Context.MODE_PRIVATE);
		try {
			ObjectOutput out = new ObjectOutputStream(fos);

			out.writeObject(crossPromotionData);

			out.close();
		} finally {
			fos.close();
		}
	}

	public CrossPromotionData getCrossPromotionData() {
		return crossPromotionData;
	}

	public void setCrossPromotionData(CrossPromotionData crossPromotionData) {
		this.crossPromotionData = crossPromotionData;
	}
}
