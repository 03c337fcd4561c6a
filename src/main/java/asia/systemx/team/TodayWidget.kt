// skeleton
package asia.systemx.team

import android.appwidget.AppWidgetProvider
import android.content.Context

class TodayWidget : AppWidgetProvider() {
  companion object {
    fun refresh(ctx: Context) = Unit
  }
}
