/*
 * Folder for radio recordings. It is given the fixed database name "radiorecording" through
 * setName, while getName returns translated text from the Texte passed in.
 */
package com.dorlenex.tracker.media.entities;

import com.obvizo.library.i18n.Texte;

public class RadioRecordingFolder extends Folder {
	Texte texte = null;
	public RadioRecordingFolder(Texte t) {
		super();
		texte = t;
		setName(RadioRecordingFolder.getNameInDb());
	}

	public static String getNameInDb() {
		return "radiorecording";
	}

	@Override
	public String getName() {
		return texte.get(com.obvizo.library.i18n.T.RADIOFOLDER);
	}
	
}
