package de.weltalor.umd.telemetry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interface fuer Daten, die in ein JSON-Objekt umgesetzt werden koennen.
 */
public interface TimedJsonEntry {

	/**
	 * Setzt den Zeitstempel des Eintrags.
	 *
	 * @param newTimestamp neuer Zeitstempel.
	 */
	public void setTimestamp(long newTimestamp);

	/**
	 * Wandelt das Objekt in ein JSON-Objekt um.
	 *
	 * @return JSON-Daten als JSONObject, das mit HTTP-PUT uebertragen werden kann.
	 * @throws JSONException Umsetzungsfehler bei JSON.
	 */
	public JSONObject toJson() throws JSONException;
}
