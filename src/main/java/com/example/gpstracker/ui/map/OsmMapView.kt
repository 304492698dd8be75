/*
 * Shows a live osmdroid map inside Compose with the user's position, the remote plane's position
 * and a line joining them, plus buttons for map layer, auto-follow and zoom. Telemetry state
 * becomes remembered GeoPoints. The AndroidView update block then rebuilds every overlay from them
 * and, while following, moves the camera to fit them. Three pieces of Compose state are shared by
 * the update block and the buttons: the layer flag, the follow flag and the MapView reference. The
 * osmdroid configuration is set inside the factory, so it is in place before the MapView is built,
 * and both markers use bitmaps drawn by the private helpers at the end.
 */
package com.example.gpstracker.ui.map

import android.content.Context
import android.view.MotionEvent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.gpstracker.data.model.PlaneTelemetryState
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.util.MapTileIndex
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

/**
 * Street roadmap tile source with zoom levels 0 to 19, 256 px tiles and a ".png" suffix, spread
 * over four server prefixes. Its only difference from the hybrid source is the name and the layer
 * parameter in the URLs.
 */
val GOOGLE_ROADMAP_STREET_MAP = object : OnlineTileSourceBase(
    "GoogleRoadmap", 0, 19, 256, ".png",
    arrayOf(
        "https://mt0.google.com/vt/lyrs=m",
        "https://mt1.google.com/vt/lyrs=m",
        "https://mt2.google.com/vt/lyrs=m",
        "https://mt3.google.com/vt/lyrs=m"
    )
) {
    // Builds a tile URL from the packed tile index by appending query parameters to baseUrl, which
    // yields one of the four listed prefixes. Example: zoom 5, x 10, y 12 gives prefix +
    // "&x=10&y=12&z=5".
    override fun getTileURLString(pMapTileIndex: Long): String {
        val zoom = MapTileIndex.getZoom(pMapTileIndex)
        val x = MapTileIndex.getX(pMapTileIndex)
        val y = MapTileIndex.getY(pMapTileIndex)
        return baseUrl + "&x=$x&y=$y&z=$zoom"
    }

    // Gives the on-disk cache path under the source name, e.g. "GoogleRoadmap/5/10/12.png".
    // Because the name differs per source, roadmap and hybrid tiles never overwrite each other in
    // the cache.
    override fun getTileRelativeFilenameString(pMapTileIndex: Long): String {
        val zoom = MapTileIndex.getZoom(pMapTileIndex)
        val x = MapTileIndex.getX(pMapTileIndex)
        val y = MapTileIndex.getY(pMapTileIndex)
        return "$mName/$zoom/$x/$y$mImageFilenameEnding"
    }
}

/**
 * Hybrid satellite tile source with the same zoom range, tile size and suffix as the roadmap
 * source. Only its name and URL layer parameter differ, and the update block relies on that name
 * to tell the two apart.
 */
val GOOGLE_HYBRID_SATELLITE_MAP = object : OnlineTileSourceBase(
    "GoogleHybrid", 0, 19, 256, ".png",
    arrayOf(
        "https://mt0.google.com/vt/lyrs=y",
        "https://mt1.google.com/vt/lyrs=y",
        "https://mt2.google.com/vt/lyrs=y",
        "https://mt3.google.com/vt/lyrs=y"
    )
) {
    // Same URL scheme as the roadmap source: prefix plus x, y and zoom query parameters taken from
    // the packed index.
    override fun getTileURLString(pMapTileIndex: Long): String {
        val zoom = MapTileIndex.getZoom(pMapTileIndex)
        val x = MapTileIndex.getX(pMapTileIndex)
        val y = MapTileIndex.getY(pMapTileIndex)
        return baseUrl + "&x=$x&y=$y&z=$zoom"
    }

    // Caches under "GoogleHybrid/zoom/x/y.png", kept apart from the roadmap tiles by the source
    // name.
    override fun getTileRelativeFilenameString(pMapTileIndex: Long): String {
        val zoom = MapTileIndex.getZoom(pMapTileIndex)
        val x = MapTileIndex.getX(pMapTileIndex)
        val y = MapTileIndex.getY(pMapTileIndex)
        return "$mName/$zoom/$x/$y$mImageFilenameEnding"
    }
}

/**
 * Initializes the global osmdroid configuration: user agent and tile cache directories.
 */
fun configureOsmDroid(context: Context) {
    // osmdroid keeps its settings in this private preferences file, and load reads them back into
    // the global singleton.
    val prefs = context.getSharedPreferences("osmdroid_prefs", Context.MODE_PRIVATE)
    val config = org.osmdroid.config.Configuration.getInstance()
    config.load(context, prefs)
    // The user agent is set after load, so every launch overwrites whatever value the preferences
    // held.
    config.userAgentValue = "GPSTrackerApp/1.0 (${context.packageName})"

    // Set up custom disk caching folder inside app's cache directory
    val cacheDir = java.io.File(context.cacheDir, "osmdroid")
    // Both folders live under the app's cache directory, so Android may clear the cached tiles
    // when storage runs low.
    if (!cacheDir.exists()) {
        cacheDir.mkdirs()
    }
    val tileCache = java.io.File(cacheDir, "tiles")
    if (!tileCache.exists()) {
        tileCache.mkdirs()
    }
    // These paths are set on the global configuration and must be in place before a MapView is
    // constructed. The factory block below calls this function first for that reason.
    config.osmdroidBasePath = cacheDir
    config.osmdroidTileCache = tileCache
}

/**
 * Hosts a single MapView and rebuilds its overlays on each update from the current telemetry. The
 * Compose state declared here is read by the update block and written by the touch listener and
 * the buttons.
 */
@Composable
fun OsmMapView(
    state: PlaneTelemetryState,
    modifier: Modifier = Modifier
) {
    var isSatelliteMode by remember { mutableStateOf(false) }
    // Holds the MapView built in the factory so the buttons and the dispose step can drive it. It
    // stays null until the factory has run.
    var mapView by remember { mutableStateOf<MapView?>(null) }
    // When true, every update moves the camera to the tracked points. Touching the map or pressing
    // a zoom button sets it to false; only the follow button sets it back to true.
    var autoFollowPlane by remember { mutableStateOf(true) }

    val userPos = state.currentUserPosition
    val planeData = state.remoteGpsData

    // The pair is read as latitude first, longitude second. It is rebuilt only when the pair
    // changes, and is null while no user position is known.
    val userGeoPoint = remember(userPos) {
        userPos?.let { GeoPoint(it.first, it.second) }
    }
    // Null until remote GPS data arrives. Because it is derived from planeData, a non-null value
    // here always means planeData is non-null too.
    val planeGeoPoint = remember(planeData) {
        planeData?.let { GeoPoint(it.latitude, it.longitude) }
    }

    // Detach the map view when the composable leaves the composition
    androidx.compose.runtime.DisposableEffect(Unit) {
        // The effect is keyed on Unit, so it runs once. onDispose reads mapView when disposal
        // happens, which gives the instance created by the factory.
        onDispose {
            mapView?.onDetach()
        }
    }

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        AndroidView(
            factory = { ctx ->
                configureOsmDroid(ctx)
                MapView(ctx).apply {
                    // This reads the layer flag only once, at creation. Later layer changes are
                    // applied by the name check in the update block.
                    setTileSource(if (isSatelliteMode) GOOGLE_HYBRID_SATELLITE_MAP else GOOGLE_ROADMAP_STREET_MAP)
                    setMultiTouchControls(true)
                    // The built-in zoom buttons are hidden because the column of action buttons
                    // below provides zoom in and zoom out.
                    zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)

                    // Touching the map stops automatic follow
                    setOnTouchListener { _, event ->
                        if (event.action == MotionEvent.ACTION_DOWN) {
                            autoFollowPlane = false
                        }
                        // Returning false leaves the event unconsumed, so the map still pans and
                        // pinches. The listener only notes that a gesture began.
                        false
                    }

                    // The plane position is preferred over the user position for the first view,
                    // at zoom 17. With neither known, the view starts at a wide zoom of 3 centred
                    // at latitude 20, longitude 0.
                    val initPos = planeGeoPoint ?: userGeoPoint
                    if (initPos != null) {
                        controller.setZoom(17.0)
                        controller.setCenter(initPos)
                    } else {
                        controller.setZoom(3.0)
                        controller.setCenter(GeoPoint(20.0, 0.0))
                    }
                    // The reference is published only after configuration, so the buttons never
                    // see a half-built map.
                    mapView = this
                }
            },
            update = { map ->
                // Update Tile Source dynamically if satellite toggle is changed
                val targetTileSource = if (isSatelliteMode) GOOGLE_HYBRID_SATELLITE_MAP else GOOGLE_ROADMAP_STREET_MAP
                if (map.tileProvider.tileSource.name() != targetTileSource.name()) {
                    // The source is replaced only when the names differ. Setting it on every
                    // update would needlessly reset the tile provider.
                    map.setTileSource(targetTileSource)
                }

                // Clear previous overlays
                map.overlays.clear()

                // 1. Distance Line (Line between you and your plane)
                if (userGeoPoint != null && planeGeoPoint != null) {
                    // Draw order follows insertion order, so the line goes in first and the
                    // markers are painted over it. It is yellow on the hybrid layer and blue on
                    // the roadmap layer.
                    val polyline = Polyline(map).apply {
                        outlinePaint.color = if (isSatelliteMode) android.graphics.Color.YELLOW else android.graphics.Color.BLUE
                        outlinePaint.strokeWidth = 8f
                        setPoints(listOf(userGeoPoint, planeGeoPoint))
                    }
                    map.overlays.add(polyline)
                }

                // 2. User Marker (Your dot)
                if (userGeoPoint != null) {
                    val phoneLoc = state.phoneLocation
                    // Location speed is in metres per second, so anything at or below 0.5 m/s, or
                    // with no speed reported, counts as standing still. A missing speed or bearing
                    // makes the drawable fall back to the dot.
                    val isMoving = phoneLoc?.hasSpeed() == true && phoneLoc.speed > 0.5f
                    val userBearing = if (phoneLoc?.hasBearing() == true) phoneLoc.bearing else null

                    val userMarker = Marker(map).apply {
                        position = userGeoPoint
                        title = if (state.userLocationSource == com.example.gpstracker.data.model.UserLocationSource.PHONE_GPS)
                            "Phone GPS Position" else "Handheld Receiver Position"
                        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                        icon = createUserLocationDrawable(map.context, userBearing, isMoving)
                        // Rotation is applied only together with the arrow icon. A still dot is
                        // never turned, even when a bearing is present. The clockwise bearing is
                        // negated, as osmdroid turns a marker counter-clockwise by its rotation.
                        if (userBearing != null && isMoving) {
                            rotation = -userBearing
                        }
                    }
                    map.overlays.add(userMarker)
                }

                // 3. Plane Marker
                if (planeGeoPoint != null) {
                    // Added last, so the plane marker draws on top of the user marker and the
                    // line.
                    val planeMarker = Marker(map).apply {
                        position = planeGeoPoint
                        title = "Model Airplane"
                        // The snippet labels altitude in metres and speed in km/h, formatted to
                        // one decimal place, e.g. 123.456 and 45.0 give "Alt: 123.5m | Speed: 45.0
                        // km/h".
                        snippet = String.format(
                            "Alt: %.1fm | Speed: %.1f km/h",
                            planeData?.altitude ?: 0.0,
                            planeData?.speed ?: 0.0
                        )
                        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                        icon = createAirplaneMarkerDrawable(map.context)
                        if (planeData != null) {
                            // The airplane bitmap is drawn nose-up. osmdroid turns a marker
                            // counter-clockwise by its rotation, so the clockwise course is
                            // negated to make the nose follow the reported heading.
                            rotation = -planeData.course.toFloat()
                        }
                    }
                    map.overlays.add(planeMarker)
                }

                // 4. Bounding zoom update logic (If auto-follow active)
                if (autoFollowPlane) {
                    // This runs on every update while following, so each new position of either
                    // point triggers another animated refit.
                    if (planeGeoPoint != null && userGeoPoint != null) {
                        val bbox = BoundingBox.fromGeoPoints(listOf(planeGeoPoint, userGeoPoint))
                        // Ensure a minimum span so nearby points don't zoom in too far
                        val minDegSpan = 0.0008
                        // The span on each axis is raised to at least 0.0008 degrees. Two nearly
                        // identical points therefore still give a box of finite size rather than
                        // one near zero.
                        val latSpan = kotlin.math.max(kotlin.math.abs(bbox.latNorth - bbox.latSouth), minDegSpan)
                        val lonSpan = kotlin.math.max(kotlin.math.abs(bbox.lonEast - bbox.lonWest), minDegSpan)

                        // Expand the box so both points fit on screen with padding
                        val latSpanExpanded = latSpan / 0.6
                        // Dividing by 0.6 makes the points fill 60% of each span, leaving 20%
                        // margin on each side. Example: points at (47.0000, 8.0000) and (47.0004,
                        // 8.0030) give a latitude span of 0.0004, raised to 0.0008, which expands
                        // to about 0.00133. The longitude span of 0.0030 expands to 0.005.
                        val lonSpanExpanded = lonSpan / 0.6

                        // The expanded box is re-centred on the original centre. Only its size
                        // grows, so both points stay symmetric inside it.
                        val expandedBbox = BoundingBox(
                            bbox.centerLatitude + (latSpanExpanded / 2.0),  // latNorth
                            bbox.centerLongitude + (lonSpanExpanded / 2.0), // lonEast
                            bbox.centerLatitude - (latSpanExpanded / 2.0),  // latSouth
                            bbox.centerLongitude - (lonSpanExpanded / 2.0)  // lonWest
                        )
                        // The call is animated, with a 20 px pixel border, a zoom capped at 18.5
                        // and a 400 ms animation. The cap holds the view back when the minimum
                        // span alone would still zoom in very close.
                        map.zoomToBoundingBox(expandedBbox, true, 20, 18.5, 400L)
                    } else if (planeGeoPoint != null) {
                        // With only one point known, the camera pans to it without changing the
                        // zoom.
                        map.controller.animateTo(planeGeoPoint)
                    } else if (userGeoPoint != null) {
                        map.controller.animateTo(userGeoPoint)
                    }
                }

                map.invalidate()
            },
            modifier = Modifier.fillMaxSize()
        )

        // Map Overlay Toggle UI (Vertical FAB layout right-bottom)
        Column(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 16.dp, bottom = 180.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Satellite/Roadmap Toggle FAB
            FloatingActionButton(
                onClick = { isSatelliteMode = !isSatelliteMode },
                containerColor = if (isSatelliteMode) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
                modifier = Modifier
                    .padding(bottom = 8.dp)
                    .size(44.dp)
            ) {
                // The icon and colours show the current layer: the layers icon on the primary
                // container when satellite is on, the map icon on the surface colour otherwise.
                Icon(
                    imageVector = if (isSatelliteMode) Icons.Default.Layers else Icons.Default.Map,
                    contentDescription = "Toggle Satellite / Street Map Layer",
                    tint = if (isSatelliteMode) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface
                )
            }

            // Auto-Follow Toggle FAB
            FloatingActionButton(
                onClick = {
                    autoFollowPlane = true
                    // Recenter or refit map view immediately
                    if (planeGeoPoint != null && userGeoPoint != null) {
                        // This repeats the update block's fitting math with the same minimum span,
                        // 0.6 factor, border, cap and duration. Keep both copies in step so the
                        // button and auto-follow frame the map the same way.
                        val bbox = BoundingBox.fromGeoPoints(listOf(planeGeoPoint, userGeoPoint))
                        val minDegSpan = 0.0008
                        val latSpan = kotlin.math.max(kotlin.math.abs(bbox.latNorth - bbox.latSouth), minDegSpan)
                        val lonSpan = kotlin.math.max(kotlin.math.abs(bbox.lonEast - bbox.lonWest), minDegSpan)
                        val latSpanExpanded = latSpan / 0.6
                        val lonSpanExpanded = lonSpan / 0.6
                        val expandedBbox = BoundingBox(
                            bbox.centerLatitude + (latSpanExpanded / 2.0),
                            bbox.centerLongitude + (lonSpanExpanded / 2.0),
                            bbox.centerLatitude - (latSpanExpanded / 2.0),
                            bbox.centerLongitude - (lonSpanExpanded / 2.0)
                        )
                        // The button acts through the stored mapView, so it does nothing until the
                        // factory has run.
                        mapView?.zoomToBoundingBox(expandedBbox, true, 20, 18.5, 400L)
                    } else if (planeGeoPoint != null) {
                        mapView?.controller?.animateTo(planeGeoPoint)
                    } else if (userGeoPoint != null) {
                        mapView?.controller?.animateTo(userGeoPoint)
                    }
                },
                containerColor = if (autoFollowPlane) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
                modifier = Modifier
                    .padding(bottom = 8.dp)
                    .size(44.dp)
            ) {
                // The button's container colour, set above, shows whether following is active. The
                // icon itself never changes.
                Icon(
                    imageVector = Icons.Default.MyLocation,
                    contentDescription = "Auto-Follow Plane"
                )
            }

            // Zoom In
            FloatingActionButton(
                onClick = {
                    autoFollowPlane = false
                    mapView?.controller?.zoomIn()
                },
                containerColor = MaterialTheme.colorScheme.surface,
                modifier = Modifier
                    .padding(bottom = 8.dp)
                    .size(44.dp)
            ) {
                // Like zoom out, this first turns following off, so the next update does not refit
                // the camera and undo the manual zoom.
                Icon(Icons.Default.Add, contentDescription = "Zoom In", tint = MaterialTheme.colorScheme.onSurface)
            }

            // Zoom Out
            FloatingActionButton(
                onClick = {
                    autoFollowPlane = false
                    mapView?.controller?.zoomOut()
                },
                containerColor = MaterialTheme.colorScheme.surface,
                modifier = Modifier.size(44.dp)
            ) {
                Icon(Icons.Default.Remove, contentDescription = "Zoom Out", tint = MaterialTheme.colorScheme.onSurface)
            }
        }
    }
}

/**
 * Draws a 42 dp square marker, e.g. 84 px at density 2, with a translucent glow, a white-ringed
 * blue disc and a white nose-up airplane. A new bitmap is produced on every call.
 */
private fun createAirplaneMarkerDrawable(context: Context): android.graphics.drawable.Drawable {
    val density = context.resources.displayMetrics.density
    val size = (42 * density).toInt()
    val bitmap = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(bitmap)

    val cx = size / 2f
    val cy = size / 2f

    // 1. Subtle translucent outer glow ring (Semi-transparent Blue)
    val glowPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.parseColor("#33007AFF") // blue at 20% opacity
        style = android.graphics.Paint.Style.FILL
    }
    // Radius size/2 - 1 keeps the anti-aliased glow edge one pixel inside the bitmap so it is not
    // clipped.
    canvas.drawCircle(cx, cy, size / 2f - 1f, glowPaint)

    // 2. Solid blue core circle with white stroke
    val bgPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.parseColor("#007AFF")
        style = android.graphics.Paint.Style.FILL
    }
    val borderPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.WHITE
        style = android.graphics.Paint.Style.STROKE
        strokeWidth = 2.5f * density
    }
    // At 84 px the core radius is about 32.3 px. The airplane path reaches at most 13 design units
    // from the centre, about 30.3 px, so it stays inside the disc.
    val coreRadius = size / 2.6f
    canvas.drawCircle(cx, cy, coreRadius, bgPaint)
    canvas.drawCircle(cx, cy, coreRadius, borderPaint)

    // 3. Minimal white airplane path (Nose-up orientation)
    val planePath = android.graphics.Path()
    // The path is laid out on a 36-unit design grid and scaled to the bitmap. At 84 px each unit
    // is about 2.33 px, so the wingtips at ±11 units sit about 25.7 px from the centre.
    val scale = size / 36f

    // The outline starts at the nose and runs clockwise down the right side to the tail, then back
    // up the left side as a mirror image, so the shape is symmetric about cx.
    planePath.moveTo(cx, cy - 10f * scale)      // Main nose point
    planePath.lineTo(cx + 2.8f * scale, cy - 3f * scale)
    planePath.lineTo(cx + 11f * scale, cy + 2f * scale) // Right wing
    planePath.lineTo(cx + 11f * scale, cy + 4.8f * scale)
    planePath.lineTo(cx + 2.8f * scale, cy + 3f * scale)
    planePath.lineTo(cx + 1.8f * scale, cy + 8.5f * scale)
    planePath.lineTo(cx + 5.5f * scale, cy + 11f * scale) // Right stabilizer
    planePath.lineTo(cx + 5.5f * scale, cy + 13f * scale)
    planePath.lineTo(cx, cy + 11f * scale)
    planePath.lineTo(cx - 5.5f * scale, cy + 13f * scale) // Left stabilizer
    planePath.lineTo(cx - 5.5f * scale, cy + 11f * scale)
    planePath.lineTo(cx - 1.8f * scale, cy + 8.5f * scale)
    planePath.lineTo(cx - 2.8f * scale, cy + 3f * scale)
    planePath.lineTo(cx - 11f * scale, cy + 4.8f * scale) // Left wing
    planePath.lineTo(cx - 11f * scale, cy + 2f * scale)
    planePath.lineTo(cx - 2.8f * scale, cy - 3f * scale)
    planePath.close()

    val planePaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.WHITE
        style = android.graphics.Paint.Style.FILL
    }
    // The plane is filled in white over the blue core, so it reads against both map layers.
    canvas.drawPath(planePath, planePaint)

    return android.graphics.drawable.BitmapDrawable(context.resources, bitmap)
}

/**
 * Draws a direction arrow (if moving) or a blue location dot (if standing still).
 */
private fun createUserLocationDrawable(context: Context, bearing: Float?, isMoving: Boolean): android.graphics.drawable.Drawable {
    // Draws a 32 dp square marker: a blue arrow with a white outline when moving with a known
    // bearing, otherwise a still dot.
    val density = context.resources.displayMetrics.density
    val width = (32 * density).toInt()
    val height = (32 * density).toInt()
    val bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(bitmap)

    val cx = width / 2f
    val cy = height / 2f

    if (isMoving && bearing != null) {
        // Navigation arrow pointer with white border
        val fillPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.parseColor("#007AFF")
            style = android.graphics.Paint.Style.FILL
        }
        val strokePaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.WHITE
            style = android.graphics.Paint.Style.STROKE
            strokeWidth = 3f * density
        }

        // Directional arrow polygon
        val scale = width / 32f
        val path = android.graphics.Path().apply {
            moveTo(cx, cy - 12f * scale)      // apex
            lineTo(cx + 9f * scale, cy + 10f * scale)  // right barb
            lineTo(cx, cy + 5f * scale)       // inner center notch
            lineTo(cx - 9f * scale, cy + 10f * scale)  // left barb
            close()
        }

        // Draw arrow shape and border
        canvas.drawPath(path, fillPaint)
        // The stroke is drawn after the fill, so the white border sits over the arrow's edge and
        // half of it overlaps the blue.
        canvas.drawPath(path, strokePaint)
    } else {
        // Standing location dot (translucent blue halo + white ring + solid blue core)
        val haloPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.parseColor("#33007AFF") // translucent halo ring
            style = android.graphics.Paint.Style.FILL
        }
        val borderPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.WHITE
            style = android.graphics.Paint.Style.FILL
        }
        val corePaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.parseColor("#007AFF")
            style = android.graphics.Paint.Style.FILL
        }

        // Draw Halo Ring (outer translucent blue circle)
        canvas.drawCircle(cx, cy, width / 2f - 1f, haloPaint)
        // Draw White Frame (inner white circle)
        canvas.drawCircle(cx, cy, width / 3.2f, borderPaint)
        // Draw Core Blue Dot
        canvas.drawCircle(cx, cy, width / 4.5f, corePaint)
    }

    // The caller sets this drawable as the user marker's icon, and the Marker centres it on the
    // position through its anchor.
    return android.graphics.drawable.BitmapDrawable(context.resources, bitmap)
}
