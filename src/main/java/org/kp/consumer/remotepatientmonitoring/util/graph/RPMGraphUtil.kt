/*
 * Computes y-axis bounds for line and scatter charts so that both the plotted values and the goal
 * thresholds fit, and styles those charts with a shaded target zone and goal lines.
 * getChartMinAndMax builds a base range from getChartMin and getChartMax, then widens it when a
 * goal still falls outside. A negative goal counts as unset throughout. setInitialChartSettings
 * fixes the left axis at 30–210, and addTargetZone reads whatever left-axis bounds are current to
 * close an open-ended zone.
 */
package org.kp.consumer.remotepatientmonitoring.util.graph

import android.graphics.Color
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.ScatterData
import com.github.mikephil.charting.utils.Utils
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.application.RPMApplication

object RPMGraphUtil {
  fun getChartMinAndMax(data: LineData?, goalMin: Float, goalMax: Float): Pair<Float, Float> {
    // Null data gives false here, because null == 0 is false, so null data is instead caught by
    // the null y-value check in getChartMin and getChartMax.
    val hasNoGraphData = (data?.dataSetCount == 0)
    val chartMin = getChartMin(data?.getYMin(), goalMin, hasNoGraphData)
    val chartMax = getChartMax(data?.getYMax(), goalMax, hasNoGraphData)

    // keep the goal inside the chart range, with 10 pts of spacing
    val adjustedChartMax = if (goalMin > chartMax) {
      // Example: a goalMin of 150 with a computed max of 120 raises the max to 160.
      goalMin + 10f
    } else {
      chartMax
    }

    // The goalMax > 0 check ignores an unset goal. Example: a goalMax of 20 with a computed min of
    // 50 lowers the min to 10.
    val adjustedChartMin = if (goalMax > 0 && goalMax < chartMin) {
      goalMax - 10f
    } else {
      chartMin
    }
    return Pair(adjustedChartMin, adjustedChartMax)
  }

  /**
   * Applies the same rules as the LineData overload, but to scatter data.
   */
  fun getChartMinAndMax(
    data: ScatterData?,
    goalMin: Float,
    goalMax: Float
  ): Pair<Float, Float> {
    val hasNoGraphData = (data?.dataSetCount == 0)
    val chartMin = getChartMin(data?.getYMin(), goalMin, hasNoGraphData)
    val chartMax = getChartMax(data?.getYMax(), goalMax, hasNoGraphData)

    // keep the goal inside the chart range, with 10 pts of spacing
    val adjustedChartMax = if (goalMin > chartMax) {
      goalMin + 10f
    } else {
      chartMax
    }

    val adjustedChartMin = if (goalMax > 0 && goalMax < chartMin) {
      goalMax - 10f
    } else {
      chartMin
    }
    return Pair(adjustedChartMin, adjustedChartMax)
  }

  /**
   * Takes the lower of the data minimum and goalMin, ignoring goalMin when it is negative, then
   * subtracts 10. Example: data min 100 and goalMin 90 give 80; data min 80 and goalMin -1 give
   * 70.
   */
  fun getChartMin(chartMin: Float?, goalMin: Float, chartDataIsEmpty: Boolean): Float {
    return when {
      /**
       * if chart data is not available, or there is no data and no goal min,
       * fall back to the default minimum of 30
       */
      chartMin == null || (chartDataIsEmpty && goalMin < 0) -> {
        30f
      }
      else -> {
        val adjustedGoalMin = if (goalMin < 0) {
          chartMin
        } else {
          goalMin
        }
        if (chartMin < adjustedGoalMin) {
          chartMin - 10f
        } else {
          adjustedGoalMin - 10f
        }
      }
    }
  }

  /**
   * Takes the higher of the data maximum and goalMax, ignoring goalMax when it is negative, then
   * adds 10. Example: data max 180 and goalMax 200 give 210.
   */
  fun getChartMax(chartMax: Float?, goalMax: Float, chartDataIsEmpty: Boolean): Float {
    return when {
      /**
       * if chart data is not available, or there is no data and no goal max,
       * fall back to the default maximum of 210
       */
      chartMax == null || (chartDataIsEmpty && goalMax < 0) -> {
        210f
      }
      else -> {
        val adjustedGoalMax = if (goalMax < 0) {
          chartMax
        } else {
          goalMax
        }
        val adjustedChartMax = if (chartMax > adjustedGoalMax) {
          chartMax
        } else {
          adjustedGoalMax
        }
        // add 10 as offset on top of chart
        return adjustedChartMax + 10f
      }
    }
  }

  /**
   * The 30–210 axis matches the fallbacks in getChartMin and getChartMax. Clearing limit lines
   * first keeps repeated setup from stacking them.
   */
  fun setInitialChartSettings(chart: LineChart) {
    // background color
    chart.setBackgroundColor(Color.WHITE)

    // disable description text
    chart.description.isEnabled = false
    chart.setTouchEnabled(true)

    chart.setDrawGridBackground(false)

    // disable scaling and dragging
    chart.isDragEnabled = false
    chart.setScaleEnabled(false)

    // if disabled, scaling can be done on x- and y-axis separately
    chart.setPinchZoom(false)

    val xAxis = chart.xAxis
    xAxis.position = XAxis.XAxisPosition.BOTTOM

    val leftAxis = chart.axisLeft
    leftAxis.removeAllLimitLines()
    leftAxis.isEnabled = true

    val rightAxis = chart.axisRight
    rightAxis.isEnabled = false

    leftAxis.axisMaximum = 210f
    leftAxis.axisMinimum = 30f

    // draw points over time
    chart.animateX(250)
  }

  /**
   * If both goals are positive, the zone spans them; if both are negative, no zone is added.
   * Otherwise the missing side uses the current left-axis bound. Example: goalMin 120 and goalMax
   * -1 on a 30–210 axis shade 120–210.
   */
  fun addTargetZone(chart: TargetZoneLineChart, goalMin: Float, goalMax: Float) {
    var targetMin = goalMin
    var targetMax = goalMax

    val shouldAddTargetRange =
      if (targetMin > 0f && targetMax > 0f) {
        true
      } else if (targetMin < 0f && targetMax < 0f) {
        targetMin = 0f
        targetMax = 0f
        false
      } else {
        if (targetMin > 0f) {
          targetMax = chart.axisLeft.axisMaximum
        } else {
          targetMin = chart.axisLeft.axisMinimum
        }
        true
      }

    if (shouldAddTargetRange) {
      chart.addTargetZone(
        TargetZoneLineChart.TargetZone(
          ContextCompat.getColor(
            RPMApplication.appContext,
            R.color.graph_line_fill_color
          ),
          targetMin,
          targetMax
        )
      )
    }
  }

  /**
   * Applies the same zone rules as the line chart overload, but to a scatter chart.
   */
  fun addTargetZone(chart: TargetZoneScatterChart, goalMin: Float, goalMax: Float) {
    var targetMin = goalMin
    var targetMax = goalMax

    val shouldAddTargetRange =
      if (targetMin > 0f && targetMax > 0f) {
        true
      } else if (targetMin < 0f && targetMax < 0f) {
        targetMin = 0f
        targetMax = 0f
        false
      } else {
        if (targetMin > 0f) {
          targetMax = chart.axisLeft.axisMaximum
        } else {
          targetMin = chart.axisLeft.axisMinimum
        }
        true
      }

    if (shouldAddTargetRange) {
      chart.addTargetZone(
        TargetZoneScatterChart.TargetZone(
          ContextCompat.getColor(
            RPMApplication.appContext,
            R.color.graph_line_fill_color
          ),
          targetMin,
          targetMax
        )
      )
    }
  }

  /**
   * Any value above -1, zero included, gets its own line, so -1 or lower means the goal is
   * skipped.
   */
  fun addLimitLines(
    yAxis: YAxis,
    min: Float,
    max: Float
  ) {
    // add limit lines
    if (min > -1f) {
      yAxis.addLimitLine(getLimitLine(min))
    }
    if (max > -1f) {
      yAxis.addLimitLine(getLimitLine(max))
    }
  }

  /**
   * The text size is 5 dp, converted to pixels for the screen density, and the label is empty
   * unless one is passed.
   */
  fun getLimitLine(value: Float, label: String = ""): LimitLine {
    val ll = LimitLine(value, label)
    val targetLimitLineColor = ContextCompat.getColor(
      RPMApplication.appContext, R.color.target_line_color
    )
    ll.lineColor = targetLimitLineColor
    ll.lineWidth = 2f
    ll.textSize = Utils.convertDpToPixel(5f)
    return ll
  }
}
