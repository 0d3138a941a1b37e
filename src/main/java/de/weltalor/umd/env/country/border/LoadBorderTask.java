package de.weltalor.umd.env.country.border;

import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseArray;

import de.weltalor.umd.R;
import de.weltalor.umd.env.country.CountryIdentifier;
import de.weltalor.umd.env.country.CountryUtils;
import de.weltalor.umd.util.Logger;

import org.locationtech.jts.geom.prep.PreparedGeometry;
import org.locationtech.jts.geom.prep.PreparedGeometryFactory;
import org.locationtech.jts.io.WKTReader;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Loads the border areas of the given countries (lowercase ISO codes) from the raw resource
 * country_borders and hands them to {@link CountryIdentifier#setBorderData(SparseArray)}.
 * <p>
 * File format: one country per line, {@code <iso>;<WKT POLYGON or MULTIPOLYGON>} with x =
 * longitude and y = latitude in WGS84 degrees; empty lines and lines starting with '#' are
 * skipped. The areas are stored under the app's numeric country code.
 */
public class LoadBorderTask extends AsyncTask<List, Void, SparseArray> {

	private static final String TAG = "LoadBorderTask";

	private final Context context;

	public LoadBorderTask(Context context) {
		this.context = context != null ? context.getApplicationContext() : null;
	}

	@Override
	protected SparseArray doInBackground(List... countryLists) {
		final SparseArray<PreparedGeometry> borderData = new SparseArray<>();
		final List countries = countryLists != null && countryLists.length > 0 ? countryLists[0] : null;
		if (context == null || countries == null || countries.isEmpty()) {
			return borderData;
		}
		final WKTReader reader = new WKTReader();
		try (InputStream in = context.getResources().openRawResource(R.raw.country_borders);
				BufferedReader lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = lines.readLine()) != null) {
				line = line.trim();
				final int separator = line.indexOf(';');
				if (line.isEmpty() || line.startsWith("#") || separator <= 0) {
					continue;
				}
				final String iso = line.substring(0, separator).trim().toLowerCase();
				final Integer countryCode = CountryUtils.getCountryCodeFor(iso);
				if (countryCode == null || !countries.contains(iso)) {
					continue;
				}
				try {
					// prepared, as BorderLookup and the debug screen read them
					borderData.put(countryCode, PreparedGeometryFactory.prepare(reader.read(line.substring(separator + 1).trim())));
				} catch (Exception e) {
					Logger.error(TAG, "Illegal border data for " + iso + ": " + e.getMessage());
				}
			}
		} catch (Exception e) {
			Logger.errorWithThrowable(TAG, e.getMessage(), e);
		}
		return borderData;
	}

	@Override
	protected void onPostExecute(SparseArray borderData) {
		CountryIdentifier.getInstance().setBorderData(borderData);
	}
}
