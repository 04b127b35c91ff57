package unnamed

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.dorrilor.homefurnishing.MyApplication

/**
 * Route planning in an installed map app (Baidu or Gaode) through its URI scheme.
 */
object MapNavigationUtils {
    fun isBaiduMapInstalled() = isInstalled("com.baidu.BaiduMap")

    fun isGaodeMapInstalled() = isInstalled("com.autonavi.minimap")

    /**
     * From the start point (or the current location when sName is null) to the destination;
     * coordinates are GCJ-02, as the AMap location gives them.
     */
    fun openBaiduNavigation(context: Context, sLat: Double, sLon: Double, sName: String?, dLat: Double, dLon: Double, dName: String) {
        val origin = if (sName == null) "" else "origin=latlng:$sLat,$sLon|name:$sName&"
        open(context, "baidumap://map/direction?${origin}destination=latlng:$dLat,$dLon|name:$dName&coord_type=gcj02&mode=driving")
    }

    fun openGaodeNavigation(context: Context, sLat: Double, sLon: Double, sName: String?, dLat: Double, dLon: Double, dName: String) {
        val origin = if (sName == null) "" else "slat=$sLat&slon=$sLon&sname=$sName&"
        open(context, "amapuri://route/plan/?${origin}dlat=$dLat&dlon=$dLon&dname=$dName&dev=0&t=0")
    }

    private fun open(context: Context, uri: String) =
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

    private fun isInstalled(pkg: String) = try {
        MyApplication.appContext!!.packageManager.getPackageInfo(pkg, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
