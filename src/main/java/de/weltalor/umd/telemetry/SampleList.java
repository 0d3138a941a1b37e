package de.weltalor.umd.telemetry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Liste von TimedJsonEntry-Objekten, die als JSONArray ausgegeben werden kann.
 */
public class SampleList extends ArrayList {

	/**
	 * Konstruktor der leeren Liste
	 */
	public SampleList() {
		super();
	}

	/**
	 * Konstruktor aus Liste heraus.
	 *
	 * @param collection Daten aus der Liste
	 */
	public SampleList(Collection collection) {
		super();

		// addAll throws NullPointerException for a null collection.
		this.addAll(collection);
	}

	/**
	 * Wandelt das Objekt in eine JsonRepresentation um
	 *
	 * @return JSON-Array mit den JSON-Objekten aller Eintraege
	 *
	 * @throws JSONException Umsetzungsfehler bei JSON.
	 */


	@SuppressWarnings("unchecked")
	public JSONArray toJson() throws JSONException {
		// Every element must be a TimedJsonEntry, else ClassCastException. The output keeps list
		// order, and an empty list gives an empty array.
		final JSONArray jsonArrayOfFilteredIndices =
				new JSONArray();

		for (Iterator<TimedJsonEntry> i = this.iterator(); i.hasNext();) {
			jsonArrayOfFilteredIndices.put(
					i.next().toJson());
		}

		return jsonArrayOfFilteredIndices;
	}
}
