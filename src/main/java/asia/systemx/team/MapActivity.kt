/*
 * Shows today's field visits as circles on a MapLibre map. onCreate reads the cached "field"
 * response through MapStyle.points and either shows a "no points" message or builds a MapView with
 * a credit label over it. The style file is fetched on a background thread by MapStyle.ensure,
 * then applied on the UI thread, where the visit source, the circle layer and the camera move are
 * added. The MapView is kept in `map`, so each lifecycle callback forwards to it and does nothing
 * while it is null.
 */
package asia.systemx.team

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import asia.systemx.core.net.Session
import asia.systemx.core.ui.Palette
import asia.systemx.core.ui.Ui
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point

/** Карта дня: точки сегодняшних визитов на стиле с нашего сервера (MapStyle). */
class MapActivity : ComponentActivity() {
  /**
   * Set only once points exist and reset in onDestroy, so the `?.` calls in the lifecycle
   * overrides skip a screen that returned early with its message.
   */
  private var map: MapView? = null

  override fun onCreate(b: Bundle?) {
    super.onCreate(b)
    // The theme saved in session prefs wins; otherwise the profile's "theme" is used.
    val ui = Ui(this, Palette.of(Session.prefs(this).getString("theme", null) ?: Repo.get(this).profile().optString("theme"), this))
    val root = FrameLayout(this).apply { setBackgroundColor(ui.pal.bg) }
    setContentView(root)
    // Points come from the cache only. With no "field" cache or no "today" array, objs gives an
    // empty list and the message is shown instead.
    val pts = MapStyle.points(objs(Repo.get(this).cached("field")?.optJSONArray("today")))
    if (pts.isEmpty()) { root.addView(message(ui, R.string.map_no_points)); return }
    // MapLibre must be initialised before the MapView is constructed.
    MapLibre.getInstance(this)
    // The saved bundle goes to the MapView's own onCreate so it can restore its state.
    val mv = MapView(this).also { map = it; it.onCreate(b) }
    root.addView(mv, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    // атрибуция данных карты — поверх, внизу
    root.addView(ui.text(getString(R.string.map_credit), 11f, color = ui.pal.muted).apply {
      setBackgroundColor(ui.pal.surface); setPadding(ui.dp(6), ui.dp(2), ui.dp(6), ui.dp(2))
    }, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM or Gravity.END))
    // стиль — с сети (или прежний файл), не на UI-потоке
    Repo.get(this).async {
      // Runs off the UI thread. A null style means no style could be had, and the offline message
      // replaces the map.
      val style = MapStyle.ensure(this)
      runOnUiThread {
        // Drops the map and the credit label so that only the offline message is left.
        if (style == null) { root.removeAllViews(); root.addView(message(ui, R.string.map_offline)); return@runOnUiThread }
        mv.getMapAsync { m ->
          m.setStyle(Style.Builder().fromUri("file://" + style.path)) { st ->
            st.addSource(GeoJsonSource("visits", FeatureCollection.fromFeatures(pts.map {
              // GeoJSON points take longitude first, while the LatLng list below takes latitude
              // first.
              Feature.fromGeometry(Point.fromLngLat(it.optDouble("lon"), it.optDouble("lat"))) })))
            // The layer and the source are both named "visits"; the second argument ties the layer
            // to that source.
            st.addLayer(CircleLayer("visits", "visits").withProperties(
              PropertyFactory.circleRadius(8f), PropertyFactory.circleColor(ui.pal.primary),
              PropertyFactory.circleStrokeWidth(2f), PropertyFactory.circleStrokeColor(ui.pal.surface)))
            val ll = pts.map { LatLng(it.optDouble("lat"), it.optDouble("lon")) }
            // Bounds of a single point have no size, so one visit is centred at zoom 14; two or
            // more are fitted into the view with 48 dp of padding.
            m.moveCamera(if (ll.size == 1) CameraUpdateFactory.newLatLngZoom(ll[0], 14.0)
              else CameraUpdateFactory.newLatLngBounds(LatLngBounds.Builder().includes(ll).build(), ui.dp(48)))
          }
        }
      }
    }
  }

  /**
   * Centred hero with an empty subtitle and 16 dp side margins, used for both the "no points" and
   * the offline case.
   */
  private fun message(ui: Ui, text: Int) = ui.hero("pin", getString(text), "").apply {
    layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER).apply {
      setMargins(ui.dp(16), 0, ui.dp(16), 0)
    }
  }

  /**
   * Start and resume forward after super; pause, stop and destroy forward before super.
   */
  override fun onStart() { super.onStart(); map?.onStart() }
  override fun onResume() { super.onResume(); map?.onResume() }
  override fun onPause() { map?.onPause(); super.onPause() }
  override fun onStop() { map?.onStop(); super.onStop() }
  override fun onLowMemory() { super.onLowMemory(); map?.onLowMemory() }
  override fun onSaveInstanceState(out: Bundle) { super.onSaveInstanceState(out); map?.onSaveInstanceState(out) }
  /**
   * Nulling `map` keeps later callbacks from reaching a destroyed view.
   */
  override fun onDestroy() { map?.onDestroy(); map = null; super.onDestroy() }

  companion object {
    fun open(a: MainActivity) { a.startActivity(Intent(a, MapActivity::class.java)) }
  }
}
