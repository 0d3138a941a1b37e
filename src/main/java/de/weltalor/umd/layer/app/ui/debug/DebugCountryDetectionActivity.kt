/*
 * Debug screen that draws the country borders held by the country identifier on a Google map. It
 * follows the device position through a Google API location client and shows, as text, what the
 * identifier and the environment state machine currently report. onResumeHook builds and connects
 * a new client, and onConnected then registers this activity for location updates. Each
 * onLocationChanged reads the overall state, moves the border marker, circle, line and car marker,
 * and refreshes the text views. onMapReady stores the map and draws every border polygon once;
 * location updates that arrive before that are ignored.
 */
package de.weltalor.umd.layer.app.ui.debug

import android.location.Location
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ToggleButton
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.BitmapDescriptorFactory.defaultMarker
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import de.weltalor.umd.R
import de.weltalor.umd.env.country.CountryIdentifier as CountryIdentificationService
import de.weltalor.umd.env.platform.GoogleLocationControl
import de.weltalor.umd.env.platform.GoogleLocationImpl
import de.weltalor.umd.layer.app.ui.AbstractActivity
import de.weltalor.umd.statehandler.EnvironmentStateEvent
import de.weltalor.umd.statehandler.EnvironmentStateEvent.INTERNATIONAL_POSITION
import de.weltalor.umd.statehandler.EnvironmentStateEvent.NATIONAL_POSITION
import de.weltalor.umd.statehandler.EnvironmentStateMachine
import de.weltalor.umd.statehandler.EnvironmentStateType
import org.locationtech.jts.geom.Polygon
import org.locationtech.jts.geom.prep.PreparedGeometry
import java.util.ArrayList

/**
 * This activity allows testing of the country detection service and visual display of the
 * current position on the given map for country detection.
 */
class DebugCountryDetectionActivity : AbstractActivity(), OnMapReadyCallback,
        ConnectionCallbacks, OnConnectionFailedListener, LocationListener {

    /**
     * Set only in onMapReady, which the MapView calls asynchronously; onLocationChanged checks
     * isInitialized before touching it because location updates can arrive first.
     */
    private lateinit var googleMap: GoogleMap

    /**
     * Overlay handles stay null until first drawn; the update methods create each one once and
     * afterwards only move it, so repeated updates never stack duplicate shapes on the map.
     */
    private var locationMarker: Marker? = null
    private var borderMarker: Marker? = null
    private var accuracyCircle: Circle? = null
    private var connectionLine: Polyline? = null
    /**
     * Replaced on each onResumeHook, after the previous controller has been unregistered and
     * disconnected.
     */
    private lateinit var locationClientController: GoogleLocationControl

    /**
     * Both hold the shared singletons fetched in onCreate; this screen only reads from them.
     */
    private lateinit var countryIdentificationService: CountryIdentificationService
    private lateinit var environmentStateMachine: EnvironmentStateMachine

    // elements on which the informations are displayed
    private lateinit var providerCountryIsoValue: TextView
    private lateinit var gpsCountryCodeValue: TextView
    private lateinit var countrySupported: TextView
    private lateinit var countryStateValue: TextView
    private lateinit var distanceToBorderValue: TextView
    private lateinit var distanceToNewLocationValue: TextView
    private lateinit var accidentButtonState: TextView

    /**
     * When checked, each location update recenters the camera on the car marker.
     */
    private lateinit var followLocation: ToggleButton

    /**
     * Local implementation to check if an accident report will be allowed for the given
     * environment state.
     *
     * If the car is at an international position in an unsupported country, the report
     * accident button will only be active if the international emergency phone number text
     * is available. The button is inactive if the app is deactivated or inactive.
     *
     * @param appState The current stored environment state data.
     *
     * @return True if the accident button should be active, false otherwise
     */
    private fun isAccidentAllowed(appState: Long): Boolean {
        // The unsupported-country rule applies only at INTERNATIONAL_POSITION: with no country
        // state and an empty international number string the button is disabled whatever the state
        // type; otherwise the check falls through to the state type below.
        if (EnvironmentStateEvent.matches(appState, INTERNATIONAL_POSITION)) {
            val countryId = CountryIdentificationService.getInstance()
            if (!countryId.hasCountryState()) {
                val res = resources.getString(R.string.international_call_number_unsupported_foreign_countries)
                if (res.isEmpty()) return false
            }
        }
        // Any state type other than the three listed enables the button; for example, an
        // INTERNATIONAL_POSITION with a non-empty number string but an INACTIVE state still yields
        // false here.
        return when (EnvironmentStateMachine.stateFromFlags(appState)) {
            EnvironmentStateType.DEACTIVATED, EnvironmentStateType.INACTIVE,
            EnvironmentStateType.DEACTIVATED_NEW_APP_VERSION ->
                false
            else -> true
        }
    }

    /**
     * Updates the results which where generated by the country borders detection.
     *
     * @param appState The current stored environment state data.
     */
    private fun updateCountryOverlays(appState: Long) {
        // update country marker center
        val countryState = countryIdentificationService.state
        // Marker, circle and line are only touched when the identifier reports a coordinate;
        // without one, any existing overlays stay where they were last placed.
        val countryStateCoordinate = countryState?.coordinate
        if (countryStateCoordinate != null) {
            // JTS coordinates keep longitude in x and latitude in y, so they are swapped into
            // LatLng(latitude, longitude).
            val countryStateLatLng = LatLng(countryStateCoordinate.y, countryStateCoordinate.x)

            if (borderMarker == null) {
                val optionsMarker = MarkerOptions()
                        .position(countryStateLatLng)
                        // blue
                        .icon(defaultMarker(BitmapDescriptorFactory.HUE_BLUE))
                borderMarker = googleMap.addMarker(optionsMarker)
            } else {
                borderMarker!!.position = countryStateLatLng
            }

            // The radius is re-read from distanceThreshold on every update and is taken in meters
            // by the map, so the circle shows the current threshold around the country-state
            // point.
            if (accuracyCircle == null) {
                val optionsCircle = CircleOptions()
                        .strokeWidth(5.0f)
                        // deep blue
                        .strokeColor(0xff0000ff.toInt())
                        // blue, mostly transparent
                        .fillColor(0x370000ff)
                        .center(countryStateLatLng)
                        .radius(countryIdentificationService.distanceThreshold.toDouble())
                accuracyCircle = googleMap.addCircle(optionsCircle)
            } else {
                accuracyCircle!!.center = countryStateLatLng
                accuracyCircle!!.radius = countryIdentificationService.distanceThreshold.toDouble()
            }

            // The line is only drawn or moved at an international position; at a national position
            // an existing line is left at its last endpoints.
            if (EnvironmentStateEvent.matches(appState, INTERNATIONAL_POSITION)) {
                // Add line from car location to input location to visualize the distance
                // between this two points
                countryIdentificationService.lastCoordinate?.apply {
                    // Inside apply, x and y belong to lastCoordinate, again longitude and latitude
                    // respectively.
                    val carLoc = LatLng(y, x)
                    if (connectionLine == null) {
                        val options = PolylineOptions()
                                .width(5f)
                                // deep blue
                                .color(0xff0000ff.toInt())
                                .add(countryStateLatLng)
                                .add(carLoc)
                        connectionLine = googleMap.addPolyline(options)
                    } else {
                        // An existing polyline is updated by replacing its whole point list with
                        // the two endpoints.
                        val points = ArrayList<LatLng>()
                        points.add(countryStateLatLng)
                        points.add(carLoc)
                        connectionLine!!.points = points
                    }
                }
            }
        }
    }

    /**
     * Creates and returns a new [PolygonOptions] object with the default parameters for
     * this view.
     */
    private fun createPolygonOptions(): PolygonOptions {
        // Exterior and interior rings both use these options, so holes show up as separately
        // outlined polygons rather than cut-outs.
        val options = PolygonOptions()
        // brown
        options.strokeColor(0xffba7e16.toInt())
        options.strokeWidth(3f)
        return options
    }

    /**
     * Updates the gps location marker on the google maps map and sets the current position to
     * the center of the map if the gps location update is activated.
     *
     * @param location The current location of the car
     */
    private fun updateLocationMarker(location: Location) {
        val carLocation = LatLng(location.latitude, location.longitude)
        if (locationMarker == null) {
            val optionsMarker = MarkerOptions()
                    .position(carLocation)
                    // green
                    .icon(defaultMarker(BitmapDescriptorFactory.HUE_GREEN))
            locationMarker = googleMap.addMarker(optionsMarker)
        } else {
            locationMarker!!.position = carLocation
        }
        // zoom to the car marker
        if (followLocation.isChecked)
            // Zoom level 7 is fixed; without the toggle the camera stays wherever the user left
            // it.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(carLocation, 7f))
    }

    override fun onConnected(arg0: Bundle?) {
        // GoogleApiClient calls this after the connect started in onResumeHook succeeds.
        val request = LocationRequest.create()
        // Zero interval, fastest interval and displacement request updates as often as the
        // provider delivers them.
        request.interval = 0
        request.fastestInterval = 0
        request.smallestDisplacement = 0f
        // This activity is the listener; it is removed again in onResumeHook and onDestroy.
        locationClientController.requestLocationListener(request, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.debug_country_detection_activity)
        setupToolbar(true)
        val debugContainer = findViewById<ViewGroup>(R.id.debugging_container)
        debugContainer.requestTransparentRegion(debugContainer)

        // Both are singletons shared with the rest of the app.
        countryIdentificationService = CountryIdentificationService.getInstance()
        environmentStateMachine = EnvironmentStateMachine.getInstance()

        val mapView = findViewById<MapView>(R.id.debug_map)
        // The MapView is resumed in onResumeHook, paused in onPause and destroyed in onDestroy.
        mapView.onCreate(savedInstanceState)
        // onMapReady runs later; until then googleMap is uninitialized.
        mapView.getMapAsync(this)

        providerCountryIsoValue = findViewById(R.id.debug_provider_country_iso_value)
        gpsCountryCodeValue = findViewById(R.id.debug_gps_country_code_value)
        countrySupported = findViewById(R.id.debug_country_supported_value)
        countryStateValue = findViewById(R.id.debug_country_state_value)
        distanceToBorderValue = findViewById(R.id.debug_distance_to_border_value)
        distanceToNewLocationValue = findViewById(R.id.debug_distance_to_new_location_value)
        accidentButtonState = findViewById(R.id.debug_accident_button_state_value)

        followLocation = findViewById(R.id.debug_follow_location)
    }

    override fun onPause() {
        // The MapView is looked up by id on each lifecycle call instead of being kept in a field.
        findViewById<MapView>(R.id.debug_map).onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // unregisters all listener for gps location updates
        locationClientController.removeLocationListener(this)
        locationClientController.disconnect()
        findViewById<MapView>(R.id.debug_map).onDestroy()
        super.onDestroy()
    }

    override fun onLocationChanged(location: Location) {
        // the map is not ready yet
        if (!::googleMap.isInitialized) return
        // debugging output with the last country state
        val envState = environmentStateMachine.overallState
        // The state is read once and passed to both the overlay update and the accident check, so
        // all outputs of one update use the same snapshot.
        updateCountryOverlays(envState)
        updateLocationMarker(location)
        providerCountryIsoValue.text = "${countryIdentificationService.state.countryIso}"
        gpsCountryCodeValue.text = "${countryIdentificationService.state.countryCode}"
        distanceToBorderValue.text = "${countryIdentificationService.lastDistance}"
        distanceToNewLocationValue.text = "${countryIdentificationService.distanceThreshold}"

        val supportedValue = if (countryIdentificationService.hasCountryState()) {
            "Supported"
        } else {
            "Unsupported"
        }
        countrySupported.text = supportedValue
        // NATIONAL is tested first, so if both flags match the screen shows NATIONAL; if neither
        // matches, the fallback text is shown.
        if (EnvironmentStateEvent.matches(envState, NATIONAL_POSITION)) {
            countryStateValue.text = "NATIONAL"
        } else if (EnvironmentStateEvent.matches(envState, INTERNATIONAL_POSITION)) {
            countryStateValue.text = "INTERNATIONAL"
        } else {
            countryStateValue.text = "UNBEKANNT"
        }
        val buttonActivatedString = if (isAccidentAllowed(envState)) {
            "Enabled"
        } else {
            "Disabled"
        }
        accidentButtonState.text = buttonActivatedString
    }

    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap
        googleMap.mapType = GoogleMap.MAP_TYPE_TERRAIN
        // Borders are drawn once per map; they are not redrawn when the identifier's data changes
        // later.
        val borderData = CountryIdentificationService.getInstance().borderData
        // iterate through the array and draw all polygons with their interior rings
        for (i in 0 until borderData.size()) {
            // borderData is indexed by position via size and valueAt; each entry must be a
            // PreparedGeometry, and its wrapped geometry is what gets drawn.
            val preparedPolygon = borderData.valueAt(i) as PreparedGeometry
            val geometry = preparedPolygon.geometry
            // A plain Polygon has one part and a MultiPolygon has several, so both are drawn part
            // by part; each part must be a Polygon for the cast below.
            for (currentGeo in 0 until geometry.numGeometries) {
                val polygon = geometry.getGeometryN(currentGeo) as Polygon
                val polyCoordinates = polygon.exteriorRing.coordinates
                val numInteriorRings = polygon.numInteriorRing
                val options = createPolygonOptions()
                polyCoordinates.forEach {
                    // Same x/y swap as for the country-state coordinate.
                    options.add(LatLng(it.y, it.x))
                }
                googleMap.addPolygon(options)
                // Each interior ring is added as its own polygon on top of the exterior outline.
                for (currentRingNumber in 0 until numInteriorRings) {
                    // get interior rings
                    val coordinateRing = polygon.getInteriorRingN(currentRingNumber).coordinates
                    val interiorRingOptions = createPolygonOptions()
                    coordinateRing.forEach {
                        interiorRingOptions.add(LatLng(it.y, it.x))
                    }
                    googleMap.addPolygon(interiorRingOptions)
                }
            }
        }
    }

    override fun onResumeHook() {
        findViewById<MapView>(R.id.debug_map).onResume()
        // Not yet initialized on the first resume; on later resumes the old client is torn down so
        // only one client feeds this listener.
        if (::locationClientController.isInitialized) {
            locationClientController.removeLocationListener(this)
            locationClientController.disconnect()
        }
        // The application context is used for the client rather than the activity.
        val locClient = GoogleApiClient.Builder(applicationContext)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build()
        locationClientController = GoogleLocationImpl(locClient)
        locationClientController.connect()
    }

    /**
     * Failures and suspensions are ignored; no updates then arrive, so the car marker and text
     * views keep their last values.
     */
    override fun onConnectionFailed(connectionResult: ConnectionResult) {}

    override fun onConnectionSuspended(cause: Int) {}
}
